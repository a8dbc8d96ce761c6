// Stand-in for Minecraft's VillagerData: a villager's profession and level (1 to 5).
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession profession, int level) {
    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData setLevel(int level) {
        return new VillagerData(profession, level);
    }
}
