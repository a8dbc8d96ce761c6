// Stand-in for Minecraft's Util: clock readings and the make() helper.
package net.minecraft;

import java.util.function.Consumer;

public final class Util {
    private Util() {}

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static <T> T make(T object, Consumer<? super T> init) {
        init.accept(object);
        return object;
    }
}
