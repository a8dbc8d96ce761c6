// Stand-in for Minecraft's PreparableReloadListener: reloads data from a ResourceManager (run in one step here).
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    void reload(ResourceManager manager, ProfilerFiller profiler);
}
