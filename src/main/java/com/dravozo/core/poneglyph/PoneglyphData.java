/*
 * Holds the datapack-defined poneglyphs and knowledge branches in two unmodifiable maps, together
 * with the codecs and reload listeners that fill them. Each Loader reads the JSON files of its own
 * folder, decodes every file with the matching record codec, logs decoding errors and publishes a
 * fresh map sorted by id for its kind. Readers go through the static lookups, which see whichever
 * map was last published; set replaces both maps directly for callers that already hold decoded
 * data.
 */
package com.dravozo.core.poneglyph;

import com.dravozo.DravoZo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Datapack registry of poneglyphs and knowledge branches.
 *
 * {@code data/<ns>/poneglyph/*.json}:
 * <pre>{
 *   "knowledge": "dravozo:gura_gura",   // branch this stone teaches
 *   "words": ["ope", "...", "..."],         // at least 6 different words
 *   "carving_variant": 0,                   // 0-3
 *   "lore_key": "poneglyph.dravozo.gura.lore",
 *   "min_literacy": 0,                      // 0-5
 *   "weight": 10                            // 0-1000
 * }</pre>
 *
 * {@code data/<ns>/knowledge/*.json}:
 * <pre>{
 *   "recipes": ["dravozo:gear/jitte"],  // recipes the knowledge unlocks
 *   "requires": ["dravozo:other_branch"],
 *   "icon": "minecraft:paper",
 *   "name_key": ""                          // optional, derived knowledge.<ns>.<path> otherwise
 * }</pre>
 */
public final class PoneglyphData {

    /** A poneglyph word: 2-10 lowercase letters a-z. */
    public static final Codec<String> WORD = Codec.STRING.validate(
            s -> s.matches("[a-z]{2,10}")
                    ? DataResult.success(s)
                    : DataResult.error(() -> "Poneglyph words are 2-10 lowercase letters a-z: " + s));

    /**
     * Decoded contents of one poneglyph file; the file's id is not stored here, so id-derived
     * values such as the lore key take it as a parameter.
     */
    public record Poneglyph(ResourceLocation knowledge,
                            List<String> words,
                            int carvingVariant,
                            String loreKey,
                            int minLiteracy,
                            int weight) {
        /**
         * knowledge and words are required and the other fields fall back to the shown defaults;
         * each word must pass WORD, and the list needs at least 6 entries with no duplicates, so 7
         * words with one repeated give a distinct count of 6, not 7, and are rejected.
         */
        public static final Codec<Poneglyph> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.fieldOf("knowledge").forGetter(Poneglyph::knowledge),
                WORD.listOf()
                        .validate(l -> l.size() < 6 || l.stream().distinct().count() != l.size()
                                ? DataResult.error(() -> "A poneglyph needs at least 6 different words")
                                : DataResult.success(l))
                        .fieldOf("words").forGetter(Poneglyph::words),
                Codec.intRange(0, 3).optionalFieldOf("carving_variant", 0).forGetter(Poneglyph::carvingVariant),
                Codec.STRING.optionalFieldOf("lore_key", "").forGetter(Poneglyph::loreKey),
                Codec.intRange(0, Literacy.MAX_LEVEL).optionalFieldOf("min_literacy", 0).forGetter(Poneglyph::minLiteracy),
                Codec.intRange(0, 1000).optionalFieldOf("weight", 10).forGetter(Poneglyph::weight)
        ).apply(i, Poneglyph::new));

        /** The lore string, derived when the file does not set a key. */
        public String loreKey(ResourceLocation id) {
            // For id dravozo:gura this gives "poneglyph.dravozo.gura.lore".
            return loreKey.isEmpty()
                    ? "poneglyph." + id.getNamespace() + "." + id.getPath() + ".lore"
                    : loreKey;
        }
    }

    /**
     * Decoded knowledge branch; every field is optional, so an empty JSON object yields no
     * recipes, no requirements, the paper icon and a derived name key.
     */
    public record Knowledge(List<ResourceLocation> recipes, List<ResourceLocation> requires,
                            ResourceLocation icon, String nameKey) {
        public static final Codec<Knowledge> CODEC = RecordCodecBuilder.create(i -> i.group(
                ResourceLocation.CODEC.listOf().optionalFieldOf("recipes", List.of()).forGetter(Knowledge::recipes),
                ResourceLocation.CODEC.listOf().optionalFieldOf("requires", List.of()).forGetter(Knowledge::requires),
                ResourceLocation.CODEC.optionalFieldOf("icon", ResourceLocation.withDefaultNamespace("paper"))
                        .forGetter(Knowledge::icon),
                Codec.STRING.optionalFieldOf("name_key", "").forGetter(Knowledge::nameKey)
        ).apply(i, Knowledge::new));

        /** The translation key of the branch, derived when the file does not set one. */
        public String nameKey(ResourceLocation id) {
            // For id dravozo:seastone_tools this gives "knowledge.dravozo.seastone_tools".
            return nameKey.isEmpty()
                    ? nameKey(id.getNamespace(), id.getPath())
                    : nameKey;
        }

        /**
         * Shared by nameKey(id) and open to callers that only have the two parts of an id.
         */
        public static String nameKey(String namespace, String path) {
            return "knowledge." + namespace + "." + path;
        }
    }

    /**
     * Volatile references to unmodifiable maps: each reload publishes a whole new map in one
     * write, so a reader on another thread sees either the old set or the new one, never a
     * half-filled map.
     */
    private static volatile Map<ResourceLocation, Poneglyph> poneglyphs = Map.of();
    private static volatile Map<ResourceLocation, Knowledge> knowledge = Map.of();

    /**
     * Returns null for an id that no loaded file defines, which covers every id before the first
     * reload.
     */
    @Nullable
    public static Poneglyph poneglyph(ResourceLocation id) {
        return poneglyphs.get(id);
    }

    @Nullable
    public static Knowledge knowledge(ResourceLocation id) {
        return knowledge.get(id);
    }

    /**
     * Returns the current unmodifiable map itself, ordered by id once a reload or set has run.
     */
    public static Map<ResourceLocation, Poneglyph> poneglyphs() {
        return poneglyphs;
    }

    public static Map<ResourceLocation, Knowledge> knowledgeBranches() {
        return knowledge;
    }

    /**
     * Wraps the values of the map read at call time; a later reload swaps the field, so this view
     * keeps showing the older set.
     */
    public static Collection<Poneglyph> allPoneglyphs() {
        return Collections.unmodifiableCollection(poneglyphs.values());
    }

    /** Replaces both maps at once. */
    public static void set(Map<ResourceLocation, Poneglyph> p, Map<ResourceLocation, Knowledge> k) {
        // Copying into TreeMaps sorts the published maps by id and detaches them from later
        // changes to the caller's maps.
        poneglyphs = Collections.unmodifiableMap(new TreeMap<>(p));
        knowledge = Collections.unmodifiableMap(new TreeMap<>(k));
    }

    /**
     * One generic listener serves both folders; the private constructor and the two factories keep
     * each codec paired with its folder flag.
     */
    public static final class Loader<T> extends SimpleJsonResourceReloadListener {

        private final Codec<T> codec;
        private final boolean poneglyphFolder;

        private Loader(String folder, Codec<T> codec, boolean poneglyphFolder) {
            super(new Gson(), folder);
            this.codec = codec;
            this.poneglyphFolder = poneglyphFolder;
        }

        public static Loader<Poneglyph> poneglyphs() {
            return new Loader<>("poneglyph", Poneglyph.CODEC, true);
        }

        public static Loader<Knowledge> knowledge() {
            return new Loader<>("knowledge", Knowledge.CODEC, false);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            // The TreeMap gives the published map a stable order by id.
            Map<ResourceLocation, T> out = new TreeMap<>();
            // resultOrPartial logs the error but still yields a partial result when the codec
            // produced one, so only files with no usable result at all are left out.
            files.forEach((id, json) -> codec.parse(JsonOps.INSTANCE, json)
                    .resultOrPartial(err -> DravoZo.LOGGER.error(
                            "Bad {} file {}: {}", poneglyphFolder ? "poneglyph" : "knowledge", id, err))
                    .ifPresent(v -> out.put(id, v)));
            // Each loader replaces only its own map, so the poneglyph and knowledge sets are
            // published separately within one reload.
            if (poneglyphFolder) {
                // The folder flag ties T to the matching record type.
                PoneglyphData.poneglyphs = (Map<ResourceLocation, Poneglyph>) (Map<ResourceLocation, ?>) Collections.unmodifiableMap(out);
            } else {
                PoneglyphData.knowledge = (Map<ResourceLocation, Knowledge>) (Map<ResourceLocation, ?>) Collections.unmodifiableMap(out);
            }
            // The count is of decoded files kept, not of files found.
            DravoZo.LOGGER.info("Loaded {} {} definitions", out.size(),
                    poneglyphFolder ? "poneglyph" : "knowledge");
        }
    }

    private PoneglyphData() {}
}
