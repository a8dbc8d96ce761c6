/*
 * Starts a Logia dash: it validates the player, finds a free landing spot along the look ray, and
 * hands the flight to a LogiaMovement session driven by MODE. dash() fills the session's data map
 * with the landing point, the flight length, whether the user was in the Elemental Body and, when
 * a physics structure lies under the landing, that structure and the landing's local coordinates.
 * MODE.tick reads these keys back each tick and re-projects the landing through the structure so
 * the target moves with it. Energy and cooldown are charged only after every check has passed and
 * the session has started.
 */
package com.dravozo.core.logia;

import com.dravozo.DravoZo;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.registry.DFAttachments;

import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Logia dash: flight along the look ray to a free landing spot, animated over
 * several ticks on a movement session; reform happens at the landing.
 */
public final class LogiaDash {
    /**
     * Sent with both endpoints and the flight tick count so the effect can be timed to the flight.
     */
    public static final ResourceLocation FX = DravoZo.id("logia/dash");
    public static final ResourceLocation COOLDOWN = DravoZo.id("logia_dash");

    /** Extra ticks after the flight to reach the landing spot. */
    public static final int ARRIVAL_GRACE = 10;

    private LogiaDash() {
    }

    public enum Result {
        OK, NOT_LOGIA, NOT_READY, COOLDOWN, NO_ENERGY, NO_ROOM
    }

    /**
     * Uses the eye position, the AimHelper look vector and the configured range.
     */
    public static Result dash(ServerPlayer player) {
        return dash(player, player.getEyePosition(), AimHelper.look(player),
                CoreConfig.LOGIA_DASH_RANGE.get());
    }

    public static Result dash(ServerPlayer player, Vec3 eye, Vec3 look, double range) {
        if (!LogiaManager.isLogia(player)) return Result.NOT_LOGIA;
        PlayerFruitData data = DFAttachments.data(player);
        LogiaState state = data.logia().state();
        long now = player.level().getGameTime();
        // The cooldown check comes before readiness, so a player on cooldown gets COOLDOWN without
        // a fizzle.
        if (data.isOnCooldown(COOLDOWN, now)) return Result.COOLDOWN;
        // Spectators skip the fizzle but are still rejected by the next check.
        if (!LogiaManager.bodyReady(player) && !player.isSpectator()) {
            LogiaManager.fizzle(player);
            return Result.NOT_READY;
        }
        // A reforming player or one already in any movement session cannot start a new dash.
        if (state == LogiaState.REFORMING || LogiaMovement.session(player) != null
                || player.isSpectator()) {
            return Result.NOT_READY;
        }

        float cost = CoreConfig.LOGIA_DASH_ENERGY.get().floatValue();
        // Free energy skips both this balance check and the deduction further down.
        boolean free = AbilityManager.freeEnergy(player);
        if (!free && data.energy() < cost) return Result.NO_ENERGY;

        Vec3 target = target(player, eye, look, range);
        Optional<Vec3> spot = LogiaReform.find(player, player.position(), target, 2, false);
        // No free landing spot between the player and the target means the dash never starts.
        if (spot.isEmpty()) return Result.NO_ROOM;

        Vec3 from = player.position();
        Vec3 to = spot.get();
        boolean elemental = state == LogiaState.ELEMENTAL_BODY;
        // A failed start returns before any energy or cooldown is spent.
        if (!LogiaMovement.start(player, MODE)) return Result.NOT_READY;
        LogiaMovement.Session session = LogiaMovement.session(player);
        int ticks = flightTicks(from.distanceTo(to));
        // Push a grounded user off in the dash direction.
        if (player.onGround() && from.distanceToSqr(to) > 1.0e-4) {
            StructureForces.reaction(player,
                    to.subtract(from).normalize().scale(CoreConfig.LOGIA_DASH_SPEED.get()), 1.0);
        }
        // Always stored, so tick has a landing point even when no structure is found or the
        // structure later becomes invalid.
        session.data.put("to", to);
        // Remember the structure under the landing spot so the target moves with it.
        PhysicsWorld.bridge()
                .raycast(player.level(), to.add(0, 0.5, 0), to.add(0, -1.0, 0), player)
                .ifPresent(deck -> {
                    session.data.put("frame", deck.structure());
                    session.data.put("localTo", deck.structure().toLocal(to));
                });
        // MODE casts these values back to Integer, Boolean, Vec3 and PhysicsStructure, so the
        // stored types must match.
        session.data.put("ticks", ticks);
        session.data.put("elemental", elemental);

        ServerFx.send(player, FX, from, to, 1f,
                player.getRandom().nextLong(), ticks);

        if (!free) data.setEnergy(data.energy() - cost);
        data.startCooldown(COOLDOWN, now, CoreConfig.LOGIA_DASH_COOLDOWN.get());
        return Result.OK;
    }

    /** Flight duration for a distance, clamped so short dashes still read. */
    public static int flightTicks(double distance) {
        // Example with speed 1.5: a distance of 12 gives 8 ticks, a distance of 1 gives ceil(0.67)
        // = 1, raised to 3, and a distance of 100 gives 67, capped at 40.
        return Mth.clamp(Mth.ceil(distance / CoreConfig.LOGIA_DASH_SPEED.get()), 3, 40);
    }

    /** Eased 0-1 progress of a flight (fast out, soft landing). */
    public static double progress(double t) {
        double c = Mth.clamp(t, 0, 1);
        // Quadratic ease-out: t = 0.5 gives 0.75, and t = 1 gives 1.
        return 1 - (1 - c) * (1 - c);
    }

    /** The travel arc's endpoint: look ray clipped to walls, dropped to foot level. */
    static Vec3 target(ServerPlayer player, Vec3 eye, Vec3 look, double range) {
        Vec3 end = eye.add(look.scale(range));
        // Collides with block collision shapes and ignores fluids, so the ray passes through
        // water.
        BlockHitResult hit = PhysicsWorld.clip(player.level(), new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) {
            // Hitting the top of a surface that is mostly level (world normal y above 0.7, which
            // includes tilted structures) returns the hit point, which is already at foot level.
            if (hit.getDirection() == Direction.UP
                    && PhysicsWorld.worldNormal(player.level(), hit).y > 0.7) {
                return hit.getLocation();
            }
            // Any other hit is backed off by 0.6 times the look vector so the endpoint is not
            // inside the wall.
            end = hit.getLocation().subtract(look.scale(0.6));
        }
        // Drops the eye-level endpoint by the eye height to get a foot position.
        return end.subtract(0, player.getEyeHeight(), 0);
    }

    public static final LogiaMovementMode MODE = new LogiaMovementMode() {
        private final ResourceLocation id = DravoZo.id("dash");

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public boolean tick(ServerPlayer player, LogiaMovement.Session session) {
            // Cleared every tick so the flight builds up no fall damage.
            player.fallDistance = 0;
            int ticks = (Integer) session.data.get("ticks");
            // Follow the structure the landing spot was aimed onto.
            if (session.data.get("frame") instanceof PhysicsStructure frame
                    && frame.isValid()) {
                session.data.put("to", frame.toWorld((Vec3) session.data.get("localTo")));
            }
            Vec3 to = (Vec3) session.data.get("to");
            // During the flight proper the session always continues.
            if (session.ticks < ticks) return true;
            // After the flight, continue until near the landing spot or the
            // grace runs out.
            return player.position().distanceToSqr(to) > 0.36
                    && session.ticks < ticks + ARRIVAL_GRACE;
        }

        @Override
        public Vec3 reformTarget(ServerPlayer player, LogiaMovement.Session session) {
            return (Vec3) session.data.get("to");
        }

        @Override
        public boolean staysElemental(ServerPlayer player, LogiaMovement.Session session) {
            return (Boolean) session.data.get("elemental");
        }

        @Override
        public boolean forcesBody() {
            return true;
        }

        @Override
        public int maxTicks() {
            // The longest possible flight, 40 ticks, plus the 10-tick grace is 50, which fits
            // inside this 60-tick limit.
            return 60;
        }
    };
}
