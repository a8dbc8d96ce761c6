/*
 * Registers the fruit item, the Bomb Pistol and two stack data components that record what a
 * pistol is loaded with: a round count and whether the breath is a Bomu user's. Both components
 * are saved with the stack and synced to clients. Saved round counts must fall within 0 to 64,
 * which covers the pistolRounds setting's top value of 12. The pistol holds one per stack and
 * wears out after 640 uses.
 */
package com.dravozo.fruits.bomu_bomu;

import com.dravozo.core.fruit.DevilFruitItem;
import com.dravozo.fruits.bomu_bomu.item.BombPistolItem;
import com.dravozo.registry.DFCreativeTabs;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFItems;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class BomuItems {

    /**
     * The fruit item carries BomuBomu.ID, which ties the item to this fruit.
     */
    public static final DeferredItem<DevilFruitItem> FRUIT = DFItems.ITEMS.register("bomu_bomu_no_mi",
        () -> new DevilFruitItem(BomuBomu.ID, DevilFruitItem.properties(Rarity.EPIC)));

    /** The Bomb Pistol, loaded by breath. */
    public static final DeferredItem<BombPistolItem> BOMB_PISTOL = DFItems.ITEMS.register("bomb_pistol",
        () -> new BombPistolItem(new Item.Properties()
            .stacksTo(1)
            .durability(640)
            .rarity(Rarity.RARE)));

    /** Rounds loaded in the Bomb Pistol. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ROUNDS =
        DFDataComponents.COMPONENTS.registerComponentType("bomu_bomu/rounds", b -> b
            .persistent(Codec.intRange(0, 64))
            .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Whether the loaded breath is a Bomu Bomu user's rather than plain air. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> BOMB_BREATH =
        DFDataComponents.COMPONENTS.registerComponentType("bomu_bomu/bomb_breath", b -> b
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL));

    /**
     * Called from BomuBomu.register before the fruit is built, so this class loads and its
     * registrations run first.
     */
    static void init() {
        // The pistol is added to a creative tab here because it is not the fruit item.
        DFCreativeTabs.addExtra(BOMB_PISTOL);
    }

    private BomuItems() {}
}
