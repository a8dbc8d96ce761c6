// Stand-in for Minecraft's ResourceProvider: opens one resource by location.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<InputStream> open(ResourceLocation location) throws IOException;
}
