/*
 * Adds at most one Devil Fruit to a loot roll, with settings read from data through CODEC. The
 * roll first passes a chance check, scaled by the config multiplier. It then collects the playable
 * fruits that have an item, are enabled, have a positive weight, pass the optional id list, are
 * allowed in the queried table and, under one-per-world, are still FREE. One of these is picked by
 * weight and built through FruitRules.
 */
package com.dravozo.core.rules;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Injects Devil Fruits into loot: weighted selection per fruit, gated by
 * the queried loot table and the one-per-world model.
 */
public class FruitLootModifier extends LootModifier {
    /**
     * The chance must lie in 0..1, an absent fruit list becomes empty and replace defaults to
     * false.
     */
    public static final MapCodec<FruitLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst -> codecStart(inst)
            .and(Codec.floatRange(0.0F, 1.0F).fieldOf("chance").forGetter(m -> m.chance))
            .and(ResourceLocation.CODEC.listOf().optionalFieldOf("fruits", List.of()).forGetter(m -> m.fruits))
            .and(Codec.BOOL.optionalFieldOf("replace", false).forGetter(m -> m.replace))
            .apply(inst, FruitLootModifier::new));

    private final float chance;
    private final List<ResourceLocation> fruits;
    private final boolean replace;

    public FruitLootModifier(LootItemCondition[] conditions, float chance, List<ResourceLocation> fruits) {
        this(conditions, chance, fruits, false);
    }

    public FruitLootModifier(LootItemCondition[] conditions, float chance, List<ResourceLocation> fruits,
            boolean replace) {
        super(conditions);
        this.chance = chance;
        this.fruits = fruits;
        this.replace = replace;
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // A multiplier can push this above 1, and since nextFloat is below 1 the check then always
        // passes; chance 0.1 times 2 gives 0.2.
        float effective = (float) (chance * CoreConfig.LOOT_CHANCE_MULTIPLIER.get());
        if (context.getRandom().nextFloat() >= effective) {
            return generatedLoot;
        }
        MinecraftServer server = context.getLevel().getServer();
        ResourceLocation table = context.getQueriedLootTableId();

        List<DevilFruit> candidates = new ArrayList<>();
        int total = 0;
        for (DevilFruit fruit : FruitRegistry.playable()) {
            if (!fruit.hasItem() || !fruit.config().enabled() || fruit.config().lootWeight() <= 0) continue;
            // An empty list places no limit on which fruits qualify.
            if (!fruits.isEmpty() && !fruits.contains(fruit.id())) continue;
            if (!fruit.canAppearIn(table)) continue;
            if (CoreConfig.ONE_PER_WORLD.get()
                    && WorldFruitData.get(server).state(fruit) != WorldFruitData.State.FREE) continue;
            candidates.add(fruit);
            total += fruit.config().lootWeight();
        }
        // nextInt needs a positive bound, so an empty candidate list returns the loot unchanged.
        if (total <= 0) {
            return generatedLoot;
        }

        // With weights 3 and 1 the total is 4; rolls 0 to 2 pick the first fruit, and roll 3 goes
        // 3-3=0, then 0-1=-1, picking the second.
        int roll = context.getRandom().nextInt(total);
        for (DevilFruit fruit : candidates) {
            roll -= fruit.config().lootWeight();
            if (roll < 0) {
                ItemStack stack = FruitRules.createWorldFruit(server, fruit);
                // An empty stack adds nothing and leaves the existing loot in place even when
                // replace is set.
                if (!stack.isEmpty()) {
                    if (replace) generatedLoot.clear();
                    generatedLoot.add(stack);
                }
                // The loop stops at the chosen fruit, so no other fruit is tried if its stack came
                // back empty.
                break;
            }
        }
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
