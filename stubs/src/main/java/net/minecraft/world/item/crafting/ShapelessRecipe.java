// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe needing a set of ingredients in any arrangement.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    final String group;
    final CraftingBookCategory category;
    final ItemStack result;
    final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPELESS_RECIPE; }

    @Override
    public String getGroup() { return group; }

    @Override
    public CraftingBookCategory category() { return category; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override
    public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override
    public boolean canCraftInDimensions(int width, int height) { return width * height >= ingredients.size(); }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) left.add(s);
        return assign(new ArrayList<>(ingredients), left);
    }

    /**
     * Pairs ingredients with stacks by recursive backtracking, trying each stack for the first
     * ingredient and recursing on the rest, where the game uses its stacked-contents solver; the
     * work grows quickly with the number of stacks.
     */
    private static boolean assign(List<Ingredient> need, List<ItemStack> have) {
        if (need.isEmpty()) return have.isEmpty();
        Ingredient first = need.get(0);
        for (int i = 0; i < have.size(); i++) {
            if (!first.test(have.get(i))) continue;
            List<ItemStack> rest = new ArrayList<>(have);
            rest.remove(i);
            if (assign(need.subList(1, need.size()), rest)) return true;
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        private static final MapCodec<ShapelessRecipe> CODEC = new MapCodec<>() {
            @Override
            public <T> DataResult<ShapelessRecipe> decode(DynamicOps<T> ops, Map<String, T> f) {
                if (!f.containsKey("result")) return DataResult.error(() -> "No key result");
                DataResult<ItemStack> r = ItemStack.CODEC.parse(ops, f.get("result"));
                if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse("bad result"));
                NonNullList<Ingredient> ing = NonNullList.create();
                for (T t : ops.getList(f.get("ingredients")).result().orElse(List.of())) {
                    DataResult<Ingredient> i = Ingredient.CODEC_NONEMPTY.parse(ops, t);
                    if (i.isError()) return DataResult.error(() -> i.errorMessage().orElse("bad ingredient"));
                    ing.add(i.getOrThrow());
                }
                // Only an empty list is rejected here; the game's codec also rejects more
                // ingredients than the crafting grid holds.
                if (ing.isEmpty()) return DataResult.error(() -> "No ingredients for shapeless recipe");
                String group = f.containsKey("group") ? ops.getStringValue(f.get("group")).result().orElse("") : "";
                CraftingBookCategory cat = f.containsKey("category")
                    ? CraftingBookCategory.byName(ops.getStringValue(f.get("category")).result().orElse("misc")) : CraftingBookCategory.MISC;
                return DataResult.success(new ShapelessRecipe(group, cat, r.getOrThrow(), ing));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(ShapelessRecipe r, DynamicOps<T> ops, Map<String, T> out) {
                if (!r.group.isEmpty()) out.put("group", ops.createString(r.group));
                out.put("category", ops.createString(r.category.getSerializedName()));
                out.put("result", ItemStack.CODEC.encodeStart(ops, r.result).getOrThrow());
                out.put("ingredients", ops.createList(r.ingredients.stream().map(i -> Ingredient.CODEC.encodeStart(ops, i).getOrThrow()).toList()));
                return DataResult.success(out);
            }
        };
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = StreamCodec.of((buf, r) -> {
            buf.writeUtf(r.group);
            buf.writeEnum(r.category);
            ItemStack.STREAM_CODEC.encode(buf, r.result);
            buf.writeVarInt(r.ingredients.size());
            for (Ingredient i : r.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, i);
        }, buf -> {
            String group = buf.readUtf();
            CraftingBookCategory cat = buf.readEnum(CraftingBookCategory.class);
            ItemStack result = ItemStack.STREAM_CODEC.decode(buf);
            int n = buf.readVarInt();
            NonNullList<Ingredient> ing = NonNullList.create();
            for (int i = 0; i < n; i++) ing.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
            return new ShapelessRecipe(group, cat, result, ing);
        });

        @Override
        public MapCodec<ShapelessRecipe> codec() { return CODEC; }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
