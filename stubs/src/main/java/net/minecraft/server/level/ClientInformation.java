// Stand-in for Minecraft's ClientInformation: client settings a player sends.
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

public record ClientInformation(String language, int viewDistance, HumanoidArm mainHand) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, HumanoidArm.RIGHT);
    }
}
