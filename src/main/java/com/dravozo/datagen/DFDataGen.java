/*
 * Registers every data provider for the mod when the GatherDataEvent fires, with server-side data
 * switched on by includeServer and models by includeClient. The builtin-entries provider defines
 * the mod's damage types, and its registry provider is passed to the providers that must resolve
 * those entries. Block tags feed item tags through contentsGetter. Fruit modules add their own
 * entries at the damage type, advancement, recipe and model stages.
 */
package com.dravozo.datagen;

import com.dravozo.core.fruit.FruitModules;
import com.dravozo.registry.DFDamageTypes;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.data.loot.LootTableProvider;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.neoforge.common.data.AdvancementProvider;
import net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;

public final class DFDataGen {

    public static void gather(GatherDataEvent event) {
        DataGenerator gen = event.getGenerator();
        PackOutput out = gen.getPackOutput();
        CompletableFuture<HolderLookup.Provider> lookup = event.getLookupProvider();
        ExistingFileHelper efh = event.getExistingFileHelper();
        boolean server = event.includeServer();

        // Datapack builtins (damage types)
        DatapackBuiltinEntriesProvider datapack = gen.addProvider(server,
                new DatapackBuiltinEntriesProvider(out, lookup,
                        new RegistrySetBuilder().add(Registries.DAMAGE_TYPE, DFDataGen::damageTypes),
                        Set.of("dravozo")));
        // withDatapack is the base lookup with the dravozo damage types layered on top. Providers
        // given the plain lookup cannot resolve those entries, so anything that refers to them
        // must use this one.
        CompletableFuture<HolderLookup.Provider> withDatapack = datapack.getRegistryProvider();

        // Tags
        var blockTags = gen.addProvider(server, new DFTagProviders.BlockTagGen(out, lookup, efh));
        // Item tags copy from block tags through blockTags.contentsGetter(), so the block tag
        // provider must be created first and this exact instance must be passed.
        gen.addProvider(server, new DFTagProviders.ItemTagGen(out, lookup, blockTags.contentsGetter(), efh));
        // Damage type tags use withDatapack because the dravozo damage types exist only in the
        // builtin-entries provider, not in the base lookup.
        gen.addProvider(server, new DFTagProviders.DamageTypeTagGen(out, withDatapack, efh));
        gen.addProvider(server, new DFTagProviders.DimensionTypeTagGen(out, lookup, efh));

        // Loot
        gen.addProvider(server, new DFLootModifierProvider(out, lookup));

        // Advancements: one tree per category, all generated through this single provider
        gen.addProvider(server, new AdvancementProvider(out, withDatapack, efh, List.of(
                (registries, saver, helper) -> {
                    // All four trees go through one generator lambda, so they share a single saver
                    // and helper. The order of these calls only decides the order in which
                    // advancements are saved.
                    for (var fruit : FruitModules.all()) fruit.data().advancements(registries, saver, helper);
                    DFHakiAdvancements.generate(saver);
                    DFPirateAdvancements.generate(saver);
                    DFPoneglyphAdvancements.generate(saver);
                })));

        // Recipes
        gen.addProvider(server, new DFRecipeProvider(out, lookup));
        gen.addProvider(server, new LootTableProvider(out, Set.of(),
                List.of(new LootTableProvider.SubProviderEntry(DFBlockLoot::new, LootContextParamSets.BLOCK)), lookup));

        // Models + blockstates
        gen.addProvider(event.includeClient(), new DFBlockStateProvider(out, efh));
        // Item models are client data like block states, so both follow includeClient, not
        // includeServer.
        gen.addProvider(event.includeClient(), new DFItemModelProvider(out, efh));
    }

    /** Every fruit module contributes its own damage types. */
    private static void damageTypes(BootstrapContext<DamageType> context) {
        // The DamageType arguments are message id, scaling and exhaustion. DEVIL_FRUIT and
        // HAKI_RYUO scale with difficulty only when a living non-player causes them and add 0.1
        // exhaustion. SECOND_FRUIT never scales and adds no exhaustion.
        context.register(DFDamageTypes.DEVIL_FRUIT, new DamageType(
                "dravozo.devil_fruit", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.register(DFDamageTypes.SECOND_FRUIT, new DamageType(
                "dravozo.second_fruit", DamageScaling.NEVER, 0.0F));
        context.register(DFDamageTypes.HAKI_RYUO, new DamageType(
                "dravozo.haki_ryuo", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        // Fruit modules register after the three shared types, into the same context.
        for (var fruit : FruitModules.all()) fruit.data().damageTypes(context);
    }

    /**
     * A private constructor keeps this a static-only holder for gather and its bootstrap.
     */
    private DFDataGen() {}
}
