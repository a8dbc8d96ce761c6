// Stand-in for FML's launcher entry: reads the mod metadata, sets up mixin and the game class loader, then starts the game in it.
package net.neoforged.fml.startup;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Boot {
    private Boot() {}

    public static void main(String[] args) throws Exception {
        Config mods;
        try (InputStream in = Boot.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            mods = new TomlParser().parse(in);
        }
        String modId = mods.<List<Config>>get("mods").get(0).get("modId");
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
        GameLoader loader = new GameLoader(Boot.class.getClassLoader(), MixinServiceStandIn.transformer());
        MixinServiceStandIn.loader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName(Boot.class.getPackageName() + ".Game", true, loader)
                .getMethod("run", String.class, String[].class).invoke(null, modId, args);
    }
}
