// Stand-in for Minecraft's DamageScaling: whether damage scales with difficulty.
package net.minecraft.world.damagesource;

public enum DamageScaling {
    NEVER, WHEN_CAUSED_BY_LIVING_NON_PLAYER, ALWAYS
}
