// Stand-in for Minecraft's ArmorMaterial: defence per armor piece, enchantability, sound, repair, textures, toughness.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
                            Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness, float knockbackResistance) {
    public static final class Layer {
        /**
         * These layers drop their arguments, unlike Minecraft's, which keep them for textures.
         */
        public Layer(ResourceLocation assetName) { }

        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) { }
    }
}
