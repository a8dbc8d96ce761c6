// Stand-in for NeoForge's EntityRenderersEvent: entity renderers and model layers are registered, and layers added to built renderers.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers;

        public RegisterLayerDefinitions(Map<ModelLayerLocation, Supplier<LayerDefinition>> layers) {
            this.layers = layers;
        }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            layers.put(layer, supplier);
        }
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers;

        public RegisterRenderers(Map<EntityType<?>, EntityRendererProvider<?>> renderers) {
            this.renderers = renderers;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                EntityRendererProvider<T> provider) {
            renderers.put(entityType, provider);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap;
        private final EntityModelSet entityModels;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
                Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap, EntityModelSet entityModels) {
            this.renderers = renderers;
            this.skinMap = skinMap;
            this.entityModels = entityModels;
        }

        public Set<PlayerSkin.Model> getSkins() {
            return skinMap.keySet();
        }

        /**
         * NeoForge's getSkin is generic and casts to whatever renderer type the caller names; this
         * one returns the wildcard type, so callers must cast. A model with no renderer gives
         * null.
         */
        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model model) {
            return skinMap.get(model);
        }

        public Set<EntityType<?>> getEntityTypes() {
            return renderers.keySet();
        }

        /**
         * This method is not generic either, unlike NeoForge's, which casts to the caller's
         * renderer type.
         */
        public EntityRenderer<?> getRenderer(EntityType<?> entityType) {
            return renderers.get(entityType);
        }

        public EntityModelSet getEntityModels() {
            return entityModels;
        }
    }
}
