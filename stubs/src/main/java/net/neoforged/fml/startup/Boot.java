// Stand-in for FML's launcher entry: reads the mod metadata, sets up mixin and the game class loader, then starts the game in it.
package net.neoforged.fml.startup;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Boot {
    private Boot() {}

    private static String modId;
    private static GameLoader loader;

    public static void main(String[] args) throws Exception {
        game().getMethod("run", String.class, String[].class).invoke(null, modId, args);
    }

    /** A game started in this process, driven line by line as on standard input: each call returns what the line printed. */
    @SuppressWarnings("unchecked")
    public static Function<String, String> session() throws Exception {
        return (Function<String, String>) game().getMethod("session", String.class).invoke(null, modId);
    }

    private static synchronized Class<?> game() throws Exception {
        if (loader == null) load();
        return Class.forName(Boot.class.getPackageName() + ".Game", true, loader);
    }

    private static void load() throws Exception {
        Config mods;
        try (InputStream in = Boot.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            mods = new TomlParser().parse(in);
        }
        modId = mods.<List<Config>>get("mods").get(0).get("modId");
        // Mixin logs through log4j-api, which has no implementation here; its simple logger keeps quiet below errors.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (Config mixin : mods.<List<Config>>getOrElse("mixins", List.of())) Mixins.addConfiguration(mixin.get("config"));
        // No launcher moves mixin through its phases here; the configs are selected when DEFAULT is reached.
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader = new GameLoader(Boot.class.getClassLoader(), MixinServiceStandIn.transformer());
        MixinServiceStandIn.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
    }
}
