// Stand-in for Minecraft's ItemStack: an item, a count, damage and data components, saved to NBT and sent over the network.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    // Loads the vanilla items (and blocks) so that item ids resolve before any stack is read.
    private static final Item AIR = Items.AIR;
    public static final Codec<ItemStack> CODEC = codec(false);
    public static final Codec<ItemStack> OPTIONAL_CODEC = codec(true);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buf, s) -> {
        if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
        write(buf, s);
    }, buf -> {
        ItemStack s = read(buf);
        if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
        return s;
    });

    @Nullable
    private final Item item;
    private int count;
    private int damage;
    /**
     * Starts empty: the game seeds a stack with its item's default components, so get here gives
     * null for those, such as rarity or max stack size.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private ItemStack(Void empty) { this.item = null; }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? AIR : item; }

    public boolean canBeHurtBy(net.minecraft.world.damagesource.DamageSource source) {
        return !getItem().fireResistant || !source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE);
    }

    public Holder<Item> getItemHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()); }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public void consume(int n, @Nullable LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p && p.getAbilities().instabuild)) shrink(n);
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, n);
        s.damage = damage;
        s.components.putAll(components);
        return s;
    }

    /**
     * Asks the item, ignoring any max_stack_size component set on this stack, which the game would
     * honour.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /**
     * Undamaged tools never stack here; the game lets them stack when their max stack size exceeds
     * one.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    // ---- damage ----

    public int getMaxDamage() { return getItem().getMaxDamage(this); }

    /**
     * No check for the unbreakable component, which in the game makes an item undamageable.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The break callback is empty and the slot unused, so a breaking item just shrinks; the
        // game also notifies the wearer through onEquippedItemBroken.
        if (entity.level() instanceof ServerLevel) hurt(amount, entity, i -> {});
    }

    private void hurt(int amount, @Nullable LivingEntity entity, Consumer<Item> onBroken) {
        if (!isDamageableItem() || (entity instanceof Player p && p.getAbilities().instabuild)) return;
        // No Unbreaking reduction is applied; only the item's damageItem hook can change the
        // amount.
        amount = getItem().damageItem(this, amount, entity, onBroken);
        if (amount <= 0) return;
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBroken.accept(broken);
        }
    }

    // ---- data components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }

    // ---- names and use ----

    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.ITEM_NAME);
        // Ignores a custom_name component (such as an anvil rename), which the game shows ahead of
        // the item name.
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /**
     * Enchantments don't raise rarity here as they do in the game.
     */
    public Rarity getRarity() { return getItem().getRarity(); }

    /** The name in its rarity's colour, the item's own lines, the id when advanced; then ItemTooltipEvent lets listeners change them. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.empty().append(getHoverName()).withStyle(getRarity().color()));
        getItem().appendHoverText(this, context, lines, flag);
        if (flag.isAdvanced()) {
            if (getDamageValue() > 0) lines.add(Component.translatable("item.durability", getMaxDamage() - getDamageValue(), getMaxDamage()));
            lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines));
        return lines;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public void onUseTick(Level level, LivingEntity entity, int remainingTicks) { getItem().onUseTick(level, entity, this, remainingTicks); }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        getItem().mineBlock(this, level, state, pos, player);
    }

    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    /** The item's attribute modifiers for the slot, with those ItemAttributeModifierEvent adds. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        if (isEmpty()) return;
        // Enchantment-given modifiers and the stack's attribute_modifiers component are not
        // included, unlike in the game.
        getItem().getDefaultAttributeModifiers().forEach(slot, action);
        for (var e : NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(this)).getModifiers()) {
            if (ItemAttributeModifiers.matches(e.slot(), slot)) action.accept(e.attribute(), e.modifier());
        }
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.damage == b.damage && a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- saving ----

    @SuppressWarnings("unchecked")
    private static Registry<DataComponentType<?>> componentRegistry() {
        return (Registry<DataComponentType<?>>) (Registry<?>) BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE);
    }

    private static Codec<ItemStack> codec(boolean optional) {
        return new Codec<>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
                if (stack.isEmpty()) {
                    return optional ? DataResult.success(ops.createMap(new LinkedHashMap<>())) : DataResult.error(() -> "Empty ItemStack not allowed");
                }
                Map<String, T> fields = new LinkedHashMap<>();
                fields.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item))));
                fields.put("count", ops.createNumeric(stack.count));
                // Damage is a top-level damage key here; the game stores it inside components as
                // minecraft:damage, so saved damage doesn't carry between the two.
                if (stack.damage > 0) fields.put("damage", ops.createNumeric(stack.damage));
                Map<String, T> comps = new LinkedHashMap<>();
                stack.components.forEach((type, value) -> {
                    ResourceLocation id = componentRegistry().getKey(type);
                    if (id == null || type.codec() == null) return;
                    ((Codec) type.codec()).encodeStart(ops, value).result().ifPresent(t -> comps.put(id.toString(), (T) t));
                });
                if (!comps.isEmpty()) fields.put("components", ops.createMap(comps));
                return DataResult.success(ops.createMap(fields));
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> {
                    T idT = fields.get("id");
                    if (idT == null) return optional ? DataResult.success(EMPTY) : DataResult.error(() -> "Missing item id");
                    String id = ops.getStringValue(idT).result().orElse("minecraft:air");
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
                    if (item == null) return DataResult.error(() -> "Unknown item " + id);
                    // Any count is accepted; the game's codec limits it to 1 through 99.
                    int count = fields.containsKey("count") ? ops.getNumberValue(fields.get("count")).result().orElse(1).intValue() : 1;
                    ItemStack stack = new ItemStack(item, count);
                    if (fields.containsKey("damage")) stack.damage = ops.getNumberValue(fields.get("damage")).result().orElse(0).intValue();
                    T comps = fields.get("components");
                    if (comps != null) ops.getMap(comps).result().ifPresent(m -> m.forEach((key, value) -> {
                        DataComponentType<?> type = componentRegistry().get(ResourceLocation.parse(key));
                        // Unknown or undecodable components are skipped silently; the game's codec
                        // reports an error for them.
                        if (type != null && type.codec() != null)
                            ((Codec) type.codec()).parse(ops, value).result().ifPresent(v -> stack.components.put(type, v));
                    }));
                    return DataResult.success(stack);
                });
            }
        };
    }

    public Tag save(HolderLookup.Provider registries) {
        // The registries argument is unused; the game encodes through registry-aware ops.
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    public Tag save(HolderLookup.Provider registries, Tag into) {
        Tag tag = save(registries);
        if (into instanceof CompoundTag c && tag instanceof CompoundTag t) {
            for (String k : t.getAllKeys()) c.put(k, t.get(k));
            return c;
        }
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.count);
        // Item as a resource location, damage as a separate varint: a different wire format from
        // the game's numeric id and component patch.
        buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
        buf.writeVarInt(stack.damage);
        Map<DataComponentType<?>, Object> synced = new IdentityHashMap<>();
        stack.components.forEach((t, v) -> { if (t.streamCodec() != null && componentRegistry().getKey(t) != null) synced.put(t, v); });
        buf.writeVarInt(synced.size());
        synced.forEach((t, v) -> {
            buf.writeResourceLocation(componentRegistry().getKey(t));
            ((StreamCodec) t.streamCodec()).encode(buf, v);
        });
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buf.readResourceLocation()), count);
        stack.damage = buf.readVarInt();
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            DataComponentType<?> type = componentRegistry().get(buf.readResourceLocation());
            stack.components.put(type, type.streamCodec().decode(buf));
        }
        return stack;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
