// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: the serializer of a code-defined crafting recipe, which stores only its category.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.codec = Codec.STRING.optionalFieldOf("category", "misc")
            .xmap(s -> factory.create(CraftingBookCategory.byName(s)), r -> r.category().getSerializedName());
        this.streamCodec = StreamCodec.of((buf, r) -> buf.writeEnum(r.category()), buf -> factory.create(buf.readEnum(CraftingBookCategory.class)));
    }

    @Override
    public MapCodec<T> codec() { return codec; }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
