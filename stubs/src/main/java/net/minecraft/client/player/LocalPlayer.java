// Stand-in for Minecraft's LocalPlayer: the player this client controls, moved by its input.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    public Input input;
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    private int jumpTriggerTime;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    protected GameType gameMode() {
        return minecraft.gameMode == null ? GameType.SURVIVAL : minecraft.gameMode.getPlayerMode();
    }

    @Override
    public void tick() {
        xBobO = xBob;
        yBobO = yBob;
        xBob += (getXRot() - xBob) * 0.5F;
        yBob += (getYRot() - yBob) * 0.5F;
        super.tick();
        // Sends position, rotation and ground state every tick; Minecraft's sends them only when
        // they change or after a set number of ticks.
        ServerboundMovePlayerPacket move = new ServerboundMovePlayerPacket(getX(), getY(), getZ(), getYRot(), getXRot(), onGround());
        connection.send(server -> server.handleMovePlayer(move));
    }

    /**
     * Reads the keys into the input, lets MovementInputUpdateEvent's listeners change it, then walks, sprints, flies and jumps by it.
     * A player that may fly toggles flying by a second press of jump within 7 ticks of the first, and tells the server;
     * one that lands stops flying (except in spectator), and tells the server too.
     */
    @Override
    public void aiStep() {
        boolean wasJumping = input.jumping;
        if (input instanceof KeyboardInput keyboard) keyboard.tick(isCrouching(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        setShiftKeyDown(input.shiftKeyDown);
        // Sprinting starts with the key and forward input alone, without Minecraft's checks on
        // food, item use and blindness.
        if (input.forwardImpulse <= 1.0E-5F || horizontalCollision || isCrouching()) setSprinting(false);
        else if (minecraft.options.keySprint.isDown()) setSprinting(true);
        if (jumpTriggerTime > 0) jumpTriggerTime--;
        if (!wasJumping && input.jumping && mayFly() && !isPassenger()) {
            if (jumpTriggerTime == 0) {
                jumpTriggerTime = 7;
            } else {
                getAbilities().flying = !getAbilities().flying;
                onUpdateAbilities();
                jumpTriggerTime = 0;
            }
        }
        if (getAbilities().flying) {
            int dy = (input.jumping ? 1 : 0) - (input.shiftKeyDown ? 1 : 0);
            if (dy != 0) setDeltaMovement(getDeltaMovement().add(0, dy * getAbilities().flyingSpeed * 3.0F, 0));
        }
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        setJumping(input.jumping);
        super.aiStep();
        if (onGround() && getAbilities().flying && !isSpectator()) {
            getAbilities().flying = false;
            onUpdateAbilities();
        }
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return true;
    }

    @Override
    public void onUpdateAbilities() {
        ServerboundPlayerAbilitiesPacket abilities = new ServerboundPlayerAbilitiesPacket(getAbilities());
        connection.send(server -> server.handlePlayerAbilities(abilities));
    }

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
        connection.send(server -> server.handleRespawn());
    }

    /** The drop key: the selected stack (or one of it) leaves the hand here and, sent, on the server. */
    public boolean drop(boolean fullStack) {
        ItemStack selected = getInventory().getSelected();
        // An empty hand returns false with nothing sent; Minecraft's sends the drop action even
        // then.
        if (selected.isEmpty()) return false;
        if (fullStack) getInventory().setItem(getInventory().selected, ItemStack.EMPTY);
        else selected.shrink(1);
        ServerboundPlayerActionPacket.Action action = fullStack ? ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS : ServerboundPlayerActionPacket.Action.DROP_ITEM;
        connection.send(server -> server.handlePlayerAction(action, BlockPos.ZERO, Direction.DOWN));
        return true;
    }
}
