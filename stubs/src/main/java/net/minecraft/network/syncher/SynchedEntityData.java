// Stand-in for Minecraft's SynchedEntityData: an entity's synced values, by accessor id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Object holder;
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataAccessor<?>> accessors;
    private final Set<Integer> dirtyIds = new LinkedHashSet<>();
    private boolean dirty;

    private SynchedEntityData(Object holder, Map<Integer, Object> values, Map<Integer, EntityDataAccessor<?>> accessors) {
        this.holder = holder;
        this.values = values;
        this.accessors = accessors;
    }

    /**
     * Ids have no upper bound here, unlike Minecraft, which throws once a class's id passes 254.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) id = LAST_ID.get(owner) + 1;
        else {
            int parent = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    parent = LAST_ID.get(c);
                    break;
                }
            }
            id = parent + 1;
        }
        LAST_ID.put(owner, id);
        return serializer.createAccessor(id);
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return values.containsKey(accessor.id());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Unknown synced data id " + accessor.id() + " for " + holder);
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        if (force || !Objects.equals(get(accessor), value)) {
            values.put(accessor.id(), accessor.serializer().copy(value));
            dirty = true;
            dirtyIds.add(accessor.id());
            if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }

    /**
     * Stays true after the first change, since packDirty never resets it, unlike Minecraft, where
     * packDirty clears it.
     */
    public boolean isDirty() {
        return dirty;
    }

    /** One synced value as sent to the client. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    /** The values changed since the last call, for the client. */
    public List<DataValue<?>> packDirty() {
        // With nothing changed this gives an empty list, where Minecraft's packDirty returns null.
        List<DataValue<?>> out = new ArrayList<>();
        for (int id : dirtyIds) out.add(value(accessors.get(id)));
        dirtyIds.clear();
        return out;
    }

    /**
     * Returns every defined value, unlike Minecraft, which returns only those differing from their
     * defaults, or null if none do.
     */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (EntityDataAccessor<?> accessor : accessors.values()) out.add(value(accessor));
        return out;
    }

    private <T> DataValue<T> value(EntityDataAccessor<T> accessor) {
        return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(get(accessor)));
    }

    /** Takes the values the server sent, telling the holder of each. */
    public void assignValues(List<DataValue<?>> received) {
        for (DataValue<?> v : received) {
            EntityDataAccessor<?> accessor = accessors.get(v.id());
            if (accessor == null) continue;
            values.put(v.id(), copy(v));
            if (holder instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }

    private static <T> T copy(DataValue<T> v) {
        return v.serializer().copy(v.value());
    }

    public static class Builder {
        private final Object holder;
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> accessors = new HashMap<>();

        public Builder(Object holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            accessors.put(accessor.id(), accessor);
            return this;
        }

        /**
         * Does not check that every id from zero upward was defined, unlike Minecraft, which
         * throws on a gap.
         */
        public SynchedEntityData build() {
            return new SynchedEntityData(holder, values, accessors);
        }
    }
}
