/*
 * Wires up the mod when the loader constructs it: the constructor gets the mod event bus and
 * container and runs everything in order. It registers the registries, four config specs, the
 * built-in fruit modules and the pirate and poneglyph features. It then adds mod-bus listeners for
 * networking, common setup, config load and reload, game tests and data generation. The static
 * id() helper places a path in the mod's namespace.
 */
package com.dravozo;

import com.dravozo.core.CoreModEvents;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fruit.FruitModuleContext;
import com.dravozo.core.haki.HakiConfig;
import com.dravozo.core.network.DFNetwork;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.datagen.DFDataGen;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.registry.DFRegistries;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Devil Fruits mod entry point: registries, configs, fruit modules and mod-bus listeners.
 */
@Mod(DravoZo.MODID)
public final class DravoZo {
    public static final String MODID = "dravozo";
    public static final Logger LOGGER = LogUtils.getLogger();

    public DravoZo(IEventBus modBus, ModContainer container) {
        DFRegistries.register(modBus);

        container.registerConfig(ModConfig.Type.COMMON, CoreConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, CoreClientConfig.SPEC);
        // The Haki and physics specs pass their own file names, so they get separate common files
        // instead of colliding with CoreConfig's default common file.
        container.registerConfig(ModConfig.Type.COMMON, HakiConfig.SPEC, "dravozo-haki-common.toml");
        container.registerConfig(ModConfig.Type.COMMON, PhysicsConfig.SPEC, "dravozo-sable-common.toml");

        // The context carries this same bus and container on to each fruit module that
        // BuiltinFruits adds.
        BuiltinFruits.register(new FruitModuleContext(modBus, container));

        Pirates.init(modBus, container);
        Poneglyphs.init(modBus, container);

        modBus.addListener(DFNetwork::register);
        modBus.addListener(CoreModEvents::onCommonSetup);
        modBus.addListener(CoreModEvents::onConfigLoad);
        modBus.addListener(CoreModEvents::onConfigReload);
        modBus.addListener(CoreModEvents::onRegisterGameTests);

        modBus.addListener(DFDataGen::gather);
    }

    /**
     * Builds an id in this mod's namespace, e.g. id("ability") gives dravozo:ability.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
