/*
 * Handles a Haki scroll's use on the server. A master scroll raises the level to the maximum
 * through HakiManager.setLevel, which unlocks first if needed. A normal scroll unlocks a locked
 * player or otherwise adds configured XP. Only a use that changed something plays the effects and
 * consumes one item; any other use reports "already" and fails, so the scroll is kept.
 */
package com.dravozo.core.haki;

import com.dravozo.DravoZo;
import com.dravozo.core.fx.ServerFx;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A Haki scroll: the first use unlocks the skill, later uses grant XP. The
 * master variant raises the level straight to the maximum.
 */
public class HakiScrollItem extends Item {
	private final boolean master;

	public HakiScrollItem(boolean master, Properties properties) {
		super(properties);
		this.master = master;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		if (!(player instanceof ServerPlayer sp)) {
			// client side: the server decides the outcome.
			return InteractionResultHolder.success(stack);
		}
		boolean changed;
		if (master) {
			// level() returns 0 for a locked player, so a master scroll also counts as a change
			// before unlocking, and setLevel unlocks them first.
			changed = HakiManager.level(sp) < HakiTier.MAX_LEVEL;
			if (changed) {
				HakiManager.setLevel(sp, HakiTier.MAX_LEVEL);
				sp.sendSystemMessage(Component.translatable("haki.dravozo.message.mastered")
						.withStyle(ChatFormatting.GRAY));
			}
		} else if (HakiManager.unlocked(sp)) {
			float xp = HakiConfig.SCROLL_REPEAT_XP.get().floatValue();
			// At the cap, or with a configured XP of zero or less, there is nothing to add, so the
			// scroll stays unconsumed.
			changed = HakiManager.level(sp) < HakiTier.MAX_LEVEL && xp > 0;
			if (changed) {
				HakiManager.addXp(sp, xp);
				// addXp syncs only when a level is gained, so without this sync a partial XP gain
				// would not reach the client.
				HakiManager.sync(sp);
				sp.displayClientMessage(Component.translatable("haki.dravozo.message.scroll_xp",
						Math.round(xp)), true);
			}
		} else {
			changed = HakiManager.unlock(sp);
		}
		// Each branch leaves changed false when nothing happened, which skips the consumption
		// below.
		if (!changed) {
			sp.displayClientMessage(Component.translatable("haki.dravozo.message.already"), true);
			return InteractionResultHolder.fail(stack);
		}
		ServerFx.animate(sp, DravoZo.id("haki/scroll"));
		ServerFx.sendNear(sp.serverLevel(), HakiFx.UNLOCK,
				sp.getId(), sp.position(), Vec3.ZERO, master ? 2f : 1f, 0, 1, 48);
		stack.consume(1, player);
		return InteractionResultHolder.consume(stack);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
			TooltipFlag flag) {
		tooltip.add(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.GRAY));
	}
}
