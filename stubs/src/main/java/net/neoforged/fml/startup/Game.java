// Stand-in for the integrated client's main: loads the mod in the game class loader, opens the title screen and a singleplayer world, and plays it from standard input or lets it run by itself.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.DataGenerator;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;
import net.minecraft.client.Minecraft;

public final class Game {
    private static final String MOD_PACKAGE = "com.dravozo";

    private Game() {}

    /** Plays from standard input, or by itself when the mod opened a world from the title screen (nobody is at the keyboard then); with {@code --data <folder>} runs the mod's data generation into that folder instead. */
    public static void run(String modId, String[] args) throws Exception {
        File gameDirectory = new File("target/run");
        if (System.getProperty("neoforge.configDir") == null) System.setProperty("neoforge.configDir", new File(gameDirectory, "config").getPath());
        Minecraft mc = new Minecraft(gameDirectory);
        Set<Class<?>> gameTests = ModLoading.load(modId, MOD_PACKAGE, Game.class.getClassLoader());
        if (args.length == 2 && args[0].equals("--data")) {
            DataGenerator generator = new DataGenerator(Path.of(args[1]));
            ModLoading.modBus.post(new GatherDataEvent(generator, CompletableFuture.completedFuture(RegistryAccess.BUILTIN),
                    new ExistingFileHelper(false), true, true));
            generator.run();
            return;
        }
        Singleplayer game = new Singleplayer(mc, gameTests);
        if (game.openedFromTitleScreen()) {
            game.runByItself();
        } else {
            System.out.println("Ready: " + Console.USAGE);
            new Console(game).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
        game.close();
    }

    public static Function<String, String> session(String modId) throws Exception {
        File gameDirectory = new File("target/test-run");
        System.setProperty("neoforge.configDir", new File(gameDirectory, "config").getPath());
        Minecraft mc = new Minecraft(gameDirectory);
        Singleplayer game = new Singleplayer(mc, ModLoading.load(modId, MOD_PACKAGE, Game.class.getClassLoader()));
        // As the host's game test server: no natural spawning unless a test turns it on.
        ServerLifecycleHooks.getCurrentServer().getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        return new Console(game)::capture;
    }
}
