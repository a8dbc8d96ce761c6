/*
 * Supplies the Doru Doru fruit's generated data through the FruitDataContributor callbacks: an
 * advancement tree, the wax block state, item models, item, block and damage-type tags, and the
 * wax damage type. Each callback only registers entries into the provider or context it is handed,
 * and none of them depends on another having run. Advancements are built parent-first, because
 * each child's parent(...) takes the holder returned by an earlier save. Ids and translation keys
 * share one name per advancement, so renaming one means renaming both.
 */
package com.dravozo.fruits.doru_doru.datagen;

import com.dravozo.core.item.AbilityIconItem;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.datagen.DFBlockStateProvider;
import com.dravozo.datagen.DFItemModelProvider;
import com.dravozo.datagen.DFTagProviders;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruBlocks;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.DoruTags;
import com.dravozo.fruits.doru_doru.DoruTriggers;
import com.dravozo.registry.DFTags;
import com.dravozo.registry.DFTriggers;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Data generation for the Doru Doru fruit: advancements, models, tags and damage types. */
public final class DoruDoruData implements FruitDataContributor {

	/**
	 * Used only by the root advancement; the children pass null because the tab background comes
	 * from the root.
	 */
	private static final ResourceLocation BACKGROUND =
			ResourceLocation.withDefaultNamespace("textures/block/white_concrete_powder.png");

	@Override
	public void advancements(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
			ExistingFileHelper efh) {
		// The root's criterion matches the ATE_FRUIT trigger for this fruit's ID, so eating the
		// fruit is what opens the tab. The three display flags are show toast, announce to chat
		// and hidden.
		var root = Advancement.Builder.advancement()
				.display(new ItemStack(DoruItems.FRUIT.get()),
						title("wax_wax"), desc("wax_wax"), BACKGROUND, AdvancementType.TASK, true, true, false)
				.addCriterion("ate_fruit",
						DevilFruitTrigger.TriggerInstance.of(DFTriggers.ATE_FRUIT.get(), DoruDoru.ID))
				.save(saver, DoruDoru.id("wax_wax").toString());

		// Parent of both symmetry and cast_mold, so it must be saved before them.
		var arch = Advancement.Builder.advancement().parent(root)
				.display(AbilityIconItem.of(DoruAbilities.ATELIER),
						title("first_arch"), desc("first_arch"), null, AdvancementType.TASK, true, true, false)
				.addCriterion("first_arch", player(DoruTriggers.FIRST_ARCH.get()))
				.save(saver, DoruDoru.id("first_arch").toString());

		Advancement.Builder.advancement().parent(arch)
				.display(new ItemStack(Items.GLASS_PANE),
						title("symmetry"), desc("symmetry"), null, AdvancementType.TASK, true, true, false)
				.addCriterion("symmetry", player(DoruTriggers.SYMMETRY.get()))
				.save(saver, DoruDoru.id("symmetry").toString());

		Advancement.Builder.advancement().parent(arch)
				.display(new ItemStack(Items.ARMOR_STAND),
						title("cast_mold"), desc("cast_mold"), null, AdvancementType.TASK, true, true, false)
				.addCriterion("cast_mold", player(DoruTriggers.CAST_MOLD.get()))
				.save(saver, DoruDoru.id("cast_mold").toString());

		// The final display flag is true here, so this advancement stays hidden until earned.
		Advancement.Builder.advancement().parent(root)
				.display(new ItemStack(Items.LAVA_BUCKET),
						title("melt_wall"), desc("melt_wall"), null, AdvancementType.TASK, true, true, true)
				.addCriterion("melt_wall", player(DoruTriggers.MELT_WALL.get()))
				.save(saver, DoruDoru.id("melt_wall").toString());

		// The GOAL frame type marks this and champion as milestones; encase is champion's parent.
		var encase = Advancement.Builder.advancement().parent(root)
				.display(AbilityIconItem.of(DoruAbilities.SERVICE),
						title("encase"), desc("encase"), null, AdvancementType.GOAL, true, true, false)
				.addCriterion("encase", player(DoruTriggers.ENCASE.get()))
				.save(saver, DoruDoru.id("encase").toString());

		var champion = Advancement.Builder.advancement().parent(encase)
				.display(AbilityIconItem.of(DoruAbilities.CHAMPION),
						title("champion"), desc("champion"), null, AdvancementType.GOAL, true, true, false)
				.addCriterion("champion", player(DoruTriggers.CHAMPION.get()))
				.save(saver, DoruDoru.id("champion").toString());

		// The only CHALLENGE in the tree and the only one with a reward, 300 experience. Like the
		// root, it uses a fruit-scoped DevilFruitTrigger rather than a player trigger.
		Advancement.Builder.advancement().parent(champion)
				.display(new ItemStack(Items.CANDLE),
						title("mr_3"), desc("mr_3"), null, AdvancementType.CHALLENGE, true, true, false)
				.rewards(AdvancementRewards.Builder.experience(300))
				.addCriterion("max_mastery",
						DevilFruitTrigger.TriggerInstance.of(DFTriggers.MAX_MASTERY.get(), DoruDoru.ID))
				.save(saver, DoruDoru.id("mr_3").toString());
	}

	/**
	 * The empty player predicate means any player who fires the trigger meets the criterion, so
	 * every condition is checked wherever the trigger is fired.
	 */
	private static Criterion<PlayerTrigger.TriggerInstance> player(PlayerTrigger trigger) {
		return trigger.createCriterion(new PlayerTrigger.TriggerInstance(Optional.empty()));
	}

	/**
	 * For example, "symmetry" becomes "advancements.dravozo.doru_doru.symmetry.title". The
	 * lang file must carry matching title and description keys.
	 */
	private static Component title(String name) {
		return Component.translatable("advancements.dravozo.doru_doru." + name + ".title");
	}

	/**
	 * Same prefix as title, with ".description" instead, e.g. "encase" gives
	 * "advancements.dravozo.doru_doru.encase.description".
	 */
	private static Component desc(String name) {
		return Component.translatable("advancements.dravozo.doru_doru." + name + ".description");
	}

	@Override
	public void blockStates(DFBlockStateProvider states) {
		// A single cube_all model with one texture on all six faces; the model path and texture
		// path are the same string.
		var wax = states.models().cubeAll("block/doru_doru/wax", states.modLoc("block/doru_doru/wax"));
		// Every block state maps to that one model, so no property of the wax block changes its
		// look.
		states.getVariantBuilder(DoruBlocks.WAX.get()).forAllStates(s -> ConfiguredModel.builder().modelFile(wax).build());
	}

	@Override
	public void itemModels(DFItemModelProvider models) {
		models.fruitItem(DoruDoru.fruit(), DoruItems.FRUIT.get());
		// The wax lump is a flat generated item; the wax tools are handheld.
		models.withExistingParent("wax_lump", models.mcLoc("item/generated"))
				.texture("layer0", models.modLoc("item/doru_doru/wax_lump"));
		// Each name gives a model "wax_" + name with texture "item/doru_doru/wax_" + name, e.g.
		// "axe" gives wax_axe and item/doru_doru/wax_axe.
		for (var tool : new String[] { "pickaxe", "shovel", "axe", "hoe", "sword" }) {
			models.withExistingParent("wax_" + tool, models.mcLoc("item/handheld"))
					.texture("layer0", models.modLoc("item/doru_doru/wax_" + tool));
		}
	}

	@Override
	public void itemTags(DFTagProviders.ItemTagGen tags) {
		tags.item(DFTags.CASKET_KEYS).add(DoruItems.WAX_KEY.get());
	}

	@Override
	public void blockTags(DFTagProviders.BlockTagGen tags) {
		// Puts the wax block in the vanilla pickaxe-mineable tag.
		tags.block(BlockTags.MINEABLE_WITH_PICKAXE).add(DoruBlocks.WAX.get());
		// Blocks that count as a heat source for wax.
		tags.block(DoruTags.WAX_HEAT)
				.add(Blocks.LAVA, Blocks.FIRE, Blocks.SOUL_FIRE, Blocks.MAGMA_BLOCK,
						Blocks.CAMPFIRE, Blocks.SOUL_CAMPFIRE, Blocks.FURNACE, Blocks.SMOKER,
						Blocks.BLAST_FURNACE, Blocks.LAVA_CAULDRON)
				.addTag(BlockTags.CANDLES)
				.addTag(BlockTags.CANDLE_CAKES);
		// Wax blocks resist techniques.
		tags.block(DFTags.RESISTS_TECHNIQUES).add(DoruBlocks.WAX.get());
	}

	@Override
	public void damageTypes(BootstrapContext<DamageType> context) {
		// The message ID also forms the death message key
		// "death.attack.dravozo.doru_doru.wax". Damage scales with difficulty only when a
		// living non-player is the cause, and each hit adds 0.1 exhaustion.
		context.register(DoruDoru.WAX_DAMAGE, new DamageType("dravozo.doru_doru.wax",
				DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
	}

	@Override
	public void damageTypeTags(DFTagProviders.DamageTypeTagGen tags) {
		// Tags the wax damage type registered in damageTypes as a devil fruit attack.
		tags.damageType(DFTags.DEVIL_FRUIT_ATTACKS).add(DoruDoru.WAX_DAMAGE);
		// Fire damage and lightning count as heat damage.
		tags.damageType(DoruTags.HEAT_DAMAGE)
				.addTag(DamageTypeTags.IS_FIRE)
				.add(DamageTypes.LIGHTNING_BOLT);
	}
}
