// Stand-in for Minecraft's ShapedRecipe: a crafting recipe with a fixed grid pattern.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    public final ShapedRecipePattern pattern;
    final ItemStack result;
    final String group;
    final CraftingBookCategory category;
    final boolean showNotification;

    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result, boolean showNotification) {
        this.group = group;
        this.category = category;
        this.pattern = pattern;
        this.result = result;
        this.showNotification = showNotification;
    }

    public ShapedRecipe(String group, CraftingBookCategory category, ShapedRecipePattern pattern, ItemStack result) {
        this(group, category, pattern, result, true);
    }

    @Override
    public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

    @Override
    public String getGroup() { return group; }

    @Override
    public CraftingBookCategory category() { return category; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override
    public NonNullList<Ingredient> getIngredients() { return pattern.ingredients(); }

    @Override
    public boolean showNotification() { return showNotification; }

    @Override
    public boolean canCraftInDimensions(int width, int height) { return width >= pattern.width() && height >= pattern.height(); }

    @Override
    public boolean matches(CraftingInput input, Level level) { return pattern.matches(input); }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    public int getWidth() { return pattern.width(); }

    public int getHeight() { return pattern.height(); }

    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private static final MapCodec<ShapedRecipe> CODEC = new MapCodec<>() {
            @Override
            public <T> DataResult<ShapedRecipe> decode(DynamicOps<T> ops, Map<String, T> f) {
                DataResult<ShapedRecipePattern> p = ShapedRecipePattern.MAP_CODEC.decode(ops, f);
                if (p.isError()) return DataResult.error(() -> p.errorMessage().orElse("bad pattern"));
                if (!f.containsKey("result")) return DataResult.error(() -> "No key result");
                DataResult<ItemStack> r = ItemStack.CODEC.parse(ops, f.get("result"));
                if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse("bad result"));
                // A group or show_notification value of the wrong type falls back to its default
                // here, where the game's codec reports an error.
                String group = f.containsKey("group") ? ops.getStringValue(f.get("group")).result().orElse("") : "";
                CraftingBookCategory cat = f.containsKey("category")
                    ? CraftingBookCategory.byName(ops.getStringValue(f.get("category")).result().orElse("misc")) : CraftingBookCategory.MISC;
                boolean notify = !f.containsKey("show_notification") || ops.getBooleanValue(f.get("show_notification")).result().orElse(true);
                return DataResult.success(new ShapedRecipe(group, cat, p.getOrThrow(), r.getOrThrow(), notify));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(ShapedRecipe r, DynamicOps<T> ops, Map<String, T> out) {
                if (!r.group.isEmpty()) out.put("group", ops.createString(r.group));
                out.put("category", ops.createString(r.category.getSerializedName()));
                ShapedRecipePattern.MAP_CODEC.encode(r.pattern, ops, out);
                out.put("result", ItemStack.CODEC.encodeStart(ops, r.result).getOrThrow());
                if (!r.showNotification) out.put("show_notification", ops.createBoolean(false));
                return DataResult.success(out);
            }
        };
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of((buf, r) -> {
            buf.writeUtf(r.group);
            buf.writeEnum(r.category);
            ShapedRecipePattern.write(buf, r.pattern);
            ItemStack.STREAM_CODEC.encode(buf, r.result);
            buf.writeBoolean(r.showNotification);
        }, buf -> new ShapedRecipe(buf.readUtf(), buf.readEnum(CraftingBookCategory.class), ShapedRecipePattern.read(buf),
            ItemStack.STREAM_CODEC.decode(buf), buf.readBoolean()));

        @Override
        public MapCodec<ShapedRecipe> codec() { return CODEC; }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
