// Stand-in for a singleplayer game: the title screen, then an integrated server with a flat overworld and the local player joined to it, client and server ticked in turn or by themselves.
package net.neoforged.fml.startup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

final class Singleplayer {
    private static final long SECOND = 1_000_000_000L;
    private final Minecraft mc;
    private final Controls controls;
    private final Set<Class<?>> gameTests;
    private final boolean openedFromTitleScreen;
    private List<GuiGraphics.Text> lastFrame = List.of();
    private List<GuiGraphics.Drawn> lastDrawn = List.of();
    private Vec3 sent;
    private ServerPlayer printedFor;
    private int printed;

    /** Opens the title screen, as the host's client does at start; unless a world was opened from it, starts the launcher's own: a fresh flat survival world, seed 0. */
    Singleplayer(Minecraft mc, Set<Class<?>> gameTests) {
        this.mc = mc;
        this.controls = new Controls(mc);
        this.gameTests = gameTests;
        WorldPresets.bootstrap();
        mc.setScreen(new TitleScreen());
        openedFromTitleScreen = mc.level != null;
        if (!openedFromTitleScreen) {
            mc.createWorldOpenFlows().createFreshLevel("world",
                    new LevelSettings("world", GameType.SURVIVAL, false, Difficulty.NORMAL, true, new GameRules(), WorldDataConfiguration.DEFAULT),
                    new WorldOptions(0L, false, false),
                    registries -> registries.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
                    mc.screen);
        }
        frame();
        printMessages();
    }

    boolean running() {
        return mc.isRunning();
    }

    /** Whether the world was opened from the title screen (by the mod), and not by the launcher. */
    boolean openedFromTitleScreen() {
        return openedFromTitleScreen;
    }

    /** Runs a command as the player, who owns this singleplayer world with cheats on (permission level 4). */
    void command(String command) {
        server().getCommands().performPrefixedCommand(serverPlayer().createCommandSourceStack().withPermission(4), command);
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
            clientTick();
            serverTick();
            frame();
        }
    }

    /**
     * Runs by itself, as the host's game with nobody at the keyboard, until the client stops: server ticks at the server's
     * tick rate (one after another while a tick sprint lasts), client ticks at that rate too, and frames in between as the
     * frame rate limit allows.
     */
    void runByItself() {
        long serverDue = System.nanoTime();
        long clientDue = serverDue;
        long frameDue = serverDue;
        while (mc.isRunning()) {
            IntegratedServer server = mc.getSingleplayerServer();
            long perTick = server == null ? SECOND / 20 : server.tickRateManager().nanosecondsPerTick();
            long now = System.nanoTime();
            if (server != null && (now >= serverDue || server.tickRateManager().isSprinting())) {
                serverDue = server.tickRateManager().checkShouldSprintThisTick() ? now : Math.max(serverDue + perTick, now - SECOND);
                serverTick();
            }
            if (now >= clientDue) {
                clientDue = Math.max(clientDue + perTick, now - SECOND);
                clientTick();
            }
            if (now >= frameDue) {
                frameDue = now + SECOND / mc.options.framerateLimit().get();
                frame();
            }
            boolean sprinting = mc.getSingleplayerServer() != null && mc.getSingleplayerServer().tickRateManager().isSprinting();
            long wait = Math.min(Math.min(serverDue, clientDue), frameDue) - System.nanoTime();
            if (!sprinting && wait > 0) LockSupport.parkNanos(wait);
        }
    }

    void printScreen() {
        System.out.println("screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getName()));
        for (GuiGraphics.Text t : lastFrame) System.out.println("  " + t.x() + "," + t.y() + " " + t.text());
        for (GuiGraphics.Drawn d : lastDrawn) System.out.println("  " + d.x() + "," + d.y() + " " + d.width() + "x" + d.height() + " " + d.kind() + " " + d.id());
        if (mc.level == null) return;
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        System.out.printf("  camera %s at %.2f %.2f %.2f%n", mc.options.getCameraType(), camera.x, camera.y, camera.z);
        for (String e : mc.levelRenderer.renderedEntities()) System.out.println("  drew " + e);
    }

    /** Where the player is on the client and on the server (place, then level), its motion, and whether it stands on the ground; the living entity under the crosshair and its health. */
    void printWhere() {
        ServerPlayer s = serverPlayer();
        LocalPlayer p = mc.player;
        Vec3 v = p.getDeltaMovement();
        System.out.printf("client %.3f %.3f %.3f motion %.3f %.3f %.3f%s; server %.3f %.3f %.3f; health %.1f%n", p.getX(), p.getY(), p.getZ(),
                v.x, v.y, v.z, p.onGround() ? " on ground" : "", s.getX(), s.getY(), s.getZ(), s.getHealth());
        System.out.println("level " + p.level().dimension().location() + " on the client, " + s.level().dimension().location() + " on the server");
        Entity target = mc.crosshairPickEntity == null ? null : s.level().getEntity(mc.crosshairPickEntity.getId());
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
        GameTestRunner.runAll(server(), gameTests, name -> prefixes.isEmpty() || prefixes.stream().anyMatch(name::startsWith)).forEach((name, error) ->
                System.out.println((error == null ? "PASS " : "FAIL ") + name + (error == null ? "" : ": " + error)));
        printMessages();
    }

    /** Leaves the world, when still in one. */
    void close() {
        mc.disconnect(null);
    }

    private IntegratedServer server() {
        if (mc.getSingleplayerServer() == null || mc.player == null) throw new IllegalArgumentException("no world is open");
        return mc.getSingleplayerServer();
    }

    private ServerPlayer serverPlayer() {
        return server().getPlayerList().getPlayer(mc.player.getUUID());
    }

    /** A client tick: the screen, and in a world the keys, the level, its entities and particles; the server player then gets the client's sneaking, sprinting and selected slot. */
    private void clientTick() {
        // As the host's config watcher: a file edited on disk is read again and ModConfigEvent.Reloading fired.
        ModLoading.container.reloadChangedConfigs();
        LocalPlayer local = mc.player;
        mc.setPaused(mc.screen != null && mc.screen.isPauseScreen());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (mc.screen != null) mc.screen.tick();
        if (local != null) {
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
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (local == null || mc.player == null) return;
        ServerPlayer player = serverPlayer();
        player.setShiftKeyDown(local.isShiftKeyDown());
        player.setSprinting(local.isSprinting());
        player.getInventory().selected = local.getInventory().selected;
        sent = local.position();
    }

    /** A server tick, unless the game is paused or no world is open; then what it sent back is followed and printed. */
    private void serverTick() {
        if (mc.getSingleplayerServer() == null) return;
        if (!mc.isPaused()) mc.getSingleplayerServer().tickServer(() -> false);
        if (mc.player == null) return;
        follow();
        printMessages();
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

    /** Draws a frame: the world and the HUD when in one, the screen and the toasts. */
    private void frame() {
        GuiGraphics graphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(mc.getTimer()));
        if (mc.level != null) {
            mc.gameRenderer.render(mc.getTimer(), true);
            mc.gui.render(graphics, mc.getTimer());
        }
        if (mc.screen != null) mc.screen.render(graphics, controls.mouseX(), controls.mouseY(), mc.getTimer().getGameTimeDeltaPartialTick(false));
        mc.getToasts().render(graphics);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(mc.getTimer()));
        lastFrame = List.copyOf(graphics.texts());
        lastDrawn = List.copyOf(graphics.drawn());
        mc.frameDrawn();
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
