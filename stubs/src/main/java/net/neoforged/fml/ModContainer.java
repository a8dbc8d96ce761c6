// Stand-in for FML's ModContainer: a loaded mod with its id, mod bus, config files and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        ModList.get().add(this);
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        configs.add(new ModConfig(spec, this, fileName));
    }

    /** Loads every registered config file in order; the host calls this once the mod is constructed. */
    public void loadConfigs() {
        for (ModConfig config : configs) config.load();
    }

    /** Re-reads every config file changed on disk, firing ModConfigEvent.Reloading for each; the host calls this now and then. */
    public void reloadChangedConfigs() {
        for (ModConfig config : configs) {
            if (config.getSpec().changedOnDisk()) config.reload();
        }
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
    }
}
