// Stand-in for Minecraft's LocalPlayer: the player this client controls, moved by its input.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    public Input input;
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public void tick() {
        if (input instanceof KeyboardInput keyboard) keyboard.tick(isCrouching(), 0.3F);
        setJumping(input.jumping);
        setShiftKeyDown(input.shiftKeyDown);
        xBobO = xBob;
        yBobO = yBob;
        xBob += (getXRot() - xBob) * 0.5F;
        yBob += (getYRot() - yBob) * 0.5F;
        super.tick();
    }

    /** The game mode the server last told the client. */
    @Override
    protected GameType gameMode() {
        return minecraft.gameMode == null ? GameType.SURVIVAL : minecraft.gameMode.getPlayerMode();
    }

    /** Closes the open menu on both sides. */
    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        connection.send(server -> server.handleContainerClose(id));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    public void respawn() {
    }
}
