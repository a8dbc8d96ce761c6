// Stand-in for FML's ModConfig: one config file of a mod, its spec and file name.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(ModConfigSpec spec, ModContainer container, String fileName) {
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public Path getFullPath() {
        return Path.of(System.getProperty("neoforge.configDir", "config")).resolve(fileName);
    }

    /** Reads the file and fires ModConfigEvent.Loading on the mod bus. */
    public void load() {
        spec.load(getFullPath());
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** Re-reads the file after it changed and fires ModConfigEvent.Reloading on the mod bus. */
    public void reload() {
        spec.load(getFullPath());
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }
}
