package com.dravozo.fruits.doru_doru.client;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.model.geo.GeoOverlays;
import com.dravozo.client.render.FormRenderers;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruEntities;
import com.dravozo.fruits.doru_doru.client.atelier.SculptClient;
import com.dravozo.fruits.doru_doru.client.atelier.SculptGhost;
import com.dravozo.fruits.doru_doru.client.atelier.SculptHud;
import com.dravozo.fruits.doru_doru.client.atelier.SculptKeys;
import com.dravozo.fruits.doru_doru.client.dev.DoruCapture;
import com.dravozo.fruits.doru_doru.client.dev.WaxKeyCapture;
import com.dravozo.fruits.doru_doru.client.render.ChampionRenderer;
import com.dravozo.fruits.doru_doru.client.render.WaxCoatingLayer;
import com.dravozo.fruits.doru_doru.client.render.WaxLanceRenderer;
import com.dravozo.fruits.doru_doru.client.vfx.ServiceClient;
import com.dravozo.fruits.doru_doru.client.wax.WaxBakedModel;
import com.dravozo.fruits.doru_doru.client.wax.WaxMesher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Wires every client hook of the fruit. Registration events go on the mod bus, and per-tick and
 * in-game events go on the NeoForge bus. A listener on the wrong bus never fires.
 */
public final class DoruClient {

    /**
     * CHAMPION is declared below but is set during class initialization, so it is ready before
     * this method runs.
     */
    public static void init(IEventBus modBus) {
        // The wax material.
        DoruClientFx.register();
        // The model wrapper must exist before models bake, so it subscribes at construction.
        modBus.addListener(WaxBakedModel::wrap);
        // ... and every rebake starts from a clean slate.
        modBus.addListener((ModelEvent.BakingCompleted e) -> WaxMesher.clear());

        // Capture scripts: one per visual area.
        AutoTest.addScript(DravoZo.id("vfx_doru_wax"), new DoruCapture("wax"));
        AutoTest.addScript(DravoZo.id("vfx_doru_atelier"), new DoruCapture("atelier"));
        AutoTest.addScript(DravoZo.id("vfx_doru_depth"), new DoruCapture("depth"));
        AutoTest.addScript(DravoZo.id("vfx_doru_tools"), new DoruCapture("tools"));
        AutoTest.addScript(DravoZo.id("vfx_doru_service"), new DoruCapture("service"));
        AutoTest.addScript(DravoZo.id("vfx_doru_champion"), new DoruCapture("champion"));
        AutoTest.addScript(DravoZo.id("vfx_doru_checks"), new DoruCapture("checks"));
        AutoTest.addScript(DravoZo.id("vfx_doru_waxkey"), new WaxKeyCapture());

        // The sculpt HUD: client state, ghost preview, key bindings and the HUD layer.
        SculptClient.init();
        SculptGhost.init();
        modBus.addListener(SculptKeys::register);
        // The sculpt HUD draws just above the vanilla crosshair layer.
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
                VanillaGuiLayers.CROSSHAIR, DoruDoru.id("sculpt"), SculptHud::render));
        NeoForge.EVENT_BUS.addListener(SculptHud::onLayer);

        // The struggle loop and the shake gesture.
        NeoForge.EVENT_BUS.addListener(DoruClientEvents::onClientTick);
        // The wax-tool wheel, read from the key state at the end of each tick.
        NeoForge.EVENT_BUS.addListener(DoruClientEvents::onClientTickEnd);
        // The tool tints, and the coating layer over player and mob models.
        modBus.addListener(DoruClientEvents::onItemColors);
        modBus.addListener(DoruClientEvents::addLayers);

        // The Champion form renderer, pruned every 100 ticks.
        FormRenderers.register(DoruDoru.id("champion"), CHAMPION);
        // The same instance registered above is pruned here, keyed to level game time rather than
        // a counter. It runs on ticks whose game time is a multiple of 100, such as 200 or 300.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            ClientLevel level = Minecraft.getInstance().level;
            // With no level loaded, nothing is pruned.
            if (level != null && level.getGameTime() % 100 == 0) CHAMPION.prune(level);
        });

        // The wax coating over geckolib models.
        GeoOverlays.register(WaxCoatingLayer::geo);

        // The service visuals' client tick.
        NeoForge.EVENT_BUS.addListener(ServiceClient::tick);
        // The lance entity's renderer.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(
                DoruEntities.LANCE.get(), WaxLanceRenderer::new));
    }

    /** One shared renderer instance for the champion form. */
    private static final ChampionRenderer CHAMPION = new ChampionRenderer();

    private DoruClient() {}
}
