package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;
import com.dravozo.registry.DFEntities;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Uo Uo no Mi's entity types. */
public final class SeiryuEntities {

    /**
     * The dragon's serpent body. It is never saved and cannot be summoned.
     */
    public static final Supplier<EntityType<SeiryuDragonEntity>> DRAGON_BODY = DFEntities.ENTITIES.register(
        "uo_uo_seiryu/dragon_body",
        () -> EntityType.Builder.of(SeiryuDragonEntity::new, MobCategory.MISC)
            .sized(0.2F, 0.2F)
            .clientTrackingRange(16)
            .updateInterval(4)
            .noSave()
            .noSummon()
            .fireImmune()
            .build("uo_uo_seiryu/dragon_body")
    );

    /**
     * Empty on purpose. Calling it loads the class, which runs the DRAGON_BODY registration above,
     * so it must be called while registration is still open.
     */
    static void init() {
    }

    /**
     * Holds the registration constant only and is never instantiated.
     */
    private SeiryuEntities() {
    }
}
