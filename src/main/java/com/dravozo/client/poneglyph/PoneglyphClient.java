package com.dravozo.client.poneglyph;

import com.dravozo.DravoZo;
import com.dravozo.core.poneglyph.PoneglyphItems;
import com.dravozo.core.poneglyph.Poneglyphs;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** The poneglyph client wiring: the desk screen, the glyph particle, the rubbing HUD and glow,
 *  the tooltips, the primer screen and the autotest script. */
public final class PoneglyphClient {

    /**
     * Registration events are listened for on the mod bus, while tick, render and tooltip events
     * go on the NeoForge game bus.
     */
    public static void init(IEventBus modBus) {
        // The cast is needed because the factory receives the menu as its registered type.
        modBus.addListener((RegisterMenuScreensEvent e) ->
                e.register(Poneglyphs.DECIPHER_DESK_MENU.get(),
                        (m, inv, t) -> new DecipherDeskScreen(m, inv, t)));
        // The glyph particle, drawn from its sprite set.
        modBus.addListener((RegisterParticleProvidersEvent e) -> e.registerSpriteSet(
                Poneglyphs.GLYPH_PARTICLE.get(),
                sprites -> (type, level, x, y, z, vx, vy, vz) ->
                        new GlyphParticle(level, x, y, z, vx, vy, vz, sprites)));
        // The rubbing HUD, drawn above the crosshair.
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
                VanillaGuiLayers.CROSSHAIR, DravoZo.id("poneglyph_rub"), RubbingClient::renderHud));
        // RubbingClient.tick runs once per client tick, after that tick's game update.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> RubbingClient.tick());
        // The rubbing glow, rendered after the translucent blocks.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            // This event fires for every render stage, so the glow is drawn in only one of them.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
                RubbingClient.renderGlow(e);
        });
        // Tooltips for the poneglyph items.
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> PoneglyphTooltips.onTooltip(e));
        // Using the primer opens its screen on the client.
        PoneglyphItems.openPrimerScreen = () -> Minecraft.getInstance().setScreen(new PrimerScreen());
        PoneglyphAutotest.register();
    }

    private PoneglyphClient() {}
}
