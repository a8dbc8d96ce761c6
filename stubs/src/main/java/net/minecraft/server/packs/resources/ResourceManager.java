// Stand-in for Minecraft's ResourceManager: finds and opens resources by location.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under <ns>/<directory>/ in any namespace whose location passes the filter. */
    Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter);

    interface Resource {
        InputStream open() throws IOException;
    }
}
