package com.dravozo.core.gacha;

import com.dravozo.core.config.CoreConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Devil Fruit casket. Held in the main hand with a casket key in the off hand, the use key is
 * held for {@link #useTicks()} to unlock it; the unlock stops as soon as the key leaves the off
 * hand, and on finishing the casket is opened through {@link CasketOpening#open}.
 */
public class CasketItem extends Item {

    public CasketItem(Item.Properties properties) {
        super(properties);
    }

    /** The duration of the unlock in ticks, resolved from config (at least one tick). */
    public static int useTicks() {
        // For example, 2.5 seconds gives 50 ticks.
        return Math.max(1, (int) Math.round(CoreConfig.CASKET_OPEN_SECONDS.get() * 20.0));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A casket in the off hand is not opened; that hand holds the key.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.pass(stack);
        }
        if (!CasketOpening.isKey(player.getOffhandItem())) {
            if (!level.isClientSide()) {
                player.displayClientMessage(
                        Component.translatable("message.dravozo.casket.need_key").withStyle(ChatFormatting.GRAY),
                        true);
            }
            return InteractionResultHolder.fail(stack);
        }
        // Only the server knows whether there is anything left to roll.
        if (player instanceof ServerPlayer server) {
            Component refusal = CasketOpening.refusal(server);
            if (refusal != null) {
                server.displayClientMessage(refusal, true);
                return InteractionResultHolder.fail(stack);
            }
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return useTicks();
    }

    /** Calls the unlock off, with nothing used up, once the key leaves the off hand. */
    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {
        if (!CasketOpening.isKey(entity.getOffhandItem())) {
            entity.stopUsingItem();
        }
    }

    /** The casket shrinks in place when it opens, so the same stack is handed back. */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            CasketOpening.open(player, stack);
        }
        return stack;
    }
}
