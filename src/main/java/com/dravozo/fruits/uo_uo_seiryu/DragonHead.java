package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.physics.PhysicsWorld;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Azure Dragon's head: where its mouth is and where its breath aims.
 *
 * <p>Head offsets are authored in model units and multiplied by {@link #SCALE} to get blocks.
 */
public final class DragonHead {
    /** Model units to blocks. */
    public static final float SCALE = 0.09375F;
    /**
     * Model units: 30 × 0.09375 puts the mouth 2.8125 blocks ahead of the pivot, and 7 × 0.09375
     * puts it 0.65625 below.
     */
    private static final float MOUTH_AHEAD = 30.0F;
    private static final float MOUTH_DOWN = 7.0F;

    /** The mouth position: ahead of and below the head pivot, following the clamped look. */
    public static Vec3 mouth(Entity e, float partial) {
        float yaw = e.getViewYRot(partial);
        // The pitch is clamped to ±70°, so the mouth follows the look only within that range.
        float pitch = Mth.clamp(e.getViewXRot(partial), -MAX_PITCH, MAX_PITCH);
        Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
        // Pitch minus 90° gives the head's up, perpendicular to forward, so "down" tilts with the
        // head.
        Vec3 up = Vec3.directionFromRotation(pitch - 90.0F, yaw);
        return e.getPosition(partial).add(0.0, pivotHeight(), 0.0)
                .add(forward.scale(MOUTH_AHEAD * SCALE))
                .add(up.scale(-MOUTH_DOWN * SCALE));
    }

    /** The breath direction from {@code from} toward what {@code e} looks at within {@code reach}. */
    public static Vec3 aim(Level level, Entity e, Vec3 from, double reach, float partial) {
        // A player with an aim point aims along it.
        if (e instanceof Player player && AimHelper.point(player) != null) {
            return AimHelper.lookFrom(player, from);
        }
        Vec3 eye = e.getEyePosition(partial);
        Vec3 look = e.getViewVector(partial);
        Vec3 far = eye.add(look.scale(reach));
        // The ray stops at any fluid, so aiming at water targets its surface.
        BlockHitResult hit = PhysicsWorld.clip(level, new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, e));
        Vec3 target = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
        Vec3 d = target.subtract(from);
        // A target too close or behind the look falls back to the look itself.
        return d.lengthSqr() < 1.0 || d.dot(look) <= 0.0 ? look : d.normalize();
    }

    /** Height of the head pivot above the feet, in blocks. */
    public static double pivotHeight() {
        return 1.1049999594688416;
    }

    /** Head pitch limit in degrees. */
    public static final float MAX_PITCH = 70.0F;

    private DragonHead() {
    }
}
