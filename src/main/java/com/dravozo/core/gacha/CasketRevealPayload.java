package com.dravozo.core.gacha;

import com.dravozo.DravoZo;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Ouverture d'une caisselette, envoyée aux joueurs à portée pour qu'ils en voient l'animation.
 *
 * @param entityId    the caster: where the lantern floats and revolves
 * @param tier        the rolled tier
 * @param fruit       the id of the rolled fruit
 * @param seed        seeds the random parts of the animation
 * @param revealTicks how long the reveal lasts, in ticks
 * @param cinematic   whether the cinematic framing plays (from config)
 * @param preview     whether this reveal is only a preview
 */
public record CasketRevealPayload(int entityId, GachaTier tier, ResourceLocation fruit, long seed,
                                  int revealTicks, boolean cinematic, boolean preview) implements CustomPacketPayload {

    /**
     * Client and server must agree on this id for the payload to be recognised.
     */
    public static final CustomPacketPayload.Type<CasketRevealPayload> TYPE =
            new CustomPacketPayload.Type<>(DravoZo.id("casket_reveal"));

    /**
     * The reader must read fields in the same order the writer writes them. The tier is sent as
     * its ordinal, so both sides need the same GachaTier declaration order.
     */
    public static final StreamCodec<FriendlyByteBuf, CasketRevealPayload> STREAM_CODEC =
            CustomPacketPayload.codec(
                    (p, buf) -> {
                        buf.writeVarInt(p.entityId);
                        buf.writeEnum(p.tier);
                        buf.writeResourceLocation(p.fruit);
                        buf.writeLong(p.seed);
                        buf.writeVarInt(p.revealTicks);
                        buf.writeBoolean(p.cinematic);
                        buf.writeBoolean(p.preview);
                    },
                    buf -> new CasketRevealPayload(
                            buf.readVarInt(), buf.readEnum(GachaTier.class), buf.readResourceLocation(),
                            buf.readLong(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
