/*
 * Wraps vanilla shaped and shapeless crafting recipes so that each also carries a knowledge id.
 * Such a recipe matches only when the vanilla grid check passes and Knowledge.allows the current
 * crafting player. Each wrapper copies its base recipe's fields in its constructor. Its serializer
 * reads and writes the knowledge id alongside the base recipe's own codec, both for data files and
 * for network sync.
 */
package com.dravozo.core.poneglyph;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * Crafting recipes that carry the id of the knowledge they are locked behind.
 */
public final class KnowledgeRecipes {

    /** Exposes which knowledge gates a recipe. */
    public interface Locked { ResourceLocation knowledge(); }

    // ---- shaped -----------------------------------------------------------------------

    /** A vanilla shaped recipe gated behind a {@link Knowledge} entry. */
    public static final class Shaped extends ShapedRecipe implements Locked {
        /**
         * Checked by Knowledge.allows at match time; set once in the constructor and written first
         * by both codecs.
         */
        private final ResourceLocation knowledge;

        public Shaped(ResourceLocation knowledge, ShapedRecipe base) {
            // Rebuilds the parent from the decoded base recipe's group, category, pattern, result
            // and notification flag; the result is read with a null registry lookup.
            super(base.getGroup(), base.category(), base.pattern, base.getResultItem(null),
                    base.showNotification());
            this.knowledge = knowledge;
        }

        @Override public ResourceLocation knowledge() { return knowledge; }
        /** Matches only for a crafter that {@link Knowledge#allows} it. */
        @Override public boolean matches(CraftingInput input, Level level) {
            // The grid test runs first, so the knowledge check and the crafting-player lookup only
            // happen for a matching grid; the player comes from NeoForge's record of the current
            // crafting operation and is null when none is set.
            return super.matches(input, level) && Knowledge.allows(CommonHooks.getCraftingPlayer(), this);
        }
        /**
         * Points at the serializer below, so these recipes are saved and synced with the knowledge
         * field rather than as plain shaped recipes.
         */
        @Override public RecipeSerializer<?> getSerializer() { return Poneglyphs.KNOWLEDGE_SHAPED.get(); }

        public static final class Serializer implements RecipeSerializer<Shaped> {
            /**
             * A knowledge field sits beside the vanilla shaped fields in the same object; decoding
             * builds a plain ShapedRecipe that the constructor wraps, and encoding hands the
             * recipe itself to the vanilla codec as its own base.
             */
            private static final MapCodec<Shaped> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    ResourceLocation.CODEC.fieldOf("knowledge").forGetter(r -> r.knowledge),
                    RecipeSerializer.SHAPED_RECIPE.codec().forGetter(r -> r))
                    .apply(i, Shaped::new));

            /**
             * Writes the knowledge id, then the vanilla shaped payload; decoding reads in the same
             * order, so the two must stay aligned.
             */
            private static final StreamCodec<RegistryFriendlyByteBuf, Shaped> STREAM_CODEC =
                    StreamCodec.composite(
                            ResourceLocation.STREAM_CODEC, r -> r.knowledge,
                            RecipeSerializer.SHAPED_RECIPE.streamCodec(), r -> r,
                            Shaped::new);

            @Override public MapCodec<Shaped> codec() { return CODEC; }
            @Override public StreamCodec<RegistryFriendlyByteBuf, Shaped> streamCodec() { return STREAM_CODEC; }
        }
    }

    // ---- shapeless --------------------------------------------------------------------

    /** A vanilla shapeless recipe gated behind a {@link Knowledge} entry. */
    public static final class Shapeless extends ShapelessRecipe implements Locked {
        private final ResourceLocation knowledge;

        public Shapeless(ResourceLocation knowledge, ShapelessRecipe base) {
            // Same copy as Shaped, but with the ingredient list in place of a pattern and no
            // notification flag.
            super(base.getGroup(), base.category(), base.getResultItem(null), base.getIngredients());
            this.knowledge = knowledge;
        }

        @Override public ResourceLocation knowledge() { return knowledge; }
        @Override public boolean matches(CraftingInput input, Level level) {
            return super.matches(input, level) && Knowledge.allows(CommonHooks.getCraftingPlayer(), this);
        }
        @Override public RecipeSerializer<?> getSerializer() { return Poneglyphs.KNOWLEDGE_SHAPELESS.get(); }

        public static final class Serializer implements RecipeSerializer<Shapeless> {
            /**
             * Same layout as the shaped codec: a knowledge field beside the vanilla shapeless
             * fields.
             */
            private static final MapCodec<Shapeless> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    ResourceLocation.CODEC.fieldOf("knowledge").forGetter(r -> r.knowledge),
                    RecipeSerializer.SHAPELESS_RECIPE.codec().forGetter(r -> r))
                    .apply(i, Shapeless::new));

            private static final StreamCodec<RegistryFriendlyByteBuf, Shapeless> STREAM_CODEC =
                    StreamCodec.composite(
                            ResourceLocation.STREAM_CODEC, r -> r.knowledge,
                            RecipeSerializer.SHAPELESS_RECIPE.streamCodec(), r -> r,
                            Shapeless::new);

            @Override public MapCodec<Shapeless> codec() { return CODEC; }
            @Override public StreamCodec<RegistryFriendlyByteBuf, Shapeless> streamCodec() { return STREAM_CODEC; }
        }
    }

    private KnowledgeRecipes() {}
}
