// Stand-in for NeoForge's RegisterGuiLayersEvent: mods place named HUD layers relative to the vanilla ones.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {}

    private final List<NamedLayer> layers;

    /** The list holds the vanilla layers in drawing order; registered layers are inserted into it. */
    public RegisterGuiLayersEvent(List<NamedLayer> layers) {
        this.layers = layers;
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(indexOf(other) + 1, new NamedLayer(id, layer));
    }

    private int indexOf(ResourceLocation name) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(name)) return i;
        throw new IllegalArgumentException("No GUI layer named " + name);
    }
}
