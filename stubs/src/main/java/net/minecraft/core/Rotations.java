// Stand-in for Minecraft's Rotations: three rotation angles in degrees (armor stand poses).
package net.minecraft.core;

public record Rotations(float x, float y, float z) {
    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
