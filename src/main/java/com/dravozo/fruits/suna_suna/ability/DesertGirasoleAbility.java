package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.suna_suna.Desiccation;
import com.dravozo.fruits.suna_suna.SandFunnel;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.SunaTriggers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Desert Girasole</b> — a quicksand funnel opens at the aimed point on
 * the ground and stays open while the user channels.
 *
 * <p>The funnel is a {@link SandFunnel}: its radius grows to full width over
 * {@code growSeconds}, it pulls whatever stands in it towards the centre, and
 * whoever is caught in the throat is hurt and dehydrated.</p>
 *
 * <p>Config: {@code radius}, {@code throat}, {@code throatDepth},
 * {@code pull}, {@code growSeconds}, {@code maxSeconds} (the channel cap),
 * {@code drainPerSecond} (energy drained while held open) and
 * {@code dehydrateSeconds} (Dehydrated for whoever is in the throat, up to
 * level II).</p>
 */
public class DesertGirasoleAbility extends SandTechnique {

    /**
     * Keyed by the user's id, one funnel per player. The entry is added at channel start and
     * removed at channel end.
     */
    private static final Map<UUID, SandFunnel> FUNNELS = new HashMap<>();

    public DesertGirasoleAbility() {
        super("desert_girasole", CastType.HELD,
                AbilityStats.builder()
                        .energy(25).cooldown(300).mastery(4)
                        .damage(2).range(24).knockback(0).blockDamage(true)
                        .extra("radius", 20, 3, 48, "Radius of the funnel once it has spread out, in blocks.")
                        .extra("throat", 2.5, 1, 6, "Radius of the quicksand throat at the centre.")
                        .extra("throatDepth", 3, 1, 6, "Depth of the quicksand throat in blocks.")
                        .extra("pull", 0.055, 0.0, 0.5,
                                "Pull towards the centre: velocity added each tick (strongest near the throat).")
                        .extra("growSeconds", 1.5, 0.1, 10,
                                "Seconds the funnel takes to spread out to its full radius.")
                        .extra("maxSeconds", 10, 1, 60, "Longest time the funnel stays open.")
                        .extra("drainPerSecond", 5, 0, 100, "Energy drained per second while the funnel is held open.")
                        .extra("dehydrateSeconds", 4, 0, 60,
                                "Seconds of Dehydrated for whoever is caught in the throat (up to level II).")
                        .build());
    }

    /**
     * Tangential impact with no block damage; impacts are applied manually.
     */
    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.TANGENTIAL).force(0.6)
                .blockDamage(0.0)
                .manual().build();
    }

    @Override
    public int maxChannelTicks() {
        // Channel cap in ticks: 10 seconds gives 200.
        return (int) (config().extra("maxSeconds") * 20);
    }

    /**
     * Requires ground at the aimed point.
     */
    @Nullable
    @Override
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        return ground(player, config().range()) == null
                ? Component.translatable("message.dravozo.suna_suna.no_ground") : null;
    }

    /**
     * The aimed point as a funnel centre: where the aim ray hits a block (or
     * its end), settled on the surface there. Null when no surface is found.
     */
    @Nullable
    public static Vec3 ground(ServerPlayer player, double range) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(AimHelper.look(player).scale(range));
        BlockHitResult hit = PhysicsWorld.clip(level,
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 at = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        // The search starts from the block holding the hit point or the ray's end.
        BlockPos surface = TerrainDestruction.findSurface(level,
                Mth.floor(at.x), Mth.floor(at.y), Mth.floor(at.z), 2, 6);
        // Centre sits on top of the surface block (its y + 1) and keeps the aimed x and z.
        return surface == null ? null : new Vec3(at.x, surface.getY() + 1.0, at.z);
    }

    @Override
    public void onChannelStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        Vec3 centre = ground(player, ctx.range());
        // With no surface no funnel is stored, and the first channel tick ends the channel.
        if (centre == null) return;
        SandFunnel.Shape shape = new SandFunnel.Shape(
                ctx.extra("radius"),
                ctx.extra("throat"),
                (int) ctx.extra("throatDepth"),
                ctx.extra("pull"),
                Math.max(1, (int) (ctx.extra("growSeconds") * 20)));
        FUNNELS.put(player.getUUID(), SandFunnel.open(ctx.level(), player, centre, shape,
                Desiccation.budget(), ctx.seed(), maxChannelTicks()));
        ServerFx.animate(player, ctx.animation(SunaSuna.id("desert_girasole")));
        SunaTriggers.OPENED_GIRASOLE.get().trigger(player);
        sandArm(player, 20);
        // Screen shake around the funnel, reaching a little beyond its radius.
        ServerFx.shake(ctx.level(), centre, 0.25F, (int) (shape.radius() + 12));
    }

    @Override
    public boolean channelTick(AbilityContext ctx, int ticks) {
        ServerPlayer player = ctx.player();
        SandFunnel funnel = FUNNELS.get(player.getUUID());
        // Ends if no funnel was opened or the user has left the level the funnel is in.
        if (funnel == null || player.level() != ctx.level()) return false;
        PlayerFruitData data = ctx.data();
        if (!AbilityManager.freeEnergy(player)) {
            // Drain per tick is drainPerSecond / 20, which is 0.25 at the default of 5. Energy is
            // clamped at 0, and reaching 0 ends the channel.
            data.setEnergy(Math.max(0, data.energy() - (float) ctx.extra("drainPerSecond") / 20));
            if (data.energy() <= 0) return false;
        }
        if (ticks % 10 == 0) sandArm(player, 20);

        funnel.tick(ctx.damage(), (int) ctx.extra("dehydrateSeconds"));

        // Every tick a light downward push on the blocks inside the funnel's current radius.
        double r = Math.max(1, funnel.radius());
        // A cylinder from depth below the centre, depth + 4 blocks tall, pushed straight down.
        BlockImpactService.push(ctx,
                ImpactShape.cylinder(funnel.centre().add(0, -funnel.shape().depth(), 0),
                        r, funnel.shape().depth() + 4.0),
                new Vec3(0, -1, 0), 0.04, PhysicsProfile.Impact.TANGENTIAL);
        // Only the channel cap, energy or leaving the level ends it from here.
        return true;
    }

    @Override
    public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
        SandFunnel funnel = FUNNELS.remove(ctx.player().getUUID());
        // Null when the start found no ground and no funnel was opened.
        if (funnel != null) funnel.close();
        ServerFx.stopAnimation(ctx.player());
    }

    /** A player who starts tracking the user while the funnel is open is sent the funnel. */
    @Override
    public void onStartTracking(ServerPlayer user, ServerPlayer tracker) {
        SandFunnel funnel = FUNNELS.get(user.getUUID());
        // A funnel that has already closed is not sent.
        if (funnel != null && !funnel.closed()) funnel.send(tracker);
    }

    @Nullable
    public static SandFunnel funnel(ServerPlayer player) {
        // Null when the player has no funnel open.
        return FUNNELS.get(player.getUUID());
    }
}
