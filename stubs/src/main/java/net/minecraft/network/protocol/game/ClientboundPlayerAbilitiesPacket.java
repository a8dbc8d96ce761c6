// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket: the player's flight, build and invulnerability flags.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

public record ClientboundPlayerAbilitiesPacket(boolean invulnerable, boolean isFlying, boolean canFly, boolean canInstabuild,
                                               float flyingSpeed) implements Packet<ClientGamePacketListener> {
    /**
     * Walking speed is not taken from the abilities here, unlike Minecraft's packet, which also
     * sends it.
     */
    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.invulnerable, abilities.flying, abilities.mayfly, abilities.instabuild, abilities.flyingSpeed);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerAbilities(this);
    }
}
