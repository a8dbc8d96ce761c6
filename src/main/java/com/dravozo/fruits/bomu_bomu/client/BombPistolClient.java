package com.dravozo.fruits.bomu_bomu.client;

import com.dravozo.DravoZo;
import com.dravozo.fruits.bomu_bomu.BomuItems;
import com.dravozo.fruits.bomu_bomu.item.BombPistolItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** How the bomb pistol sits in the hand: the item model properties, and a first-person transform
 *  covering the HOLD (low or ready), the RELOAD and the RECOIL of a shot. Every motion mirrors
 *  between the hands. */
public final class BombPistolClient {
    // ── The low hold (empty or reloading) and the ready hold (loaded) ──
    private static final float LOW_X = 0.38F, LOW_Y = -0.34F, LOW_Z = -0.62F;
    /**
     * Yaw and pitch are in degrees.
     */
    private static final float LOW_YAW = 7, LOW_PITCH = -8;

    private static final float READY_X = 0.27F, READY_Y = -0.29F, READY_Z = -0.55F;
    private static final float READY_YAW = 3, READY_PITCH = 1;

    /** 0 at the low hold, 1 at the ready hold. Creeps toward its target instead of snapping. */
    private static float readiness;
    /**
     * System.nanoTime of the previous hand frame. 0 means no frame yet.
     */
    private static long lastFrame;

    /** When the last shot went off, and how hard it kicks. */
    private static long shotAt;
    private static float shotKick;

    static void recoil(float amount) {
        shotAt = Util.getMillis();
        shotKick = amount;
    }

    static void registerProperties() {
        ItemProperties.register(BomuItems.BOMB_PISTOL.get(), DravoZo.id("bomb_cocked"),
                (stack, level, entity, seed) -> BombPistolItem.rounds(stack) > 0 ? 1.0F : 0.0F);
        ItemProperties.register(BomuItems.BOMB_PISTOL.get(), DravoZo.id("bomb_load"),
                (stack, level, entity, seed) -> loadState(stack, entity));
    }

    /** Which reload frame the item model shows; steps through the reload and falls back to zero at
     *  the end of it. */
    static float loadState(ItemStack stack, @Nullable LivingEntity entity) {
        // Only the exact stack being used animates. Anything else shows frame 0.
        if (entity == null || !entity.isUsingItem() || entity.getUseItem() != stack) return 0.0F;
        int total = BombPistolItem.loadTicks();
        // The reload progress as a fraction. With 40 load ticks, the first 3 ticks (t < 0.08) show
        // frame 0.
        float t = entity.getTicksUsingItem() / (float) Math.max(1, total);
        if (t < 0.08F) return 0.0F;
        if (t < 0.18F) return 0.2F;
        if (t < 0.48F) {
            // Racking: cycles through three frames, one per tick.
            int tick = entity.getTicksUsingItem() % 3;
            return tick == 0 ? 0.4F : (tick == 1 ? 0.5F : 0.6F);
        }
        if (t < 0.95F) return 0.75F;
        // The last 5% returns to frame 0 before the use ends.
        return 0.0F;
    }

    /** Seconds since the last frame, capped at a tenth of a second. */
    private static float dt() {
        long now = System.nanoTime();
        // The first frame returns 0. The 0.1 s cap stops a pause from jumping the hold straight to
        // its target.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1_000_000_000F);
        lastFrame = now;
        return dt;
    }

    /** Eases the hold toward the ready hold (raised) or the low hold. */
    private static float readiness(boolean raised) {
        float target = raised ? 1 : 0;
        // The exponential ease does not depend on frame rate. About 95% of the gap closes in a
        // third of a second, since e^-3 ≈ 0.05.
        readiness += (target - readiness) * (1 - (float) Math.exp(-dt() * 9.0F));
        return readiness;
    }

    /** Eases 0→1 into [start,end] and back out, with a crossfade of the given width either side. */
    private static float window(float t, float start, float end, float fade) {
        // Rises from 0 at start-fade to 1 at start, then falls from 1 at end to 0 at end+fade.
        return smooth((t - start) / fade + 1) * (1 - smooth((t - end) / fade));
    }

    private static float smooth(float v) {
        v = Mth.clamp(v, 0, 1);
        // Smoothstep: 0 and 1 at the ends, with zero slope at both.
        return v * v * (3 - 2 * v);
    }

    static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Null keeps the default arm pose. The crossbow hold shows only while loaded and not
            // reloading.
            return !entity.isUsingItem() && BombPistolItem.rounds(stack) > 0
                    ? HumanoidModel.ArmPose.CROSSBOW_HOLD : null;
        }

        @Override
        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm side,
                ItemStack stack, float partialTick, float equipProcess, float swingProcess) {
            // Returning false hands any other item back to the default hand transform.
            if (!(stack.getItem() instanceof BombPistolItem)) return false;
            // The sign mirrors x, yaw and roll for the left hand. Pitch is the same in both hands.
            int s = side == HumanoidArm.RIGHT ? 1 : -1;

            boolean reloading = player.isUsingItem() && player.getUseItem() == stack;
            float ready = readiness(BombPistolItem.rounds(stack) > 0 && !reloading);

            // The hold, blended by how ready the hand is, lowered while the item is being equipped.
            float x = Mth.lerp(ready, LOW_X, READY_X);
            float y = Mth.lerp(ready, LOW_Y, READY_Y) - equipProcess * 0.6F;
            float z = Mth.lerp(ready, LOW_Z, READY_Z);
            float yaw = Mth.lerp(ready, LOW_YAW, READY_YAW);
            float pitch = Mth.lerp(ready, LOW_PITCH, READY_PITCH);
            float roll = 0;

            if (reloading) {
                int total = BombPistolItem.loadTicks();
                // The partial tick keeps the motion smooth between ticks. It is clamped so t never
                // passes 1.
                float used = Math.min(total, player.getTicksUsingItem() + partialTick);
                float t = used / Math.max(1.0F, total);

                float out = window(t, 0.04F, 0.95F, 0.06F);        // gun turned out for the reload
                float spin = window(t, 0.18F, 0.48F, 0.03F);       // racking
                // used % 3 restarts every 3 ticks, so each rack gives a fresh flick that decays
                // with a time constant of 0.9 ticks.
                float flick = spin * (float) Math.exp(-(used % 3.0F / 0.9F));
                float blow = window(t, 0.51F, 0.85F, 0.07F);       // the bomb brought up and seated
                // Zero until t passes 0.95. After that it decays per tick past that point, with a
                // time constant of 1.2 ticks.
                float snap = (float) Math.exp(-Math.max(0.0F, (t - 0.95F) * total) / 1.2F) * (t > 0.95F ? 1.0F : 0.0F);

                x += -0.08F * out - 0.15F * blow;
                y += 0.03F * out - 0.012F * flick + 0.11F * blow - 0.02F * snap;
                z += 0.08F * blow;
                roll += 58.0F * out + 6.0F * flick + 20.0F * blow;
                pitch += 16.0F * out + 24.0F * blow;
                yaw += -10.0F * out - 16.0F * blow;
            }

            // Age in ticks at 50 ms each. The negative check covers a shot stamped later than this
            // frame's clock read.
            float recoilAge = (Util.getMillis() - shotAt) / 50.0F;
            if (recoilAge >= 0 && recoilAge < 12) {
                // After 2.2 ticks the kick is about 0.37 of shotKick. At 12 ticks it is about
                // 0.004, so cutting it off there is invisible.
                float kick = (float) Math.exp(-recoilAge / 2.2F) * shotKick;
                pitch += 22 * kick;     // muzzle lifts, damping as the recoil rings out
                z += 0.09F * kick;      // pushed back into the shoulder
                y += 0.03F * kick;
            }

            // Translate first, then yaw, pitch and roll. Reordering the rotations changes the
            // final pose.
            pose.translate(s * x, y, z);
            pose.mulPose(Axis.YP.rotationDegrees(s * yaw));
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            pose.mulPose(Axis.ZP.rotationDegrees(s * roll));
            return true;
        }
    };

    private BombPistolClient() {}
}
