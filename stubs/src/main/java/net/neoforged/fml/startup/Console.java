// Stand-in for the player at the keyboard: turns lines of standard input into commands, held keys and ticks.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Console {
    static final String USAGE = "/command, key <mapping...> [ticks], use [ticks], turn <yaw> <pitch>, tick [n], mouse <x> <y>, click [left|right|middle] [shift], scroll <n>, press <key...>, down <key>, up <key>, screen, where, esc, respawn, gametest [prefix...], run";

    private final Singleplayer game;

    Console(Singleplayer game) {
        this.game = game;
    }

    /** Runs one line and returns what it printed. */
    String capture(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            handle(line);
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Runs the lines until they end or the client stops. */
    void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = game.running() ? in.readLine() : null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                handle(line);
            } catch (IllegalArgumentException e) {
                System.out.println("! " + line + ": " + e.getMessage());
            } catch (RuntimeException e) {
                System.out.println("! " + line + ": " + e);
                e.printStackTrace();
            }
        }
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            game.command(line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "key" -> key(words);
            case "use" -> game.hold(List.of("key.use"), count(words, 1));
            case "turn" -> game.turn(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            case "respawn" -> game.respawn();
            case "tick" -> game.tick(count(words, 1));
            case "mouse" -> game.mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "click" -> game.click(button(words.length > 1 ? words[1] : "left"), List.of(words).contains("shift"));
            case "scroll" -> game.scroll(Double.parseDouble(words[1]));
            case "press" -> game.press(List.of(words).subList(1, words.length));
            case "down", "up" -> game.keyDown(words[1], words[0].equals("down"));
            case "screen" -> game.printScreen();
            case "where" -> game.printWhere();
            case "esc" -> game.escape();
            case "gametest" -> game.runGameTests(List.of(words).subList(1, words.length));
            case "run" -> game.runByItself();
            default -> System.out.println("? " + line + " (" + USAGE + ")");
        }
    }

    /** {@code key <mapping> [<mapping>...] [ticks]}: the mappings are held together. */
    private void key(String[] words) {
        boolean counted = words.length > 2 && words[words.length - 1].matches("\\d+");
        List<String> names = List.of(words).subList(1, counted ? words.length - 1 : words.length);
        if (names.isEmpty()) throw new IllegalArgumentException("key <mapping...> [ticks]");
        game.hold(names, counted ? Integer.parseInt(words[words.length - 1]) : 1);
    }

    private static int button(String name) {
        return switch (name) {
            case "left", "shift" -> 0;
            case "right" -> 1;
            case "middle" -> 2;
            default -> throw new IllegalArgumentException("no mouse button " + name);
        };
    }

    private static int count(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 1;
    }
}
