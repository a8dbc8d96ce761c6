package com.dravozo.mobs.pirate.client;

import com.dravozo.core.npc.AnimData;
import com.dravozo.core.npc.FactionFighter;
import com.dravozo.mobs.pirate.FireGunPayload;
import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.item.FlintlockItem;
import com.dravozo.mobs.pirate.item.ReloadCues;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Firearm client support shared by all pirates.
 *
 * <p>Two independent pieces:
 * <ul>
 *   <li>An arm-pose override (via {@link IClientItemExtensions#getArmPose
 *       getArmPose} and {@link IClientItemExtensions#applyForgeHandTransform
 *       applyForgeHandTransform}) that smoothly slides between a lowered pose
 *       and a raised "ready" pose, and plays the reload drill while the item
 *       is in use.
 *   <li>Left-click firing for the local player: the attack binding is
 *       cancelled outright while a loaded gun is held, and the shot is sent
 *       to the server directly.
 * </ul>
 */
public final class PirateGunClient {

    // First-person hand offsets for the lowered pose.
    private static final float LOW_X = 0.38F;
    private static final float LOW_Y = -0.34F;
    private static final float LOW_Z = -0.62F;
    private static final float LOW_YAW = 7.0F;
    private static final float LOW_PITCH = -8.0F;

    // First-person hand offsets for the raised ready pose.
    private static final float READY_X = 0.27F;
    private static final float READY_Y = -0.29F;
    private static final float READY_Z = -0.55F;
    private static final float READY_YAW = 3.0F;
    private static final float READY_PITCH = 1.0F;

    /**
     * One blend value is shared by every held gun and both arms, so it is advanced once per
     * transform call.
     */
    private static float readiness;
    private static long lastFrame;
    private static long lastShot;
    private static int lastShotTick;

    /**
     * Whether this weapon should render charged, for whoever is holding it.
     *
     * <p>For a faction fighter the main-hand gun follows the entity's flag;
     * any other stack reads loaded except during the reload action's window.
     * For everyone else the stack's own loaded state is used.
     */
    static boolean loaded(ItemStack stack, @Nullable LivingEntity holder) {
        if (holder instanceof FactionFighter fighter) {
            com.dravozo.core.npc.AnimData anim = fighter.anim;
            if (stack == fighter.getMainHandItem()) return fighter.hasFlag(8);
            float tick = anim.actionTime(fighter.tickCount, 0.0F);
            // Off-hand stacks read empty only while action 13 is between its hit tick and tick 60.
            return anim.actionId != 13
                    || !(tick >= PirateClips.HIT[13]) || !(tick < 60.0F);
        }
        return FlintlockItem.isLoaded(stack);
    }

    /**
     * The reload drill as a single pose parameter, taken from a fighter's
     * live action or from the holder's item-use timer.
     */
    static float reload(ItemStack stack, @Nullable LivingEntity holder) {
        if (holder instanceof FactionFighter fighter) {
            if (stack != fighter.getMainHandItem()) return 0.0F;
            return PirateClips.reloadState(
                    fighter.anim.actionId, fighter.anim.actionTime(fighter.tickCount, 0.0F));
        }
        if (holder != null && holder.isUsingItem() && holder.getUseItem() == stack
                && stack.getItem() instanceof FlintlockItem gun) {
            // Elapsed use ticks are the total duration minus the remaining ticks.
            int total = stack.getUseDuration(holder);
            float tick = ReloadCues.drillTick(gun.isMusket(),
                    total - holder.getUseItemRemainingTicks(), total);
            return PirateClips.reloadState(ReloadCues.action(gun.isMusket()), tick);
        }
        return 0.0F;
    }

    // Firing

    static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND) return;

        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;

        ItemStack stack = player.getMainHandItem();
        // Empty guns and guns in use fall through to the normal attack, so nothing fires
        // mid-reload.
        if (!(stack.getItem() instanceof FlintlockItem) || !FlintlockItem.isLoaded(stack) || player.isUsingItem()) return;

        // Cancel outright, not just the swing: left-click is Minecraft's
        // block-breaking binding, so holding it would otherwise keep
        // triggering. The shot goes through a direct server call instead,
        // throttled client-side and blocked during the item cooldown so
        // holding the button can't flood the server with fire requests.
        event.setCanceled(true);
        // Also suppress the arm swing, which cancelling alone would not stop.
        event.setSwingHand(false);

        long now = Util.getMillis();
        // The 400 ms gap is measured in wall-clock time. The timestamp and tick are recorded only
        // when a request is actually sent, so throttled clicks do not restart the recoil.
        if (now - lastShot < 400L || player.getCooldowns().isOnCooldown(stack.getItem())) return;
        lastShot = now;
        lastShotTick = player.tickCount;
        PacketDistributor.sendToServer(new FireGunPayload());
    }

    // First-person pose

    static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
            // Returning null leaves the default arm pose, used while reloading or when the gun is
            // empty.
            return !entity.isUsingItem() && FlintlockItem.isLoaded(stack) ? HumanoidModel.ArmPose.CROSSBOW_HOLD : null;
        }

        @Override
        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack,
                                               float partialTick, float equipProcess, float swingProcess) {
            // Returning false hands any other item back to the normal hand transform.
            if (!(stack.getItem() instanceof FlintlockItem gun)) return false;

            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            boolean reloading = player.isUsingItem() && player.getUseItem() == stack;
            float ready = readiness(FlintlockItem.isLoaded(stack) && !reloading);
            float x = Mth.lerp(ready, LOW_X, READY_X);
            // The hand drops further while the equip animation is in progress.
            float y = Mth.lerp(ready, LOW_Y, READY_Y) - equipProcess * 0.6F;
            float z = Mth.lerp(ready, LOW_Z, READY_Z);
            float yaw = Mth.lerp(ready, LOW_YAW, READY_YAW);
            float pitch = Mth.lerp(ready, LOW_PITCH, READY_PITCH);
            float roll = 0.0F;

            if (reloading) {
                int action = ReloadCues.action(gun.isMusket());
                // Drill time derived from the item-use timer, including the
                // partial tick for smooth motion.
                int total = stack.getUseDuration(player);
                float tick = ReloadCues.drillTick(gun.isMusket(), total - player.getUseItemRemainingTicks() + partialTick, total);
                float prime = window(tick, PirateClips.HALF_COCK[action] - 4, PirateClips.PAN_SHUT[action] + 2, 6.0F);
                float upright = window(tick, PirateClips.POUR[action] - 6, PirateClips.ROD_IN[action] + 4, 8.0F);
                float stroke = pulse(tick, PirateClips.RAM_1[action]) + pulse(tick, PirateClips.RAM_2[action]);
                // Small tremor while pouring the powder.
                float shake = window(tick, PirateClips.POUR[action] - 2, PirateClips.POUR[action] + 4, 2.0F)
                        * Mth.sin(tick * 1.3F);

                x += -0.06F * prime - 0.16F * upright;
                y += -0.04F * prime - 0.02F * upright - 0.06F * stroke;
                z += 0.06F * prime - 0.02F * upright;
                pitch += 8.0F * prime + 68.0F * upright - 4.0F * stroke;
                yaw += -4.0F * upright;
                roll += 26.0F * prime + 3.0F * shake;
            }

            // A shot kicks the muzzle up and back, decaying over a few ticks.
            float since = player.tickCount + partialTick - lastShotTick;
            // The window is cut off at 12 ticks, where exp(-12/2.5) is below 0.01. Negative values
            // are skipped so a tick count below the recorded shot tick adds no kick.
            if (since >= 0.0F && since < 12.0F) {
                // At the moment of the shot k is 1 (14 degrees of pitch); 5 ticks later it is
                // about 0.14.
                float k = (float) Math.exp(-since / 2.5F);
                pitch += 14.0F * k;
                z += 0.07F * k;
                y += 0.02F * k;
            }

            // Mirror the horizontal offset, yaw and roll for the left arm.
            pose.translate(side * x, y, z);
            // The rotations are applied as yaw, then pitch, then roll, so changing their order
            // changes the final pose.
            pose.mulPose(Axis.YP.rotationDegrees(side * yaw));
            pose.mulPose(Axis.XP.rotationDegrees(pitch));
            pose.mulPose(Axis.ZP.rotationDegrees(side * roll));
            return true;
        }
    };

    /** Eased 0..1 blend between the two poses, advanced by wall-clock time. */
    private static float readiness(boolean target) {
        long now = System.nanoTime();
        // The first call advances by zero so the pose does not jump, and a long stall counts as at
        // most 0.1 s. At a rate of 9 per second, a 0.1 s frame closes about 59% of the remaining
        // gap.
        float dt = lastFrame == 0L ? 0.0F : Math.min(0.1F, (now - lastFrame) / 1_000_000_000.0F);
        lastFrame = now;
        // Exponential approach toward the target.
        readiness += ((target ? 1.0F : 0.0F) - readiness) * (1.0F - (float) Math.exp(-dt * 9.0F));
        return readiness;
    }

    /**
     * 0..1 envelope that is 1 across {@code [from, to]} and fades to 0 over
     * {@code ramp} on either side.
     */
    private static float window(float t, float from, float to, float ramp) {
        // For example, with from 10, to 20 and ramp 6, this rises from 0 at t=4 to 1 at t=10,
        // holds through 20, and is 0 again by t=26.
        return smooth((t - from) / ramp + 1.0F) * (1.0F - smooth((t - to) / ramp));
    }

    private static float smooth(float x) {
        float c = Mth.clamp(x, 0.0F, 1.0F);
        return c * c * (3.0F - 2.0F * c);
    }

    /** A narrow bump at a ramming thrust. */
    private static float pulse(float t, int at) {
        // The bump is 1 at the thrust tick and about 0.37 three ticks either side.
        float d = (t - at) / 3.0F;
        return (float) Math.exp(-d * d);
    }

    private PirateGunClient() {
    }
}
