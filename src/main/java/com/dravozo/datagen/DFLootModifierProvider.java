/*
 * Writes global loot modifier definitions for caskets, Haki scrolls and primers. Casket modifiers
 * come from each entry in CasketLootModifier.DEFAULT_CHANCES, Haki scroll modifiers from a fixed
 * list of vanilla chests, and primer modifiers through primer. Each modifier is limited to one
 * loot table by a LootTableIdCondition. Modifier names come from the table paths, so two tables
 * that flatten to the same name would write the same modifier name.
 */
package com.dravozo.datagen;

import com.dravozo.core.gacha.CasketLootModifier;
import com.dravozo.core.haki.HakiScrollLootModifier;
import com.dravozo.core.poneglyph.PrimerLootModifier;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.data.GlobalLootModifierProvider;
import net.neoforged.neoforge.common.loot.LootTableIdCondition;

public class DFLootModifierProvider extends GlobalLootModifierProvider {

    public DFLootModifierProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        super(output, registries, "dravozo");
    }

    @Override
    protected void start() {
        // Keys are table id strings. A table also listed in CasketLootModifier.REPLACING gets true
        // for the third constructor argument.
        CasketLootModifier.DEFAULT_CHANCES.forEach((tableId, chance) -> {
            ResourceLocation table = ResourceLocation.parse(tableId);
            String name = table.getPath();
            // Drop the first path segment and flatten the rest: chests/village/village_weaponsmith -> village_village_weaponsmith
            String tag;
            // Archaeology tables get a suffix instead of a flattened prefix. Without it,
            // archaeology/trail_ruins_rare would reduce to the same trail_ruins_rare name that a
            // chest table with the same remainder would give.
            if (name.startsWith("archaeology/")) {
                tag = name.substring(name.indexOf('/') + 1) + "_archaeology"; // archaeology/trail_ruins_rare -> trail_ruins_rare_archaeology
            } else {
                // Only text up to the first '/' is cut. A path with no '/' gives indexOf -1, so
                // the whole path is kept.
                tag = name.substring(name.indexOf('/') + 1).replace('/', '_');
            }
            add("casket_in_" + tag, new CasketLootModifier(
                    new LootItemCondition[] {LootTableIdCondition.builder(table).build()},
                    chance, CasketLootModifier.REPLACING.contains(tableId)));
        });

        // Haki scrolls in vanilla structure chests
        for (String table : new String[] {
                "chests/pillager_outpost", "chests/ancient_city", "chests/stronghold_library",
                "chests/end_city_treasure", "chests/bastion_treasure"}) {
            // Every table here is in the minecraft namespace. The name keeps what follows
            // "chests/", so "chests/stronghold_library" gives haki_scroll_in_stronghold_library.
            add("haki_scroll_in_" + table.substring(table.indexOf('/') + 1), new HakiScrollLootModifier(
                    new LootItemCondition[] {LootTableIdCondition.builder(ResourceLocation.withDefaultNamespace(table)).build()}));
        }

        primer("shipwreck", "chests/shipwreck_map", "chests/shipwreck_supply", "chests/shipwreck_treasure");
        primer("buried_treasure", "chests/buried_treasure");
        primer("underwater_ruin", "chests/underwater_ruin_small", "chests/underwater_ruin_big");
        // A mod-namespaced table is written with its namespace so that primer parses it, rather
        // than defaulting to minecraft.
        primer("poneglyph_ruins", "dravozo:chests/poneglyph_ruins");
    }

    /**
     * A table containing ':' is parsed as given, and otherwise gets the minecraft namespace. For
     * example, "dravozo:chests/poneglyph_ruins" becomes primer_in_poneglyph_ruins. The source
     * is not part of the name, so one table under two sources would clash.
     */
    private void primer(String source, String... tables) {
        for (String table : tables) {
            // The ':' check only picks the parsing path. A malformed id would fail inside
            // ResourceLocation.parse during generation.
            ResourceLocation id = table.contains(":") ? ResourceLocation.parse(table) : ResourceLocation.withDefaultNamespace(table);
            add("primer_in_" + id.getPath().substring(id.getPath().indexOf('/') + 1),
                    new PrimerLootModifier(new LootItemCondition[] {LootTableIdCondition.builder(id).build()}, source));
        }
    }
}
