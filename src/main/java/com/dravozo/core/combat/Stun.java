package com.dravozo.core.combat;

import com.dravozo.core.fx.CoreFx;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.util.ServerScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Generic immobilisation with a server-sent visual, enforced by a
 * per-tick scheduler entry that zeros the target's deltaMovement
 * &mdash; horizontal always, vertical only upward so falling stays
 * honest &mdash; stops its jump and, for mobs, its navigation and
 * movement control.
 */
public final class Stun {

    /** Entity uuid -> game time the stun lapses. */
    private static final Map<UUID, Long> UNTIL = new HashMap<>();

    /** Immobilise {@code target} for {@code ticks} (extends to the
     *  later of the two if already stunned). */
    public static void apply(LivingEntity target, int ticks) {
        // Non-positive durations and client-side levels are ignored.
        if (ticks <= 0 || !(target.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Long current = UNTIL.get(target.getUUID());
        // Never shortens a running stun. With now=100, current=150 and ticks=20, it still ends at
        // 150, with 50 ticks left.
        long until = Math.max(now + ticks, current == null ? 0 : current);
        UNTIL.put(target.getUUID(), until);
        // Level 9 slowness for the whole stun, hidden.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                (int) (until - now), 9, false, false, false));
        ServerFx.send(target, CoreFx.STUN, target.position(),
                net.minecraft.world.phys.Vec3.ZERO, 0f, 0,
                (int) (until - now));
        // An existing entry means a hold task is already running and will read the extended
        // deadline.
        if (current == null) {
            ServerScheduler.schedule(level, 0, age -> hold(target));
        }
    }

    /** End a stun early, dropping its slowness and visual. */
    public static void release(LivingEntity target) {
        // Removing the entry makes the hold task finish on its next run, and the zero-tick visual
        // clears the effect shown.
        if (UNTIL.remove(target.getUUID()) != null) {
            target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            ServerFx.send(target, CoreFx.STUN, target.position(),
                    net.minecraft.world.phys.Vec3.ZERO, 0f, 0, 0);
        }
    }

    /** True while {@code target} is rooted. */
    public static boolean stunned(LivingEntity target) {
        Long until = UNTIL.get(target.getUUID());
        return until != null && until > target.level().getGameTime();
    }

    /** Per-tick enforcement; true (done) once the stun lapses. */
    private static boolean hold(LivingEntity target) {
        Long until = UNTIL.get(target.getUUID());
        if (until == null) return true;
        // Dead or removed targets are dropped here so their entries don't linger.
        if (!target.isAlive() || target.isRemoved()
                || target.level().getGameTime() >= until) {
            UNTIL.remove(target.getUUID());
            return true;
        }
        var v = target.getDeltaMovement();
        // Only writes when actually moving, and keeps downward speed so the target still falls.
        if (v.x * v.x + v.z * v.z > 1.0E-6 || v.y > 0) {
            target.setDeltaMovement(0, Math.min(0, v.y), 0);
            // Flags the entity so its reset velocity is sent to clients.
            target.hurtMarked = true;
        }
        // Don't jump out of the stun.
        target.setJumping(false);
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            // Aiming the move control at its own position with speed 0 stops it from steering the
            // mob.
            mob.getMoveControl().setWantedPosition(
                    mob.getX(), mob.getY(), mob.getZ(), 0);
        }
        return false;
    }

    private Stun() {}
}
