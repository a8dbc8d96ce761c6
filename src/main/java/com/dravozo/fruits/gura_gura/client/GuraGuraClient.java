/*
 * Sets up the client side of the Gura Gura fruit. init registers the client effects, points quake
 * waves at the client's effect settings, and adds mod-bus listeners for particle providers and
 * entity renderers, which run later when those events fire. It also registers the automated test
 * and capture scripts, including one capture per effect code. init must get the mod event bus
 * before that bus posts its registration events, or the listeners will miss them.
 */
package com.dravozo.fruits.gura_gura.client;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.AwakeningCapture;
import com.dravozo.fruits.gura_gura.GuraEntities;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.client.dev.GuraAutotest;
import com.dravozo.fruits.gura_gura.client.dev.GuraCapture;
import com.dravozo.fruits.gura_gura.client.dev.QuakeDeflectCheck;
import com.dravozo.fruits.gura_gura.client.dev.ReplayCheck;
import com.dravozo.fruits.gura_gura.client.particle.GuraParticleProviders;
import com.dravozo.fruits.gura_gura.client.render.QuakeSlashRenderer;
import com.dravozo.fruits.gura_gura.client.render.QuakeWaveRenderer;
import com.dravozo.fruits.gura_gura.entity.QuakeWaveEntity;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class GuraGuraClient {

    public static void init(IEventBus modBus) {
        GuraClientFx.register();
        // Quake waves ask the client's VFX settings whether to use vanilla particles.
        QuakeWaveEntity.vanillaParticles = com.dravozo.client.vfx.VfxSettings::legacy;
        // These listeners only take effect when the bus posts the matching registration events.
        modBus.addListener(GuraParticleProviders::register);
        modBus.addListener(GuraGuraClient::registerRenderers);
        AutoTest.addScript(GuraGura.ID, new GuraAutotest());
        AutoTest.addScript(DravoZo.id("vfx_quake_deflect"), new QuakeDeflectCheck());
        AutoTest.addScript(DravoZo.id("vfx_replay"), new ReplayCheck());

        // Review captures for the Gura effects; the string filters capture
        // prefixes by code.
        AutoTest.addScript(DravoZo.id("vfx_gura"), new GuraCapture(false, null));
        AutoTest.addScript(DravoZo.id("vfx_gura_baseline"), new GuraCapture(true, null));
        // The filter is a comma-separated list of capture prefixes; this one keeps two groups.
        AutoTest.addScript(DravoZo.id("vfx_gura_waves"), new GuraCapture(false, "vfx_gkg_,vfx_gkw_"));

        // The filter here lists four prefixes and combines groups that are also captured one at a
        // time below.
        AutoTest.addScript(DravoZo.id("vfx_gura_fix"),
                new GuraCapture(false, "vfx_gkg_,vfx_gau_,vfx_gsy_,vfx_gkw_"));

        // Awakening captures, with and without the look variant.
        for (boolean sweep : new boolean[]{false, true}) {
            // Both passes register a script, giving vfx_awaken_gura and vfx_awaken_gura_look; they
            // differ only in the sweep flag.
            AutoTest.addScript(
                    DravoZo.id("vfx_awaken_gura" + (sweep ? "_look" : "")),
                    new AwakeningCapture(GuraGura.ID, sweep,
                            new AwakeningCapture.Take(
                                    "vfx_awg_", "gura awakening", GuraFx.AWAKEN,
                                    5.0, 140f, 6f,
                                    64, new int[]{4, 12, 20, 24, 27, 34, 48})));
        }

        // One capture per effect code.
        for (String code : new String[]{"gks", "ggk", "gkb", "gkg", "gau", "gsl", "gsy", "gkw"}) {
            // For example, code "gks" registers vfx_gura_gks, filtered to the prefix "vfx_gks_".
            AutoTest.addScript(DravoZo.id("vfx_gura_" + code),
                    new GuraCapture(false, "vfx_" + code + "_"));
        }
    }

    /**
     * The mod bus calls this once the listener added in init receives the renderer registration
     * event.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(GuraEntities.QUAKE_SLASH.get(), QuakeSlashRenderer::new);
        event.registerEntityRenderer(GuraEntities.QUAKE_WAVE.get(), QuakeWaveRenderer::new);
    }

    /**
     * The constructor is private because the class only holds static setup.
     */
    private GuraGuraClient() {
    }
}
