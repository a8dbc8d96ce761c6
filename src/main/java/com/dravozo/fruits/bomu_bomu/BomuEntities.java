/*
 * Registers two small projectile types, the booger bomb and the bomb bullet, through the shared
 * deferred entity register. Both update every tick, cannot be summoned by command and do not burn.
 * The builders run only when the register resolves them, not when this class loads.
 */
package com.dravozo.fruits.bomu_bomu;

import com.dravozo.fruits.bomu_bomu.entity.BombBullet;
import com.dravozo.fruits.bomu_bomu.entity.BoogerBomb;
import com.dravozo.registry.DFEntities;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Deferred registrations for Bomu Bomu's projectiles. */
public final class BomuEntities {

    /**
     * Tracking range counts in chunks, so clients track this bomb within 8 chunks and the bullet
     * within 10.
     */
    public static final Supplier<EntityType<BoogerBomb>> BOOGER = DFEntities.ENTITIES.register("bomu_bomu/booger_bomb",
        () -> EntityType.Builder.<BoogerBomb>of(BoogerBomb::new, MobCategory.MISC)
            .sized(0.25F, 0.25F)
            .clientTrackingRange(8)
            .updateInterval(1)
            .noSummon()
            .fireImmune()
            .build("bomu_bomu/booger_bomb"));

    public static final Supplier<EntityType<BombBullet>> BULLET = DFEntities.ENTITIES.register("bomu_bomu/bomb_bullet",
        () -> EntityType.Builder.<BombBullet>of(BombBullet::new, MobCategory.MISC)
            .sized(0.15F, 0.15F)
            .clientTrackingRange(10)
            .updateInterval(1)
            .noSummon()
            .fireImmune()
            .build("bomu_bomu/bomb_bullet"));

    /**
     * Empty on purpose: calling it loads the class, which runs the two static register calls.
     */
    static void init() {}

    private BomuEntities() {}
}
