// Stand-in for Minecraft's Stat: one statistic, a value of a StatType.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }
}
