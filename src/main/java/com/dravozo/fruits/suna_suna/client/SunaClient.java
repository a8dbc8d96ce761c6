/*
 * Runs Suna's client start-up from init: it registers the client effects, the sand-travel
 * controller and effects, and the Logia theme, hooks quicksand's jump check to the local player's
 * input, defers particle providers to a mod-bus listener, and adds the AutoTest capture scripts.
 */
package com.dravozo.fruits.suna_suna.client;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.logia.LogiaThemes;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.block.QuicksandBlock;
import com.dravozo.fruits.suna_suna.client.dev.SandBlowCheck;
import com.dravozo.fruits.suna_suna.client.dev.SunaAutotest;
import com.dravozo.fruits.suna_suna.client.dev.SunaCapture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;

/**
 * All client-only wiring for Suna is rooted here: effects, sand travel, the Logia theme, particle
 * providers and the dev capture scripts.
 */
public final class SunaClient {
	public static void init(IEventBus modBus) {
		SunaClientFx.register();
		SandTravelClient.register();
		LogiaThemes.register(SunaSuna.ELEMENT, SunaTheme.create());
		// Quicksand asks this whether the local player is holding the jump key.
		QuicksandBlock.jumpHeld = entity -> entity == Minecraft.getInstance().player
				&& ((LocalPlayer) entity).input.jumping;
		// The listener only runs when the bus fires the particle-provider registration event, so
		// no provider exists yet when init returns.
		modBus.addListener(SunaParticleProviders::register);

		AutoTest.addScript(SunaSuna.ID, new SunaAutotest());
		AutoTest.addScript(DravoZo.id("vfx_sand_blows"), new SandBlowCheck());
		AutoTest.addScript(DravoZo.id("vfx_suna"), new SunaCapture(false, null));
		AutoTest.addScript(DravoZo.id("vfx_suna_baseline"), new SunaCapture(true, null));
		AutoTest.addScript(DravoZo.id("vfx_suna_look"), new SunaCapture(false, true, null));
		// Thirteen codes, two scripts each: for spb that is vfx_suna_spb and vfx_suna_look_spb,
		// both passing vfx_spb_ to SunaCapture, giving 26 scripts on top of the five above.
		for (String code : new String[] {"spb", "spt", "ssp", "scl", "sbj", "sgs", "sgr", "sls",
				"sld", "sen", "sts", "ssb", "slg"}) {
			AutoTest.addScript(DravoZo.id("vfx_suna_" + code),
					new SunaCapture(false, "vfx_" + code + "_"));
			AutoTest.addScript(DravoZo.id("vfx_suna_look_" + code),
					new SunaCapture(false, true, "vfx_" + code + "_"));
		}
	}

	private SunaClient() {}
}
