// Stand-in for NeoForge's RegisterEvent: the registration pass, fired on the mod bus once per registry.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForgeMod;

public class RegisterEvent extends Event {
    /** Registries created first, in this order; the rest follow in the order their registers were attached. */
    private static final List<String> FIRST = List.of("sound_event", "fluid", "attribute", "mob_effect", "block",
            "data_component_type", "entity_type", "armor_material", "item");
    private static final Map<IEventBus, Set<ResourceKey<? extends Registry<?>>>> KEYS = new IdentityHashMap<>();

    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    static synchronized void track(IEventBus bus, DeferredRegister<?> register) {
        KEYS.computeIfAbsent(bus, b -> new LinkedHashSet<>()).add(register.getRegistryKey());
    }

    /** Runs the registration pass on a mod bus: one RegisterEvent per registry that has deferred entries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runRegistration(IEventBus modBus) {
        NeoForgeMod.attach(modBus);
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        Set<ResourceKey<? extends Registry<?>>> keys;
        synchronized (RegisterEvent.class) {
            keys = new LinkedHashSet<>(KEYS.getOrDefault(modBus, Set.of()));
        }
        for (String path : FIRST) {
            for (ResourceKey<? extends Registry<?>> k : keys) {
                if (k.location().getPath().equals(path) && k.location().getNamespace().equals("minecraft")) order.add(k);
            }
        }
        for (ResourceKey<? extends Registry<?>> k : keys) if (!order.contains(k)) order.add(k);
        // Only registries that a DeferredRegister was attached for on this bus get an event;
        // NeoForge fires one for every registry, so a listener added straight to the bus for any
        // other registry never runs here.
        for (ResourceKey<? extends Registry<?>> k : order) modBus.post(new RegisterEvent(k, BuiltInRegistries.registry((ResourceKey) k)));
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation id, Supplier<T> value) {
        if (key.equals(registryKey)) Registry.register((Registry<T>) registry, id, value.get());
    }

    void alias(ResourceLocation from, ResourceLocation to) {
        registry.addAlias(from, to);
    }
}
