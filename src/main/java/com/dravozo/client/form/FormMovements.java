package com.dravozo.client.form;

import com.dravozo.client.input.InputHandler;
import com.dravozo.core.form.FruitForm;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Per-form client movement add-ons. Registered movements are driven from these always-subscribed
 * events — an add-on only runs while its form is equipped.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class FormMovements {

    /**
     * Client-side movement behaviour bound to one form id. {@code boosting} is the shared
     * "accelerating" signal so every add-on reacts to the same boost input.
     */
    public interface FormMovement {

        /** Optional: fires from {@link MovementInputUpdateEvent} so the add-on can adjust the input itself. */
        default void input(LocalPlayer player,
                           FruitForm form, Input movement) {}

        /** Runs every client player tick while the form is active. Default: no-op. */
        default void tick(LocalPlayer player, FruitForm form, boolean boosting) {}

        /** Runs once when the form is abandoned (swap, death, ...). Default: no-op. */
        default void leave(LocalPlayer player, FruitForm form) {}
    }

    /** Form id -> movement. */
    private static final Map<ResourceLocation, FormMovement> MOVEMENTS =
            new HashMap<>();

    /** Registers a movement add-on for a form id. */
    public static void register(ResourceLocation formId, FormMovement movement) {
        // The first registration wins and a duplicate throws, leaving the map unchanged.
        if (MOVEMENTS.putIfAbsent(formId, movement) != null)
            throw new IllegalStateException("Duplicate form movement " + formId);
    }

    @Nullable
    private static FruitForm formOf(Player player) {
        return player.hasData(DFAttachments.PLAYER_DATA) ? DFAttachments.data(player).form() : null;
    }

    @Nullable
    private static FormMovement movementOf(@Nullable FruitForm form) {
        // Base forms never get an add-on, even if one is registered under their id.
        return form == null || form.isBase() ? null : MOVEMENTS.get(form.id());
    }

    /** The form seen on the previous tick — so the swap-away fires {@link FormMovement#leave}. */
    @Nullable
    private static FruitForm lastForm;

    /** Input pass: add-ons that remap the movement input hook here. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        FruitForm form = formOf(player);
        FormMovement movement = movementOf(form);
        if (movement != null) movement.input(player, form, event.getInput());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) return;
        FruitForm form = formOf(player);
        // The form changed (swap, death, ...) since last tick: fire the outgoing add-on's leave.
        if (lastForm != null && lastForm != form) {
            FormMovement old = movementOf(lastForm);
            if (old != null) old.leave(player, lastForm);
        }
        // Updated even to null, so equipping the same form again later does not fire a second
        // leave.
        lastForm = form;
        FormMovement movement = movementOf(form);
        // On a swap tick, the old add-on's leave runs before the new one's tick.
        if (movement != null) movement.tick(player, form, InputHandler.isBoosting());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        lastForm = null; // Reset so the next session's first tick can't fire a stale leave()
    }

    /** Camera lift for a player's form: a third of its {@code camera_distance}, or 0 when there is none. */
    public static float cameraLift(Entity entity) {
        // Applies to any player, not only the local one.
        if (entity instanceof Player player) {
            FruitForm form = formOf(player);
            // Worked example: camera_distance 6 gives a lift of 2.0. Zero or negative gives 0.
            if (form != null && form.cameraDistance() > 0) return form.cameraDistance() / 3F;
        }
        return 0F;
    }

    /** Sets the detached (third-person) camera distance to the form's {@code camera_distance}, when it has one. */
    @SubscribeEvent
    public static void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        Entity focused = event.getCamera().getEntity();
        if (!(focused instanceof Player player)) return;
        FruitForm form = formOf(player);
        // Without a positive camera_distance, the distance is left as the event computed it.
        if (form != null && form.cameraDistance() > 0) event.setDistance(form.cameraDistance());
    }

    private FormMovements() {}
}
