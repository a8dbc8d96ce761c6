/*
 * Generates a setter that lets other code overwrite the server connection's above-ground tick
 * count by casting the listener to this interface.
 */
package com.dravozo.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for the connection's above-ground tick counter. */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerImplAccessor {

    @Accessor("aboveGroundTickCount")
    void dravozo$setAboveGroundTickCount(int ticks);
}
