// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: an effect an entity gained or renewed on the server.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public record ClientboundUpdateMobEffectPacket(int entityId, Holder<MobEffect> effect, int amplifier, int duration) implements Packet<ClientGamePacketListener> {
    /**
     * The ambient, particle, icon and blend flags are dropped here, unlike Minecraft's packet,
     * which sends them too.
     */
    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance) {
        this(entityId, instance.getEffect(), instance.getAmplifier(), instance.getDuration());
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleUpdateMobEffect(this);
    }
}
