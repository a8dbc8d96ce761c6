/*
 * Runs client-only startup in the constructor, which the loader calls only on the client
 * distribution. It registers a config screen factory and adds mod-bus listeners for keybinds, HUD
 * layers, particle providers, shaders, entity renderers, resource reload listeners and client
 * setup. It then initialises each client feature and calls every registered fruit module's client
 * hook on the same bus. The three private methods are those listeners; client setup defers
 * item-property registration through enqueueWork.
 */
package com.dravozo.client;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.animation.AnimationLoader;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.fx.CoreClientFx;
import com.dravozo.client.gacha.CasketClient;
import com.dravozo.client.haki.HakiClient;
import com.dravozo.client.hud.DFHud;
import com.dravozo.client.input.DFKeys;
import com.dravozo.client.logia.LogiaClient;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.particle.DFParticleProviders;
import com.dravozo.client.poneglyph.PoneglyphClient;
import com.dravozo.client.render.DebrisRenderer;
import com.dravozo.client.seastone.SeastoneArmorClient;
import com.dravozo.client.vfx.render.VfxShaders;
import com.dravozo.core.ability.AbilityRegistry;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModules;
import com.dravozo.mobs.pirate.client.PiratesClient;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFEntities;
import com.dravozo.registry.DFItems;

import net.minecraft.client.renderer.item.ItemProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only setup: keybinds, FX, HUD layers, visuals, and — via {@link FruitModule} — each fruit's client hooks. */
@SuppressWarnings("unused") // instantiated by the entrypoint loader: Dist.CLIENT
@Mod(value = DravoZo.MODID, dist = Dist.CLIENT)
public final class DravoZoClient {
    public DravoZoClient(IEventBus modBus, ModContainer container) {
        // Lets the mod list open NeoForge's generic config screen for the configs registered on
        // this container.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        modBus.addListener(DFKeys::register);
        modBus.addListener(DFHud::registerLayers);
        modBus.addListener(DFParticleProviders::register);
        modBus.addListener(VfxShaders::onRegister);
        modBus.addListener(DravoZoClient::registerRenderers);
        modBus.addListener(DravoZoClient::registerReloadListeners);
        modBus.addListener(DravoZoClient::clientSetup);

        CoreClientFx.register();
        HakiClient.init(modBus, container);
        PiratesClient.init(modBus);

        PoneglyphClient.init(modBus);

        SeastoneArmorClient.init(modBus);

        CasketClient.init(modBus);

        LogiaClient.register();

        // Animation clips can also be looked up in the geo animation resources.
        AnimationController.addClipSource(GeoResources::animation);

        // Each fruit module present in FruitModules at this point can add its own client listeners
        // to the mod bus.
        for (FruitModule module : FruitModules.all()) module.registerClient(modBus);

        // Registering the class subscribes AutoTest's static handlers to the game event bus, and
        // only when its ENABLED flag is on.
        if (AutoTest.ENABLED) NeoForge.EVENT_BUS.register(AutoTest.class);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the debris entity type to DebrisRenderer so it has a renderer on the client.
        event.registerEntityRenderer(DFEntities.DEBRIS.get(), DebrisRenderer::new);
    }

    private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // These three are refreshed on each client resource reload, not only at startup.
        event.registerReloadListener(AnimationLoader.INSTANCE);
        event.registerReloadListener(GeoResources.MODELS);
        event.registerReloadListener(GeoResources.ANIMATIONS);
    }

    /**
     * Registers the ability icon item's {@code ability} property: the icon index of the ability stored on the stack.
     */
    private static void clientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread, because FMLClientSetupEvent
        // listeners can otherwise run in parallel with other mods.
        event.enqueueWork(() -> ItemProperties.register(
                DFItems.ABILITY_ICON.get(),
                DravoZo.id("ability"),
                (stack, level, entity, seed) -> AbilityRegistry.iconIndex(stack.get(DFDataComponents.ABILITY.get()))));
    }
}
