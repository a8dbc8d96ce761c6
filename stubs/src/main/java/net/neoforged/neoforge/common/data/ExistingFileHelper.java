// Stand-in for NeoForge's ExistingFileHelper: tells data generators whether a resource already exists (on the classpath or among generated ones).
package net.neoforged.neoforge.common.data;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class ExistingFileHelper {
    private final Set<String> generated = new HashSet<>();
    private final boolean enabled;

    /** A disabled helper answers that every resource exists; vanilla resources always count as existing. */
    public ExistingFileHelper(boolean enabled) {
        this.enabled = enabled;
    }

    /** root is "assets" for client resources and "data" for server data; prefix is the folder, e.g. "models". */
    public boolean exists(ResourceLocation loc, String root, String pathSuffix, String pathPrefix) {
        if (!enabled || loc.getNamespace().equals("minecraft")) return true;
        String path = path(loc, root, pathSuffix, pathPrefix);
        return generated.contains(path) || ExistingFileHelper.class.getClassLoader().getResource(path) != null;
    }

    public void trackGenerated(ResourceLocation loc, String root, String pathSuffix, String pathPrefix) {
        generated.add(path(loc, root, pathSuffix, pathPrefix));
    }

    private static String path(ResourceLocation loc, String root, String pathSuffix, String pathPrefix) {
        return root + "/" + loc.getNamespace() + "/" + pathPrefix + "/" + loc.getPath() + pathSuffix;
    }
}
