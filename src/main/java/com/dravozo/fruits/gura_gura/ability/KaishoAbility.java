package com.dravozo.fruits.gura_gura.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraTriggers;
import com.dravozo.fruits.gura_gura.entity.QuakeWaveEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Kaishō — Ocean Quake Wave</b>: with enough water ahead, sends a {@link QuakeWaveEntity} tsunami
 * along the look direction; on dry land it instead strikes everything in a short cone in front of
 * the player.
 *
 * <p>The "is there water ahead?" check decides which effect is cast, so it runs before anything is
 * spawned.
 */
public class KaishoAbility extends Ability {

    /** Reach of the dry-land cone strike. */
    private static final double LAND_REACH = 7.0;

    public KaishoAbility() {
        super(
                GuraGura.id("kaisho"),
                CastType.INSTANT,
                AbilityStats.builder()
                        .energy(45)
                        .cooldown(300)
                        .mastery(4)
                        .damage(14.0)
                        .range(22.0)
                        .knockback(1.8)
                        .extra("waveWidth", 10.0, 2.0, 64.0, "Width of the tsunami in blocks.")
                        .extra("waveHeight", 5.0, 1.0, 32.0, "Height of the tsunami in blocks.")
                        .extra("speed", 0.75, 0.1, 4.0, "Travel speed in blocks per tick.")
                        .extra(
                                "waterSearch",
                                8.0,
                                2.0,
                                32.0,
                                "How far ahead (blocks) water is searched for.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(1.0)
                .blockDamage(0.3)
                .manual()
                .build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        Vec3 dir = ctx.horizontalLook();
        // The search reach is truncated to whole blocks, so 8.5 searches the same eight steps as
        // 8.0. A null result means fewer than six surface columns were found, and the land strike
        // is used instead.
        BlockPos start = findWater(level, player, dir, (int) ctx.extra("waterSearch"));
        boolean sea = start != null;

        // The cast effect tells the client which variant was used (1 = wave, 0 = land strike).
        ServerFx.animate(player, ctx.animation(GuraGura.anim("kaisho")));
        // Sent before the branch, so both variants play the cast animation and effect.
        ServerFx.send(
                player,
                GuraFx.KAISHO_CAST,
                player.position().add(0, 1.2, 0).add(dir.scale(0.8)),
                dir,
                sea ? 1.0F : 0.0F,
                ctx.seed(),
                0);

        // The land strike returns here, so no wave entity is spawned and the ocean trigger never
        // fires.
        if (!sea) {
            quake(ctx, dir);
            return;
        }

        // Wave width and height follow the cast's range scaling, but speed does not. For example,
        // a range of 33 against a configured 22 gives 1.5, so the default 10-wide, 5-high wave
        // becomes 15 by 7.5.
        float mul = ctx.range() / (float) ctx.config().range();
        // Centred on the chosen water block and raised 0.9, close to the top of the block.
        Vec3 waveStart = new Vec3(start.getX() + 0.5, start.getY() + 0.9, start.getZ() + 0.5);

        float width = (float) ctx.extra("waveWidth") * mul;
        float height = (float) ctx.extra("waveHeight") * mul;
        level.addFreshEntity(
                new QuakeWaveEntity(
                                level,
                                player,
                                waveStart,
                                dir,
                                true,
                                width,
                                height,
                                (float) ctx.extra("speed"),
                                ctx.range(),
                                ctx.damage(),
                                ctx.knockback())
                        .withDestruction(GuraGura.destruction(ctx.mastery())));

        // The ocean check uses the biome at the wave's start, not at the player.
        if (level.getBiome(BlockPos.containing(waveStart)).is(BiomeTags.IS_OCEAN)) {
            GuraTriggers.OCEAN_SEAQUAKE.get().trigger(player);
        }
    }

    /**
     * No water ahead: hurt everything in a 30° cone in front of the player at half damage and
     * launch what was hit.
     */
    private void quake(AbilityContext ctx, Vec3 dir) {
        ServerPlayer player = ctx.player();
        Vec3 eye = player.getEyePosition();
        for (Entity e :
                Targeting.inCone(
                        ctx.level(),
                        eye,
                        dir,
                        LAND_REACH,
                        Math.toRadians(30.0),
                        x -> Targeting.canHurt(player, x))) {
            if (ctx.hurt(e, ctx.damage() * 0.5f)) {
                Targeting.launch(e, dir.scale(ctx.knockback()).add(0, 0.35, 0));
            }
        }
    }

    /**
     * Scans a five-block-wide strip ahead for water surface blocks (water with no water above) and
     * returns the one closest to the player's line of aim.
     */
    private static BlockPos findWater(ServerLevel level, ServerPlayer player, Vec3 dir, int search) {
        int baseY = player.getBlockY();
        // Rotates dir a quarter turn in the horizontal plane, keeping its length, so s steps
        // sideways across the strip.
        Vec3 perp = new Vec3(-dir.z, 0.0, dir.x);
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // d runs to search inclusive, so a search of 8 tests 9 rows of 5 columns, 45 in all.
        for (int d = 0; d <= search; d++) {
            for (int s = -2; s <= 2; s++) {
                double x = player.getX() + dir.x * d + perp.x * s;
                double z = player.getZ() + dir.z * d + perp.z * s;
                // Goes from one block above the feet down to four below. The first water block
                // with no water above is that column's surface.
                for (int dy = 1; dy >= -4; dy--) {
                    pos.set(Mth.floor(x), baseY + dy, Mth.floor(z));
                    if (level.getFluidState(pos).is(FluidTags.WATER)
                            && !level.getFluidState(pos.above()).is(FluidTags.WATER)) {
                        count++;
                        // A sideways step costs 1.5 against 1 per step forward. For example, d=3,
                        // s=0 scores 3.0 but d=1, s=2 scores 4.0. Ties keep the earlier, nearer
                        // find.
                        double score = d + Math.abs(s) * 1.5;
                        if (score < bestScore) {
                            bestScore = score;
                            best = pos.immutable();
                        }
                        // Only one surface is counted per column, so a deep pool does not count
                        // twice.
                        break;
                    }
                }
            }
        }
        // A puddle or a drip is not the sea: it takes a few columns to release a wave.
        return count >= 6 ? best : null;
    }
}
