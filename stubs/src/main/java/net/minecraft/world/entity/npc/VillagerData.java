// Stand-in for Minecraft's VillagerData: a villager's profession and level (1 to 5).
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession profession, int level) {
}
