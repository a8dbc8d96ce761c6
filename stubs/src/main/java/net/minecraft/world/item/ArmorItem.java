// Stand-in for Minecraft's ArmorItem: a piece of armor of a material, worn in one slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }

    /** Used, the piece is put on, and what was worn in its slot comes to the hand. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Unlike Minecraft, this stub neither refuses to swap out a binding-cursed piece nor keeps
        // the held stack in creative mode, and it plays no equip sound.
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(type.getSlot());
        if (ItemStack.matches(held, worn)) return InteractionResultHolder.fail(held);
        player.setItemSlot(type.getSlot(), held.copy());
        return InteractionResultHolder.sidedSuccess(worn.isEmpty() ? ItemStack.EMPTY : worn.copy(), level.isClientSide());
    }

    /** The material's defence for this piece, its toughness and knockback resistance, worn in the piece's slot. */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        ArmorMaterial m = material.value();
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup slot = switch (type.getSlot()) {
            case HEAD -> EquipmentSlotGroup.HEAD;
            case CHEST -> EquipmentSlotGroup.CHEST;
            case LEGS -> EquipmentSlotGroup.LEGS;
            case FEET -> EquipmentSlotGroup.FEET;
            default -> EquipmentSlotGroup.BODY;
        };
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, m.defense().getOrDefault(type, 0), AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), slot);
        if (m.knockbackResistance() > 0) {
            builder.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), slot);
        }
        return builder.build();
    }

    @Override
    public int getEnchantmentValue() { return material.value().enchantmentValue(); }

    public enum Type {
        HELMET(11, "helmet"),
        CHESTPLATE(16, "chestplate"),
        LEGGINGS(15, "leggings"),
        BOOTS(13, "boots"),
        BODY(16, "body");

        private final int unitDurability;
        private final String name;

        Type(int unitDurability, String name) {
            this.unitDurability = unitDurability;
            this.name = name;
        }

        public int getDurability(int factor) { return unitDurability * factor; }

        public EquipmentSlot getSlot() {
            return switch (this) {
                case HELMET -> EquipmentSlot.HEAD;
                case CHESTPLATE -> EquipmentSlot.CHEST;
                case LEGGINGS -> EquipmentSlot.LEGS;
                case BOOTS -> EquipmentSlot.FEET;
                case BODY -> EquipmentSlot.BODY;
            };
        }

        public String getName() { return name; }
    }
}
