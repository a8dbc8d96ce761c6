// Stand-in for FML's game layer: defines the game's and the mod's classes itself, passing each through the mixin transformer.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameLoader extends ClassLoader {
    private static final List<String> GAME = List.of("net.minecraft.", "com.mojang.", "net.neoforged.", "com.dravozo.", "dev.ryanhcode.");
    private static final Set<String> BOOT = Set.of(Boot.class.getName(), GameLoader.class.getName(),
            MixinServiceStandIn.class.getName(), GlobalPropertiesStandIn.class.getName());

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    GameLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    private static boolean game(String name) {
        if (name.startsWith("net.neoforged.bus.") || BOOT.contains(name.split("\\$")[0])) return false;
        return GAME.stream().anyMatch(name::startsWith);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!game(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            byte[] bytes;
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            bytes = transformer.transformClassBytes(name, name, bytes);
            c = defineClass(name, bytes, 0, bytes.length);
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
