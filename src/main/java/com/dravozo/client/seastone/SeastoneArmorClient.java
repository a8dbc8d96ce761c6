/*
 * Registers the seastone armour's client rendering on the mod event bus: four geometry layers are
 * registered under per-slot locations, and the four seastone armour items get an extension that
 * swaps in a model baked from the matching layer when worn. LAYERS links the layer registration to
 * the lookup at render time, and MODELS caches the baked models, which the AddLayers listener
 * empties so they are rebuilt. init must be called with the mod bus before these events fire, and
 * the armour items are only resolved inside the extensions event.
 */
package com.dravozo.client.seastone;

import com.dravozo.DravoZo;
import com.dravozo.core.seastone.SeastoneGear;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-only rendering registration for the seastone armour: worn pieces pick up their
 * dedicated model via {@link IClientItemExtensions#getHumanoidArmorModel}.
 */
public final class SeastoneArmorClient {

    /**
     * Each worn armour slot maps to one layer under the same model id, told apart by layer name;
     * Map.of rejects duplicate keys, and any slot not listed here keeps the vanilla model.
     */
    private static final Map<EquipmentSlot, ModelLayerLocation> LAYERS = new EnumMap<>(Map.of(
            EquipmentSlot.HEAD, new ModelLayerLocation(DravoZo.id("seastone_armor"), "helmet"),
            EquipmentSlot.CHEST, new ModelLayerLocation(DravoZo.id("seastone_armor"), "chest"),
            EquipmentSlot.LEGS, new ModelLayerLocation(DravoZo.id("seastone_armor"), "legs"),
            EquipmentSlot.FEET, new ModelLayerLocation(DravoZo.id("seastone_armor"), "boots")));

    /**
     * Filled lazily, one model per slot, on the first render after each clear.
     */
    private static final Map<EquipmentSlot, HumanoidModel<LivingEntity>> MODELS =
            new EnumMap<>(EquipmentSlot.class);

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterLayerDefinitions e) -> {
            e.registerLayerDefinition(LAYERS.get(EquipmentSlot.HEAD), SeastoneArmorGeometry::helmet);
            e.registerLayerDefinition(LAYERS.get(EquipmentSlot.CHEST), SeastoneArmorGeometry::chest);
            e.registerLayerDefinition(LAYERS.get(EquipmentSlot.LEGS), SeastoneArmorGeometry::legs);
            e.registerLayerDefinition(LAYERS.get(EquipmentSlot.FEET), SeastoneArmorGeometry::boots);
        });
        // Rebuild the models against freshly baked layers after a resource reload
        modBus.addListener((EntityRenderersEvent.AddLayers e) -> MODELS.clear());
        modBus.addListener((RegisterClientExtensionsEvent e) ->
                e.registerItem(new IClientItemExtensions() {
                    @Override
                    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                                  EquipmentSlot slot, HumanoidModel<?> original) {
                        ModelLayerLocation layer = LAYERS.get(slot);
                        if (layer == null) return original;
                        // Bakes the slot's layer once and hands the same instance to every wearer
                        // until the next AddLayers clear.
                        return MODELS.computeIfAbsent(slot, s -> new HumanoidModel<>(
                                Minecraft.getInstance().getEntityModels().bakeLayer(layer)));
                    }
                },
                new Item[]{SeastoneGear.HELMET.get(), SeastoneGear.CHESTPLATE.get(),
                        SeastoneGear.LEGGINGS.get(), SeastoneGear.BOOTS.get()}));
    }

    private SeastoneArmorClient() {}
}
