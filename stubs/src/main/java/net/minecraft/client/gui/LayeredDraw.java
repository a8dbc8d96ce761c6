// Stand-in for Minecraft's LayeredDraw: the ordered, named HUD layers drawn each frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LayeredDraw {
    private final List<ResourceLocation> names = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(ResourceLocation name, Layer layer) {
        names.add(name);
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (int i = 0; i < layers.size(); i++) {
            ResourceLocation name = names.get(i);
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, delta, name)).isCanceled()) continue;
            // Every layer is drawn at the same depth here; Minecraft moves each following layer
            // further forward in z.
            graphics.pose().pushPose();
            layers.get(i).render(graphics, delta);
            graphics.pose().popPose();
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, delta, name));
        }
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }
}
