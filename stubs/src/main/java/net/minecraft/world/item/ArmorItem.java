// Stand-in for Minecraft's ArmorItem: a piece of armor of a material, worn in one slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;
    private ItemAttributeModifiers defaultModifiers;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }

    public int getDefense() { return material.value().getDefense(type); }

    @Override
    public int getEnchantmentValue() { return material.value().enchantmentValue(); }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        if (defaultModifiers == null) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
            EquipmentSlotGroup group = switch (type) {
                case HELMET -> EquipmentSlotGroup.HEAD;
                case CHESTPLATE -> EquipmentSlotGroup.CHEST;
                case LEGGINGS -> EquipmentSlotGroup.LEGS;
                case BOOTS -> EquipmentSlotGroup.FEET;
                case BODY -> EquipmentSlotGroup.BODY;
            };
            ArmorMaterial m = material.value();
            ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
            if (m.knockbackResistance() > 0)
                b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
            defaultModifiers = b.build();
        }
        return defaultModifiers;
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int unitDurability;
        private final String name;

        Type(EquipmentSlot slot, int unitDurability, String name) {
            this.slot = slot;
            this.unitDurability = unitDurability;
            this.name = name;
        }

        public int getDurability(int factor) { return unitDurability * factor; }

        public EquipmentSlot getSlot() { return slot; }

        public String getName() { return name; }
    }
}
