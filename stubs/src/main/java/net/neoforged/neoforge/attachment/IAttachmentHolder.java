// Stand-in for NeoForge's IAttachmentHolder: data attachments on entities, levels, chunks and block entities.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

public interface IAttachmentHolder {
    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return AttachmentStore.of(this).getOrCreate(type.get());
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        T previous = AttachmentStore.of(this).put(type.get(), value);
        AttachmentStore.sync(this, type.get());
        return previous;
    }

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return AttachmentStore.of(this).has(type.get());
    }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return Optional.ofNullable(AttachmentStore.of(this).get(type.get()));
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return AttachmentStore.of(this).remove(type.get());
    }

    default void syncData(Supplier<? extends AttachmentType<?>> type) {
        AttachmentStore.sync(this, type.get());
    }
}
