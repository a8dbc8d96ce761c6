package com.dravozo.core.fruit;

import com.dravozo.datagen.FruitDataContributor;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * A self-contained fruit module: its definition, its config, and its assets in one place.
 */
public interface FruitModule {

    /** The fruit this module defines. */
    ResourceLocation id();

    /**
     * Registers the fruit and whatever else the module needs through the context.
     */
    void register(FruitModuleContext ctx);

    /** Client-only setup. */
    default void registerClient(IEventBus modBus) {}

    /** This module's data contribution, if any. */
    default FruitDataContributor data() {
        return FruitDataContributor.NONE;
    }

    /** The module's own game test classes. */
    default List<Class<?>> gameTests() {
        return List.of();
    }
}
