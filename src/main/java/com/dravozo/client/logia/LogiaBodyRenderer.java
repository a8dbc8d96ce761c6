package com.dravozo.client.logia;

import com.dravozo.client.render.FormRenderers;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class LogiaBodyRenderer {

    /** Advances every player's logia render state once per client tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LogiaRenderState.tickAll();
    }

    /** Drops all logia render state when leaving a world. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LogiaRenderState.clear();
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Only client players carry logia render state; any other entity is left to the normal
        // renderer.
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
        LogiaRenderState state = LogiaRenderState.get(player);
        // Runs before the animation root moves the pose, so the body shader can tell the world pass.
        if (state != null) LogiaBodyShader.begin(player, event.getPoseStack(), event.getPartialTick());
        // Without state, or while the body is not hidden, the vanilla player render runs
        // unchanged.
        if (state == null || !state.hidden()) return;

        // Cancelling skips the whole vanilla player render, so anything still wanted must be drawn
        // here.
        event.setCanceled(true);

        // The name tag is still drawn while the body is replaced by the element.
        FormRenderers.renderNameTag(player, event.getPartialTick(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight());

        LogiaThemes.of(player).hooks().renderElemental(player, state, event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
    }

    /** The masked skin for this player's logia body, or null if there is none. */
    @Nullable
    public static ResourceLocation maskedSkin(AbstractClientPlayer player) {
        LogiaRenderState state = LogiaRenderState.get(player);
        return state == null ? null : state.maskedSkin(player);
    }

    /**
     * Whether the first person arm should be drawn with the masked skin instead.
     *
     * @return a buffer to draw through, or null if the arm should be drawn the normal way.
     */
    @Nullable
    public static VertexConsumer firstPersonArm(AbstractClientPlayer player, MultiBufferSource buffers, boolean sleeve) {
        ResourceLocation skin = maskedSkin(player);
        if (skin == null) return null;
        // The sleeve layer gets a translucent type; the base arm uses cutout without culling.
        RenderType type = sleeve
                ? RenderType.entityTranslucent(skin)
                : RenderType.entityCutoutNoCull(skin);
        // Returning a buffer tells the caller to draw the arm through it instead of the usual way.
        return buffers.getBuffer(type);
    }

    private LogiaBodyRenderer() {}
}
