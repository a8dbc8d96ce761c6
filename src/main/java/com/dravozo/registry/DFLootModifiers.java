/*
 * Registers the codecs for two global loot modifiers, so loot modifier data files can name them.
 */
package com.dravozo.registry;

import com.dravozo.core.gacha.CasketLootModifier;
import com.dravozo.core.haki.HakiScrollLootModifier;
import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DFLootModifiers {
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "dravozo");

    /**
     * These names form the "type" ids of global loot modifier JSON entries, such as
     * dravozo:add_casket.
     */
    public static final Supplier<MapCodec<CasketLootModifier>> ADD_CASKET = SERIALIZERS.register(
            "add_casket", () -> CasketLootModifier.CODEC);

    /**
     * Registers the haki scroll modifier in the same way, under add_haki_scroll.
     */
    public static final Supplier<MapCodec<HakiScrollLootModifier>> ADD_HAKI_SCROLL = SERIALIZERS.register(
            "add_haki_scroll", () -> HakiScrollLootModifier.CODEC);

    private DFLootModifiers() {
    }
}
