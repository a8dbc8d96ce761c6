// Stand-in for the client half of FML's mod loading: fires the client registration events into Minecraft's parts, then client setup.
package net.neoforged.fml.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

final class ClientLoading {
    private ClientLoading() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void load(IEventBus modBus) {
        Minecraft mc = Minecraft.getInstance();
        ResourceManager assets = new ClasspathResourceManager("assets");
        List<KeyMapping> keys = new ArrayList<>(List.of(mc.options.keyMappings));
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        modBus.post(keyEvent);
        keys.addAll(keyEvent.getMappings());
        mc.options.keyMappings = keys.toArray(KeyMapping[]::new);
        mc.options.load();
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        layers.forEach((location, definition) -> mc.getEntityModels().register(location, definition.get()));
        // Item color handlers go into a map that is then dropped, so none take effect; NeoForge
        // gives them to the game's item colors.
        modBus.post(new RegisterColorHandlersEvent.Item(new HashMap<>()));
        modBus.post(new RegisterShadersEvent(assets));
        Map<ModelResourceLocation, BakedModel> models = new LinkedHashMap<>();
        // Extra models asked for here are dropped rather than loaded and baked as in NeoForge.
        modBus.post(new ModelEvent.RegisterAdditional(new LinkedHashSet<>()));
        modBus.post(new ModelEvent.ModifyBakingResult(models));
        models.forEach(mc.getModelManager()::register);
        modBus.post(new ModelEvent.BakingCompleted(models));
        Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
        renderers.forEach((type, provider) -> mc.getEntityRenderDispatcher().register((EntityType) type, (EntityRendererProvider) provider));
        modBus.post(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher().renderers(),
                (Map) mc.getEntityRenderDispatcher().getSkinMap(), mc.getEntityModels()));
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        modBus.post(reload);
        // Each listener runs once, here, over the classpath assets; in the game they run again on
        // every resource reload.
        for (PreparableReloadListener listener : reload.getListeners()) listener.reload(assets, ProfilerFiller.EMPTY);
        modBus.post(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
        List<RegisterGuiLayersEvent.NamedLayer> hud = new ArrayList<>();
        // Camera overlays draw nothing here, unlike the vanilla layer.
        hud.add(new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.CAMERA_OVERLAYS, (graphics, delta) -> { }));
        hud.add(new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.CROSSHAIR, mc.gui::renderCrosshair));
        hud.add(new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.HOTBAR, mc.gui::renderHotbar));
        hud.add(new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.BOSS_OVERLAY, mc.gui::renderBossOverlay));
        hud.add(new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.DEBUG_OVERLAY, mc.gui::renderDebugOverlay));
        modBus.post(new RegisterGuiLayersEvent(hud));
        for (RegisterGuiLayersEvent.NamedLayer layer : hud) mc.gui.layers().add(layer.name(), layer.layer());
        ModLoading.setup(modBus, new FMLClientSetupEvent());
    }
}
