// Stand-in for Minecraft's Villager: a trading mob with a profession and level, kept in its VillagerData NBT.
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        villagerData = data;
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("VillagerData")) return;
        CompoundTag data = tag.getCompound("VillagerData");
        ResourceLocation id = ResourceLocation.tryParse(data.getString("profession"));
        VillagerProfession profession = id == null ? null : BuiltInRegistries.registry(Registries.VILLAGER_PROFESSION).get(id);
        setVillagerData(new VillagerData(profession == null ? villagerData.profession() : profession,
                data.contains("level") ? Math.max(1, data.getInt("level")) : villagerData.level()));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", BuiltInRegistries.registry(Registries.VILLAGER_PROFESSION).getKey(villagerData.profession()).toString());
        data.putInt("level", villagerData.level());
        tag.put("VillagerData", data);
    }
}
