/*
 * Acts as a global loot modifier that may add one casket item to generated loot. For each table it
 * checks the feature toggle, skips loot that already holds a casket, and takes the table's chance
 * from the parsed config list, falling back to the codec's own chance. It then multiplies by the
 * loot multiplier and rolls. tableChances parses the config strings lazily and caches the result.
 * DEFAULT_CHANCES and defaultChanceEntries supply the strings that seed that config option.
 */
package com.dravozo.core.gacha;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.registry.DFItems;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Sprinkles {@link DFItems#CASKET} into loot tables: with a table-specific chance from the
 * {@code casketTableChances} config (unlisted = this modifier's own {@code chance}), scaled by the
 * loot chance multiplier, the casket is <em>appended</em> (or {@code replace}s the generated loot).
 */
public class CasketLootModifier extends LootModifier {

    /**
     * In JSON, chance must be within 0..1, and replace is optional, defaulting to false.
     */
    public static final MapCodec<CasketLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
            .and(Codec.floatRange(0f, 1f).fieldOf("chance").forGetter(m -> m.chance))
            .and(Codec.BOOL.optionalFieldOf("replace", false).forGetter(m -> m.replace))
            .apply(inst, CasketLootModifier::new));

    /** Built-in per-table defaults for the {@code casketTableChances} option. */
    public static final Map<String, Float> DEFAULT_CHANCES = defaults();

    /** Archaeology tables where the casket takes the reward slot outright instead of being appended. */
    public static final List<String> REPLACING = List.of(
            "minecraft:archaeology/desert_well",
            "minecraft:archaeology/desert_pyramid");

    /**
     * This chance is used only for tables that have no entry in the parsed config list.
     */
    private final float chance;
    private final boolean replace;

    /**
     * A LinkedHashMap keeps the insertion order, so defaultChanceEntries lists the tables in the
     * order written here.
     */
    private static Map<String, Float> defaults() {
        Map<String, Float> m = new LinkedHashMap<>();
        m.put("minecraft:chests/shipwreck_treasure", 0.04f);
        m.put("minecraft:chests/buried_treasure", 0.06f);
        m.put("minecraft:chests/desert_pyramid", 0.04f);
        m.put("minecraft:chests/jungle_temple", 0.05f);
        m.put("minecraft:chests/simple_dungeon", 0.04f);
        m.put("minecraft:chests/pillager_outpost", 0.04f);
        m.put("minecraft:chests/abandoned_mineshaft", 0.02f);
        m.put("minecraft:chests/stronghold_library", 0.12f);
        m.put("minecraft:chests/woodland_mansion", 0.15f);
        m.put("minecraft:chests/trial_chambers/reward", 0.06f);
        m.put("minecraft:chests/trial_chambers/reward_ominous", 0.12f);
        m.put("minecraft:chests/ancient_city", 0.10f);
        m.put("minecraft:chests/bastion_treasure", 0.15f);
        m.put("minecraft:chests/end_city_treasure", 0.10f);
        m.put("minecraft:chests/nether_bridge", 0.06f);
        // Archaeology digs.
        m.put("minecraft:archaeology/desert_well", 0.03f);
        m.put("minecraft:archaeology/desert_pyramid", 0.02f);
        return Collections.unmodifiableMap(m);
    }

    public CasketLootModifier(LootItemCondition[] conditions, float chance, boolean replace) {
        super(conditions);
        this.chance = chance;
        this.replace = replace;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // With the feature switched off, the loot passes through unchanged.
        if (!CoreConfig.CASKET_LOOT.get()) {
            return generatedLoot;
        }
        // Never add a second casket.
        for (ItemStack stack : generatedLoot) {
            if (stack.is(DFItems.CASKET.get())) {
                return generatedLoot;
            }
        }
        // The lookup is keyed by the queried table id; the config entries are resolved to
        // ResourceLocations by tableChances.
        Float perTable = tableChances().get(context.getQueriedLootTableId());
        // For example, stronghold_library at 0.12 with a multiplier of 2 gives 0.24. A product of
        // 1 or more always adds the casket, because nextFloat stays below 1, and a product of 0
        // never adds it.
        float effective = (float) ((perTable != null ? perTable : chance)
                * CoreConfig.LOOT_CHANCE_MULTIPLIER.get());
        if (context.getRandom().nextFloat() >= effective) {
            return generatedLoot;
        }
        // With replace set, all generated items are discarded, so the casket becomes the only
        // drop.
        if (replace) {
            generatedLoot.clear();
        }
        generatedLoot.add(new ItemStack(DFItems.CASKET.get()));
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    /** Parsed `table=chance` entries, cached against the config value so a reload re-parses once. */
    private static Map<ResourceLocation, Float> parsed = Map.of();

    /**
     * The cache is rebuilt only when the config returns a different list object (checked by
     * reference, not by content). Unparsable entries are skipped silently, and for a duplicate
     * table the last entry wins. The method is synchronized so that parsed and parsedFrom are
     * updated together.
     */
    public static synchronized Map<ResourceLocation, Float> tableChances() {
        List<? extends String> entries = CoreConfig.CASKET_TABLE_CHANCES.get();
        if (entries != parsedFrom) {
            Map<ResourceLocation, Float> map = new HashMap<>();
            for (String entry : entries) {
                var e = parseEntry(entry);
                if (e != null) {
                    map.put(e.getKey(), e.getValue());
                }
            }
            parsed = map;
            parsedFrom = entries;
        }
        return parsed;
    }

    @Nullable
    private static List<? extends String> parsedFrom;

    /** One {@code table=chance} entry, or null when unparsable or out of range. */
    public static @Nullable Map.Entry<ResourceLocation, Float> parseEntry(String entry) {
        // The text is split at the last '='. An index of 0 or less rejects an entry with no '=' or
        // with an empty table part.
        int eq = entry.lastIndexOf('=');
        if (eq <= 0) {
            return null;
        }
        ResourceLocation table = ResourceLocation.tryParse(entry.substring(0, eq).trim());
        try {
            float value = Float.parseFloat(entry.substring(eq + 1).trim());
            // Values from 0 to 1 inclusive are accepted. For example,
            // "minecraft:chests/ancient_city=0.10" yields that table with 0.1.
            return table != null && !(value < 0f) && !(value > 1f) ? Map.entry(table, value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** All defaults as `table=chance` entries in declaration order, ready to seed the config option. */
    public static List<String> defaultChanceEntries() {
        List<String> out = new ArrayList<>();
        // Float's string form turns 0.04f into "0.04", so each entry parses back through
        // parseEntry to the same value.
        DEFAULT_CHANCES.forEach((table, value) -> out.add(table + "=" + value));
        return out;
    }
}
