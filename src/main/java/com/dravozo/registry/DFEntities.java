/*
 * Registers the debris entity type under the dravozo namespace.
 */
package com.dravozo.registry;

import com.dravozo.core.world.DebrisEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DFEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "dravozo");

    /**
     * A hitbox of 0.98 by 0.98, tracked by clients within 10 chunks with updates every 2 ticks.
     * noSummon keeps it out of the summon command.
     */
    public static final Supplier<EntityType<DebrisEntity>> DEBRIS = ENTITIES.register("debris", () ->
            EntityType.Builder.<DebrisEntity>of(DebrisEntity::new, MobCategory.MISC)
                    .sized(0.98F, 0.98F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .noSummon()
                    .build("debris"));

    private DFEntities() {
    }
}
