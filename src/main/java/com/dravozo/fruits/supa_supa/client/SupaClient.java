package com.dravozo.fruits.supa_supa.client;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.render.ArmOverlays;
import com.dravozo.client.render.SkinOverrides;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.client.blade.BladeLayer;
import com.dravozo.fruits.supa_supa.client.blade.BladeLimbsClient;
import com.dravozo.fruits.supa_supa.client.dev.SupaCapture;
import com.dravozo.fruits.supa_supa.client.skate.SkateClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client wiring: the blade layer into the player renderers, the first-person and
 * skin overrides, the blade-limb and skate client state, the VFX handlers, and
 * the capture scripts.
 */
public final class SupaClient {
    /**
     * Called once on the client with the mod bus. Only the renderer layers go on the mod bus; the
     * tick, input, FOV and render listeners go on the game bus.
     */
    public static void init(IEventBus modBus) {
        SupaClientFx.register();
        // The blades in the first-person arm overlay.
        ArmOverlays.register(BladeLayer.FIRST_PERSON);
        // The blades' skin override for the arms.
        SkinOverrides.register(BladeLayer.SKIN);

        // Attach the blade layer to every player renderer.
        modBus.addListener(SupaClient::addLayers);

        // Skating poses the player model through the shared pose layers.
        AnimationController.addPoseLayer(SkateClient.POSE);

        // The local skate feel, all client-side.
        NeoForge.EVENT_BUS.addListener(SkateClient::onClientTick);
        // Interaction and FOV events let the skate state adjust input and field of view locally.
        NeoForge.EVENT_BUS.addListener(SkateClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(SkateClient::onFov);
        // Blade-limb state: ticked and applied to the player model here.
        NeoForge.EVENT_BUS.addListener(SupaClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SupaClient::onRenderPlayer);

        // Entering a world clears stale blade and skate state.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> { BladeLimbsClient.clear(); SkateClient.clear(); });

        // One script drives the fruit through its abilities; `vfx_supa_look`
        // captures the effects.
        AutoTest.addScript(SupaSupa.ID, new SupaCapture("supa_"));
        // Both capture scripts share one SupaCapture type and differ only by file prefix.
        AutoTest.addScript(DravoZo.id("vfx_supa_look"), new SupaCapture("vfx_supa_"));
        // One script per effect milestone, each running a single capture stage.
        AutoTest.addScript(DravoZo.id("vfx_supa_m3"), new SupaCapture("vfx_supa_", "m3"));
        AutoTest.addScript(DravoZo.id("vfx_supa_m4"), new SupaCapture("vfx_supa_", "m4"));
        AutoTest.addScript(DravoZo.id("vfx_supa_m5"), new SupaCapture("vfx_supa_", "m5"));
        AutoTest.addScript(DravoZo.id("vfx_supa_m6"), new SupaCapture("vfx_supa_", "m6"));
        AutoTest.addScript(DravoZo.id("vfx_supa_m6b"), new SupaCapture("vfx_supa_", "m6b"));
        AutoTest.addScript(DravoZo.id("vfx_supa_hull"), new SupaCapture("vfx_supa_", "hull"));
    }

    /**
     * Renderers of any other type are skipped, so only player models carry the blade layer.
     */
    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer r) {
                r.addLayer(new BladeLayer(r));
            }
        }
    }

    /** Advance the local blade-visibility state once per (unpaused) game tick. */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Blade state does not advance before a level exists or while the game is paused, so
        // timings hold across a pause.
        if (mc.level != null && !mc.isPaused()) BladeLimbsClient.tick(mc.level);
    }

    /**
     * Hide the sleeve layer of each arm that is out as a blade, so the blades
     * can take its place.
     */
    private static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        // Players with no blade state keep both sleeves untouched.
        if (BladeLimbsClient.of(player) == null) return;

        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        // A true argument selects the right arm and false the left. Only the sleeve of an arm that
        // is out is hidden.
        if (BladeLimbsClient.armOut(player, true)) model.rightSleeve.visible = false;
        if (BladeLimbsClient.armOut(player, false)) model.leftSleeve.visible = false;
    }

    private SupaClient() {}
}
