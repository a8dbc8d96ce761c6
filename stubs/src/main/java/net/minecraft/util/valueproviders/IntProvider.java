// Stand-in for Minecraft's IntProvider: a source of ints in a range (e.g. experience dropped).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public abstract class IntProvider {
    public abstract int sample(RandomSource random);
}
