package com.dravozo.client.render;

import com.dravozo.core.form.FruitForm;
import com.dravozo.mixin.client.EntityRendererInvoker;
import com.dravozo.registry.DFAttachments;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Per-form rendering overrides. A {@link FormRenderer} is registered by id and
 * referenced by a form through {@link FruitForm#renderer()}; it can take over
 * drawing the player's body, their first-person hand, and a single arm. Each
 * hook returns {@code true} to replace vanilla rendering, or {@code false} to
 * fall through.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class FormRenderers {

    /** How long a form kept for a death stays on screen, at most. */
    private static final int DEATH_VISUAL_TICKS = 40;

    public interface FormRenderer {
        /**
         * Draws the overridden body. Return {@code true} to suppress vanilla
         * rendering; {@code false} lets vanilla render as normal.
         */
        boolean render(AbstractClientPlayer player, FruitForm form, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight);

        /**
         * Draws the overridden first-person hand(s). Return {@code true} to
         * suppress vanilla's hand drawing.
         */
        default boolean renderFirstPerson(AbstractClientPlayer player, FruitForm form,
                                          InteractionHand hand, ItemStack stack,
                                          float partialTick, float swingProgress,
                                          float equipProgress, PoseStack pose,
                                          MultiBufferSource buffers, int packedLight) {
            return false;
        }

        /**
         * Draws a single arm while [player] holds this form. Return
         * {@code true} if the arm was drawn. Default: draw nothing.
         */
        default boolean renderArm(AbstractClientPlayer player, FruitForm form,
                                  HumanoidArm arm, PoseStack pose,
                                  MultiBufferSource buffers, int packedLight) {
            return false;
        }
    }

    /** A form kept on screen through a player's death, with the game time it was kept at. */
    private record DeathVisual(FruitForm form, long since) {}

    private static final Map<ResourceLocation, FormRenderer> RENDERERS = new HashMap<>();
    /**
     * Keyed by entity id, which only has meaning within the current connection, hence the clear on
     * logout.
     */
    private static final Map<Integer, DeathVisual> DEATH_VISUALS = new HashMap<>();

    /** Registers a renderer under {@code id}. Registering the same id twice is an error. */
    public static void register(ResourceLocation id, FormRenderer renderer) {
        // putIfAbsent leaves the first renderer registered before the exception is thrown.
        if (RENDERERS.putIfAbsent(id, renderer) != null) {
            throw new IllegalStateException("Duplicate form renderer " + id);
        }
    }

    @Nullable
    public static FormRenderer get(@Nullable ResourceLocation id) {
        return id == null ? null : RENDERERS.get(id);
    }

    /**
     * Keeps {@code form} as the player's visual form through their death, if
     * the form has a renderer.
     */
    public static void keepDuringDeath(Player player, FruitForm form) {
        // Forms without a renderer are never kept, so a death visual always has a renderer id to
        // look up.
        if (form.renderer() != null && player.level() != null) {
            DEATH_VISUALS.put(player.getId(),
                    new DeathVisual(form, player.level().getGameTime()));
        }
    }

    /**
     * The form the player is presenting, if any: the form kept for their
     * death while one is held, otherwise their current form.
     */
    @Nullable
    public static FruitForm visualForm(Player player) {
        DeathVisual death = DEATH_VISUALS.get(player.getId());
        // A death visual takes precedence over the player's current form, even if that form has
        // since changed.
        if (death != null) {
            return death.form;
        }
        // Checked first, so a player without the attachment reports no form.
        return player.hasData(DFAttachments.PLAYER_DATA) ? DFAttachments.data(player).form() : null;
    }

    /** Whether [player] is still wearing their death visual. */
    public static boolean isDeathVisual(Player player) {
        return DEATH_VISUALS.containsKey(player.getId());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || DEATH_VISUALS.isEmpty()) {
            return;
        }
        var iterator = DEATH_VISUALS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Entity entity = level.getEntity(entry.getKey());
            long age = level.getGameTime() - entry.getValue().since;
            // Gone means disconnected or unloaded; still alive after the grace
            // ticks means there is no death to cover.
            if (entity == null || entity.isRemoved() || age > DEATH_VISUAL_TICKS
                    || (age > 5 && entity.isAlive())) {
                // Removal goes through the iterator, so the map can be pruned while it is being
                // walked.
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids from the old connection could match unrelated entities after reconnecting.
        DEATH_VISUALS.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        FruitForm form = visualForm(player);
        // A form whose renderer id was never registered gets null here and falls back to vanilla.
        FormRenderer renderer = form == null ? null : get(form.renderer());
        // Vanilla is cancelled only when the renderer reports it drew the body. HIGH priority lets
        // this run before normal-priority listeners.
        if (renderer != null && renderer.render(player, form, event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight())) {
            event.setCanceled(true);
        }
    }

    /**
     * Draws the player's name tag: posts {@link RenderNameTagEvent} and
     * honours its result, falling back to the renderer's own visibility check
     * when the event leaves it at default.
     */
    public static void renderNameTag(AbstractClientPlayer player, float partialTick,
                                     PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super AbstractClientPlayer> renderer =
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        // The display name is passed as the initial content. Listeners may replace it, and
        // getContent() picks up their change.
        RenderNameTagEvent event = new RenderNameTagEvent(player, player.getDisplayName(), renderer,
                pose, buffers, light, partialTick);
        NeoForge.EVENT_BUS.post(event);
        // This cast requires the EntityRendererInvoker mixin to apply to the returned renderer.
        EntityRendererInvoker invoker = (EntityRendererInvoker) renderer;
        // TRUE forces the tag even where vanilla would hide it, FALSE hides it, and DEFAULT defers
        // to shouldShowName.
        if (event.canRender().isTrue()
                || (event.canRender().isDefault() && invoker.dravozo$shouldShowName(player))) {
            invoker.dravozo$renderNameTag(player, event.getContent(), pose, buffers, light, partialTick);
        }
    }

    /**
     * Hands an arm to the player's {@link FormRenderer}, if any. Returns
     * whether the renderer drew the arm, i.e. whether to cancel vanilla's.
     */
    public static boolean renderArm(AbstractClientPlayer player, HumanoidArm arm, PoseStack pose,
                                    MultiBufferSource buffers, int packedLight) {
        FruitForm form = visualForm(player);
        FormRenderer renderer = form == null ? null : get(form.renderer());
        // Returns false both when there is no renderer and when the renderer declined to draw the
        // arm.
        return renderer != null && renderer.renderArm(player, form, arm, pose, buffers, packedLight);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderHand(RenderHandEvent event) {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        FruitForm form = visualForm(player);
        FormRenderer renderer = form == null ? null : get(form.renderer());
        // The local player goes through visualForm too, so a death visual also replaces the
        // first-person hand.
        if (renderer != null && renderer.renderFirstPerson(player, form,
                event.getHand(), event.getItemStack(), event.getPartialTick(),
                event.getSwingProgress(), event.getEquipProgress(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight())) {
            event.setCanceled(true);
        }
    }

    private FormRenderers() {}
}
