// Stand-in for DataFixerUpper's DataResult: a decoded/encoded value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * An error here never carries a partial value, unlike DataFixerUpper's DataResult. So
 * resultOrPartial always gives empty on an error, and map or flatMap pass only the message along.
 */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<String> errorMessage() {
        return error == null ? Optional.empty() : Optional.of(error.get());
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error != null) onError.accept(error.get());
        return result();
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value;
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return error != null ? new DataResult<>(null, error) : success(f.apply(value));
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        return error != null ? new DataResult<>(null, error) : f.apply(value);
    }
}
