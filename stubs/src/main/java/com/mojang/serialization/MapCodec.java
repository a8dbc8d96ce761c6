// Stand-in for DataFixerUpper's MapCodec: encodes a value as named fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public abstract class MapCodec<A> {
    /**
     * Decoding reads a plain Map keyed by field name in this stub, where DFU's MapCodec reads a
     * MapLike whose keys are themselves values of type T.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields);

    /**
     * Encoding writes into a plain Map in this stub, which codec() then turns into one ops map,
     * where DFU's MapCodec adds fields to a RecordBuilder taken from the ops.
     */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    // optional=true: the value is an Optional and a missing field decodes to Optional.empty().
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <A> MapCodec<A> field(String name, Codec<?> codec, boolean optional) {
        Codec<Object> c = (Codec<Object>) codec;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T v = fields.get(name);
                if (v == null) return optional ? DataResult.success((A) Optional.empty())
                        : DataResult.error(() -> "No key " + name + " in " + fields.keySet());
                DataResult<Object> r = c.parse(ops, v);
                return optional ? (DataResult) r.map(Optional::of) : (DataResult) r;
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                Object value = input;
                if (optional) {
                    if (((Optional<?>) input).isEmpty()) return DataResult.success(out);
                    value = ((Optional<?>) input).get();
                }
                DataResult<T> r = c.encodeStart(ops, value);
                if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                out.put(name, r.getOrThrow());
                return DataResult.success(out);
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(value);
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(out);
            }
        };
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return self.decode(ops, fields).map(to);
            }

            public <T> DataResult<Map<String, T>> encode(B input, DynamicOps<T> ops, Map<String, T> out) {
                return self.encode(from.apply(input), ops, out);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> self.decode(ops, m));
            }
        };
    }
}
