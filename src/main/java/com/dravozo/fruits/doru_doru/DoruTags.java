package com.dravozo.fruits.doru_doru;

import com.dravozo.DravoZo;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;

/** Doru Doru's block, damage type and dimension type tags. */
public final class DoruTags {
    /** Blocks that give off heat to wax. */
    public static final TagKey<Block> WAX_HEAT = TagKey.create(Registries.BLOCK, DravoZo.id("wax_heat"));

    /** Damage types that count as heat. */
    public static final TagKey<DamageType> HEAT_DAMAGE =
            TagKey.create(Registries.DAMAGE_TYPE, DravoZo.id("heat_damage"));

    /** Dimension types too hot for wax. */
    public static final TagKey<DimensionType> TOO_HOT =
            TagKey.create(Registries.DIMENSION_TYPE, DravoZo.id("too_hot"));

    /**
     * These tags are keyed with DravoZo.id, not DoruDoru.id. This class only holds constants
     * and is never instantiated.
     */
    private DoruTags() {
    }
}
