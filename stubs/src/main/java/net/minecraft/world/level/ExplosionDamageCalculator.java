// Stand-in for Minecraft's ExplosionDamageCalculator: how an explosion treats the blocks it meets.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
