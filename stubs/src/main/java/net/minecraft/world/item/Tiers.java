// Stand-in for Minecraft's Tiers: the vanilla tool tiers.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    /**
     * Minecraft repairs wooden tools with any planks; this stub accepts only sticks.
     */
    WOOD(tag("incorrect_for_wooden_tool"), 59, 2.0F, 0.0F, 15, () -> Ingredient.of(Items.STICK)),
    /**
     * Minecraft accepts the stone tool materials tag; this stub accepts only cobblestone.
     */
    STONE(tag("incorrect_for_stone_tool"), 131, 4.0F, 1.0F, 5, () -> Ingredient.of(Items.COBBLESTONE)),
    IRON(BlockTags.INCORRECT_FOR_IRON_TOOL, 250, 6.0F, 2.0F, 14, () -> Ingredient.of(Items.IRON_INGOT)),
    DIAMOND(tag("incorrect_for_diamond_tool"), 1561, 8.0F, 3.0F, 10, () -> Ingredient.of(Items.DIAMOND)),
    GOLD(tag("incorrect_for_gold_tool"), 32, 12.0F, 0.0F, 22, () -> Ingredient.of(Items.GOLD_INGOT)),
    NETHERITE(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2031, 9.0F, 4.0F, 15, () -> Ingredient.of(Items.NETHERITE_INGOT));

    private final TagKey<Block> incorrectBlocks;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;
    private final Supplier<Ingredient> repair;

    Tiers(TagKey<Block> incorrectBlocks, int uses, float speed, float damage, int enchantmentValue, Supplier<Ingredient> repair) {
        this.incorrectBlocks = incorrectBlocks;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
        this.repair = repair;
    }

    private static TagKey<Block> tag(String path) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path)); }

    @Override
    public int getUses() { return uses; }

    @Override
    public float getSpeed() { return speed; }

    @Override
    public float getAttackDamageBonus() { return damage; }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() { return incorrectBlocks; }

    @Override
    public int getEnchantmentValue() { return enchantmentValue; }

    @Override
    public Ingredient getRepairIngredient() { return repair.get(); }
}
