package com.dravozo.core.fruit;

import com.dravozo.core.ability.AbilityRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * All registered Devil Fruit definitions. Fruits are registered during mod construction;
 * {@link #freeze()} seals the registry, so a late registration fails instead of silently
 * dropping out of effect.
 */
public final class FruitRegistry {

    private static final Map<ResourceLocation, DevilFruit> FRUITS = new LinkedHashMap<>();
    /**
     * A live read-only view of the values, so it also shows fruits registered after it is handed
     * out.
     */
    private static final Collection<DevilFruit> VIEW = Collections.unmodifiableCollection(FRUITS.values());

    private static boolean frozen;

    private FruitRegistry() {}

    /** Registers a fruit together with all of its abilities. Fails on duplicate ids. */
    public static synchronized DevilFruit register(DevilFruit fruit) {
        if (frozen) {
            throw new IllegalStateException("Devil Fruits must be registered during mod construction: " + fruit.id());
        }
        if (FRUITS.containsKey(fruit.id())) {
            throw new IllegalStateException("Duplicate Devil Fruit " + fruit.id());
        }
        // Abilities register before the fruit is stored. If that throws, the fruit is not added.
        AbilityRegistry.registerAll(fruit);
        FRUITS.put(fruit.id(), fruit);
        return fruit;
    }

    @Nullable
    public static DevilFruit get(@Nullable ResourceLocation id) {
        return id == null ? null : FRUITS.get(id);
    }

    public static Optional<DevilFruit> find(@Nullable ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    /** All fruits, dev-only included. */
    public static Collection<DevilFruit> all() {
        return VIEW;
    }

    /** Every fruit that is not dev-only. */
    public static List<DevilFruit> playable() {
        // Builds a new list on each call, in registration order.
        return FRUITS.values().stream().filter(fruit -> !fruit.isDevOnly()).toList();
    }

    /** Fruit ids in registration order. */
    public static Collection<ResourceLocation> ids() {
        return Collections.unmodifiableSet(FRUITS.keySet());
    }

    /** The fruit behind a registered item, if any. */
    @Nullable
    public static DevilFruit byItem(Item item) {
        for (DevilFruit fruit : FRUITS.values()) {
            // A linear scan that calls every fruit's item supplier and compares by identity.
            if (fruit.hasItem() && fruit.item().orElse(null) == item) {
                return fruit;
            }
        }
        return null;
    }

    /** Seals the registry. */
    public static void freeze() {
        // There is no way to unfreeze. Every later register or module add throws.
        frozen = true;
    }

    public static boolean isFrozen() {
        return frozen;
    }
}
