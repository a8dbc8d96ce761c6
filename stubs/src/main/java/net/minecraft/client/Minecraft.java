// Stand-in for Minecraft's client: the singleton holding options, window, player, level, screen and the render systems.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private final Window window = new Window();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(0.0F);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final ToastComponent toasts = new ToastComponent();
    private final Tutorial tutorial = new Tutorial();
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private boolean paused;
    private int rightClickDelay;
    private int missTime;
    private final java.util.ArrayDeque<Long> frames = new java.util.ArrayDeque<>();
    private boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        instance = this;
    }

    public static Minecraft getInstance() {
        // Builds a client over the current directory when none exists yet, so this never gives
        // null; vanilla returns the static instance as it stands, null before the client is made.
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    public void setScreen(Screen screen) {
        // The screen is swapped in as given; vanilla setScreen turns a null screen into the title
        // screen when there is no level, or the death screen for a dead player.
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Leaves the world: the connection closes and the integrated server stops. */
    public void disconnect(Screen next) {
        if (connection != null) connection.close();
        if (singleplayerServer != null) singleplayerServer.stop();
        singleplayerServer = null;
        level = null;
        player = null;
        connection = null;
        setScreen(next);
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void execute(Runnable task) {
        // Runs the task at once on the calling thread; vanilla runs it at once only on the render
        // thread and queues it from any other thread.
        task.run();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Counts a frame drawn now; getFps() is the count of those drawn in the last second. */
    public void frameDrawn() {
        frames.add(System.nanoTime());
        getFps();
    }

    /**
     * Counted from the frame timestamps of the last second at each call; vanilla returns an fps
     * value refreshed once a second.
     */
    public int getFps() {
        while (!frames.isEmpty() && frames.peek() < System.nanoTime() - 1_000_000_000L) frames.poll();
        return frames.size();
    }

    public void resizeDisplay() {
        int scale = options.guiScale().get();
        // A nonzero guiScale is used as set: in a 640x480 window, guiScale 4 stays 4 here, while
        // vanilla's Window.calculateScale stops at the largest scale that fits, 2. With 0, the
        // loop below picks that same largest scale, 2.
        if (scale == 0) {
            scale = 1;
            while (window.getWidth() / (scale + 1) >= 320 && window.getHeight() / (scale + 1) >= 240) scale++;
        }
        window.setGuiScale(scale);
        mainRenderTarget.resize(window.getWidth(), window.getHeight(), ON_OSX);
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return textureManager.getAtlas(atlas)::getSprite;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public Entity getCameraEntity() {
        // Always the local player; vanilla returns its own camera entity field, which can be
        // another entity, such as one a spectator views through.
        return player;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        // Only the entity's own glowing counts; vanilla also outlines players for a spectator
        // holding the spectator outlines key.
        return entity.isCurrentlyGlowing();
    }

    /** The keys of a client tick: the perspective key, hotbar, inventory, swap hands, drop, then attack and use (a held use key repeats every 4 ticks), and held attack mines on. */
    public void handleKeybinds() {
        if (rightClickDelay > 0) rightClickDelay--;
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) if (!player.isSpectator()) player.getInventory().selected = i;
        }
        while (options.keyInventory.consumeClick()) setScreen(new InventoryScreen(player));
        while (options.keySwapOffhand.consumeClick()) {
            if (!player.isSpectator()) getConnection().send(server -> server.handlePlayerAction(
                    ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN));
        }
        while (options.keyDrop.consumeClick()) {
            if (!player.isSpectator() && player.drop(Screen.hasControlDown())) player.swing(InteractionHand.MAIN_HAND);
        }
        boolean brokeAtOnce = false;
        if (player.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) ;
            while (options.keyUse.consumeClick()) ;
        } else {
            while (options.keyAttack.consumeClick()) brokeAtOnce |= startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
        }
        if (screen == null && options.keyUse.isDown() && rightClickDelay == 0 && !player.isUsingItem()) startUseItem();
        continueAttack(screen == null && !brokeAtOnce && options.keyAttack.isDown());
        if (missTime > 0) missTime--;
    }

    private boolean startAttack() {
        if (missTime > 0 || hitResult == null) return false;
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        boolean brokeAtOnce = false;
        if (!event.isCanceled()) {
            switch (hitResult.getType()) {
                case ENTITY -> gameMode.attack(player, ((EntityHitResult) hitResult).getEntity());
                case BLOCK -> {
                    BlockHitResult hit = (BlockHitResult) hitResult;
                    if (!level.getBlockState(hit.getBlockPos()).isAir()) {
                        gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
                        brokeAtOnce = level.getBlockState(hit.getBlockPos()).isAir();
                    }
                }
                case MISS -> {
                    // Set to 10 in every game mode; vanilla sets missTime only when
                    // gameMode.hasMissTime() is true, which it is not in creative.
                    missTime = 10;
                    player.resetAttackStrengthTicker();
                }
            }
        }
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        return brokeAtOnce;
    }

    private void continueAttack(boolean leftClick) {
        if (!leftClick) missTime = 0;
        if (missTime > 0 || player.isUsingItem()) return;
        if (leftClick && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !level.getBlockState(hit.getBlockPos()).isAir()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
                return;
            }
            // No block hit particles are spawned while mining goes on; vanilla adds them through
            // the particle engine before the swing.
            if (gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection()) && event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        } else {
            gameMode.stopDestroyBlock();
        }
    }

    /** The use key: for each hand, the entity or block under the crosshair, then the held item itself, until one acts. */
    private void startUseItem() {
        if (gameMode.isDestroying()) return;
        rightClickDelay = 4;
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(hand);
                return;
            }
            ItemStack stack = player.getItemInHand(hand);
            if (hitResult instanceof EntityHitResult hit) {
                // Only interact is tried on an entity; vanilla first tries interactAt with the hit
                // location and falls back to interact when that consumes nothing.
                InteractionResult result = gameMode.interact(player, hit.getEntity(), hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
            } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = gameMode.useItemOn(player, hand, hit);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) player.swing(hand);
                    return;
                }
                if (result == InteractionResult.FAIL) return;
            }
            if (!stack.isEmpty()) {
                InteractionResult result = gameMode.useItem(player, hand);
                if (result.consumesAction()) {
                    if (result.shouldSwing()) player.swing(hand);
                    return;
                }
            }
        }
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }
}
