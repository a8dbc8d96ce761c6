// Stand-in for NeoForge's IGlobalLootModifier: changes the loot a table generates, chosen by its codec in data files.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /** The loot conditions of a modifier; this stand-in reads the loot-table-id condition, the one the mod's data uses. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = LootTableIdCondition.CODEC
            .xmap(c -> (LootItemCondition) c, c -> (LootTableIdCondition) c)
            .listOf()
            .xmap(l -> l.toArray(new LootItemCondition[0]), List::of);

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
