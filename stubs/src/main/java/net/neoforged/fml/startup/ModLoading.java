// Stand-in for FML's mod loading: builds the mod bus, constructs the @Mod classes, registers the subscribers and fires the loading events.
package net.neoforged.fml.startup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

final class ModLoading {
    /** The mod bus and the container of the loaded mod. */
    static IEventBus modBus;
    static ModContainer container;

    private ModLoading() {}

    /** Loads the mod and returns its game test classes (the @GameTestHolder ones and those named in RegisterGameTestsEvent). */
    static Set<Class<?>> load(String modId, String modPackage, ClassLoader loader) throws Exception {
        ModScan scan = ModScan.scan(loader, modPackage.replace('.', '/'));
        modBus = BusBuilder.builder().build();
        container = new ModContainer(modId, modBus);
        List<ModScan.Found> mods = new ArrayList<>(scan.mods);
        mods.sort(Comparator.comparingInt(m -> m.names("dist").size() == 1 ? 1 : 0));
        for (ModScan.Found mod : mods) {
            if (!here(mod.names("dist")) || !modId.equals(mod.get("value", modId))) continue;
            // Only a public constructor taking exactly IEventBus then ModContainer is found here,
            // and any other shape throws NoSuchMethodException; NeoForge's loader also accepts a
            // no-argument constructor or one taking a Dist or FMLModContainer, in any order.
            Class.forName(mod.className(), true, loader).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        }
        for (ModScan.Found sub : scan.subscribers) {
            if (!here(sub.names("value")) || !modId.equals(sub.get("modid", modId))) continue;
            IEventBus bus = sub.names("bus").contains("MOD") ? modBus : NeoForge.EVENT_BUS;
            bus.register(Class.forName(sub.className(), true, loader));
        }
        if (ModList.get().isLoaded("sable")) NeoForge.EVENT_BUS.register(Class.forName("dev.ryanhcode.sable.command.SableCommands", true, loader));
        RegisterEvent.runRegistration(modBus);
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.registry()));
        modBus.post(new RegisterSpawnPlacementsEvent(SpawnPlacements.DATA));
        container.loadConfigs();
        modBus.post(new RegisterPayloadHandlersEvent());
        setup(modBus, new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) ClientLoading.load(modBus);
        RegisterGameTestsEvent tests = new RegisterGameTestsEvent();
        for (ModScan.Found holder : scan.gameTestHolders) tests.register(Class.forName(holder.className(), true, loader));
        modBus.post(tests);
        return tests.getTestClasses();
    }

    private static boolean here(List<String> dists) {
        return dists.isEmpty() || dists.contains(FMLEnvironment.dist.name());
    }

    static void setup(IEventBus modBus, ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }
}
