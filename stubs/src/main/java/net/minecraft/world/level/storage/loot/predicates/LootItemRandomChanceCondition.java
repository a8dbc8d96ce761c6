// Stand-in for Minecraft's LootItemRandomChanceCondition: passes with a fixed probability.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.storage.loot.LootContext;

public record LootItemRandomChanceCondition(float chance) implements LootItemCondition {
    public static final MapCodec<LootItemRandomChanceCondition> CODEC =
            Codec.FLOAT.fieldOf("chance").xmap(LootItemRandomChanceCondition::new, LootItemRandomChanceCondition::chance);

    public static LootItemCondition.Builder randomChance(float chance) { return () -> new LootItemRandomChanceCondition(chance); }

    /**
     * Gives a plain id string; Minecraft's conditions return a registered condition type.
     */
    @Override
    public String type() { return "minecraft:random_chance"; }

    @Override
    public boolean test(LootContext context) { return context.getRandom().nextFloat() < chance; }
}
