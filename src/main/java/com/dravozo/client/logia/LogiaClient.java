/*
 * Connects the logia's client side. register hooks two handlers into ClientFxRegistry: the dash
 * handler starts the trail, sound and local camera response, and the fizzle handler passes players
 * to LogiaRenderState. onState and onHits forward synced changes and melee hits to the player's
 * render state.
 */
package com.dravozo.client.logia;

import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.core.logia.LogiaDash;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.network.FxPayload;
import com.dravozo.core.network.LogiaHitPayload;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Client wiring for the logia: FX handlers and reactions to synced state.
 */
public final class LogiaClient {

    public static void register() {
        ClientFxRegistry.register(LogiaDash.FX, LogiaClient::dash);

        ClientFxRegistry.register(LogiaManager.FIZZLE, (level, entity, p) -> {
            // Fizzle payloads aimed at any non-player entity are ignored.
            if (entity instanceof Player player) LogiaRenderState.fizzle(player);
        });
    }

    /** A player's logia state changed. */
    public static void onState(Player player, LogiaState before, LogiaState after) {
        LogiaRenderState.of(player).observe(player);
    }

    /** Melee landed against someone's logia body. */
    public static void onHits(Player player, List<LogiaHitPayload.Hit> hits) {
        LogiaRenderState.of(player).onHits(player, hits);
    }

    // -- Dash ---------------------------------------------------------------
    //
    // The trail follows the player rather than staying where the dash began.

    private static void dash(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (!(entity instanceof Player player)) return;
        LogiaTheme theme = LogiaThemes.current(player);
        // The payload's extra field carries the dash length in ticks, clamped to at least 1; for
        // example, extra 0 becomes 1, so the trail effect lives 1 + 12 = 13 ticks at most.
        int dashTicks = Math.max(1, p.extra());

        LogiaRenderState.of(player).dashed();

        VfxManager.add(new LogiaDashEffect(player, p.pos(), dashTicks));

        RandomSource r = Fx.random();
        // Played at mid body height, with pitch varied randomly between 0.9 and 1.1.
        SoundDesign.play(p.pos().add(0, player.getBbHeight() * 0.5, 0), theme.dashSound(),
                0.8f, 0.9f + r.nextFloat() * 0.2f);

        // Only the local player's own dash starts client movement and the FOV punch; other
        // players' dashes get just the trail and sound.
        if (player instanceof LocalPlayer local && local == Minecraft.getInstance().player) {
            LogiaMovementClient.dashStarted(local, p.dir(), dashTicks);
            CameraEffects.fovPunch(0.07f);
        }
    }

    private LogiaClient() {}
}
