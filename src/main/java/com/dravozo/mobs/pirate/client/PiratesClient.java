/*
 * Wires the pirate client side: three mob renderers that differ by model name, outfit count,
 * vanilla base texture and arm style, plus a thrown-item renderer for the projectile. It also
 * registers particles and effects through PirateClientFx, shared client extensions and two item
 * properties for both guns, a game-bus interaction listener and three autotest scripts. init must
 * receive the mod event bus before those events fire.
 */
package com.dravozo.mobs.pirate.client;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.mobs.pirate.Pirates;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client wiring: renderers for the three pirate types (and their projectile), item properties
 *  and client extensions for the guns, client effects and autotest scripts. */
public final class PiratesClient {
    /**
     * Holds only static registration code.
     */
    private PiratesClient() {}

    public static void init(IEventBus modBus) {
        PirateClientFx.register();
        modBus.addListener(PiratesClient::registerRenderers);
        modBus.addListener(PirateClientFx::registerParticles);
        modBus.addListener(PiratesClient::clientSetup);
        modBus.addListener(PiratesClient::clientExtensions);
        // Registered on the game bus; every other listener here goes on the mod bus.
        NeoForge.EVENT_BUS.addListener(PirateGunClient::onInteraction);
        AutoTest.addScript(DravoZo.id("pirates"), new PirateAutotest());
        AutoTest.addScript(DravoZo.id("vfx_gun_death"), new GunDeathCheck());
        AutoTest.addScript(DravoZo.id("vfx_weapon_icons"), new WeaponIconCheck());
    }

    private static void clientExtensions(RegisterClientExtensionsEvent event) {
        // One extensions instance for both guns.
        event.registerItem(PirateGunClient.EXTENSIONS,
                new Item[]{(Item) Pirates.FLINTLOCK_PISTOL.get(), (Item) Pirates.MUSKET.get()});
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // vanillaTexture must name a file in assets/minecraft/textures/entity/illager/.
        event.registerEntityRenderer(Pirates.DECKHAND.get(),
                ctx -> new PirateRenderer<>(ctx, "deckhand", 4, "vindicator", true));
        event.registerEntityRenderer(Pirates.GUNNER.get(),
                ctx -> new PirateRenderer<>(ctx, "gunner", 4, "pillager", false));
        event.registerEntityRenderer(Pirates.CAPTAIN.get(),
                ctx -> new PirateRenderer<>(ctx, "captain", 2, "evoker", true));
        event.registerEntityRenderer(Pirates.MUSKET_BALL_ENTITY.get(), ThrownItemRenderer::new);
    }

    private static void clientSetup(FMLClientSetupEvent event) {
        // Defers property registration to the main-thread work queue of client setup.
        event.enqueueWork(() -> {
            // Maps the loaded flag to 1 or 0 for the item model's property.
            ClampedItemPropertyFunction loaded = (stack, level, entity, seed) ->
                    PirateGunClient.loaded(stack, entity) ? 1f : 0f;
            ClampedItemPropertyFunction reload = (stack, level, entity, seed) ->
                    PirateGunClient.reload(stack, entity);
            for (Item gun : new Item[]{(Item) Pirates.FLINTLOCK_PISTOL.get(), (Item) Pirates.MUSKET.get()}) {
                // Each gun gets both properties, sharing the same two function instances.
                ItemProperties.register(gun, DravoZo.id("loaded"), loaded);
                ItemProperties.register(gun, DravoZo.id("reload"), reload);
            }
        });
    }
}
