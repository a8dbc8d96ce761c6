// Stand-in for the integrated client's main: loads the mod in the game class loader, opens a singleplayer world and plays it from standard input.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import net.minecraft.client.Minecraft;

public final class Game {
    private static final String MOD_PACKAGE = "com.dravozo";

    private Game() {}

    public static void run(String modId, String[] args) throws Exception {
        File gameDirectory = new File("target/run");
        if (System.getProperty("neoforge.configDir") == null) System.setProperty("neoforge.configDir", new File(gameDirectory, "config").getPath());
        Minecraft mc = new Minecraft(gameDirectory);
        Set<Class<?>> gameTests = ModLoading.load(modId, MOD_PACKAGE, Game.class.getClassLoader());
        Singleplayer game = new Singleplayer(mc, gameTests);
        System.out.println("Ready: /command, key <mapping> [ticks], use [ticks], tick [n], screen, esc, gametest");
        new Console(game).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        game.close();
    }
}
