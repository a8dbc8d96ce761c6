/*
 * Handles a right-click on a living entity. The server reads the duration from config on each use,
 * adds four effects with the user as their source, plays a chain and a trapdoor sound at the
 * target and takes one point of durability from the stack in the hand used. The client only
 * reports SUCCESS, so none of this runs twice.
 */
package com.dravozo.core.seastone;

import com.dravozo.core.poneglyph.PoneglyphConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Seastone cuffs. Right-clicking a living entity applies, for the configured duration:
 *   - {@link SeastoneGear#SUPPRESSED};
 *   - a hard Slowness;
 *   - Weakness and Mining Fatigue.
 *
 * The effects are applied server-side only; the client just returns SUCCESS. Each use costs
 * one point of durability.
 */
public class SeastoneCuffsItem extends Item {
    public SeastoneCuffsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The client returns before touching the target, so effects, sounds and durability loss
        // happen once, on the server.
        if (player.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        int ticks = PoneglyphConfig.CUFFS_TICKS.get();
        // All four effects share the configured duration. Amplifiers count from zero, so 2 gives
        // Slowness III and 1 gives Weakness II and Mining Fatigue II. Only the suppression shows
        // particles and an icon.
        target.addEffect(new MobEffectInstance(SeastoneGear.SUPPRESSED, ticks, 0, false, true, true), player);
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 2, false, false, false), player);
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 1, false, false, false), player);
        target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, ticks, 1, false, false, false), player);
        // Passing null as the player sends the sound to every nearby player, including the one
        // using the cuffs.
        player.level().playSound(null, target.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
        player.level().playSound(null, target.blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS, 0.8F, 1.3F);
        // Durability is charged to the slot of the hand that used the cuffs, so a break is
        // reported on the right slot.
        stack.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.dravozo.seastone_cuffs.desc").withStyle(ChatFormatting.GRAY));
    }
}
