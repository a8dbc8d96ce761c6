package com.dravozo.client;

import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.logia.LogiaClient;
import com.dravozo.client.render.FormRenderers;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.network.AbilityTablePayload;
import com.dravozo.core.network.AnimationPayload;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.core.network.FormStatePayload;
import com.dravozo.core.network.FxPayload;
import com.dravozo.core.network.LogiaHitPayload;
import com.dravozo.core.network.LogiaStatePayload;
import com.dravozo.registry.DFAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Client reception of every core payload. Animation and FX arrive here by id; the form/ability state is mirrored into
 * {@linkplain ClientFruitState the attachment and UI cache}; and the Logia state routes into {@link LogiaClient}.
 * Fruit-supplied ids ride these packets as opaque {@link ResourceLocation}s.
 */
public final class ClientPacketHandlers {
    /** Dispatches a spatial effect to the client's {@link com.dravozo.client.fx.ClientFxRegistry}. */
    public static void handleFx(FxPayload payload) {
        // Effects that arrive while no level is loaded are dropped.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) ClientFxRegistry.dispatch(level, payload);
    }

    /** Starts or stops an animation on the given entity. */
    public static void handleAnimation(AnimationPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Entities not loaded on this client are skipped.
        Entity entity = level.getEntity(payload.entityId());
        if (entity == null) return;
        if (payload.stop()) AnimationController.stop(entity);
        else AnimationController.play(entity, payload.animation());
    }

    /** Caches the server's synced ability table into {@link ClientFruitState}. */
    public static void handleAbilityTable(AbilityTablePayload payload) {
        ClientFruitState.setTable(payload);
    }

    /** Drives a charging move's visuals via {@link ChargeVisuals}. */
    public static void handleCharge(ChargePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) ChargeVisuals.handle(level, payload);
    }

    /**
     * Mirrors a player's synced fruit, form and flags into their {@code PLAYER_DATA} attachment so the model, pose
     * and hitbox follow them.
     */
    public static void handleFormState(FormStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Only loaded players are mirrored; any other entity id is ignored.
        if (level == null || !(level.getEntity(payload.entityId()) instanceof Player player)) return;
        PlayerFruitData data = player.getData(DFAttachments.PLAYER_DATA);

        // Captured before the overwrite so the change of form can be detected below.
        FruitForm previous = data.form();
        data.setFruit(payload.fruit().orElse(null));
        data.setForm(payload.form());
        // Flag 0x80 is only carried by the packet and is not stored on the mirror.
        data.setFlags(payload.flags() & ~0x80);
        data.clearDirty();

        // With flag 0x80 set and the form changed, the previous form is kept for rendering.
        if ((payload.flags() & 0x80) != 0
                && previous != null && previous != data.form()) {
            FormRenderers.keepDuringDeath(player, previous);
        }

        // Apply the form's forced pose, or clear it when there is no form.
        FruitForm form = data.form();
        player.setForcedPose(form == null ? null : form.forcedPose());

        // The hitbox depends on the form, so rebuild it once that state is set.
        player.refreshDimensions();
    }

    /**
     * Mirrors a player's Logia state into their attachment and passes the state change on to {@link LogiaClient}.
     */
    public static void handleLogiaState(LogiaStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(payload.entityId()) instanceof Player player)) return;
        PlayerFruitData data = player.getData(DFAttachments.PLAYER_DATA);

        // Read before applyRemote so LogiaClient sees both the old and the new state.
        LogiaState before = data.logia().state();
        data.logia().applyRemote(LogiaState.byId(payload.state()), payload.limbs(), payload.counters(), payload.mode());
        LogiaClient.onState(player, before, data.logia().state());
    }

    /** Feeds the hits on a victim player to {@link LogiaClient}. */
    public static void handleLogiaHit(LogiaHitPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Hits are delivered only when the victim is a player loaded on this client.
        if (level != null && level.getEntity(payload.victimId()) instanceof Player player) {
            LogiaClient.onHits(player, payload.hits());
        }
    }

    private ClientPacketHandlers() {}
}
