// Stand-in for Minecraft's CombatRules: how armor and toughness reduce damage.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    /** Armor, weakened by high damage through toughness, takes off up to 80% (4% per effective point, at least armor/5). */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float breach = 2.0F + toughness / 4.0F;
        float effective = Math.max(armor / 5.0F, Math.min(20.0F, armor - damage / breach));
        float reduction = Math.max(0.0F, Math.min(0.8F, effective / 25.0F));
        return damage * (1.0F - reduction);
    }
}
