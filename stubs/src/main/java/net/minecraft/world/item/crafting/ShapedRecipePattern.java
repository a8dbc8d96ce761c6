// Stand-in for Minecraft's ShapedRecipePattern: the grid of ingredients of a shaped recipe, matched at any offset or mirrored.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ShapedRecipePattern {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final List<String> rows;
    private final Map<Character, Ingredient> key;

    public ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, List<String> rows, Map<Character, Ingredient> key) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.rows = rows;
        this.key = key;
    }

    /**
     * The game trims empty rows and columns off a pattern's edges when building it; this keeps
     * every row and column as written.
     */
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> rows) {
        int w = rows.stream().mapToInt(String::length).max().orElse(0), h = rows.size();
        NonNullList<Ingredient> ing = NonNullList.withSize(w * h, Ingredient.EMPTY);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < rows.get(y).length(); x++) {
                char c = rows.get(y).charAt(x);
                if (c != ' ') ing.set(x + y * w, key.getOrDefault(c, Ingredient.EMPTY));
            }
        return new ShapedRecipePattern(w, h, ing, rows, key);
    }

    public int width() { return width; }

    public int height() { return height; }

    public NonNullList<Ingredient> ingredients() { return ingredients; }

    /**
     * Tries each offset where the pattern fits, needing empty slots around it; the game requires
     * the input's size to equal the pattern's and compares filled-slot counts.
     */
    public boolean matches(CraftingInput input) {
        for (int ox = 0; ox <= input.width() - width; ox++)
            for (int oy = 0; oy <= input.height() - height; oy++)
                if (matches(input, ox, oy, false) || matches(input, ox, oy, true)) return true;
        return false;
    }

    private boolean matches(CraftingInput input, int ox, int oy, boolean mirrored) {
        for (int x = 0; x < input.width(); x++)
            for (int y = 0; y < input.height(); y++) {
                int px = x - ox, py = y - oy;
                Ingredient want = Ingredient.EMPTY;
                if (px >= 0 && py >= 0 && px < width && py < height)
                    want = ingredients.get((mirrored ? width - px - 1 : px) + py * width);
                if (!want.test(input.getItem(x, y))) return false;
            }
        return true;
    }

    static final MapCodec<ShapedRecipePattern> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapedRecipePattern> decode(DynamicOps<T> ops, Map<String, T> fields) {
            // No check here for unequal row widths, or for symbols missing from or unused in the
            // key, which the game's codec rejects.
            List<String> rows = new ArrayList<>();
            for (T r : ops.getList(fields.get("pattern")).result().orElse(List.of())) rows.add(ops.getStringValue(r).result().orElse(""));
            Map<Character, Ingredient> key = new LinkedHashMap<>();
            Map<String, T> keyMap = fields.containsKey("key") ? ops.getMap(fields.get("key")).result().orElse(Map.of()) : Map.of();
            for (Map.Entry<String, T> e : keyMap.entrySet()) {
                DataResult<Ingredient> ing = Ingredient.CODEC_NONEMPTY.parse(ops, e.getValue());
                if (ing.isError()) return DataResult.error(() -> ing.errorMessage().orElse("bad ingredient"));
                key.put(e.getKey().charAt(0), ing.getOrThrow());
            }
            if (rows.isEmpty()) return DataResult.error(() -> "Invalid pattern: empty pattern not allowed");
            return DataResult.success(of(key, rows));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(ShapedRecipePattern p, DynamicOps<T> ops, Map<String, T> out) {
            out.put("pattern", ops.createList(p.rows.stream().map(ops::createString).toList()));
            Map<String, T> key = new LinkedHashMap<>();
            p.key.forEach((c, ing) -> key.put(String.valueOf(c), Ingredient.CODEC.encodeStart(ops, ing).getOrThrow()));
            out.put("key", ops.createMap(key));
            return DataResult.success(out);
        }
    };

    static void write(RegistryFriendlyByteBuf buf, ShapedRecipePattern p) {
        buf.writeVarInt(p.width);
        buf.writeVarInt(p.height);
        for (Ingredient i : p.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, i);
    }

    static ShapedRecipePattern read(RegistryFriendlyByteBuf buf) {
        int w = buf.readVarInt(), h = buf.readVarInt();
        NonNullList<Ingredient> ing = NonNullList.withSize(w * h, Ingredient.EMPTY);
        for (int i = 0; i < w * h; i++) ing.set(i, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
        return new ShapedRecipePattern(w, h, ing, List.of(), Map.of());
    }
}
