// Stand-in for NeoForge's RenderNameTagEvent: decides whether and with what text an entity's name tag is drawn.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public class RenderNameTagEvent extends Event {
    private final Component content;
    /**
     * Always DEFAULT here, with no setter; NeoForge has setCanRender to force or hide the tag.
     */
    private final TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Entity entity, Component content, EntityRenderer<?> entityRenderer, PoseStack poseStack,
            MultiBufferSource multiBufferSource, int packedLight, float partialTick) {
        this.content = content;
    }

    public Component getContent() {
        return content;
    }

    public TriState canRender() {
        return canRender;
    }
}
