package com.dravozo.fruits.doru_doru.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.atelier.BuildEngine;
import com.dravozo.fruits.doru_doru.atelier.SculptRequest;
import com.dravozo.fruits.doru_doru.atelier.TechniqueGen;
import com.dravozo.fruits.doru_doru.atelier.VoxelSet;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;
import com.dravozo.fruits.doru_doru.wax.WaxMask;
import com.dravozo.fruits.doru_doru.wax.WaxOwners;
import com.dravozo.fruits.doru_doru.wax.WaxWorld;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Candle Service: raises a wax stand with a ring of candles on its plate. While the candles
 * burn down, living entities under the open sky within the radius are coated in wax. The
 * service ends when the candles are spent, the owner is gone, the level is too hot, or too
 * much of the stand is destroyed.
 */
public class CandleServiceAbility extends Ability {
    /**
     * The map is keyed by the owner's UUID, so each player has at most one service. It is static
     * and shared by every level, so tick skips services that belong to another dimension.
     */
    private static final Map<UUID, Service> SERVICES = new HashMap<>();

    /** A running service: who, where, the candles, and how much of each has burnt. */
    private static final class Service {
        final UUID owner;
        /**
         * The owner index is compared with WaxBlockEntity.owner(). Only this player's wax is
         * burnt, counted or melted, even where other wax overlaps it.
         */
        final int ownerIndex;
        final ResourceKey<Level> level;
        final Vec3 plate;
        final List<TechniqueGen.Candle> candles;
        /** Per candle, how many of its layers have burnt away. */
        final int[] burnt;
        /** Positions of the stand's blocks. */
        final LongArrayList stand = new LongArrayList();
        /** Positions of every block of the service, stand and candles. */
        final LongArrayList all = new LongArrayList();
        /**
         * This is the stand's size when it was cast. It stays fixed and is the denominator of
         * integrity().
         */
        final int standCells;
        /** The tick the candles are lit, and the tick they end. */
        final long lit, end;
        final double radius;
        final double minIntegrity;
        final long seed;
        /**
         * This flag is set by end(), so the wax is melted and the end effect is sent at most once
         * per service.
         */
        boolean over;

        Service(UUID owner, int ownerIndex, ResourceKey<Level> level, Vec3 plate,
                TechniqueGen.Service s, VoxelSet all, long lit, long end, double radius,
                double minIntegrity, long seed) {
            this.owner = owner;
            this.ownerIndex = ownerIndex;
            this.level = level;
            this.plate = plate;
            this.candles = s.candles();
            this.burnt = new int[candles.size()];
            this.stand.addAll(s.stand().blocks().keySet());
            this.all.addAll(all.blocks().keySet());
            this.standCells = s.stand().size();
            this.lit = lit;
            this.end = end;
            this.radius = radius;
            this.minIntegrity = minIntegrity;
            this.seed = seed;
        }

        /** Share of the burn time left, 1.0 until lit down to 0.0 at the end. */
        float left(long now) {
            // Before lighting the whole burn is left. For example, with lit=100 and end=700, a
            // value of now=400 gives 0.5.
            if (now <= lit) {
                return 1f;
            }
            // The Math.max(1L, ...) keeps a burn of zero length from dividing by zero.
            return Math.max(0f, 1f - (float) (now - lit) / Math.max(1L, (end - lit)));
        }
    }

    public CandleServiceAbility() {
        super(DoruDoru.id("candle_service"), CastType.INSTANT, AbilityStats.builder()
                .energy(40)
                .cooldown(120)
                .mastery(8)
                .damage(0)
                .range(10)
                .extra("coatRadius", 16, 2, 48, "Radius in blocks the candles' wax flakes reach.")
                .extra("candleSeconds", 30, 5, 600, "Seconds the candles burn before the service melts away.")
                .extra("candles", 8, 3, 16, "Candles in the ring on the stand's plate (plus the one in the middle).")
                .extra("standIntegrity", 0.5, 0.05, 1.0,
                        "Share of the stand that must stay; below it the service collapses.")
                .extra("riseTicks", 30, 1, 200, "Ticks the stand takes to rise.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults()).manual().build();
    }

    @Override
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        return DoruDoru.heatBlock(player);
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        Vec3 base = ground(level, player, ctx.look(), ctx.range());
        if (base == null) {
            player.displayClientMessage(Component.translatable("message.dravozo.doru_doru.no_ground"), true);
            return;
        }
        TechniqueGen.Service s = TechniqueGen.service(base, (int) ctx.extra("candles"), ctx.seed());
        VoxelSet all = s.all();
        int rise = (int) ctx.extra("riseTicks");
        long now = level.getGameTime();
        // This converts seconds to game ticks at 20 per second. For example, 30 seconds gives 600
        // ticks.
        long burn = (long) (ctx.extra("candleSeconds") * 20.0);

        SculptRequest r = new SculptRequest(SculptRequest.Tool.SHAPE, 0, List.of(base), new float[4],
                0f, SculptRequest.Symmetry.NONE, 2, Vec3.ZERO, DoruAbilities.color(player), 0f);
        // The wax outlives the burn by 400 ticks, so end() normally melts it. For example, 30 +
        // 600 + 400 gives 1030 ticks.
        BuildEngine.Spec spec = BuildEngine.Spec.technique(id().getPath(), 3, rise)
                .lifetime(rise + burn + 400L)
                .integrity(false)
                .hands(player.position());
        // Casting again ends the player's previous service.
        Service old = SERVICES.remove(player.getUUID());
        if (old != null) {
            // If the old service's level is not loaded, getLevel returns null and end() does
            // nothing.
            end(player.getServer().getLevel(old.level), old);
        }
        // The previous service has already ended at this point. If the submit fails, the player is
        // left with no service at all.
        if (!BuildEngine.submit(player, r, all, spec)) {
            return;
        }
        int ownerIndex = WaxOwners.get(level.getServer()).index(player.getUUID());
        Vec3 plate = base.add(0, 3, 0); // the stand's plate sits three blocks up
        // The candles are lit only once the rise is done. Both lit and end are counted from the
        // current tick.
        SERVICES.put(player.getUUID(), new Service(player.getUUID(), ownerIndex, level.dimension(),
                plate, s, all, now + rise, now + rise + burn, ctx.extra("coatRadius"),
                ctx.extra("standIntegrity"), ctx.seed()));
        level.playSound(null, base.x, base.y, base.z, DoruSounds.CANDLE_RISE.get(), SoundSource.PLAYERS, 1.4f, 0.9f);
        com.dravozo.core.fx.ServerFx.animate(player, ctx.animation(DoruDoru.id("service_raise")));
    }

    /** The ground to stand on: the top face looked at, or else the ground below the aim point. */
    @Nullable
    static Vec3 ground(ServerLevel level, ServerPlayer player, Vec3 look, double range) {
        Vec3 eye = player.getEyePosition();
        // Fluids are ignored, so the stand is never placed on a water surface.
        var hit = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) {
            // Not a top face: drop from just short of the hit (or the aim point) down to the ground.
            Vec3 far = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().subtract(look.scale(0.5))
                    : eye.add(look.scale(Math.min(range, 7)));
            hit = level.clip(new ClipContext(far, far.add(0, -10, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() != HitResult.Type.BLOCK) {
                return null;
            }
        }
        // The y value is one above the hit block's top, so the stand rests on that block. The x
        // and z values keep the exact hit point.
        return new Vec3(hit.getLocation().x, hit.getBlockPos().getY() + 1, hit.getLocation().z);
    }

    /** Advances the services in this level: burns the candles, coats, sends effects and sounds. */
    public static void tick(ServerLevel level) {
        if (SERVICES.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        Iterator<Service> it = SERVICES.values().iterator();
        while (it.hasNext()) {
            Service s = it.next();
            // The level must match, since each level's tick handles only its own services.
            if (!s.level.equals(level.dimension())) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(s.owner);
            // A missing or dying owner, the end of the burn, or a level too hot for wax ends the
            // service.
            boolean gone = owner == null || owner.isDeadOrDying() || now >= s.end
                    || WaxHeatService.tooHot(level);
            // Once a second after lighting, check how much of the stand is left.
            if (!gone && now >= s.lit && (now - s.lit) % 20 == 10) {
                gone = integrity(level, s) < s.minIntegrity;
            }
            if (gone) {
                // The service is removed through the iterator before end() runs, so the map stays
                // consistent while it is being walked.
                it.remove();
                end(level, s);
                continue;
            }
            if (now < s.lit) {
                continue; // still rising
            }
            // The flame eats the wax from the top down.
            long t = now - s.lit;
            // Burning and coating run every 5 ticks, which matches the 5-tick exposure that coat()
            // renews.
            if (t % 5 == 0) {
                burn(level, s, now);
                coat(level, s, owner);
            }
            if (t % 10 == 0) {
                pulse(level, s, now);
            }
            if (t % 40 == 0) {
                level.playSound(null, s.plate.x, s.plate.y + 1.5, s.plate.z, DoruSounds.FLAME.get(),
                        SoundSource.PLAYERS, 0.9f, 0.9f);
            }
            if (t % 60 == 30) {
                level.playSound(null, s.plate.x, s.plate.y + 3, s.plate.z, DoruSounds.FLAKES.get(),
                        SoundSource.PLAYERS, 0.7f, 1f);
            }
        }
    }

    /** Clears from the world the candle layers the flame has reached. */
    private static void burn(ServerLevel level, Service s, long now) {
        float done = 1f - s.left(now);
        VoxelSet layer = new VoxelSet(); // the layers to clear this time
        for (int i = 0; i < s.candles.size(); i++) {
            TechniqueGen.Candle c = s.candles.get(i);
            // The burn is a share of each candle's height. For example, a height of 6 at done=0.5
            // burns 3 layers. The loop catches up several layers if ticks were missed.
            int target = Math.min(c.height(), (int) (c.height() * done));
            while (s.burnt[i] < target) {
                // Layers are taken from the top down: first top(), then top()-1, and so on.
                c.layer(c.top() - s.burnt[i], layer);
                s.burnt[i]++;
            }
        }
        for (Long2LongMap.Entry e : layer.blocks().long2LongEntrySet()) {
            BlockPos pos = BlockPos.of(e.getLongKey());
            // Unloaded positions are skipped and never retried, because burnt[] has already moved
            // past them.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof WaxBlockEntity be)
                    || be.owner() != s.ownerIndex || be.kind() != 3) {
                continue;
            }
            // Only the burnt layer's bits are cleared, and the other cells of the block are kept.
            WaxWorld.setMask(level, pos, be, be.mask() & ~e.getLongValue());
        }
    }

    /** Coats every living entity other than the owner within the radius under the open sky. */
    private static void coat(ServerLevel level, Service s, ServerPlayer owner) {
        double r = s.radius;
        // This is a coarse box from 10 below to 12 above the plate. The circle test below trims it
        // to the radius.
        AABB box = new AABB(s.plate.x - r, s.plate.y - 10, s.plate.z - r,
                s.plate.x + r, s.plate.y + 12, s.plate.z + r);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != owner && e.isAlive() && !e.isSpectator())) {
            double dx = e.getX() - s.plate.x;
            double dz = e.getZ() - s.plate.z;
            if (dx * dx + dz * dz > r * r) {
                continue;
            }
            // The flakes only reach those under the open sky.
            if (!level.canSeeSky(BlockPos.containing(e.getX(), e.getEyeY(), e.getZ()))) {
                continue;
            }
            // Short exposure, renewed every five ticks while standing under the flakes.
            WaxCoating.expose(e, 5, owner);
        }
    }

    /** Fraction of the stand still standing. */
    private static float integrity(ServerLevel level, Service s) {
        // An empty stand counts as whole, which avoids a division by zero.
        if (s.standCells == 0) {
            return 1f;
        }
        int cells = 0;
        for (int i = 0; i < s.stand.size(); i++) {
            BlockPos pos = BlockPos.of(s.stand.getLong(i));
            if (!level.isLoaded(pos)) {
                return 1f; // cannot see it, cannot fail it
            }
            if (level.getBlockEntity(pos) instanceof WaxBlockEntity be
                    && be.owner() == s.ownerIndex && be.kind() == 3) {
                cells += WaxMask.count(be.mask());
            }
        }
        // The value is capped at 1, in case counted cells exceed the size recorded at cast.
        return Math.min(1f, (float) cells / s.standCells);
    }

    /** Sends the service effect to nearby clients. */
    private static void pulse(ServerLevel level, Service s, long now) {
        com.dravozo.core.fx.ServerFx.sendNear(level, DoruFx.SERVICE, -1, s.plate,
                // params.y: the share of burn time left.
                new net.minecraft.world.phys.Vec3(2.35, s.left(now), s.radius),
                (s.end - now) / 20f, s.seed, s.candles.size() - 1, 128);
    }

    /** Ends the service: all its wax expires now and melts, with the end effect and sound. */
    private static void end(@Nullable ServerLevel level, Service s) {
        if (level == null || s.over) {
            return;
        }
        s.over = true;
        long now = level.getGameTime();
        for (int i = 0; i < s.all.size(); i++) {
            BlockPos pos = BlockPos.of(s.all.getLong(i));
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof WaxBlockEntity be)
                    || be.owner() != s.ownerIndex || be.kind() != 3) {
                continue;
            }
            // Expiring the wax now and poking the heat service makes the wax melt at once instead
            // of waiting out its lifetime.
            be.setExpires(now);
            WaxHeatService.poke(level, pos);
        }
        com.dravozo.core.fx.ServerFx.sendNear(level, DoruFx.SERVICE_END, -1, s.plate,
                // The melt starts from wherever the burn had reached.
                new net.minecraft.world.phys.Vec3(2.35, s.left(now), s.radius), 0f, s.seed,
                s.candles.size() - 1, 128);
        level.playSound(null, s.plate.x, s.plate.y, s.plate.z, DoruSounds.MELT.get(),
                SoundSource.PLAYERS, 1.2f, 0.8f);
    }

    /** Ends and forgets the player's running service, if any. */
    public static void forget(ServerPlayer player) {
        Service s = SERVICES.remove(player.getUUID());
        if (s != null) {
            end(player.getServer().getLevel(s.level), s);
        }
    }

    /** Stand integrity of the player's running service, 0–1, or {@code -1} when there is none running. */
    public static float running(ServerPlayer player) {
        Service s = SERVICES.get(player.getUUID());
        if (s == null) {
            return -1f;
        }
        ServerLevel level = player.getServer().getLevel(s.level);
        return level == null ? 1f : integrity(level, s);
    }

    /** Forgets every service. */
    public static void clear() {
        // This call does not run end(), so no wax is expired here.
        SERVICES.clear();
    }
}
