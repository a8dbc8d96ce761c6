// Stand-in for Minecraft's Holder: a value, optionally bound to a registry key and its tags.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;

public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    default boolean is(ResourceLocation id) {
        return unwrapKey().map(k -> k.location().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    default boolean is(Holder<T> other) {
        return other == this || other.value() == value();
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        public boolean isBound() {
            return true;
        }

        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        public Reference(Registry<T> owner, ResourceKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        void bindValue(T value) {
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner.key());
            return value;
        }

        public boolean isBound() {
            return value != null;
        }

        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        public boolean is(TagKey<T> tag) {
            // Tag membership is read on demand from the owner registry's classpath tag files,
            // unlike Minecraft, where the registry binds a tag set to each reference when tags
            // load.
            for (Holder<T> h : owner.getTagOrEmpty(tag)) if (h == this) return true;
            return false;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
