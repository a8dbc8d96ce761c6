package com.dravozo.client.input;

import com.dravozo.client.ClientFruitState;
import com.dravozo.client.hud.AbilityWheelScreen;
import com.dravozo.client.hud.FruitInfoScreen;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.network.AbilityInputPayload;
import com.dravozo.core.network.FormInputPayload;
import com.dravozo.core.network.LogiaInputPayload;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Turns key state into server packets.
 *
 * <p>Press and release edges are derived here by remembering what was last
 * sent, so every press sent gets a matching release.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class InputHandler {
    /** The ability whose press we sent and have not yet released. */
    @Nullable
    private static ResourceLocation heldUse;
    /**
     * Like heldUse, but for the ULTIMATE key.
     */
    @Nullable
    private static ResourceLocation heldUltimate;
    /**
     * True between a sent BOOST_START and its BOOST_STOP.
     */
    private static boolean boosting;

    /** Whether a boost start was sent and not yet stopped. */
    public static boolean isBoosting() {
        return boosting;
    }

    /**
     * Mirrors the last ELEMENTAL_ON or ELEMENTAL_OFF sent.
     */
    private static boolean holdingElement;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no player nothing is read, so clicks stay queued until one exists.
        if (player == null) {
            return;
        }

        // These keys work even without a fruit.
        while (DFKeys.INFO.consumeClick()) {
            mc.setScreen(new FruitInfoScreen());
        }
        while (DFKeys.HIDE_HUD.consumeClick()) {
            CoreClientConfig.HIDE_HUD.set(!CoreClientConfig.HIDE_HUD.get());
            CoreClientConfig.SPEC.save();
        }

        // The fruit lock is client-only config; the server never hears of it.
        while (DFKeys.LOCK_FRUIT.consumeClick()) {
            boolean locked = !CoreClientConfig.FRUIT_LOCKED.get();
            CoreClientConfig.FRUIT_LOCKED.set(locked);
            CoreClientConfig.SPEC.save();
            player.displayClientMessage(Component.translatable(locked
                    ? "message.dravozo.fruit_locked" : "message.dravozo.fruit_unlocked")
                .withStyle(locked ? ChatFormatting.GRAY : ChatFormatting.YELLOW), true);
        }

        // INFO, HIDE_HUD and LOCK_FRUIT were handled above, so they work without a fruit.
        if (!ClientFruitState.hasFruit()) {
            // Without a fruit, release anything held and drop queued clicks.
            releaseAll();
            drain();
            return;
        }

        // While locked, release held input and drop queued fruit key clicks.
        if (CoreClientConfig.FRUIT_LOCKED.get()) {
            // drain() empties USE, ULTIMATE, TRANSFORM and REVERT_FORM. The form keys below
            // therefore see no clicks while locked, and selection keys still work.
            releaseAll();
            drain();
            drainLogia();
        }

        if (!CoreClientConfig.FRUIT_LOCKED.get()) {
            // Must run before the click loops below, because it swallows the clicks of bindings
            // shadowed by direct keys, such as PREVIOUS, NEXT, TOGGLE_BAR or WHEEL.
            DirectKeys.tick(mc);
        }

        // Re-evaluated every tick. Leaving a boostable form or opening a screen sends BOOST_STOP.
        FruitForm current = ClientFruitState.form();
        // Boost only in a boostable form with no screen open.
        setBoosting(DFKeys.BOOST.isDown() && mc.screen == null
            && !CoreClientConfig.FRUIT_LOCKED.get()
            && current != null && current.boostable());

        if (DFKeys.SELECT_MODIFIER.isDown()) {
            // Modifier + hotbar key selects that slot, up to the ability count.
            int count = Math.min(ClientFruitState.abilities().size(), mc.options.keyHotbarSlots.length);
            for (int i = 0; i < count; i++) {
                while (mc.options.keyHotbarSlots[i].consumeClick()) {
                    ClientFruitState.select(i);
                }
            }
        }
        while (DFKeys.PREVIOUS.consumeClick()) {
            ClientFruitState.cycle(-1);
        }
        while (DFKeys.NEXT.consumeClick()) {
            ClientFruitState.cycle(1);
        }
        while (DFKeys.TOGGLE_BAR.consumeClick()) {
            CoreClientConfig.SHOW_ABILITY_BAR.set(!CoreClientConfig.SHOW_ABILITY_BAR.get());
            CoreClientConfig.SPEC.save();
        }

        // The server decides the next form; the keybind only asks.
        while (DFKeys.TRANSFORM.consumeClick()) {
            DevilFruit fruit = ClientFruitState.fruit();
            // The click is consumed even when no request is sent.
            if (CoreClientConfig.FRUIT_LOCKED.get() || (fruit == null || !fruit.hasForms())) {
                continue;
            }
            PacketDistributor.sendToServer(
                new FormInputPayload(FormInputPayload.Action.CYCLE, ""));
        }
        while (DFKeys.REVERT_FORM.consumeClick()) {
            FruitForm form = ClientFruitState.form();
            // No revert request from a base form or without a form.
            if (form != null && !form.isBase()) {
                PacketDistributor.sendToServer(
                    new FormInputPayload(FormInputPayload.Action.REVERT, ""));
            }
        }

        // Runs before the screen check below; hold mode tests mc.screen itself.
        tickLogia(mc, player);

        // Opening the wheel releases every held ability first.
        if (DFKeys.WHEEL.consumeClick() && mc.screen == null) {
            releaseAll();
            mc.setScreen(new AbilityWheelScreen());
            return;
        }

        // Behind a screen or while locked, every held input is released and queued clicks are
        // dropped.
        if (mc.screen != null || CoreClientConfig.FRUIT_LOCKED.get()) {
            releaseAll();
            drain();
            return;
        }

        // USE follows the selected ability unless a direct key shadows it.
        FormAbility selected = ClientFruitState.selectedAbility();
        // If the selection changes mid-hold, track still releases the id that was pressed.
        heldUse = track(DFKeys.USE.isDown() && !DirectKeys.shadows(DFKeys.USE),
            heldUse, selected == null ? null : selected.ability().id());
        // ULTIMATE follows the current form's ultimate.
        heldUltimate = track(DFKeys.ULTIMATE.isDown() && !DirectKeys.shadows(DFKeys.ULTIMATE),
            heldUltimate, ultimate());

        // USE and ULTIMATE act on down state only, so their clicks are discarded.
        drain();
    }

    /** Logia keys: elemental body (hold or toggle), dash and intangibility. */
    private static void tickLogia(Minecraft mc, LocalPlayer player) {
        // Logia keys are inert for non-logia players and while locked; their clicks are drained
        // below.
        if (LogiaManager.isLogia(player) && !CoreClientConfig.FRUIT_LOCKED.get()) {
            if (CoreClientConfig.LOGIA_ELEMENTAL_KEY.get() == CoreClientConfig.KeyMode.HOLD) {
                // In hold mode clicks are discarded; only the held state counts.
                while (DFKeys.ELEMENTAL_BODY.consumeClick()) {
                }
                // Opening a screen mid-hold sends ELEMENTAL_OFF.
                setHoldingElement(DFKeys.ELEMENTAL_BODY.isDown() && mc.screen == null);
            } else {
                // Switching to toggle mode ends any hold still active from hold mode.
                setHoldingElement(false);
                // Toggle mode: each click sends a toggle.
                while (DFKeys.ELEMENTAL_BODY.consumeClick()) {
                    PacketDistributor.sendToServer(
                            new LogiaInputPayload(LogiaInputPayload.Action.ELEMENTAL_TOGGLE));
                }
            }

            while (DFKeys.ELEMENTAL_DASH.consumeClick()) {
                PacketDistributor.sendToServer(
                    new LogiaInputPayload(LogiaInputPayload.Action.DASH));
            }
            while (DFKeys.INTANGIBILITY.consumeClick()) {
                PacketDistributor.sendToServer(
                    new LogiaInputPayload(LogiaInputPayload.Action.INTANGIBILITY_TOGGLE));
            }
        } else {
            setHoldingElement(false);
            while (DFKeys.ELEMENTAL_BODY.consumeClick()) {
            }
            while (DFKeys.ELEMENTAL_DASH.consumeClick()) {
            }
            while (DFKeys.INTANGIBILITY.consumeClick()) {
            }
        }
    }

    /**
     * Sends elemental on/off when the held state changes.
     */
    private static void setHoldingElement(boolean down) {
        // Only changes are sent, so holding the key sends a single ELEMENTAL_ON.
        if (down != holdingElement) {
            holdingElement = down;
            PacketDistributor.sendToServer(new LogiaInputPayload(down
                ? LogiaInputPayload.Action.ELEMENTAL_ON : LogiaInputPayload.Action.ELEMENTAL_OFF));
        }
    }

    /** Null for a form without an ultimate — and when no form is known. */
    @Nullable
    private static ResourceLocation ultimate() {
        FruitForm form = ClientFruitState.form();
        Ability ultimate = form == null ? null : form.ultimate();
        return ultimate == null ? null : ultimate.id();
    }

    /** Sends boost start/stop when the state changes. */
    private static void setBoosting(boolean down) {
        // Only changes are sent, so BOOST_START goes out once per hold.
        if (down != boosting) {
            boosting = down;
            PacketDistributor.sendToServer(new FormInputPayload(
                down ? FormInputPayload.Action.BOOST_START : FormInputPayload.Action.BOOST_STOP, ""));
        }
    }

    /** Send-on-press/send-on-release for one slot; returns the new held id. */
    @Nullable
    private static ResourceLocation track(boolean down, @Nullable ResourceLocation held, @Nullable ResourceLocation ability) {
        // Press only when nothing is held and an ability exists. A key still down when an ability
        // appears presses it then.
        if (down && held == null && ability != null) {
            PacketDistributor.sendToServer(AbilityInputPayload.press(ability));
            return ability;
        }
        // The release names the held id, not the current ability.
        if (!down && held != null) {
            PacketDistributor.sendToServer(AbilityInputPayload.release(held));
            return null;
        }
        // No edge, so the held id is unchanged.
        return held;
    }

    /** Releases every held input. */
    private static void releaseAll() {
        // Sends a release for every press still outstanding, so the server never keeps an input
        // stuck on.
        DirectKeys.releaseAll();
        if (boosting) {
            setBoosting(false);
        }
        if (holdingElement) {
            setHoldingElement(false);
        }
        if (heldUse != null) {
            PacketDistributor.sendToServer(AbilityInputPayload.release(heldUse));
            heldUse = null;
        }
        if (heldUltimate != null) {
            PacketDistributor.sendToServer(AbilityInputPayload.release(heldUltimate));
            heldUltimate = null;
        }
    }

    /** Drops queued logia key clicks. */
    private static void drainLogia() {
        while (DFKeys.ELEMENTAL_BODY.consumeClick()) {
        }
        while (DFKeys.ELEMENTAL_DASH.consumeClick()) {
        }
        while (DFKeys.INTANGIBILITY.consumeClick()) {
        }
    }

    /**
     * Leaves logia and direct key queues alone; drainLogia and DirectKeys handle those.
     */
    private static void drain() {
        while (DFKeys.USE.consumeClick()) {
        }
        while (DFKeys.ULTIMATE.consumeClick()) {
        }
        while (DFKeys.TRANSFORM.consumeClick()) {
        }
        while (DFKeys.REVERT_FORM.consumeClick()) {
        }
    }

    /**
     * Modifier + scroll cycles abilities. Cancelled so the hotbar does not
     * also move, and inert while a screen is open.
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.player == null || !ClientFruitState.hasFruit()) {
            return;
        }
        if (DFKeys.SELECT_MODIFIER.isDown() && event.getScrollDeltaY() != 0) {
            // Scrolling up (positive delta) goes to the previous ability; for example, +1 gives
            // cycle(-1). The event is cancelled only with the modifier held.
            ClientFruitState.cycle(event.getScrollDeltaY() > 0 ? -1 : 1);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // State is cleared without sending releases.
        heldUse = null;
        heldUltimate = null;
        DirectKeys.forget();
        boosting = false;
        holdingElement = false;
        ClientFruitState.reset();
    }

    private InputHandler() {
    }
}
