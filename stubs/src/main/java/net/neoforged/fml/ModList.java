// Stand-in for FML's ModList: which mods are present (the mod itself, and Sable when its classes are on the classpath).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        mods.forEach(action);
    }

    /**
     * Here minecraft and neoforge always count as loaded, and sable counts when its class is
     * found, unlike FML's real mod list.
     */
    public boolean isLoaded(String modId) {
        if (mods.containsKey(modId) || modId.equals("minecraft") || modId.equals("neoforge")) return true;
        return modId.equals("sable") && present("dev.ryanhcode.sable.Sable");
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, ModList.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
