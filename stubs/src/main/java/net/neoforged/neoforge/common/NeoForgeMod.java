// Stand-in for NeoForge's own mod: its creative-flight attribute, created in the first registration pass.
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NeoForgeMod {
    private static final ResourceKey<Registry<Attribute>> ATTRIBUTE_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("attribute"));
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ATTRIBUTE_KEY, "neoforge");
    private static boolean attached;

    /** Above zero, a player may fly as in creative mode. */
    public static final DeferredHolder<Attribute, Attribute> CREATIVE_FLIGHT = ATTRIBUTES.register("creative_flight",
            () -> new RangedAttribute("neoforge.creative_flight", 0.0, 0.0, 1.0));

    private NeoForgeMod() {}

    /** Joins NeoForge's own entries to the first mod bus that runs a registration pass. */
    public static synchronized void attach(IEventBus modBus) {
        if (attached) return;
        attached = true;
        ATTRIBUTES.register(modBus);
    }
}
