package com.dravozo.fruits.kilo_kilo.client;

import com.dravozo.client.animation.AnimationController;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Body pose and lean for the Kilo-Kilo user.
 *
 * A weight scale above 0.01 plays heavy_pose, below -0.01 plays light_pose,
 * each weighted by the scale's magnitude. The lean tips the body along its
 * horizontal travel direction, scaled by how light the user is.
 */
final class KiloPose implements AnimationController.PoseLayer {
    private static final ResourceLocation LIGHT = KiloKilo.id("light_pose");
    private static final ResourceLocation HEAVY = KiloKilo.id("heavy_pose");

    @Override
    public void poses(Player player, float partialTick, AnimationController.PoseSink out) {
        double s = KiloClientState.scale(player, partialTick);
        float age = player.tickCount + partialTick;
        // Within ±0.01 of zero no pose is added. Otherwise exactly one pose plays, weighted by the
        // magnitude of s.
        if (s < -0.01) {
            out.add(LIGHT, age, (float) -s);
        } else if (s > 0.01) {
            out.add(HEAVY, age, (float) s);
        }
    }

    @Override
    public void lean(Player player, float partialTick, float[] pitchRoll) {
        double light = WeightCurves.lightness(KiloClientState.kg(player, partialTick));
        // Below 0.01 lightness no lean is added at all.
        if (light < 0.01) {
            return;
        }
        // Velocity is the position change since the last tick, with the vertical part dropped.
        Vec3 v = new Vec3(player.getX() - player.xo, 0.0, player.getZ() - player.zo);
        float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        // Horizontal speed into body frame: v2 along the body's facing, u across it.
        double v2 = -v.x * Mth.sin(yaw) + v.z * Mth.cos(yaw);
        double u = v.x * Mth.cos(yaw) + v.z * Mth.sin(yaw);
        // Gain is 1.4, capped at 0.40 for pitch and 0.35 for roll, then scaled by lightness. For
        // example, 0.2 blocks/tick forward gives 0.28, or 0.14 at lightness 0.5. The result is
        // added to the existing values rather than replacing them.
        pitchRoll[0] += (float) (Mth.clamp(v2 * 1.4, -0.40, 0.40) * light);
        pitchRoll[1] += (float) (Mth.clamp(u * 1.4, -0.35, 0.35) * light);
    }
}
