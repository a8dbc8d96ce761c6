/*
 * Builds the deferred registry entries for the poneglyph feature as static fields, so they are
 * created when the class is first loaded. Some entries go into the six registers declared here;
 * the rest go into shared registers from the registry package. Entries resolve lazily: suppliers
 * such as PONEGLYPH_FACE.get() inside the block-entity builder run only when their registry fires,
 * after the blocks exist. init attaches only the six local registers, plus the seastone gear and
 * the config, to the mod bus. The shared registers must be attached to the bus by other code. init
 * has to run during mod construction, before the registry events fire, or the local entries are
 * never added.
 */
package com.dravozo.core.poneglyph;

import com.dravozo.DravoZo;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.core.trigger.DevilFruitTrigger;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFBlocks;
import com.dravozo.registry.DFCreativeTabs;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFLootModifiers;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;
import com.dravozo.registry.DFTriggers;

import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Poneglyph — the ancient-text and blueprint system.
 *
 * <p>Registers the poneglyph blocks, block entities, menu, data components,
 * player attachments, items, recipe serializers, ruins structure, primer loot
 * modifier, sounds, particles and advancement triggers.
 */
public final class Poneglyphs {
	// ===================================================================
	// Registries
	// ===================================================================

	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "dravozo");
	/**
	 * Every register here uses the "dravozo" namespace, so an entry named "decipher_desk"
	 * becomes dravozo:decipher_desk.
	 */
	public static final DeferredRegister<MenuType<?>> MENUS =
			DeferredRegister.create(Registries.MENU, "dravozo");
	/**
	 * The three serializers registered further down, blueprint_assembly, knowledge_shaped and
	 * knowledge_shapeless, are added to this register.
	 */
	public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
			DeferredRegister.create(Registries.RECIPE_SERIALIZER, "dravozo");
	/**
	 * The structure type and the piece type below both use the id poneglyph_ruins. They do not
	 * clash because they belong to separate registries.
	 */
	public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
			DeferredRegister.create(Registries.STRUCTURE_TYPE, "dravozo");
	/**
	 * A structure piece type is what lets a saved ruins piece be read back from chunk data, so
	 * this registration must stay in place for worlds that already hold ruins.
	 */
	public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
			DeferredRegister.create(Registries.STRUCTURE_PIECE, "dravozo");
	/**
	 * This register holds only config_gate, the placement modifier that ruins generation can refer
	 * to by id.
	 */
	public static final DeferredRegister<PlacementModifierType<?>> PLACEMENT_MODIFIERS =
			DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "dravozo");

	// ===================================================================
	// Tags
	// ===================================================================

	/** Block tag {@code poneglyph_unbreakable}. */
	public static final TagKey<Block> UNBREAKABLE = TagKey.create(Registries.BLOCK,
			DravoZo.id("poneglyph_unbreakable"));
	/** Structure tag for the poneglyph ruins. */
	public static final TagKey<Structure> RUINS_TAG = TagKey.create(Registries.STRUCTURE,
			DravoZo.id("poneglyph_ruins"));
	/** Biomes the poneglyph ruins may generate in. */
	public static final TagKey<Biome> HAS_RUINS = TagKey.create(Registries.BIOME,
			DravoZo.id("has_structure/poneglyph_ruins"));

	// ===================================================================
	// Blocks
	// ===================================================================

	/**
	 * Shared properties of the ancient stone: cannot be mined, resists
	 * explosions, drops nothing, cannot be pushed and allows no mob spawns.
	 */
	private static BlockBehaviour.Properties ancientStone() {
		// A new Properties object is built on every call, so PONEGLYPH_FACE can chain lightLevel
		// onto its copy without making PONEGLYPH_STONE glow too.
		return BlockBehaviour.Properties.of()
				.mapColor(MapColor.TERRACOTTA_LIGHT_BLUE)
				.instrument(NoteBlockInstrument.BASEDRUM)
				// destroyTime -1 = unbreakable; explosion resistance 3.6e6.
				.strength(-1.0f, 3600000.0f)
				.noLootTable()
				.pushReaction(PushReaction.BLOCK)
				.sound(SoundType.DEEPSLATE_TILES)
				// No mob spawns on it.
				.isValidSpawn((state, level, pos, type) -> false);
	}

	/** The carved slab of ancient stone the poneglyph is engraved on. */
	public static final DeferredBlock<Block> PONEGLYPH_STONE = DFBlocks.BLOCKS.register(
			"poneglyph_stone", () -> new Block(ancientStone()));

	/**
	 * The face block takes the same unbreakable stone properties and adds light level 2. Its block
	 * item and block entity type both refer back to this holder.
	 */
	public static final DeferredBlock<PoneglyphFaceBlock> PONEGLYPH_FACE = DFBlocks.BLOCKS.register(
			"poneglyph_face", () -> new PoneglyphFaceBlock(ancientStone()
				.lightLevel(s -> 2))); // faint self-glow

	/**
	 * The desk is ordinary breakable wood with hardness 2.5 and explosion resistance 6, and it
	 * emits light level 7. noOcclusion stops adjacent block faces from being culled against it.
	 */
	public static final DeferredBlock<DecipherDeskBlock> DECIPHER_DESK = DFBlocks.BLOCKS.register(
			"decipher_desk", () -> new DecipherDeskBlock(BlockBehaviour.Properties.of()
				.mapColor(MapColor.WOOD)
				.strength(2.5f, 6.0f)
				.sound(SoundType.WOOD)
				.lightLevel(s -> 7)
				.noOcclusion()));

	// ===================================================================
	// Block entities + menu
	// ===================================================================

	public static final java.util.function.Supplier<BlockEntityType<PoneglyphFaceBlockEntity>> PONEGLYPH_FACE_BE =
			BLOCK_ENTITIES.register("poneglyph_face", () -> BlockEntityType.Builder
					.of(PoneglyphFaceBlockEntity::new, PONEGLYPH_FACE.get()).build(null));

	/**
	 * Builder.of lists the only blocks the type is valid for, and here that is the desk alone.
	 * DECIPHER_DESK.get() is called inside the supplier, so it runs when block entity types
	 * register, after the blocks. build(null) passes no data-fixer type.
	 */
	public static final java.util.function.Supplier<BlockEntityType<DecipherDeskBlockEntity>> DECIPHER_DESK_BE =
			BLOCK_ENTITIES.register("decipher_desk", () -> BlockEntityType.Builder
					.of(DecipherDeskBlockEntity::new, DECIPHER_DESK.get()).build(null));

	/**
	 * IMenuTypeExtension.create makes a menu type whose client-side factory also receives the
	 * extra buffer the server writes when it opens the menu. DecipherDeskMenu::new must therefore
	 * match the window id, inventory and buffer arguments.
	 */
	public static final java.util.function.Supplier<MenuType<DecipherDeskMenu>> DECIPHER_DESK_MENU =
			MENUS.register("decipher_desk",
					() -> IMenuTypeExtension.create(DecipherDeskMenu::new));

	// ===================================================================
	// Data components
	// ===================================================================

	public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlueprintData.Rubbing>> RUBBING =
			DFDataComponents.COMPONENTS.registerComponentType("rubbing", b -> b
					.persistent(BlueprintData.Rubbing.CODEC)
					.networkSynchronized(BlueprintData.Rubbing.STREAM_CODEC));

	/**
	 * The three blueprint stages each get their own component. persistent saves the value with the
	 * item stack, and networkSynchronized sends it to clients. The id encrypted_blueprint matches
	 * the item id without conflict, because items and components are separate registries.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlueprintData.Encrypted>> ENCRYPTED =
			DFDataComponents.COMPONENTS.registerComponentType("encrypted_blueprint", b -> b
					.persistent(BlueprintData.Encrypted.CODEC)
					.networkSynchronized(BlueprintData.Encrypted.STREAM_CODEC));

	/**
	 * A stack of the deciphered item carries its data in this component. The codec pair must stay
	 * in step with the BlueprintData.Deciphered record.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlueprintData.Deciphered>> DECIPHERED =
			DFDataComponents.COMPONENTS.registerComponentType("deciphered_blueprint", b -> b
					.persistent(BlueprintData.Deciphered.CODEC)
					.networkSynchronized(BlueprintData.Deciphered.STREAM_CODEC));

	// ===================================================================
	// Attachments
	// ===================================================================

	/**
	 * Player attachments: {@code knowledge} and {@code poneglyph_literacy}.
	 * Both outlive death (copyOnDeath) and sync to their owner only.
	 */
	public static final java.util.function.Supplier<AttachmentType<PoneglyphPlayerData.PlayerKnowledge>> KNOWLEDGE =
			DFAttachments.ATTACHMENTS.register("knowledge", () -> AttachmentType
					.builder(() -> PoneglyphPlayerData.PlayerKnowledge.EMPTY)
					.serialize(PoneglyphPlayerData.PlayerKnowledge.CODEC)
					.copyOnDeath()
					.sync((holder, to) -> holder == to, PoneglyphPlayerData.PlayerKnowledge.STREAM_CODEC)
					.build());

	/**
	 * A player with no saved literacy starts from PoneglyphLiteracy.EMPTY. The CODEC writes the
	 * value into the player's save data, and the STREAM_CODEC carries each update to that same
	 * player.
	 */
	public static final java.util.function.Supplier<AttachmentType<PoneglyphPlayerData.PoneglyphLiteracy>> LITERACY =
			DFAttachments.ATTACHMENTS.register("poneglyph_literacy", () -> AttachmentType
					.builder(() -> PoneglyphPlayerData.PoneglyphLiteracy.EMPTY)
					.serialize(PoneglyphPlayerData.PoneglyphLiteracy.CODEC)
					.copyOnDeath()
					.sync((holder, to) -> holder == to, PoneglyphPlayerData.PoneglyphLiteracy.STREAM_CODEC)
					.build());

	/**
	 * Per-player rubbing progress. Also kept through death and synced to its
	 * owner only.
	 */
	public static final java.util.function.Supplier<AttachmentType<PoneglyphPlayerData.RubbingProgress>> RUBBING_PROGRESS =
			DFAttachments.ATTACHMENTS.register("rubbing_progress", () -> AttachmentType
					.builder(() -> PoneglyphPlayerData.RubbingProgress.EMPTY)
					.serialize(PoneglyphPlayerData.RubbingProgress.CODEC)
					.copyOnDeath()
					.sync((holder, to) -> holder == to, PoneglyphPlayerData.RubbingProgress.STREAM_CODEC)
					.build());

	// ===================================================================
	// Items
	// ===================================================================

	public static final DeferredItem<BlockItem> PONEGLYPH_STONE_ITEM = DFItems.ITEMS.registerSimpleBlockItem(
			PONEGLYPH_STONE, new Item.Properties().rarity(Rarity.EPIC));

	/**
	 * The face item is EPIC like the stone item, while the desk below is only UNCOMMON.
	 */
	public static final DeferredItem<BlockItem> PONEGLYPH_FACE_ITEM = DFItems.ITEMS.registerSimpleBlockItem(
			PONEGLYPH_FACE, new Item.Properties().rarity(Rarity.EPIC));

	/**
	 * registerSimpleBlockItem gives the item the same id as its block, so the desk item is
	 * dravozo:decipher_desk.
	 */
	public static final DeferredItem<BlockItem> DECIPHER_DESK_ITEM = DFItems.ITEMS.registerSimpleBlockItem(
			DECIPHER_DESK, new Item.Properties().rarity(Rarity.UNCOMMON));

	/**
	 * Rubbings stack up to 16 per slot, while each blueprint stage below is limited to 1.
	 */
	public static final DeferredItem<PoneglyphItems.Rubbing> RUBBING_ITEM = DFItems.ITEMS.register(
			"poneglyph_rubbing", () -> new PoneglyphItems.Rubbing(new Item.Properties().stacksTo(16)));

	/**
	 * An encrypted blueprint holds one per slot, and its contents come from the ENCRYPTED
	 * component.
	 */
	public static final DeferredItem<PoneglyphItems.Encrypted> ENCRYPTED_BLUEPRINT = DFItems.ITEMS.register(
			"encrypted_blueprint",
			() -> new PoneglyphItems.Encrypted(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

	/**
	 * Deciphered blueprints are RARE, one rarity step above the encrypted ones.
	 */
	public static final DeferredItem<PoneglyphItems.Deciphered> DECIPHERED_BLUEPRINT = DFItems.ITEMS.register(
			"deciphered_blueprint",
			() -> new PoneglyphItems.Deciphered(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

	/** The Ancient Script Primer, added to chest loot by {@link PrimerLootModifier}. */
	public static final DeferredItem<PoneglyphItems.Primer> PRIMER = DFItems.ITEMS.register(
			"ancient_script_primer",
			() -> new PoneglyphItems.Primer(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));

	// ===================================================================
	// Recipes
	// ===================================================================

	public static final java.util.function.Supplier<RecipeSerializer<BlueprintAssemblyRecipe>> BLUEPRINT_ASSEMBLY =
			RECIPE_SERIALIZERS.register("blueprint_assembly",
					() -> (RecipeSerializer<BlueprintAssemblyRecipe>)
							new SimpleCraftingRecipeSerializer<>(BlueprintAssemblyRecipe::new));

	/**
	 * These ids are the "type" values that recipe JSON files refer to, such as
	 * dravozo:knowledge_shaped. Renaming one breaks those files.
	 */
	public static final java.util.function.Supplier<RecipeSerializer<KnowledgeRecipes.Shaped>> KNOWLEDGE_SHAPED =
			RECIPE_SERIALIZERS.register("knowledge_shaped", KnowledgeRecipes.Shaped.Serializer::new);

	/**
	 * This is the shapeless partner of knowledge_shaped, and its id follows the same rule as the
	 * shaped one. A new nested Serializer instance is created when the registry fires.
	 */
	public static final java.util.function.Supplier<RecipeSerializer<KnowledgeRecipes.Shapeless>> KNOWLEDGE_SHAPELESS =
			RECIPE_SERIALIZERS.register("knowledge_shapeless", KnowledgeRecipes.Shapeless.Serializer::new);

	// ===================================================================
	// Structure — the poneglyph ruins
	// ===================================================================

	public static final java.util.function.Supplier<StructureType<PoneglyphRuins>> RUINS =
			STRUCTURE_TYPES.register("poneglyph_ruins", () -> () -> PoneglyphRuins.CODEC);

	/**
	 * The cast selects StructurePieceType.ContextlessType as the target of the method reference,
	 * so Piece::new must be a constructor that takes only the saved CompoundTag.
	 */
	public static final java.util.function.Supplier<StructurePieceType> RUINS_PIECE =
			STRUCTURE_PIECES.register("poneglyph_ruins",
					() -> (StructurePieceType.ContextlessType) PoneglyphRuins.Piece::new);

	/**
	 * The outer lambda is the registry supplier. The inner lambda is the PlacementModifierType
	 * itself, whose codec() returns ConfigGatePlacement.CODEC.
	 */
	public static final java.util.function.Supplier<PlacementModifierType<ConfigGatePlacement>> CONFIG_GATE =
			PLACEMENT_MODIFIERS.register("config_gate", () -> () -> ConfigGatePlacement.CODEC);

	// ===================================================================
	// Loot modifiers — seeds the ancient-script primer into chest loot.
	// ===================================================================

	public static final java.util.function.Supplier<com.mojang.serialization.MapCodec<PrimerLootModifier>> PRIMER_LOOT =
			DFLootModifiers.SERIALIZERS.register("add_primer", () -> PrimerLootModifier.CODEC);

	// ===================================================================
	// Sounds
	// ===================================================================

	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_RUB =
			DFSounds.register("poneglyph.rub");
	/**
	 * This sound is separate from SOUND_RUB and is used when a rub completes rather than while it
	 * is in progress.
	 */
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_RUB_DONE =
			DFSounds.register("poneglyph.rub_done");
	/**
	 * The five desk sounds, correct, wrong, success, page and seal, share the poneglyph.desk
	 * prefix in their registered names.
	 */
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_CORRECT =
			DFSounds.register("poneglyph.desk.correct");
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_WRONG =
			DFSounds.register("poneglyph.desk.wrong");
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_SUCCESS =
			DFSounds.register("poneglyph.desk.success");
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_PAGE =
			DFSounds.register("poneglyph.desk.page");
	/**
	 * The name poneglyph.desk.seal is part of the sound's id, so renaming it breaks any sound
	 * definition keyed on that id.
	 */
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_SEAL =
			DFSounds.register("poneglyph.desk.seal");
	/**
	 * These two sounds are outside the desk group and are registered under the plain poneglyph
	 * prefix.
	 */
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_LEARN =
			DFSounds.register("poneglyph.learn");
	/**
	 * The smudge sound is registered the same way as the others and is not grouped with the desk
	 * sounds.
	 */
	public static final java.util.function.Supplier<net.minecraft.sounds.SoundEvent> SOUND_SMUDGE =
			DFSounds.register("poneglyph.smudge");

	// ===================================================================
	// Particles
	// ===================================================================

	public static final java.util.function.Supplier<SimpleParticleType> GLYPH_PARTICLE =
			DFParticles.PARTICLES.register("poneglyph/glyph",
					() -> new SimpleParticleType(false));

	// ===================================================================
	// Advancement triggers
	// ===================================================================

	public static final java.util.function.Supplier<PlayerTrigger> FIRST_RUBBING =
			DFTriggers.TRIGGERS.register("poneglyph_rubbing", PlayerTrigger::new);

	/**
	 * Advancement JSON refers to each trigger by its id, such as dravozo:poneglyph_deciphered, so
	 * these names must match the advancement files.
	 */
	public static final java.util.function.Supplier<PlayerTrigger> DECIPHERED_TRIGGER =
			DFTriggers.TRIGGERS.register("poneglyph_deciphered", PlayerTrigger::new);

	/**
	 * The trigger for maximum literacy is a plain PlayerTrigger like the two above, so it carries
	 * no extra data.
	 */
	public static final java.util.function.Supplier<PlayerTrigger> LITERACY_MAX =
			DFTriggers.TRIGGERS.register("poneglyph_literacy_max", PlayerTrigger::new);

	/**
	 * Unlike the three PlayerTriggers, knowledge_learned uses the mod's own DevilFruitTrigger
	 * criterion type.
	 */
	public static final java.util.function.Supplier<DevilFruitTrigger> KNOWLEDGE_LEARNED =
			DFTriggers.TRIGGERS.register("knowledge_learned", DevilFruitTrigger::new);

	/**
	 * The class only holds static registrations and cannot be instantiated.
	 */
	private Poneglyphs() { }

	/** Registers the poneglyph registries, the seastone gear, the config and the creative-tab entries. */
	public static void init(IEventBus modBus, ModContainer container) {
		// Each local register must be attached to the mod bus before the registry events fire;
		// otherwise its entries never get added.
		BLOCK_ENTITIES.register(modBus);
		MENUS.register(modBus);
		RECIPE_SERIALIZERS.register(modBus);
		STRUCTURE_TYPES.register(modBus);
		STRUCTURE_PIECES.register(modBus);
		PLACEMENT_MODIFIERS.register(modBus);
		// The seastone gear is set up here with the same mod bus, so it only becomes active if
		// this init is called.
		SeastoneGear.init(modBus);
		// The poneglyph settings are registered as a COMMON config under the given file name. The
		// PoneglyphConfig values read elsewhere, such as the primer chances, come from this file.
		container.registerConfig(ModConfig.Type.COMMON, PoneglyphConfig.SPEC,
				"dravozo-poneglyph-common.toml");
		// Items shown in the shared creative tab.
		java.util.List<java.util.function.Supplier<? extends net.minecraft.world.item.Item>> tabItems =
				java.util.List.of(
						DECIPHER_DESK_ITEM, PRIMER,
						PONEGLYPH_STONE_ITEM, PONEGLYPH_FACE_ITEM);
		// The list gives the four items in the order they are passed to the shared creative tab:
		// desk, primer, stone, then face.
		for (var item : tabItems) {
			// The holder itself is passed on, not a resolved item, so this line does not call
			// get() on it.
			DFCreativeTabs.addExtra(item);
		}
	}

}
