// Stand-in for Minecraft's DamageType: message id, scaling and exhaustion of a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, DamageScaling scaling, float exhaustion) {
    public DamageType(String msgId, float exhaustion) {
        this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion);
    }
}
