/*
 * Works out one texture when the piece is built, from its armor type; CHESTPLATE and BODY both map
 * to the chest image. getArmorTexture returns that texture whatever the stack, entity, slot, layer
 * or inner/outer model, so each piece draws from a single PNG.
 */
package com.dravozo.core.seastone;

import com.dravozo.DravoZo;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

/**
 * ArmorItem with a per-piece seastone texture; one PNG per piece.
 */
public class SeastoneArmorItem extends ArmorItem {
    private final ResourceLocation texture;

    public SeastoneArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(material, type, properties);
        // For example, a LEGGINGS piece resolves through DravoZo.id to
        // textures/models/armor/seastone_legs.png.
        String piece = switch (type) {
            case HELMET -> "helmet";
            case LEGGINGS -> "legs";
            case BOOTS -> "boots";
            case CHESTPLATE, BODY -> "chest";
        };
        this.texture = DravoZo.id("textures/models/armor/seastone_" + piece + ".png");
    }

    @Override
    public ResourceLocation getArmorTexture(
        ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel
    ) {
        return this.texture;
    }
}
