// Stand-in for Minecraft's TextureManager: textures by location, registered and released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = dynamicCounts.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(
                String.format(Locale.ROOT, "dynamic/%s_%d", name, n));
        register(location, texture);
        return location;
    }

    public AbstractTexture getTexture(ResourceLocation location) {
        // Paths under textures/atlas/ get an empty atlas; Minecraft loads a SimpleTexture from
        // resources for any unregistered location.
        return textures.computeIfAbsent(location,
                l -> l.getPath().startsWith("textures/atlas/") ? new TextureAtlas(l) : new SimpleTexture(l));
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return (TextureAtlas) textures.computeIfAbsent(location, TextureAtlas::new);
    }

    public void release(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }
}
