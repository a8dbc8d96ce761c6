// Stand-in for Minecraft's ArmorItem: a piece of armor of a material, worn in one slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }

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

        public String getName() { return name; }
    }
}
