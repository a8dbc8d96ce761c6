package com.dravozo.core.ability;

import com.dravozo.core.fruit.DevilFruit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Every registered ability, indexed by id and by the fruit that owns it.
 *
 * <p>An ability id may belong to one fruit only; registering it again throws.
 */
public final class AbilityRegistry {

    private static final Map<ResourceLocation, Ability> BY_ID = new HashMap<>();
    private static final Map<ResourceLocation, DevilFruit> OWNERS = new HashMap<>();
    /**
     * Registration order sets the numbers iconIndex returns, so registering in a different order
     * renumbers every icon.
     */
    private static final List<Ability> ORDERED = new ArrayList<>();
    /** Unmodifiable view of {@link #ORDERED}, in registration order. */
    private static final List<Ability> VIEW = Collections.unmodifiableList(ORDERED);

    /**
     * Each ability is indexed as soon as it is checked. If a later ability of the same fruit is a
     * duplicate, the earlier ones stay registered before the throw.
     */
    public static void registerAll(DevilFruit fruit) {
        for (Ability ability : fruit.abilities()) {
            DevilFruit existing = OWNERS.get(ability.id());
            if (existing != null) {
                throw new IllegalStateException("Ability " + ability.id()
                        + " already belongs to " + existing.id());
            }
            BY_ID.put(ability.id(), ability);
            OWNERS.put(ability.id(), fruit);
            ORDERED.add(ability);
        }
    }

    @Nullable
    public static Ability get(@Nullable ResourceLocation id) {
        return id == null ? null : BY_ID.get(id);
    }

    @Nullable
    public static DevilFruit owner(Ability ability) {
        return OWNERS.get(ability.id());
    }

    /**
     * Every registered ability, in registration order, unmodifiable.
     */
    public static List<Ability> all() {
        return VIEW;
    }

    /**
     * The icon for an ability: its 1-based position in the registry, or {@code 0} for none.
     */
    public static int iconIndex(@Nullable ResourceLocation id) {
        Ability ability = get(id);
        // Positions count from 1, so 0 stays free for "none". The third registered ability gives
        // 3. The lookup is a linear scan.
        return ability == null ? 0 : ORDERED.indexOf(ability) + 1;
    }

    private AbilityRegistry() {}
}
