// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it, with its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractClientPlayer extends Player {
    private PlayerSkin skin;
    private Vec3 deltaMovementOnPreviousTick = Vec3.ZERO;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin facing angle 0, unlike Minecraft, which uses the level's shared
        // spawn position and angle.
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    @Override
    public void tick() {
        deltaMovementOnPreviousTick = getDeltaMovement();
        super.tick();
    }

    public Vec3 getDeltaMovementLerped(float partialTick) {
        return deltaMovementOnPreviousTick.lerp(getDeltaMovement(), partialTick);
    }

    public PlayerSkin getSkin() {
        if (skin == null) skin = DefaultPlayerSkin.get(getUUID());
        return skin;
    }
}
