/*
 * Draws the Bomu HUD around the screen centre each frame for a local player who is a Bomu user: a
 * pulsing armed-fist icon with a whole-second countdown, a three-tier self-destruct ring, and a
 * rising absorb icon that fades. State carries between frames in two static timestamps. absorbed()
 * stamps the absorb time, and render records when the armed flag was first seen so the countdown
 * is measured from it.
 */
package com.dravozo.fruits.bomu_bomu.client;

import com.dravozo.DravoZo;
import com.dravozo.core.form.FormFlags;
import com.dravozo.fruits.bomu_bomu.BomuAbilities;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Bomu power HUD: armed-fist indicator + detonation countdown, the
 * self-destruct ring that fills through its three tiers as you hold it, and
 * the brief "absorbed" flash. Assets live under {@code hud/bomu_bomu/}.
 */
final class BomuHud {
    private static final ResourceLocation ARMED = DravoZo.id("hud/bomu_bomu/armed_fist");
    private static final ResourceLocation ABSORBED = DravoZo.id("hud/bomu_bomu/absorbed");
    private static final ResourceLocation RING =
            DravoZo.id("hud/bomu_bomu/sd_ring_background");
    private static final ResourceLocation[] RING_TIERS = {
            DravoZo.id("hud/bomu_bomu/sd_ring_1"),
            DravoZo.id("hud/bomu_bomu/sd_ring_2"),
            DravoZo.id("hud/bomu_bomu/sd_ring_3")
    };

    /**
     * Starts far in the past so the flash test fails until absorbed() runs.
     */
    private static long absorbedAt = -1000L;
    /**
     * Holds -1 while the player is not armed.
     */
    private static long armedSince = -1L;

    private BomuHud() {}

    /** Records the game time of an absorb so the flash can play. */
    static void absorbed() {
        Minecraft mc = Minecraft.getInstance();
        absorbedAt = mc.level != null ? mc.level.getGameTime() : 0L;
    }

    static void render(GuiGraphics guiGraphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null
                || !BomuBomu.isUser(player)) {
            armedSince = -1L;
            return;
        }
        long now = mc.level.getGameTime();
        // The armed start time is still tracked while the HUD is hidden, so the countdown stays
        // correct if the HUD returns during an arm.
        if (mc.options.hideGui) {
            if (!FormFlags.has(player, BomuBomu.ID, BomuBomu.ARMED)) {
                armedSince = -1L;
            } else if (armedSince < 0) {
                armedSince = now;
            }
            return;
        }
        float partial = delta.getGameTimeDeltaPartialTick(false);
        int cx = guiGraphics.guiWidth() / 2;
        int cy = guiGraphics.guiHeight() / 2;
        RenderSystem.enableBlend();

        // Armed-fist indicator + tiny countdown.
        if (FormFlags.has(player, BomuBomu.ID, BomuBomu.ARMED)) {
            if (armedSince < 0) {
                armedSince = now;
            }
            double seconds = BomuAbilities.PUNCH.config().extra("armSeconds");
            double totalTicks = seconds * 20.0;
            // Arm time minus ticks elapsed, floored at zero. With armSeconds 3 there are 60 ticks.
            // After 25 ticks, 35 remain, shown as ceil(1.75) = 2.
            float remaining = (float) Math.max(0, totalTicks - (now - armedSince));
            float pulse = 0.75f + 0.25f * Mth.sin((now + partial) * 0.63f);
            guiGraphics.setColor(1f, 1f, 1f, pulse);
            guiGraphics.blitSprite(ARMED, cx - 34, cy - 8, 16, 16);
            guiGraphics.setColor(1f, 1f, 1f, 1f);
            String text = String.format("%.0f", Math.ceil(remaining / 20.0f));
            guiGraphics.drawString(mc.font, text,
                    cx - 34 + 8 - mc.font.width(text) / 2, cy + 9, 0xFFC890, true);
        } else {
            armedSince = -1L;
        }

        // Self-destruct ring: tiers light up as the hold progresses.
        float holdAnim = BomuClientEvents.selfDestructProgress(partial);
        if (holdAnim >= 0f) {
            guiGraphics.blitSprite(RING, cx - 16, cy - 16, 32, 32);
            double tier1 = BomuAbilities.SELF_DESTRUCT.config().extra("tier1");
            double tier2 = BomuAbilities.SELF_DESTRUCT.config().extra("tier2");
            // Each tier maps the hold progress into its own span: [0, tier1], [tier1, tier2] or
            // [tier2, 1], clamped to 0..1. Divisors are floored at 0.001 so equal bounds cannot
            // divide by zero. With tier1 0.3, tier2 0.7 and a hold of 0.5, the result is {1, 0.5,
            // 0}.
            float[] lit = {
                    (float) Mth.clamp(holdAnim / Math.max(0.001, tier1), 0, 1),
                    (float) Mth.clamp((holdAnim - tier1) / Math.max(0.001, tier2 - tier1), 0, 1),
                    (float) Mth.clamp((holdAnim - tier2) / Math.max(0.001, 1.0 - tier2), 0, 1)
            };
            for (int i = 0; i < 3; i++) {
                if (lit[i] > 0f) {
                    // A full tier is opaque, and a partial one ranges from 0.25 to 0.75 alpha.
                    float a = lit[i] >= 1f ? 1f : 0.25f + 0.5f * lit[i];
                    guiGraphics.setColor(1f, 1f, 1f, a);
                    guiGraphics.blitSprite(RING_TIERS[i], cx - 16, cy - 16, 32, 32);
                }
            }
            guiGraphics.setColor(1f, 1f, 1f, 1f);
        }

        // Brief absorb flash.
        float flash = (now - absorbedAt) + partial;
        if (flash < 24f) {
            // Fades in over 4 ticks and out over the next 20. Alpha is 0.5 at tick 2 and again at
            // tick 14, then scaled by 0.9. The icon rises one pixel every four ticks.
            float a = flash < 4f ? flash / 4f : 1f - (flash - 4f) / 20f;
            guiGraphics.setColor(1f, 1f, 1f, Mth.clamp(a, 0f, 1f) * 0.9f);
            guiGraphics.blitSprite(ABSORBED, cx + 12, cy - 18 - (int) (flash * 0.25f), 11, 11);
            guiGraphics.setColor(1f, 1f, 1f, 1f);
        }
        RenderSystem.disableBlend();
    }
}
