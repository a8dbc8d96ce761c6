// Stand-in for Minecraft's ServerboundPlayerAbilitiesPacket: the client player started or stopped flying.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.player.Abilities;

public record ServerboundPlayerAbilitiesPacket(boolean isFlying) {
    public ServerboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.flying);
    }
}
