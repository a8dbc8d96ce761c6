// Stand-in storage behind IAttachmentHolder: the attachment map of each holder, its save/load, copy on death and client sync.
package net.neoforged.neoforge.attachment;

import io.netty.buffer.Unpooled;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentStore {
    /** Keyed by holder identity (a client copy may equal its server entity) and dropped once the holder is collected. */
    private static final Map<Key, AttachmentStore> STORES = new HashMap<>();
    private static final ReferenceQueue<Object> GONE = new ReferenceQueue<>();
    private final Map<AttachmentType<?>, Object> data = new LinkedHashMap<>();

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object holder, ReferenceQueue<Object> queue) {
            super(holder, queue);
            this.hash = System.identityHashCode(holder);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && (k == this || (k.get() != null && k.get() == get()));
        }
    }

    /** The store of a holder, created on first use. */
    public static synchronized AttachmentStore of(Object holder) {
        for (Reference<?> r; (r = GONE.poll()) != null; ) STORES.remove(r);
        return STORES.computeIfAbsent(new Key(holder, GONE), k -> new AttachmentStore());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(AttachmentType<T> type) {
        return (T) data.get(type);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getOrCreate(AttachmentType<T> type) {
        return (T) data.computeIfAbsent(type, t -> type.createDefault());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T put(AttachmentType<T> type, T value) {
        return (T) data.put(type, value);
    }

    public synchronized boolean has(AttachmentType<?> type) {
        return data.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T remove(AttachmentType<T> type) {
        return (T) data.remove(type);
    }

    /** Every serializable attachment of the holder, by attachment id. */
    public static CompoundTag save(Object holder) {
        CompoundTag tag = new CompoundTag();
        AttachmentStore store = of(holder);
        synchronized (store) {
            store.data.forEach((type, value) -> {
                ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
                Tag encoded = encode(type, value);
                if (id != null && encoded != null) tag.put(id.toString(), encoded);
            });
        }
        return tag;
    }

    /** Reads attachments written by save; unknown ids and undecodable values are skipped. */
    public static void load(Object holder, CompoundTag tag) {
        AttachmentStore store = of(holder);
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && type.codec != null) store.putDecoded(type, tag.get(key));
        }
    }

    /** Copies attachments to the new player after respawn: all of them when the player did not die, else only copyOnDeath ones. */
    public static void copy(Object from, Object to, boolean died) {
        AttachmentStore source = of(from), target = of(to);
        Map<AttachmentType<?>, Object> snapshot;
        synchronized (source) {
            snapshot = new LinkedHashMap<>(source.data);
        }
        snapshot.forEach((type, value) -> {
            if (type.codec == null || (died && !type.copyOnDeath)) return;
            Tag encoded = encode(type, value);
            if (encoded != null) target.putDecoded(type, encoded);
        });
    }

    /** Sends every synced attachment of a holder to the players it goes to. */
    public static void syncAll(Object holder) {
        Map<AttachmentType<?>, Object> snapshot;
        AttachmentStore store = of(holder);
        synchronized (store) {
            snapshot = new LinkedHashMap<>(store.data);
        }
        snapshot.keySet().forEach(type -> sync(holder, type));
    }

    /** Encodes the holder's value with the type's stream codec and puts the decoded copy on the client's copy of the holder. */
    public static <T> void sync(Object holder, AttachmentType<T> type) {
        if (type.streamCodec == null || !(holder instanceof Entity entity) || !(entity.level() instanceof ServerLevel level)) return;
        T value = of(holder).get(type);
        if (value == null) return;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (!NetworkRegistry.isLocal(player) || !type.syncTo.test((IAttachmentHolder) holder, player)) continue;
            Player client = NetworkRegistry.localClientPlayer();
            Level clientLevel = client.level();
            Entity copy = entity.getUUID().equals(client.getUUID()) ? client : clientLevel.getEntity(entity.getId());
            if (copy == null) continue;
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            type.streamCodec.encode(buf, value);
            of(copy).put(type, type.streamCodec.decode(buf));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(AttachmentType<T> type, Object value) {
        if (type.codec == null) return null;
        return type.codec.encodeStart(NbtOps.INSTANCE, (T) value).result().orElse(null);
    }

    private <T> void putDecoded(AttachmentType<T> type, Tag tag) {
        type.codec.parse(NbtOps.INSTANCE, tag).result().ifPresent(v -> put(type, v));
    }
}
