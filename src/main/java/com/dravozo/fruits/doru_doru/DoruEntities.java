package com.dravozo.fruits.doru_doru;

import com.dravozo.fruits.doru_doru.entity.WaxLanceEntity;
import com.dravozo.registry.DFEntities;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Doru Doru's entity types: the thrown wax lance. */
public final class DoruEntities {

    /** A small, fast projectile, synced every tick and kept out of the summon command. */
    public static final Supplier<EntityType<WaxLanceEntity>> LANCE = DFEntities.ENTITIES.register(
            "doru_doru/wax_lance",
            () -> EntityType.Builder.<WaxLanceEntity>of(WaxLanceEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .noSummon()
                    .build("doru_doru/wax_lance"));

    /** Empty on purpose. Calling it loads the class, which runs the registration above. */
    static void init() {
    }

    private DoruEntities() {
    }
}
