package com.dravozo.core.physics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

/**
 * Entity mass for the physics system: kilograms from registered
 * {@link EntityMassProvider}s with a hitbox-volume fallback, and the immovable verdict
 * (entities a provider marks as never moved).
 */
public final class EntityMass {

    /** Mass of a standard-size entity when no provider answers. */
    public static final double DEFAULT_KG = 70.0;

    /**
     * Copy-on-write lets providers register while kg or immovable is iterating.
     */
    private static final List<EntityMassProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    public static void register(EntityMassProvider provider) {
        PROVIDERS.add(provider);
    }

    /**
     * Mass of this entity in kilograms: a provider's answer is used as is (first-in wins);
     * without one, {@link #DEFAULT_KG} scaled by hitbox volume.
     */
    public static double kg(Entity entity) {
        double kg = provided(entity);
        // NaN is the "no answer" value; any other value, zero or negative included, is returned
        // unchanged.
        return Double.isNaN(kg) ? DEFAULT_KG * hitboxRatio(entity) : kg;
    }

    /** Whether any registered provider marks this entity immovable. */
    public static boolean immovable(Entity entity) {
        // Any single provider's verdict is enough; registration order does not matter here.
        for (EntityMassProvider p : PROVIDERS) if (p.immovable(entity)) return true;
        return false;
    }

    /** Hitbox volume vs the standard 0.6 × 0.6 × 1.8 box, clamped to 0.5–40. */
    public static double hitboxRatio(Entity entity) {
        double volume = entity.getBbWidth() * entity.getBbWidth() * entity.getBbHeight();
        // 0.648 is 0.6 × 0.6 × 1.8. A 1.2 × 1.2 × 3.6 box gives ratio 8, or 560 kg by default; the
        // clamp bounds the fallback to 35–2800 kg.
        return Math.max(0.5, Math.min(40.0, volume / 0.648));
    }

    private EntityMass() {}

    /** The first provider's answer in registration order, NaN when none answers. */
    public static double provided(Entity entity) {
        for (EntityMassProvider p : PROVIDERS) {
            double kg = p.massKg(entity);
            if (!Double.isNaN(kg)) return kg;
        }
        return Double.NaN;
    }
}
