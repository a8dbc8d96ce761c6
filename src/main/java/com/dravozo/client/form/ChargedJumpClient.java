package com.dravozo.client.form;

import com.dravozo.DravoZo;
import com.dravozo.client.ClientFruitState;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.network.JumpInputPayload;
import com.dravozo.registry.DFAttachments;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of the Charged Jump: tracks the shift+space channel, charges the visual gauge, sends
 * the release to the server to launch, then blocks re-charging until the player lands.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class ChargedJumpClient {

    /**
     * Gauge id shared by the local gauge and the cancel check in stop().
     */
    public static final ResourceLocation BAR = DravoZo.id("charged_jump");

    private static boolean charging;
    /** Channel ticks; the first couple tolerate the player leaving the ground. */
    private static int ticks;
    /** Suppressed from re-charging until the launched player has landed. */
    private static boolean leaping;
    /** Game time before which a landed player still counts as leaping. */
    private static long blockedUntil;

    @Nullable
    private static FruitForm formOf(LocalPlayer player) {
        FruitForm form = player.hasData(DFAttachments.PLAYER_DATA) ? DFAttachments.data(player).form() : null;
        // A form with chargedJumpHeight of zero or less counts as having no charged jump, so the
        // ability is off.
        return form != null && form.chargedJumpHeight() > 0 ? form : null;
    }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        Minecraft mc = Minecraft.getInstance();
        long now = player.level().getGameTime();

        // Clear the lock only once the player has been back on the ground for a short while:
        // every airborne tick pushes blockedUntil forward.
        if (leaping) {
            if (!player.onGround()) blockedUntil = now + 12;
            else if (now >= blockedUntil) leaping = false;
        }

        boolean able = formOf(player) != null
                && mc.screen == null && !player.isSpectator();
        boolean shift = mc.options.keyShift.isDown();
        boolean jump = mc.options.keyJump.isDown();

        // Start a charge: shift and space held while grounded, and no jump still in flight.
        if (!charging) {
            if (!able || !shift || !jump
                    || !player.onGround() || player.isInWater()
                    || player.isPassenger() || player.getAbilities().flying) return;
            // Reached only when shift and space are held on the ground, so the jump is eaten only
            // for that combination.
            if (leaping) {
                // Still locked from the last launch: hold off, and eat the jump impulse.
                event.getInput().jumping = false;
                return;
            }
            // Falls through on the start tick, so the cancel check and the input freeze already
            // apply on that tick.
            charging = true;
            ticks = 0;
            PacketDistributor.sendToServer(new JumpInputPayload(JumpInputPayload.Action.START, 0, 0));
            ClientFruitState.startCharge(BAR, now, 30.0F);
        }
        // ticks is still 0 on the start tick, so the checks at ticks 0, 1 and 2 tolerate leaving
        // the ground.
        if (!able || !(player.onGround() || ticks <= 2)) { // cancel: ability lost or player left the ground
            stop(JumpInputPayload.Action.CANCEL, 0, 0);
            return;
        }
        ticks++;

        // Hold frozen in the crouch for the charge: strip held direction, suppress the jump
        // impulse and keep the crouch pressed.
        Input in = event.getInput();
        in.jumping = false;
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.right = false; in.left = false; in.down = false; in.up = false;
        // Once charging, only the jump key matters: letting go of shift neither cancels nor
        // releases.
        in.shiftKeyDown = true;
        if (!jump) {
            // Released: capture the current steer so the server launches in that direction.
            float f = (mc.options.keyUp.isDown() ? 1 : 0) - (mc.options.keyDown.isDown() ? 1 : 0);
            float s = (mc.options.keyLeft.isDown() ? 1 : 0) - (mc.options.keyRight.isDown() ? 1 : 0);
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            // Steer rotated into world space. At yaw 0, forward gives (0, 1) and left gives (1,
            // 0); at yaw 90, forward gives (-1, 0). Diagonals are not normalised, so their length
            // is about 1.41.
            stop(JumpInputPayload.Action.RELEASE, -Mth.sin(yaw) * f + Mth.cos(yaw) * s,
                    Mth.cos(yaw) * f + Mth.sin(yaw) * s);
            leaping = true;
            // Set while still grounded, so the lock clears 12 game ticks after release even if no
            // launch lifts the player.
            blockedUntil = now + 12;
        }
    }

    private static void stop(JumpInputPayload.Action action, float dx, float dz) {
        charging = false;
        PacketDistributor.sendToServer(new JumpInputPayload(action, dx, dz));
        // Clears the gauge only when it belongs to this ability, so another ability's gauge is
        // left alone.
        if (BAR.equals(ClientFruitState.chargingAbility())) ClientFruitState.stopCharge();
    }

    /** True while channeling. */
    public static boolean charging() {
        return charging;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // ticks needs no reset because a new charge sets it to 0.
        charging = false;
        leaping = false;
        blockedUntil = 0L;
    }

    private ChargedJumpClient() {}
}
