/*
 * Wires mod-bus lifecycle events to the core systems. Common setup initialises Haki combat and
 * physics, freezes the fruit registry, then defers game rule registration. Config loading upgrades
 * each loaded spec, and a reload of a fruit spec re-sends the ability tables. Game test
 * registration gathers the core suites plus each fruit module's own test classes.
 */
package com.dravozo.core;

import com.dravozo.core.config.FruitConfigs;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModules;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.gametest.FrameworkGameTests;
import com.dravozo.core.gametest.GachaGameTests;
import com.dravozo.core.gametest.fixture.DebugZoan;
import com.dravozo.core.haki.HakiCombat;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.rules.DFGameRules;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

/**
 * Mod-bus event handlers for {@code dravozo_core}. {@link #onCommonSetup} enqueues
 * the game rule registration as deferred work.
 */
public final class CoreModEvents {

    private CoreModEvents() {}

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        HakiCombat.init();
        PhysicsWorld.init();
        FruitRegistry.freeze();
        // enqueueWork defers registration to the main thread after the parallel setup phase has
        // finished.
        event.enqueueWork(DFGameRules::register);
    }

    public static void onConfigLoad(ModConfigEvent.Loading event) {
        FruitConfigs.upgrade(event.getConfig().getSpec());
    }

    /** Re-broadcasts the ability tables when a fruit config changes. */
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        // Reloads of specs that are not fruit specs leave the broadcast untouched.
        if (FruitConfigs.isFruitSpec(event.getConfig().getSpec())) {
            CoreEvents.broadcastAbilityTables();
        }
    }

    public static void onRegisterGameTests(RegisterGameTestsEvent event) {
        // The framework suite is registered only when the debug Zoan fixture fruit exists in the
        // registry.
        if (FruitRegistry.get(DebugZoan.ID) != null) event.register(FrameworkGameTests.class);
        event.register(GachaGameTests.class);
        // Each module's gameTests() classes are registered one by one, so a module may add any
        // number of suites.
        for (FruitModule module : FruitModules.all()) {
            for (Class<?> tests : module.gameTests()) {
                event.register(tests);
            }
        }
    }
}
