/*
 * Registers two item data components. Both are saved with the stack and synchronized to clients.
 */
package com.dravozo.registry;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DFDataComponents {
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "dravozo");

    /** Per-instance UUID of a fruit item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> FRUIT_INSTANCE =
            COMPONENTS.registerComponentType("fruit_instance", builder -> builder
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC));

    /** Ability id stored on an item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> ABILITY =
            COMPONENTS.registerComponentType("ability", builder -> builder
                    .persistent(ResourceLocation.CODEC)
                    .networkSynchronized(ResourceLocation.STREAM_CODEC));

    private DFDataComponents() {
    }
}
