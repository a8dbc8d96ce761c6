/*
 * Registers the wax block in the shared DFBlocks block register, and its block entity type in this
 * class's own register, both under the path "doru_doru/wax". The block entity type's supplier
 * calls WAX.get(), so it can only be built after blocks are registered.
 */
package com.dravozo.fruits.doru_doru;

import com.dravozo.fruits.doru_doru.wax.WaxBlock;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.registry.DFBlocks;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Doru Doru's blocks - the wax, and its block entity.
 */
public final class DoruBlocks {
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
		DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "dravozo");

	/**
	 * FULL decides suffocation and view blocking, so wax states without FULL neither choke nor
	 * hide the view; noLootTable means breaking it drops nothing, and PushReaction.BLOCK stops
	 * pistons from moving it.
	 */
	public static final DeferredBlock<WaxBlock> WAX = DFBlocks.BLOCKS.register("doru_doru/wax",
		() -> new WaxBlock(BlockBehaviour.Properties.of()
			.mapColor(MapColor.TERRACOTTA_WHITE)
			.strength(30F, 1500F)
			.requiresCorrectToolForDrops()
			.sound(SoundType.CANDLE)
			.noOcclusion()
			.dynamicShape()
			.noLootTable()
			.pushReaction(PushReaction.BLOCK)
			.isRedstoneConductor((state, level, pos) -> false)
			.isSuffocating((state, level, pos) -> state.getValue(WaxBlock.FULL))
			.isViewBlocking((state, level, pos) -> state.getValue(WaxBlock.FULL))));

	/**
	 * The block entity can only sit on the WAX block, and build(null) gives it no data fixer type.
	 */
	public static final Supplier<BlockEntityType<WaxBlockEntity>> WAX_BE =
		BLOCK_ENTITIES.register("doru_doru/wax",
			() -> BlockEntityType.Builder.of(WaxBlockEntity::new, WAX.get()).build(null));

	/**
	 * Only the block entity register is attached here; WAX belongs to DFBlocks.BLOCKS, which this
	 * method does not register.
	 */
	static void init(IEventBus modBus) {
		BLOCK_ENTITIES.register(modBus);
	}

	private DoruBlocks() {
	}
}
