// Stand-in for Minecraft's EntityDataAccessor: the id and kind of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() {
        return id;
    }

    public EntityDataSerializer<T> getSerializer() {
        return serializer;
    }
}
