package com.dravozo.fruits.bomu_bomu.client;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.BomuEntities;
import com.dravozo.fruits.bomu_bomu.BomuItems;
import com.dravozo.fruits.bomu_bomu.client.dev.BomuCapture;
import com.dravozo.fruits.bomu_bomu.item.BombPistolItem;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** Bomu client entry point: client effects, charge visuals, the pistol's use animation, HUD layer,
 *  entity renderers, the pistol's hand transform and item properties, client events and the
 *  developer capture scripts. */
public final class BomuClient {
    public static void init(IEventBus modBus) {
        BomuClientFx.register();
        // Charge visuals for the self-destruct charge.
        ChargeVisuals.register(BomuAbilities.SELF_DESTRUCT.id(), BomuClientEvents.SELF_DESTRUCT);

        // The reload clip (with its left-hand variant) plays while the pistol is in use.
        AnimationController.registerUseAnimation(
                stack -> stack.getItem() instanceof BombPistolItem,
                BomuBomu.id("pistol_load"), BomuBomu.id("pistol_load_left"));

        // The status HUD draws just above the vanilla crosshair layer.
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
                VanillaGuiLayers.CROSSHAIR, BomuBomu.id("status"), BomuHud::render));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(BomuEntities.BOOGER.get(), BomuRenderers.Booger::new);
            e.registerEntityRenderer(BomuEntities.BULLET.get(), BomuRenderers.Bullet::new);
        });
        // The pistol's hand transform, and the item properties its model keys on.
        modBus.addListener((RegisterClientExtensionsEvent e) ->
                e.registerItem(BombPistolClient.EXTENSIONS, BomuItems.BOMB_PISTOL.get()));
        // Setup events run in parallel. enqueueWork puts item property registration back on the
        // main thread.
        modBus.addListener((FMLClientSetupEvent e) ->
                e.enqueueWork(BombPistolClient::registerProperties));

        // Game events go on the NeoForge bus. Registration and lifecycle events go on the mod bus
        // above.
        NeoForge.EVENT_BUS.addListener(BomuClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(BomuClientEvents::onJoin);
        NeoForge.EVENT_BUS.addListener(BomuClientEvents::onRenderPlayer);
        NeoForge.EVENT_BUS.addListener(BomuClientEvents::onRenderHand);
        NeoForge.EVENT_BUS.addListener(BomuClientEvents::onFov);
        // Runs when the client leaves a world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> BomuClientEvents.onLogout());

        // Developer capture scripts.
        AutoTest.addScript(BomuBomu.ID, new BomuCapture(false));
        // The same capture script under separate ids, set up by its flags.
        AutoTest.addScript(DravoZo.id("vfx_bomu"), new BomuCapture(true));
        // The pistol reload on its own.
        AutoTest.addScript(DravoZo.id("vfx_bomu_pistol"), new BomuCapture(true, true));
    }

    private BomuClient() {}
}
