// Stand-in for Minecraft's MutableComponent: a Component whose style and parts can be changed; translations come from assets/<ns>/lang/en_us.json.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.UnaryOperator;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> lang;
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public Style getStyle() {
        return style;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    /**
     * This replaces the whole style, whereas Minecraft's withStyle(Style) merges the given style
     * over the current one and keeps the fields it leaves unset.
     */
    public MutableComponent withStyle(Style style) {
        return setStyle(style);
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        return setStyle(op.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) {
        return append(Component.literal(s));
    }

    public MutableComponent plainCopy() {
        return new MutableComponent(literal, key, args);
    }

    /** The translation key, or null for literal text. */
    public String key() {
        return key;
    }

    public String getString() {
        StringBuilder sb = new StringBuilder(literal != null ? literal : translate());
        siblings.forEach(s -> sb.append(s.getString()));
        return sb.toString();
    }

    private String translate() {
        String pattern = language().get(key);
        if (pattern == null) return key;
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                Object a = i >= 0 && i < args.length ? args[i] : null;
                rep = a instanceof Component c ? c.getString() : String.valueOf(a);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Unlike the game, which loads its chosen language through the resource manager, translations
     * here come only from en_us.json files under assets on the class path, read once and cached; a
     * key found in two files keeps the value read last.
     */
    static synchronized Map<String, String> language() {
        if (lang == null) {
            lang = new HashMap<>();
            Set<Path> roots = new LinkedHashSet<>();
            for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) roots.add(Path.of(entry));
            try {
                for (URL url : Collections.list(MutableComponent.class.getClassLoader().getResources("assets"))) {
                    String s = url.toString();
                    if (s.startsWith("file:")) roots.add(Path.of(url.toURI()).getParent());
                    else if (s.startsWith("jar:file:")) roots.add(Path.of(new URL(s.substring(4, s.indexOf("!/"))).toURI()));
                }
            } catch (Exception ignored) {
            }
            for (Path root : roots) {
                try {
                    if (Files.isDirectory(root.resolve("assets"))) {
                        try (var dirs = Files.list(root.resolve("assets"))) {
                            for (Path ns : dirs.toList()) {
                                Path file = ns.resolve("lang/en_us.json");
                                if (Files.exists(file)) read(Files.newInputStream(file));
                            }
                        }
                    } else if (Files.isRegularFile(root)) {
                        try (JarFile jar = new JarFile(root.toFile())) {
                            for (var e : Collections.list(jar.entries()))
                                if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) read(jar.getInputStream(e));
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return lang;
    }

    private static void read(InputStream in) throws java.io.IOException {
        try (in) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            json.entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.literal, literal) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, style, siblings);
    }

    /**
     * This gives the display text, while Minecraft's toString prints a debug form of the contents,
     * siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
