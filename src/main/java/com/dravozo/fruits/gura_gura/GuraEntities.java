package com.dravozo.fruits.gura_gura;

import com.dravozo.fruits.gura_gura.entity.QuakeSlashEntity;
import com.dravozo.fruits.gura_gura.entity.QuakeWaveEntity;
import com.dravozo.registry.DFEntities;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Gura Gura's entity types: the flying quake slash and the ground quake wave. */
public final class GuraEntities {

    /**
     * Both move themselves every tick, so they are synced every tick. Neither can be summoned.
     */
    public static final Supplier<EntityType<QuakeSlashEntity>> QUAKE_SLASH = DFEntities.ENTITIES.register(
        "gura_gura/quake_slash",
        () -> EntityType.Builder.<QuakeSlashEntity>of(QuakeSlashEntity::new, MobCategory.MISC)
            .sized(0.5F, 0.5F)
            .clientTrackingRange(10)
            .updateInterval(1)
            .noSummon()
            .fireImmune()
            .build("gura_gura/quake_slash"));

    public static final Supplier<EntityType<QuakeWaveEntity>> QUAKE_WAVE = DFEntities.ENTITIES.register(
        "gura_gura/quake_wave",
        () -> EntityType.Builder.<QuakeWaveEntity>of(QuakeWaveEntity::new, MobCategory.MISC)
            .sized(1.0F, 1.0F)
            .clientTrackingRange(10)
            .updateInterval(1)
            .noSummon()
            .fireImmune()
            .build("gura_gura/quake_wave"));

    /**
     * Empty on purpose. Calling it loads the class, which runs both registrations above.
     */
    static void init() {}

    private GuraEntities() {}
}
