// Stand-in for Minecraft's VillagerProfession: a villager's job, registered under minecraft:<name>.
package net.minecraft.world.entity.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = register("none");
    public static final VillagerProfession LIBRARIAN = register("librarian");
    public static final VillagerProfession WEAPONSMITH = register("weaponsmith");

    /** Every profession; reaching it through this class registers them first. */
    static Registry<VillagerProfession> registry() {
        return BuiltInRegistries.registry(Registries.VILLAGER_PROFESSION);
    }

    private static VillagerProfession register(String name) {
        return Registry.register(BuiltInRegistries.registry(Registries.VILLAGER_PROFESSION), ResourceLocation.withDefaultNamespace(name), new VillagerProfession(name));
    }
}
