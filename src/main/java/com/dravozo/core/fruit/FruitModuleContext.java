package com.dravozo.core.fruit;

import com.dravozo.core.config.FruitConfigs;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

/**
 * What a {@link FruitModule} receives: the buses it may subscribe to, and registration helpers
 * for the fruit definition, its typed config, and its client config.
 */
public record FruitModuleContext(IEventBus modBus, ModContainer container) {

    /** Registers the fruit definition and its typed config (abilities register with it). */
    public DevilFruit registerFruit(DevilFruit fruit) {
        // The registry goes first. It throws on a frozen registry or a duplicate id, so no config
        // is registered for a rejected fruit.
        FruitRegistry.register(fruit);
        FruitConfigs.register(fruit, container);
        return fruit;
    }

    /**
     * Registers a client config for this module's fruit, in a file named
     * {@code <modid>-<fruit path>-client.toml}.
     */
    public void registerClientConfig(ResourceLocation fruitId, ModConfigSpec spec) {
        // Slashes in the path become dashes. Mod id mymod and fruit path flame/base give
        // mymod-flame-base-client.toml.
        container.registerConfig(ModConfig.Type.CLIENT, spec,
                container.getModId() + "-" + fruitId.getPath().replace('/', '-') + "-client.toml");
    }

    /** The game event bus. */
    public IEventBus gameBus() {
        return NeoForge.EVENT_BUS;
    }
}
