// Stand-in for Minecraft's MappedRegistry: the one Registry implementation, with tags read (and merged) from data/<ns>/tags on the classpath.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Registering an existing id rebinds its reference to the new value and keeps its numeric id,
     * whereas Minecraft's registry throws on a duplicate key and refuses new entries once frozen;
     * each call here also drops every cached tag so it is reread.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) {
        Holder.Reference<T> ref = byLocation.computeIfAbsent(id.location(), l -> new Holder.Reference<>(this, id));
        if (ref.isBound()) byValue.remove(ref.value());
        else byId.add(ref);
        ref.bindValue(value);
        byValue.put(value, ref);
        tags.clear();
        return ref;
    }

    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    private Holder.Reference<T> lookup(ResourceLocation id) {
        Holder.Reference<T> ref = byLocation.get(id);
        for (int i = 0; (ref == null || !ref.isBound()) && aliases.containsKey(id) && i < 16; i++) {
            id = aliases.get(id);
            ref = byLocation.get(id);
        }
        return ref;
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    public int getId(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? -1 : byId.indexOf(ref);
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : lookup(id);
        return ref != null && ref.isBound() ? ref.value() : null;
    }

    public T get(ResourceKey<T> id) {
        return id == null ? null : get(id.location());
    }

    public boolean containsKey(ResourceLocation id) {
        return get(id) != null;
    }

    public Set<ResourceLocation> keySet() {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        byId.forEach(r -> out.add(r.key().location()));
        return out;
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        byId.forEach(r -> out.add(Map.entry(r.key(), r.value())));
        return out;
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
        Holder.Reference<T> ref = lookup(id.location());
        return ref != null && ref.isBound() ? Optional.of(ref) : Optional.empty();
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).iterator();
    }

    public synchronized Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, t -> {
            List<Holder<T>> out = new ArrayList<>();
            readTag(t.location(), out, new HashSet<>());
            return out;
        });
    }

    /**
     * Tags come from classpath files on first query, not from data packs on reload as in
     * Minecraft; unknown entries are skipped and read or parse errors are swallowed, where
     * Minecraft reports a missing required entry as a load error.
     */
    private void readTag(ResourceLocation tag, List<Holder<T>> out, Set<ResourceLocation> seen) {
        if (!seen.add(tag)) return;
        String path = "data/" + tag.getNamespace() + "/tags/" + key.location().getPath() + "/" + tag.getPath() + ".json";
        try {
            for (URL url : Collections.list(MappedRegistry.class.getClassLoader().getResources(path))) {
                try (InputStream in = url.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) readTag(ResourceLocation.parse(id.substring(1)), out, seen);
                        else {
                            Holder.Reference<T> ref = byLocation.get(ResourceLocation.parse(id));
                            if (ref != null && ref.isBound() && !out.contains(ref)) out.add(ref);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
