// Stand-in for Minecraft's Item: a kind of item with its properties and the use, tick and tooltip hooks item kinds override.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    protected final int maxStackSize;
    protected final int maxDamage;
    protected final Rarity rarity;
    protected final boolean fireResistant;
    @Nullable
    protected final FoodProperties food;
    private final ItemAttributeModifiers attributeModifiers;
    @Nullable
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.food = properties.food;
        this.attributeModifiers = properties.attributeModifiers;
    }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    /**
     * Ignores the stack: NeoForge reads its max_damage component instead.
     */
    public int getMaxDamage(ItemStack stack) { return maxDamage; }

    public Rarity getRarity() { return rarity; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            // Unregistered items get item.unregistered here; the game's defaulted item registry
            // gives air's key instead.
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Any food item starts being used here, even with a full hunger bar; the game first checks
        // Player.canEat and fails otherwise.
        if (food != null) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.pass(stack);
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only takes one from the stack; the game's LivingEntity.eat also feeds the eater and
        // applies the food's effects.
        if (food != null) stack.consume(1, entity);
        return stack;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingTicks) {}

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    /**
     * A fixed 32 ticks here, where the game uses the food's own eating duration.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return food != null ? 32 : 0; }

    public UseAnim getUseAnimation(ItemStack stack) { return food != null ? UseAnim.EAT : UseAnim.NONE; }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public boolean onDroppedByPlayer(ItemStack stack, Player player) { return true; }

    public void onDestroyed(ItemEntity entity, DamageSource source) {}

    public boolean isEnchantable(ItemStack stack) { return maxStackSize == 1 && maxDamage > 0; }

    public int getEnchantmentValue() { return 0; }

    /**
     * Glints only on an explicit override of true; in the game an enchanted stack also glints.
     */
    public boolean isFoil(ItemStack stack) {
        Boolean glint = stack.get(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null && glint;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1.0F; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return false; }

    /** The attribute modifiers a stack of this item gives its holder in each slot group. */
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return attributeModifiers; }

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
        return amount;
    }

    @Nullable
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
        return null;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        @Nullable
        FoodProperties food;
        ItemAttributeModifiers attributeModifiers = ItemAttributeModifiers.EMPTY;

        public Properties stacksTo(int size) { maxStackSize = size; return this; }

        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }

        public Properties rarity(Rarity r) { rarity = r; return this; }

        public Properties fireResistant() { fireResistant = true; return this; }

        public Properties attributes(ItemAttributeModifiers modifiers) { attributeModifiers = modifiers; return this; }

        public Properties food(FoodProperties f) { food = f; return this; }
    }
}
