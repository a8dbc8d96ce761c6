/*
 * Defines resource keys for the mod's damage types and builds DamageSource objects from them. The
 * types must exist in the level's damage type registry for source to succeed.
 */
package com.dravozo.registry;

import com.dravozo.DravoZo;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class DFDamageTypes {
    public static final ResourceKey<DamageType> DEVIL_FRUIT = key("devil_fruit");
    public static final ResourceKey<DamageType> SECOND_FRUIT = key("second_fruit");
    public static final ResourceKey<DamageType> HAKI_RYUO = key("haki_ryuo");

    public static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, DravoZo.id(path));
    }

    public static DamageSource source(Level level, ResourceKey<DamageType> type, @Nullable Entity attacker) {
        // Both lookups throw if the key is not present in the registry, for example when no damage
        // type data is loaded for it.
        Holder<DamageType> holder = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type);
        // A null attacker produces a source with no causing entity.
        return new DamageSource(holder, attacker);
    }

    public static DamageSource secondFruit(Level level) {
        // Always built without an attacker.
        return source(level, SECOND_FRUIT, null);
    }

    private DFDamageTypes() {
    }
}
