package com.dravozo.fruits.kilo_kilo.client;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.camera.CameraOffsets;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.client.dev.KiloCapture;
import com.dravozo.fruits.kilo_kilo.client.dev.KiloDropCheck;
import com.dravozo.fruits.kilo_kilo.client.dev.KiloFloorCheck;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Kilo Kilo's client wiring: client effects, particle providers, the HUD
 * gauge, the pose layer, the camera sag, the tick/logout/FOV listeners and
 * the dev autotest scripts.
 */
public final class KiloClient {

    /**
     * Call this once. Each call adds every listener, layer and script again, so a second call
     * doubles them.
     */
    public static void init(final IEventBus modBus) {
        // Client effects and particle providers.
        KiloClientFx.register();
        // Particle providers go on the mod bus, while the tick, logout and FOV listeners go on
        // NeoForge.EVENT_BUS. A listener moved to the other bus never fires.
        modBus.addListener(KiloParticleProviders::register);

        // The mass gauge above the hotbar.
        modBus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(
                VanillaGuiLayers.HOTBAR, KiloKilo.id("weight"), WeightHud::render));

        // Kilo's pose layer on the shared animation controller.
        AnimationController.addPoseLayer(new KiloPose());

        // The camera's slow settle: a heavy body visibly drags its eye.
        CameraOffsets.register(KiloClientEvents::cameraSag);

        // Client-side ticking: state + VFX each tick, cleanup on logout.
        NeoForge.EVENT_BUS.addListener(KiloClientEvents::onClientTick);
        // Logout wipes the static aura, state and crack caches, so nothing from one world carries
        // over to the next.
        NeoForge.EVENT_BUS.addListener(KiloClientEvents::onLogout);

        // FOV narrowing while a heavy body falls.
        NeoForge.EVENT_BUS.addListener(KiloClientEvents::onFov);

        // Dev autotest scripts.
        AutoTest.addScript(KiloKilo.ID, new KiloCapture(false));
        AutoTest.addScript(DravoZo.id("vfx_kilo"), new KiloCapture(true));
        AutoTest.addScript(DravoZo.id("vfx_kilo_drop"), new KiloDropCheck());
        AutoTest.addScript(DravoZo.id("vfx_kilo_floor"), new KiloFloorCheck());
    }

    private KiloClient() {
    }
}
