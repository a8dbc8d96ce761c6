// Stand-in for DataFixerUpper's Codec: encodes a value to, and parses it from, any DynamicOps format.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Encoding and parsing a list both stop at the first element that fails and return an error with
 * no partial value. DataFixerUpper's list codec instead goes on through the remaining elements and
 * keeps the good ones as a partial result.
 */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Float> FLOAT = number(Number::floatValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);
    Codec<Byte> BYTE = number(Number::byteValue);

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<ByteBuffer> BYTE_BUFFER = BYTE.listOf().xmap(l -> {
        byte[] b = new byte[l.size()];
        for (int i = 0; i < b.length; i++) b[i] = l.get(i);
        return ByteBuffer.wrap(b);
    }, buf -> {
        ByteBuffer d = buf.duplicate();
        d.rewind();
        List<Byte> l = new ArrayList<>();
        while (d.hasRemaining()) l.add(d.get());
        return l;
    });

    private static <N extends Number> Codec<N> number(Function<Number, N> from) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N input) {
                return DataResult.success(ops.createNumeric(input));
            }

            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(from);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<E> out = new ArrayList<>();
                    for (T t : items) {
                        DataResult<E> r = element.parse(ops, t);
                        if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    /**
     * Both directions stop at the first bad key or value and keep no partial result, unlike
     * DataFixerUpper's map codec. A parsed map also comes from Map.copyOf, which keeps no entry
     * order and throws on a null key or value. DataFixerUpper builds an ImmutableMap that keeps
     * the input order.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError()) return DataResult.error(() -> k.errorMessage().orElse(""));
                    if (v.isError()) return v;
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : fields.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (k.isError()) return DataResult.error(() -> k.errorMessage().orElse(""));
                        if (v.isError()) return DataResult.error(() -> v.errorMessage().orElse(""));
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Map.copyOf(out));
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @SuppressWarnings("unchecked")
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return check.apply(input).flatMap(a -> self.encodeStart(ops, a));
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(check);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false);
    }

    @SuppressWarnings("unchecked")
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return (MapCodec<Optional<A>>) (MapCodec<?>) MapCodec.field(name, this, true);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> a == null || a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
