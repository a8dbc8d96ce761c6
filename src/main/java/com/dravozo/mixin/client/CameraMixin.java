package com.dravozo.mixin.client;

import com.dravozo.client.camera.CameraOffsets;
import com.dravozo.client.camera.ShoulderCamera;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.form.FormMovements;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow private Vec3 position;
    @Shadow private boolean detached;

    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow protected abstract void setRotation(float yRot, float xRot);

    /**
     * Final camera placement: the capture rig takes over entirely when active; otherwise a
     * detached camera may be moved to the shoulder seat, and a first-person camera gets its
     * vertical offset.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void dravozo$embodyFocus(BlockGetter level, Entity focusedEntity, boolean detached,
                                         boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        // Read and cleared first, so a pivot left over from an earlier setup is never reused; it
        // exists only when the first boom move ran in this setup.
        Vec3 anchor = dravozo$pivot;
        dravozo$pivot = null;
        if (CaptureRig.active()) {
            setRotation(CaptureRig.yaw(), CaptureRig.pitch());
            setPosition(CaptureRig.position(partialTick));
            // Marking the camera detached keeps the player's own model drawn while the rig owns
            // the view.
            this.detached = true;
        } else if (detached && anchor != null) {
            // A null result leaves the vanilla boom position in place.
            Vec3 shoulder = ShoulderCamera.place(focusedEntity, anchor, position, thirdPersonReverse, partialTick);
            if (shoulder != null) {
                setPosition(shoulder);
                if (ShoulderCamera.hideModel()) {
                    // Clearing detached makes the view count as first person, so the player's own
                    // model is not drawn.
                    this.detached = false;
                }
            }
        } else if (!detached) {
            double lift = CameraOffsets.firstPerson(focusedEntity, partialTick);
            if (lift != 0.0) {
                setPosition(position.add(0, lift, 0));
            }
        }
    }

    /**
     * Runs right before the first third-person boom {@code move}: applies the form's camera lift
     * and records the position as the pivot for the shoulder camera.
     */
    @Inject(method = "setup",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;move(FFF)V", ordinal = 0))
    private void dravozo$liftFormCamera(BlockGetter level, Entity focusedEntity, boolean detached,
                                            boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        float lift = FormMovements.cameraLift(focusedEntity);
        // Only positive lifts are applied here; zero or negative lifts leave the position
        // untouched.
        if (lift > 0) {
            setPosition(position.add(0, lift, 0));
        }
        // Recorded after the lift, so the shoulder seat pivots around the lifted point.
        dravozo$pivot = position;
    }

    /** Camera position just before the boom, read back and cleared at the end of setup. */
    @Unique
    private Vec3 dravozo$pivot;
}
