/*
 * Each instance is decoded by CODEC from a global loot modifier definition that holds conditions
 * and a source string. Once the conditions pass, doApply rolls the loot context's random number
 * against the chance that chance() looks up for that source. On success it appends one primer to
 * the generated loot.
 */
package com.dravozo.core.poneglyph;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Adds the <b>Ancient Script Primer</b> to generated loot. The modifier's
 * {@code source} field selects which configured chance applies; an unknown
 * source never adds the primer.
 */
public class PrimerLootModifier extends LootModifier {
	/**
	 * codecStart reads the conditions array and the required source string follows it. apply then
	 * passes both values to the constructor.
	 */
	public static final com.mojang.serialization.MapCodec<PrimerLootModifier> CODEC =
			RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
					.and(com.mojang.serialization.Codec.STRING.fieldOf("source").forGetter(m -> m.source))
					.apply(inst, PrimerLootModifier::new));

	private final String source;

	public PrimerLootModifier(LootItemCondition[] conditions, String source) {
		super(conditions);
		this.source = source;
	}

	/**
	 * The config is read again on every roll, so a changed chance applies to the next loot without
	 * rebuilding the modifier.
	 */
	private double chance() {
		return switch (source) {
			case "shipwreck" -> PoneglyphConfig.PRIMER_SHIPWRECK.get();
			case "buried_treasure" -> PoneglyphConfig.PRIMER_TREASURE.get();
			case "underwater_ruin" -> PoneglyphConfig.PRIMER_UNDERWATER_RUIN.get();
			case "poneglyph_ruins" -> PoneglyphConfig.PRIMER_PONEGLYPH_RUINS.get();
			default -> 0.0;
		};
	}

	@Override
	protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot,
			LootContext context) {
		// nextDouble returns a value in [0, 1). With a chance of 0.25, a roll of 0.1 adds the
		// primer and 0.6 does not, so 0.0 never adds one and 1.0 always does.
		if (context.getRandom().nextDouble() < chance()) {
			generatedLoot.add(new ItemStack(Poneglyphs.PRIMER.get()));
		}
		return generatedLoot;
	}

	@Override
	public com.mojang.serialization.MapCodec<? extends net.neoforged.neoforge.common.loot.IGlobalLootModifier> codec() {
		return CODEC;
	}
}
