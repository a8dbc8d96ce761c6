/*
 * Backs every fruit item with one Item subclass that stores only a fruit id and looks the
 * DevilFruit up in FruitRegistry on each call. The name color, tooltip lines and eating all go
 * through that lookup. When no fruit is registered under the id, the name is drawn white, no
 * tooltip lines are added and eating runs only the vanilla food logic. On the server, finished
 * eating is handed to FruitRules.eat and a destroyed item entity is reported to FruitRules.
 */
package com.dravozo.core.fruit;

import com.dravozo.client.ClientHooks;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The single item class behind every Devil Fruit: the item carries only the fruit id and
 * looks the id-keyed {@link DevilFruit} up when needed. Names and tooltips are translation
 * keys, so everything here is localizable.
 */
public class DevilFruitItem extends Item {

    /** Shared food properties: edible even when not hungry. */
    public static final FoodProperties FRUIT_FOOD = new FoodProperties.Builder()
            .nutrition(4)
            .saturationModifier(0.6F)
            .alwaysEdible()
            .build();

    /**
     * The only per-item state. Because fruit() resolves it at call time, the item can exist before
     * or without a matching registry entry.
     */
    private final ResourceLocation fruitId;

    public DevilFruitItem(ResourceLocation fruitId, Properties properties) {
        super(properties);
        this.fruitId = fruitId;
    }

    /** Reports a destroyed fruit item entity to the fruit rules on the server. */
    @Override
    public void onDestroyed(ItemEntity entity, DamageSource source) {
        super.onDestroyed(entity, source);
        // Item entities on the client side are not reported, so FruitRules hears each destruction
        // once, from the server.
        if (entity.level() instanceof ServerLevel level) {
            FruitRules.onFruitItemDestroyed(level.getServer(), entity.getItem());
        }
    }

    /** Properties for a fruit item: unstackable, fire resistant, and edible. */
    public static Properties properties(Rarity rarity) {
        // One fruit per stack, and fireResistant keeps a dropped fruit from burning up in fire or
        // lava.
        return new Properties()
                .stacksTo(1)
                .rarity(rarity)
                .fireResistant()
                .food(FRUIT_FOOD);
    }

    public ResourceLocation fruitId() {
        return fruitId;
    }

    /** The definition behind this item, or null when no fruit is registered under its id. */
    public @Nullable DevilFruit fruit() {
        return FruitRegistry.get(fruitId);
    }

    /**
     * 40 ticks is two seconds at 20 ticks per second, longer than the vanilla default of 32 for
     * food.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 40;
    }

    public SoundEvent getEatingSound() {
        return DFSounds.FRUIT_EAT.get();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // creative + shift opens the fruit's encyclopedia entry
        if (player.isCreative() && player.isShiftKeyDown()) {
            // The dist check keeps the client-only ClientHooks class from being reached on a
            // dedicated server. The client-side check limits the screen to the client's copy of
            // the call.
            if (level.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
                ClientHooks.openEncyclopedia(fruitId);
            }
            // Returning here instead of calling super.use means eating never starts on this path.
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
        }
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        DevilFruit fruit = fruit();
        // The fruit rules run before super.finishUsingItem, so they see the stack before vanilla
        // eating consumes it.
        if (!level.isClientSide() && entity instanceof ServerPlayer player && fruit != null) {
            FruitRules.eat(player, fruit, stack);
        }
        return super.finishUsingItem(stack, level, entity);
    }

    @Override
    public Component getName(ItemStack stack) {
        DevilFruit fruit = fruit();
        // The fallback 0xFFFFFF matches the default theme's name color, so an unregistered fruit
        // looks like an unthemed one.
        int color = fruit != null ? fruit.theme().nameColor() : 0xFFFFFF;
        return Component.translatable(getDescriptionId(stack))
                .withStyle(style -> style.withColor(TextColor.fromRgb(color)));
    }

    public void appendHoverText(
            ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        DevilFruit fruit = fruit();
        if (fruit == null) {
            return;
        }
        tooltip.add(Component.translatable(fruit.key("type")).withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable(fruit.key("lore1"))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable(fruit.key("lore2"))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable("item.dravozo.devil_fruit.warning")
                .withStyle(ChatFormatting.DARK_RED));
        // The extra line appears only with advanced tooltips on and only for a stack that carries
        // the FRUIT_INSTANCE data component.
        if (flag.isAdvanced() && stack.has(DFDataComponents.FRUIT_INSTANCE.get())) {
            tooltip.add(Component.translatable("item.dravozo.devil_fruit.unique")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
