// Stand-in for Minecraft's EntityRenderDispatcher: the renderers by entity type and player skin model.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, PlayerRenderer> playerRenderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer;
    private final Quaternionf cameraOrientation = new Quaternionf();
    public Entity crosshairPickEntity;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, minecraft.getItemRenderer());
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, minecraft.getItemRenderer(), minecraft.getEntityModels(),
                minecraft.font);
    }

    /**
     * Minecraft has no such method; it builds every entity renderer from the registered providers
     * on resource reload.
     */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(context()));
    }

    public Map<PlayerSkin.Model, PlayerRenderer> getSkinMap() {
        // Built lazily on first call here; Minecraft builds the player renderers on resource
        // reload.
        if (playerRenderers.isEmpty()) {
            playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context(), false));
            playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context(), true));
        }
        return playerRenderers;
    }

    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return renderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) getSkinMap().get(player.getSkin().model());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public void prepare(Camera camera, Entity crosshairPickEntity) {
        this.crosshairPickEntity = crosshairPickEntity;
        this.cameraOrientation.set(camera.rotation());
    }

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
