// Stand-in for a singleplayer game: an integrated server with a flat overworld, the local player joined to it, client and server ticked in turn.
package net.neoforged.fml.startup;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

final class Singleplayer {
    private final Minecraft mc;
    private final IntegratedServer server = new IntegratedServer();
    private final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
    private final Controls controls;
    private final Set<Class<?>> gameTests;
    private List<GuiGraphics.Text> lastFrame = List.of();
    private List<GuiGraphics.Drawn> lastDrawn = List.of();
    private Vec3 sent;
    private ServerPlayer printedFor;
    private int printed;

    Singleplayer(Minecraft mc, Set<Class<?>> gameTests) {
        this.mc = mc;
        this.controls = new Controls(mc);
        this.gameTests = gameTests;
        mc.setSingleplayerServer(server);
        server.reloadResources();
        server.start();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        ClientLevel level = new ClientLevel(mc, server.overworld().dimension());
        ClientPacketListener connection = new ClientPacketListener();
        LocalPlayer local = new LocalPlayer(mc, level, connection, profile) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                System.out.println((actionBar ? "[action bar] " : "[client] ") + message.getString());
            }
        };
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        mc.setConnection(connection);
        mc.gameMode = new MultiPlayerGameMode(mc);
        mc.level = level;
        mc.particleEngine.setLevel(level);
        mc.player = local;
        level.addEntity(local);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, null);
        frame();
        printMessages();
    }

    /** Runs a command as the player, who owns this singleplayer world with cheats on (permission level 4). */
    void command(String command) {
        server.getCommands().performPrefixedCommand(serverPlayer().createCommandSourceStack().withPermission(4), command);
        follow();
        printMessages();
    }

    /** Presses the mappings' keys in turn, a tick apart, holds them together for the given ticks, lets go and runs one more tick that sees them released. */
    void hold(List<String> names, int ticks) {
        List<KeyMapping> mappings = names.stream().map(controls::mapping).toList();
        for (int i = 0; i < mappings.size(); i++) {
            if (i > 0) tick(1);
            controls.press(mappings.get(i), true);
        }
        tick(ticks);
        for (int i = mappings.size() - 1; i >= 0; i--) controls.press(mappings.get(i), false);
        tick(1);
    }

    /** Turns the player to the yaw and pitch; the tick after carries the new facing to the server player. */
    void turn(float yaw, float pitch) {
        controls.turn(yaw, pitch);
        tick(1);
    }

    /** Presses the death screen's Respawn button. */
    void respawn() {
        if (!(mc.screen instanceof DeathScreen screen)) throw new IllegalArgumentException("no death screen is open");
        for (var child : screen.children()) if (child instanceof Button button && button.active) button.onPress();
        tick(1);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // As the host's config watcher: a file edited on disk is read again and ModConfigEvent.Reloading fired.
            ModLoading.container.reloadChangedConfigs();
            clientTick();
            if (!mc.isPaused()) server.tickServer(() -> false);
            follow();
            frame();
            printMessages();
        }
    }

    void printScreen() {
        System.out.println("screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getName()));
        for (GuiGraphics.Text t : lastFrame) System.out.println("  " + t.x() + "," + t.y() + " " + t.text());
        for (GuiGraphics.Drawn d : lastDrawn) System.out.println("  " + d.x() + "," + d.y() + " " + d.width() + "x" + d.height() + " " + d.kind() + " " + d.id());
        for (String e : mc.levelRenderer.renderedEntities()) System.out.println("  drew " + e);
    }

    /** Where the player is on the client and on the server, its motion, and whether it stands on the ground; the living entity under the crosshair and its health. */
    void printWhere() {
        LocalPlayer p = mc.player;
        Vec3 v = p.getDeltaMovement();
        System.out.printf("client %.3f %.3f %.3f motion %.3f %.3f %.3f%s; server %.3f %.3f %.3f; health %.1f%n", p.getX(), p.getY(), p.getZ(),
                v.x, v.y, v.z, p.onGround() ? " on ground" : "", serverPlayer().getX(), serverPlayer().getY(), serverPlayer().getZ(), serverPlayer().getHealth());
        Entity target = mc.crosshairPickEntity == null ? null : serverPlayer().level().getEntity(mc.crosshairPickEntity.getId());
        if (target instanceof LivingEntity living) System.out.printf("target %s health %.1f%n", target.getName().getString(), living.getHealth());
    }

    /** Moves the pointer (GUI coordinates) and draws a frame with it there. */
    void mouse(double x, double y) {
        mc.mouseHandler.onMove(x, y);
        frame();
    }

    /** Presses and releases a mouse button at the pointer (with shift held, when asked), then runs a tick. */
    void click(int button, boolean shift) {
        if (shift) controls.key(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        mc.mouseHandler.onPress(button, true);
        mc.mouseHandler.onPress(button, false);
        if (shift) controls.key(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        tick(1);
    }

    void scroll(double amount) {
        mc.mouseHandler.onScroll(amount);
        tick(1);
    }

    /** Presses the keys in turn, a tick after each, then lets go of them in reverse and runs a tick. */
    void press(List<String> keys) {
        List<Integer> codes = keys.stream().map(Controls::keyCode).toList();
        for (int code : codes) {
            controls.key(code, true);
            tick(1);
        }
        for (int i = codes.size() - 1; i >= 0; i--) controls.key(codes.get(i), false);
        tick(1);
    }

    /** Presses or lets go of a key, which stays so across lines until let go; then runs a tick. */
    void keyDown(String key, boolean down) {
        controls.key(Controls.keyCode(key), down);
        tick(1);
    }

    /** Escape on the open screen, which closes it when it allows. */
    void escape() {
        controls.escape();
        tick(1);
    }

    /** Runs the game tests whose names start with one of the prefixes, or all of them when none is given. */
    void runGameTests(List<String> prefixes) {
        GameTestRunner.runAll(server, gameTests, name -> prefixes.isEmpty() || prefixes.stream().anyMatch(name::startsWith)).forEach((name, error) ->
                System.out.println((error == null ? "PASS " : "FAIL ") + name + (error == null ? "" : ": " + error)));
        printMessages();
    }

    void close() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.stop();
        mc.disconnect(null);
    }

    private ServerPlayer serverPlayer() {
        return server.getPlayerList().getPlayer(profile.getId());
    }

    private void clientTick() {
        LocalPlayer local = mc.player;
        mc.setPaused(mc.screen != null && mc.screen.isPauseScreen());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (mc.screen != null) mc.screen.tick();
        mc.gameRenderer.pick(1.0F);
        mc.handleKeybinds();
        if (!mc.isPaused()) {
            mc.level.tick(() -> true);
            List<Entity> entities = new ArrayList<>();
            mc.level.entitiesForRendering().forEach(entities::add);
            for (Entity e : entities) if (!e.isRemoved()) {
                if (e.isPassenger()) e.rideTick();
                else e.tick();
            }
            mc.particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        ServerPlayer player = serverPlayer();
        player.setShiftKeyDown(local.isShiftKeyDown());
        player.setSprinting(local.isSprinting());
        player.getInventory().selected = local.getInventory().selected;
        sent = local.position();
    }

    /** What the server sends back about the player beside its packets: its inventory slots and a move the server made itself (teleport). */
    private void follow() {
        ServerPlayer player = serverPlayer();
        if (sent != null && player.position().distanceToSqr(sent) > 0.25) {
            mc.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        }
        sent = player.position();
        Inventory from = player.getInventory();
        Inventory to = mc.player.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            if (!ItemStack.matches(to.getItem(i), from.getItem(i))) to.setItem(i, from.getItem(i).copy());
        }
    }

    private void frame() {
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(mc.getTimer()));
        mc.gameRenderer.render(mc.getTimer(), true);
        mc.gui.render(graphics, mc.getTimer());
        if (mc.screen != null) mc.screen.render(graphics, controls.mouseX(), controls.mouseY(), mc.getTimer().getGameTimeDeltaPartialTick(false));
        mc.getToasts().render(graphics);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(mc.getTimer()));
        lastFrame = List.copyOf(graphics.texts());
        lastDrawn = List.copyOf(graphics.drawn());
    }

    private void printMessages() {
        ServerPlayer player = serverPlayer();
        if (player != printedFor) {
            printedFor = player;
            printed = 0;
        }
        List<ServerPlayer.Message> messages = player.messages();
        for (; printed < messages.size(); printed++) {
            ServerPlayer.Message m = messages.get(printed);
            System.out.println((m.actionBar() ? "[action bar] " : "[chat] ") + m.text().getString());
        }
    }
}
