package com.dravozo.mobs.pirate;

import com.dravozo.mobs.pirate.item.FlintlockItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/**
 * Client → server: the local player pulled the trigger. The shot itself is fired on the server.
 */
public record FireGunPayload() implements CustomPacketPayload {

    public static final Type<FireGunPayload> TYPE = new Type<>(Pirates.id("fire_gun"));
    /**
     * The payload carries no data, so the server decides everything from the player's own state.
     */
    public static final StreamCodec<ByteBuf, FireGunPayload> STREAM_CODEC = StreamCodec.unit(new FireGunPayload());

    static void handle(ServerPlayer player) {
        // Ignore the trigger while the player is using an item or spectating.
        if (player.isUsingItem() || player.isSpectator()) return;
        // Only the main hand is checked, and the server-side cooldown stops repeated packets from
        // firing faster than the gun allows.
        if (player.getMainHandItem().getItem() instanceof FlintlockItem gun
                && !player.getCooldowns().isOnCooldown(gun)) {
            gun.fire(player, InteractionHand.MAIN_HAND);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
