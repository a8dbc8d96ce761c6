// Stand-in for Minecraft's DataComponents: the vanilla item data kinds the mod reads or sets.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.MapDecorations;

public final class DataComponents {
    /**
     * These are built without codecs and left out of the registry, unlike Minecraft, which
     * registers every component with a persistent codec; here only MAP_DECORATIONS is registered.
     */
    public static final DataComponentType<PotionContents> POTION_CONTENTS = DataComponentType.<PotionContents>builder().build();
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = DataComponentType.<Boolean>builder()
            .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build();
    public static final DataComponentType<Component> ITEM_NAME = DataComponentType.<Component>builder().build();
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = DataComponentType.<CustomModelData>builder().build();
    public static final DataComponentType<MapDecorations> MAP_DECORATIONS = Registry.register(
            BuiltInRegistries.registry(Registries.DATA_COMPONENT_TYPE), ResourceLocation.withDefaultNamespace("map_decorations"),
            DataComponentType.<MapDecorations>builder().persistent(MapDecorations.CODEC).build());
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = DataComponentType.<ChargedProjectiles>builder().build();

    private DataComponents() {}
}
