// Stand-in for Minecraft's EnchantmentHelper: enchantment effects on attacks. The stand-in's items carry no enchantments, so damage passes through unchanged.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    public static float modifyDamage(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float damage) { return damage; }

    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {}

    private EnchantmentHelper() {}
}
