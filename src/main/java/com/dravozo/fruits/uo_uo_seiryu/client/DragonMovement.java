package com.dravozo.fruits.uo_uo_seiryu.client;

import com.dravozo.client.form.FormMovements;
import com.dravozo.client.input.InputHandler;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FruitForm;
import com.dravozo.fruits.uo_uo_seiryu.DragonShells;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client movement of the dragon form, as one {@link FormMovements.FormMovement}.
 *
 * <p>In flight the vanilla movement input is swallowed and the velocity is eased toward a target
 * built from the keys and the look direction (boost raises the speed).  On the ground, forward and
 * back input pull the horizontal velocity toward the look direction and strafing is damped.
 */
final class DragonMovement implements FormMovements.FormMovement {
    /**
     * Each tick the velocity moves 14% of the way to the target, e.g. from rest toward 1.0: 0.14,
     * then 0.26.
     */
    private static final double INERTIA = 0.14;

    @Override
    public void input(LocalPlayer player, FruitForm form, Input input) {
        float forward = input.forwardImpulse;
        float strafe = input.leftImpulse;
        boolean up = input.jumping;
        boolean down = input.shiftKeyDown;
        boolean boost = InputHandler.isBoosting();
        // Cleared in both branches, so the vanilla sneak never takes effect in this form.
        input.shiftKeyDown = false; // sneak is consumed here; it is read above for descending

        if (FormFlags.has(player, 2)) { // form flag 2: dragon flight
            // Swallow the vanilla movement input and drive the velocity from the keys and the look direction.
            input.forwardImpulse = 0f;
            input.leftImpulse = 0f;
            input.jumping = false;
            // Set again every tick while flag 2 holds.
            player.getAbilities().flying = true;

            // Twisting slows the flight down.
            boolean twisting = FormFlags.has(player, DragonShells.TWISTING);
            double base = setting(boost ? "dragonBoostSpeed" : "dragonFlightSpeed");
            if (twisting) base *= 0.3;

            Vec3 look = player.getLookAngle();
            // Forward input scales the speed, back gives a fixed slow reverse, and no input keeps
            // a slow glide along the look.
            double ahead = forward > 0 ? base * forward : (forward < 0 ? -0.2 : 0.06);

            // Horizontal right of the look, e.g. look (0, 0, 1) gives (-1, 0, 0). Looking straight
            // up or down it has no length, so it becomes zero instead of being normalized.
            Vec3 right = new Vec3(-look.z, 0, look.x);
            right = right.lengthSqr() < 1.0e-6 ? Vec3.ZERO : right.normalize();

            // Holding jump and sneak together cancels out.
            double vertical = (up ? 0.65 : 0.0) - (down ? 0.65 : 0.0);

            Vec3 target = look.scale(ahead)
                    .add(right.scale(-strafe * 0.3))
                    .add(0, vertical, 0);
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(v.add(target.subtract(v).scale(INERTIA)));
        } else {
            player.getAbilities().flying = false;
            // Ground: forward/back input pulls the horizontal velocity toward the look direction.
            if (forward != 0f && player.onGround()) {
                Vec3 look = player.getLookAngle();
                Vec3 flat = new Vec3(look.x, 0, look.z);
                if (flat.lengthSqr() > 1.0e-6) {
                    flat = flat.normalize();
                    // signum makes back input pull toward the reverse of the look at the same
                    // speed. Each tick closes 30% of the gap.
                    double speed = setting("dragonGroundSpeed") * (boost ? 1.6 : 1.0)
                            * Math.signum(forward);
                    Vec3 v = player.getDeltaMovement();
                    player.setDeltaMovement(
                            v.x + (flat.x * speed - v.x) * 0.3,
                            v.y,
                            v.z + (flat.z * speed - v.z) * 0.3);
                    // Zeroed so vanilla movement does not add to the velocity set above.
                    input.forwardImpulse = 0f;
                }
            }
            input.leftImpulse *= 0.3f; // strafing is damped
        }
    }

    @Override
    public void leave(LocalPlayer player, FruitForm form) {
        // Creative and spectator players keep their own flight. onUpdateAbilities reports the
        // change.
        if (!player.isCreative() && !player.isSpectator() && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    private static double setting(String name) {
        return UoUoSeiryu.fruit().config().setting(name);
    }
}
