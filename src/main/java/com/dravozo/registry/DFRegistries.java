/*
 * Attaches each of the mod's deferred registers to the mod event bus in one call.
 */
package com.dravozo.registry;

import net.neoforged.bus.api.IEventBus;

/**
 * Single entry point that wires every deferred register to the mod bus.
 */
public final class DFRegistries {

    /**
     * Call once with the mod bus during mod construction, because the Suppliers in these classes
     * resolve only after their register is attached here.
     */
    public static void register(IEventBus modBus) {
        DFDataComponents.COMPONENTS.register(modBus);
        DFBlocks.BLOCKS.register(modBus);
        DFItems.ITEMS.register(modBus);
        DFSounds.SOUNDS.register(modBus);
        DFParticles.PARTICLES.register(modBus);
        DFEntities.ENTITIES.register(modBus);
        DFAttachments.ATTACHMENTS.register(modBus);
        DFMobEffects.EFFECTS.register(modBus);
        DFCreativeTabs.TABS.register(modBus);
        DFLootModifiers.SERIALIZERS.register(modBus);
        DFTriggers.TRIGGERS.register(modBus);
    }

    private DFRegistries() {}
}
