// Stand-in for Minecraft's EntityDataSerializers: the synced value kinds the mod's entities define.
package net.minecraft.network.syncher;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Only five kinds, with no stream codec or network registration, unlike Minecraft's class, which
 * defines and registers many more.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
