package com.dravozo.fruits.doru_doru.item;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFItems;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Shared machinery for wax tools: the {@link Bound} marker, the
 * shared {@link Tier}, form/dissolve helpers and the per-tick durability /
 * melt drain. Each concrete tool is its own subclass; their behaviour
 * lives here.
 */
public final class WaxTools {

    /** Marks a wax tool and holds the stack it replaced, its slot and the wax colour. */
    public record Bound(ItemStack original, int slot, int color) {
        /**
         * OPTIONAL_CODEC lets an empty original (a bare hand) round-trip.
         */
        public static final Codec<Bound> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.OPTIONAL_CODEC.fieldOf("original").forGetter(Bound::original),
                Codec.INT.fieldOf("slot").forGetter(Bound::slot),
                Codec.INT.fieldOf("color").forGetter(Bound::color)
        ).apply(i, Bound::new));
        public static final StreamCodec<RegistryFriendlyByteBuf, Bound> STREAM_CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC, Bound::original,
                ByteBufCodecs.VAR_INT, Bound::slot,
                ByteBufCodecs.VAR_INT, Bound::color,
                Bound::new);
    }

    /** The five tool kinds a wax tool can take the shape of. */
    public enum Kind { PICKAXE, SHOVEL, AXE, HOE, SWORD }

    /** Implemented by the five wax tool items. */
    public interface WaxTool {
        Kind kind();
    }

    /** Whether the stack is a {@link WaxTool}, the {@link WaxLanceItem}
     *  or the {@link WaxKeyItem}. */
    public static boolean isWaxTool(ItemStack stack) {
        // The lance and the key are not WaxTool, but they count here. dissolveAll and the re-form
        // logic treat them like the five tools.
        return stack.getItem() instanceof WaxTool || stack.getItem() instanceof WaxLanceItem
                || stack.getItem() instanceof WaxKeyItem;
    }

    /** Choice index past the tool kinds that selects the wax key. */
    public static final int KEY_CHOICE = Kind.values().length;

    /** Whether the player carries the gold key ({@link DFItems#GOLD_KEY})
     *  anywhere in the inventory. */
    public static boolean hasMold(Player player) {
        var inv = player.getInventory();
        // Scans every inventory slot, armor and offhand included, not only the hotbar.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(DFItems.GOLD_KEY.get())) return true;
        }
        return false;
    }

    /** Forms a wax key in the offhand, remembering what it replaced. Needs
     *  the gold key and costs the tools ability's "keyEnergy" extra unless
     *  energy is free. */
    public static boolean formKey(ServerPlayer player, int color) {
        // Both checks come before any energy is spent, so a refused form costs nothing.
        if (!hasMold(player) || !DoruDoru.canWax(player)) return false;
        float cost = (float) DoruAbilities.TOOLS.config()
                .extra("keyEnergy");
        var data = DFAttachments.data(player);
        if (!AbilityManager.freeEnergy(player)) {
            if (data.energy() < cost) {
                player.displayClientMessage(DoruDoru.fruit().message("no_energy", (int) Math.ceil(cost)), true);
                return false;
            }
            data.setEnergy(data.energy() - cost);
        }
        ItemStack original = player.getOffhandItem();
        // Same rule as in bind. Re-forming over a wax key, tool or lance keeps the stack they
        // replaced, not the wax item.
        if (isWaxTool(original)) {
            var bound = original.get(DoruItems.BOUND.get());
            original = bound == null ? ItemStack.EMPTY : bound.original();
        }
        ItemStack key = new ItemStack(DoruItems.WAX_KEY.get());
        // 40 is the offhand index in the player inventory. inventoryTick passes the same value for
        // a held key, so restore puts the original back in the offhand.
        key.set(DoruItems.BOUND.get(), new Bound(original.copy(), 40, color));
        player.setItemInHand(InteractionHand.OFF_HAND, key);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.TOOL_FORM.get(), SoundSource.PLAYERS, 0.8f, 1.3f);
        ServerFx.send(player, DoruFx.TOOL_FORM,
                player.getEyePosition(), player.getLookAngle(), 1f, player.getRandom().nextLong(), 0);
        return true;
    }

    /**
     * 200 uses is the durability that heat drains. With the empty repair ingredient, no material
     * repairs these tools. Block drops follow the iron tier.
     */
    public static final Tier TIER = new Tier() {
        public int getUses() { return 200; }
        public float getSpeed() { return 12; }
        public float getAttackDamageBonus() { return 0; }
        public TagKey<Block> getIncorrectBlocksForDrops() {
            return BlockTags.INCORRECT_FOR_IRON_TOOL;
        }
        public int getEnchantmentValue() { return 22; }
        public Ingredient getRepairIngredient() {
            return Ingredient.EMPTY;
        }
    };

    /** Forms the matching wax tool in the selected slot, plays the form
     *  sound and effect and triggers the tool-form animation. */
    public static void form(ServerPlayer player, Kind kind, int color) {
        bind(player, new ItemStack(item(kind)), color);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.TOOL_FORM.get(), SoundSource.PLAYERS, 0.8f, 0.9f + player.getRandom().nextFloat() * 0.2f);
        ServerFx.send(player, DoruFx.TOOL_FORM, player.getEyePosition(), player.getLookAngle(),
                1f, player.getRandom().nextLong(), kind.ordinal());
        // The effect receives the kind's ordinal. Reordering Kind changes which tool the effect
        // shows, and adding a kind shifts KEY_CHOICE.
        ServerFx.animate(player, DoruDoru.id("tool_form"));
    }

    /**
     * The switch is exhaustive, so a new Kind will not compile until it gets an item here.
     */
    public static Item item(Kind kind) {
        return switch (kind) {
            case PICKAXE -> DoruItems.WAX_PICKAXE.get();
            case SHOVEL -> DoruItems.WAX_SHOVEL.get();
            case AXE -> DoruItems.WAX_AXE.get();
            case HOE -> DoruItems.WAX_HOE.get();
            case SWORD -> DoruItems.WAX_SWORD.get();
        };
    }

    /** Swaps the held stack for {@code tool} in the same slot, remembering
     *  what was replaced so it can be restored. */
    public static void bind(ServerPlayer player, ItemStack tool, int color) {
        Inventory inv = player.getInventory();
        int slot = inv.selected;
        ItemStack current = inv.getItem(slot);
        ItemStack original = current;
        // Re-forming over an existing wax tool carries its remembered original forward. This way a
        // wax item is never stored as an original and restored later. A wax tool missing BOUND
        // leaves nothing to restore.
        if (isWaxTool(current)) {
            WaxTools.Bound existing = current.get(DoruItems.BOUND.get());
            original = existing == null ? ItemStack.EMPTY : existing.original();
        }
        tool.set(DoruItems.BOUND.get(), new Bound(original.copy(), slot, color));
        inv.setItem(slot, tool);
    }

    /** Dissolves every wax tool in the inventory and the carried stack,
     *  restoring whatever it replaced. {@code melted} uses a heavier puff
     *  and the melt sound. */
    public static void dissolveAll(ServerPlayer player, boolean melted) {
        Inventory inv = player.getInventory();
        // Dissolving empties slot i before its original is restored. restore therefore puts the
        // original straight back into i, and never overwrites a later wax tool.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (isWaxTool(stack)) dissolve(player, stack, i, melted);
        }
        // The carried stack lives in no slot. Passing -1 makes restore fall back to the slot
        // remembered in Bound. The bound may be null, which restore ignores.
        if (isWaxTool(player.containerMenu.getCarried())) {
            WaxTools.Bound bound = player.containerMenu.getCarried().get(DoruItems.BOUND.get());
            restore(player, bound, -1);
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    public static void dissolve(ServerPlayer player, ItemStack tool, int slot, boolean melted) {
        WaxTools.Bound bound = tool.get(DoruItems.BOUND.get());
        Inventory inv = player.getInventory();
        // The slot is cleared only if that exact stack instance still sits there. Otherwise the
        // stack is emptied in place, wherever it has moved to.
        if (slot >= 0 && slot < inv.getContainerSize() && inv.getItem(slot) == tool) {
            inv.setItem(slot, ItemStack.EMPTY);
        } else {
            // An emptied stack reads as empty in any container still holding it.
            tool.setCount(0);
        }
        restore(player, bound, slot);

        ServerLevel level = player.serverLevel();
        // Half a block ahead of the eyes and 0.4 lower, roughly where the hand is.
        Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(0.5)).add(0, -0.4, 0);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(DoruItems.WAX_LUMP.get())),
                at.x, at.y, at.z, melted ? 10 : 5, 0.15, 0.1, 0.15, 0.03);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                melted ? DoruSounds.TOOL_MELT.get() : DoruSounds.DISSOLVE.get(),
                SoundSource.PLAYERS, 0.5f, 1.2f);
    }

    /** Puts {@code bound.original()} back into {@code slot} (or the
     *  remembered slot when {@code slot} is negative) if that is empty,
     *  otherwise into the inventory, or drops it. */
    private static void restore(ServerPlayer player, @Nullable WaxTools.Bound bound, int slot) {
        // Nothing to restore when the tool had no Bound or replaced an empty hand.
        if (bound == null || bound.original().isEmpty()) return;
        ItemStack back = bound.original().copy();
        Inventory inv = player.getInventory();
        int at = slot >= 0 ? slot : bound.slot();
        // The original goes back only into an empty slot in range. Otherwise it is added to the
        // inventory, and it is dropped only when the inventory is full.
        if (at >= 0 && at < inv.getContainerSize() && inv.getItem(at).isEmpty()) {
            inv.setItem(at, back);
        } else if (!inv.add(back)) {
            player.drop(back, false);
        }
    }

    // ---- shared per-instance behaviour (driven by each item class) -----

    /** A held wax tool melts in heat and slowly recovers out of it; once
     *  melted through, or no longer held, it dissolves. */
    static void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on the server, and only for players. Other holders never melt or dissolve
        // their wax items.
        if (!(entity instanceof ServerPlayer player) || level.isClientSide()) return;

        // The wax key counts as held in the offhand rather than the selected slot.
        boolean key = stack.getItem() instanceof WaxKeyItem;
        // Identity comparison. A key held in the main hand, or a tool outside the selected hotbar
        // slot, counts as not held and is dissolved.
        boolean held = key ? player.getOffhandItem() == stack
                : selected && slot == player.getInventory().selected && player.getMainHandItem() == stack;
        if (player.getOffhandItem() == stack) slot = 40; // the dissolve-restore logic treats 40 as offhand

        // No longer held or wax unusable: dissolve.
        if (!held || !DoruDoru.canWax(player) || player.isDeadOrDying()) {
            dissolve(player, stack, slot, false); // melts out of carry
            return;
        }

        // Heat is checked every 10 ticks.
        if (player.tickCount % 10 != 0) return;
        float heat = WaxHeatService.heatAt(player.serverLevel(), player.blockPosition())
                + (player.isOnFire() ? 1.5f : 0f);

        int max = stack.getMaxDamage();
        int damage = stack.getDamageValue();
        if (heat > 0f) {
            // The melt step scales with max damage, so it is a share of the durability and not a
            // fixed amount. At max 200 and heat 1.0 it adds 12. Being on fire adds 1.5 heat: 2.5 *
            // 200 * 0.06 = 30 per check, about 7 checks. Very low heat rounds to 0 (below about
            // 0.042 at max 200), so the tool neither melts nor cools.
            damage += Math.round(heat * max * 0.06f); // about 17 checks at heat 1.0
            if (damage >= max) {
                dissolve(player, stack, slot, true);
                player.displayClientMessage(Component.translatable("message.dravozo.doru_doru.tool_melted")
                        .withStyle(ChatFormatting.GOLD), true);
                return;
            }
        } else if (damage > 0) {
            // Integer division. At max 200 the tool regains 5 per check, so it recovers fully from
            // 199 in 40 checks (400 ticks). Below max 40 the step is 0 and there is no cool-back.
            damage = Math.max(0, damage - max / 40);    // slow cool-back
        }
        // The stack is written only when the value changed, so unchanged ticks leave it untouched.
        if (damage != stack.getDamageValue()) stack.setDamageValue(damage);
    }

    /** Dig speed drops as the tool melts, down to 40% at full damage. */
    static float softness(ItemStack stack) {
        // Damage 100 of 200 gives 1 - 0.6 * 0.5 = 0.7. The max <= 0 guard avoids dividing by zero
        // for an item without durability.
        return stack.getMaxDamage() <= 0 ? 1f : 1f - 0.6f * stack.getDamageValue() / stack.getMaxDamage();
    }

    // ---- tool subclasses ----------------------------------------------

    public static class Pickaxe extends PickaxeItem implements WaxTool {
        public Pickaxe(Item.Properties p) {
            super(TIER, p.attributes(PickaxeItem.createAttributes(TIER, 1f, -2.8f)));
        }
        public Kind kind() { return Kind.PICKAXE; }
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            WaxTools.inventoryTick(stack, level, entity, slot, selected);
        }
        public float getDestroySpeed(ItemStack stack, BlockState state) {
            return super.getDestroySpeed(stack, state) * softness(stack);
        }
        /** Wax tools take no durability damage from use; only heat wears
         *  them. They cannot be dropped ({@link #onDroppedByPlayer}). */
        public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
            return 0;
        }
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            return false;
        }
    }

    public static class Shovel extends ShovelItem implements WaxTool {
        public Shovel(Item.Properties p) {
            super(TIER, p.attributes(ShovelItem.createAttributes(TIER, 1.5f, -3f)));
        }
        public Kind kind() { return Kind.SHOVEL; }
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            WaxTools.inventoryTick(stack, level, entity, slot, selected);
        }
        public float getDestroySpeed(ItemStack stack, BlockState state) {
            return super.getDestroySpeed(stack, state) * softness(stack);
        }
        /**
         * Wax tools take no durability damage from use; only heat wears them.
         */
        public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
            return 0;
        }
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            return false;
        }
    }

    public static class Axe extends AxeItem implements WaxTool {
        public Axe(Item.Properties p) {
            super(TIER, p.attributes(AxeItem.createAttributes(TIER, 6f, -3f)));
        }
        public Kind kind() { return Kind.AXE; }
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            WaxTools.inventoryTick(stack, level, entity, slot, selected);
        }
        public float getDestroySpeed(ItemStack stack, BlockState state) {
            return super.getDestroySpeed(stack, state) * softness(stack);
        }
        /** Wax tools take no durability damage from use; only heat wears
         *  them. They cannot be dropped ({@link #onDroppedByPlayer}). */
        public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
            return 0;
        }
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            return false;
        }
    }

    public static class Hoe extends HoeItem implements WaxTool {
        public Hoe(Item.Properties p) {
            super(TIER, p.attributes(HoeItem.createAttributes(TIER, 0f, -3f)));
        }
        public Kind kind() { return Kind.HOE; }
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            WaxTools.inventoryTick(stack, level, entity, slot, selected);
        }
        public float getDestroySpeed(ItemStack stack, BlockState state) {
            return super.getDestroySpeed(stack, state) * softness(stack);
        }
        /**
         * Wax tools take no durability damage from use; only heat wears them.
         */
        public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
            return 0;
        }
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            return false;
        }
    }

    public static class Sword extends SwordItem implements WaxTool {
        public Sword(Item.Properties p) {
            super(TIER, p.attributes(SwordItem.createAttributes(TIER, 3, -2.4f)));
        }
        public Kind kind() { return Kind.SWORD; }
        public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
            WaxTools.inventoryTick(stack, level, entity, slot, selected);
        }
        public float getDestroySpeed(ItemStack stack, BlockState state) {
            return super.getDestroySpeed(stack, state) * softness(stack);
        }
        /** Wax tools take no durability damage from use; only heat wears
         *  them. They cannot be dropped ({@link #onDroppedByPlayer}). */
        public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, @Nullable T entity, Consumer<Item> onBroken) {
            return 0;
        }
        public boolean onDroppedByPlayer(ItemStack item, Player player) {
            return false;
        }
    }

    private WaxTools() {}
}
