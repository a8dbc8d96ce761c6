// Stand-in for Minecraft's ProfilerFiller: receives profiler sections; the stand-in records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void push(String name) {
    }

    default void pop() {
    }
}
