// Stand-in for Minecraft's MinecraftServer: levels, players, commands and the tick loop.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer implements CommandSource {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("the_nether"));

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private int tickCount;

    private final LevelSettings settings;
    private final WorldOptions options;

    /** A fresh world: a level for each of the dimensions, the settings' game rules and difficulty in force. */
    protected MinecraftServer(LevelSettings settings, WorldOptions options, WorldDimensions dimensions) {
        this.settings = settings;
        this.options = options;
        dimensions.levels().forEach((key, type) -> levels.put(key, new ServerLevel(this, key, type)));
        GameRules.visitGameRuleTypes((key, type) -> copyRule(settings.gameRules(), key));
        for (ServerLevel level : levels.values()) level.setDifficulty(settings.difficulty());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void copyRule(GameRules from, GameRules.Key key) {
        GameRules.Value value = from.getRule(key);
        if (value instanceof GameRules.BooleanValue b) ((GameRules.BooleanValue) getGameRules().getRule(key)).set(b.get(), this);
        else if (value instanceof GameRules.IntegerValue i) ((GameRules.IntegerValue) getGameRules().getRule(key)).set(i.get(), this);
    }

    /** Makes this the current server, registers the commands, loads the levels and posts ServerStartedEvent. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        DataFiles.loadDamageTypes();
        DataFiles.loadStructures();
        advancements.load();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        net.minecraft.world.entity.npc.VillagerTrades.build();
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One server tick: ServerTickEvent.Pre, queued tasks, each level (between LevelTickEvent Pre and Post), ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        tickCount++;
        runTasks();
        for (ServerLevel level : List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    /** Reads the data again through the reload listeners (AddReloadListenerEvent), then sends it to the players (OnDatapackSyncEvent). */
    public void reloadResources() {
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        for (PreparableReloadListener listener : reload.getListeners()) listener.reload(new ClasspathResourceManager("data"), ProfilerFiller.EMPTY);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
    }

    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            r.run();
        }
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var p : new ArrayList<>(playerList.getPlayers())) {
            playerList.remove(p);
        }
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }


    /**
     * Always queues the task until the next runTasks call. In Minecraft, the server runs a task at
     * once when execute is called on the server's own thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public GameType getDefaultGameType() {
        return settings.gameType();
    }

    public WorldOptions worldGenOptions() {
        return options;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public GameRules getGameRules() {
        return overworld().getGameRules();
    }

    public RegistryAccess registryAccess() {
        return overworld().registryAccess();
    }

    public RecipeManager getRecipeManager() {
        return overworld().getRecipeManager();
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        // This stub places the server's command source at the origin. Minecraft places it at the
        // overworld's shared spawn position.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Prints to standard output, whereas Minecraft writes the message to the server log.
        System.out.println(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }
}
