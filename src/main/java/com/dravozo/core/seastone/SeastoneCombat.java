package com.dravozo.core.seastone;

import com.dravozo.core.combat.Stun;
import com.dravozo.core.poneglyph.PoneglyphConfig;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFTags;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Seastone's combat rules.
 *
 * Weapon hits are handled on {@link LivingDamageEvent.Post} so we can inspect the weapon item
 * and the direct source. The seastone jitte additionally stuns on hit.
 */
@EventBusSubscriber(modid = "dravozo")
public final class SeastoneCombat {
    private SeastoneCombat() {
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Only players who actually lost health; fully absorbed or zero damage skips.
        if (event.getNewDamage() <= 0.0F || !(event.getEntity() instanceof Player victim)) {
            return;
        }

        hit(victim, event.getSource());
    }

    /** Applies a seastone hit's suppress + jitte stun to {@code victim} if they have eaten a fruit. */
    public static void hit(Player victim, DamageSource source) {
        // Without an eaten fruit there is nothing to suppress and no stun.
        if (DFAttachments.data(victim).fruit() == null) {
            return;
        }

        ItemStack weapon = source.getWeaponItem();
        // Direct entity equal to the attacker means a melee blow, so a projectile never counts
        // even if the shooter holds gear.
        boolean seastoneBlow = source.getDirectEntity() == source.getEntity()
            && weapon != null && weapon.is(SeastoneGear.GEAR);
        // Arrows are recognised by their pickup item, not their entity type.
        boolean seastoneArrow = source.getDirectEntity() instanceof AbstractArrow arrow
            && SeastoneGear.isSeastoneArrow(arrow);
        int ticks = PoneglyphConfig.HIT_SUPPRESS_TICKS.get();
        // A configured duration of zero or less disables suppression but not the jitte stun.
        if ((seastoneBlow || seastoneArrow) && ticks > 0) {
            victim.addEffect(new MobEffectInstance(SeastoneGear.SUPPRESSED, ticks, 0, false, true, true));
        }
        // weapon is non-null here because seastoneBlow checked it.
        if (seastoneBlow && weapon.is(SeastoneGear.JITTE.get())) {
            Stun.apply(victim, PoneglyphConfig.JITTE_STUN_TICKS.get());
        }
    }

    /**
     * Seastone armor weakens devil-fruit attacks against wearers who have not eaten a fruit,
     * by a configured fraction per piece worn.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!event.getSource().is(DFTags.DEVIL_FRUIT_ATTACKS)) {
            return;
        }

        // Fruit users get no protection from seastone armor.
        if (victim instanceof Player player && DFAttachments.data(player).fruit() != null) {
            return;
        }

        int pieces = armorPieces(victim);
        if (pieces > 0) {
            // Clamped at 0: 4 pieces at 0.3 give 1 - 1.2, so no damage; 2 pieces at 0.1 give 0.8.
            float mult = (float) Math.max(
                0.0,
                1.0 - pieces * PoneglyphConfig.ARMOR_FRUIT_DAMAGE_REDUCTION.get()
            );
            event.setAmount(event.getAmount() * mult);
        }
    }

    /** Count of seastone armor pieces worn (0-4). */
    public static int armorPieces(LivingEntity entity) {
        int n = 0;
        // Hands are not counted, so the result is 0 to 4.
        for (EquipmentSlot slot : new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            if (entity.getItemBySlot(slot).is(SeastoneGear.GEAR)) {
                n++;
            }
        }
        return n;
    }
}
