/*
 * Appends at most one Haki scroll to each loot list this modifier runs on, within the conditions
 * decoded by the codec. The on/off switch and the chance are read from the config on every roll.
 */
package com.dravozo.core.haki;

import com.dravozo.registry.DFItems;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/** Adds a Haki scroll to generated loot at the chance set in the live config. */
public class HakiScrollLootModifier extends LootModifier {
	public static final MapCodec<HakiScrollLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
			.apply(inst, HakiScrollLootModifier::new));

	public HakiScrollLootModifier(LootItemCondition[] conditions) {
		super(conditions);
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
		// When the switch is off, no random number is drawn. With a chance of 0.05, nextFloat() in
		// [0,1) falls below it about one roll in twenty. A chance of 0 never adds a scroll, and 1
		// always does.
		if (HakiConfig.SCROLL_LOOT.get() && context.getRandom().nextFloat() < HakiConfig.SCROLL_LOOT_CHANCE.get()) {
			generatedLoot.add(new ItemStack(DFItems.HAKI_SCROLL.get()));
		}
		return generatedLoot;
	}

	@Override
	public MapCodec<? extends IGlobalLootModifier> codec() {
		return CODEC;
	}
}
