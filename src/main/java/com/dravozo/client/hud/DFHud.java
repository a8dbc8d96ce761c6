/*
 * Collects the sprite and texture ids and pixel sizes shared by the HUD pieces and screens, and
 * registers the four HUD layers with NeoForge. registerLayers must be called from the
 * RegisterGuiLayersEvent handler. It places the screen flash above the camera overlays, the
 * shoulder crosshair and charge indicator above the crosshair, and the ability bar above the
 * hotbar. hidden and theme read client config and the client's fruit state each time they are
 * called, so their results follow live changes.
 */
package com.dravozo.client.hud;

import com.dravozo.DravoZo;
import com.dravozo.client.ClientFruitState;
import com.dravozo.client.camera.ShoulderCamera;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitTheme;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** All HUD texture ids and the visual constants shared by its pieces. */
public final class DFHud {
    public static final ResourceLocation BAR = DravoZo.id("hud/ability_bar");
    public static final ResourceLocation BAR_VERTICAL = DravoZo.id("hud/ability_bar_vertical");
    public static final ResourceLocation LOCK = DravoZo.id("hud/lock");
    public static final ResourceLocation SUPPRESSED = DravoZo.id("hud/suppressed");
    public static final ResourceLocation FORM_FRAME = DravoZo.id("hud/form_frame");
    public static final ResourceLocation SLOT = DravoZo.id("screen/slot");
    public static final ResourceLocation PANEL = DravoZo.id("screen/panel");
    /**
     * A full texture path ending in .png, unlike the sprite ids above it.
     */
    public static final ResourceLocation FLASH_TEXTURE = DravoZo.id("textures/misc/screen_flash.png");

    /** Slots drawn by each bar texture. */
    public static final int BAR_TEXTURE_SLOTS = 10;
    /**
     * Equals barLength(BAR_TEXTURE_SLOTS): 2 + 20 × 10 = 202.
     */
    public static final int BAR_TEXTURE_LENGTH = 202;
    /**
     * Width in pixels of the energy bar; FruitInfoScreen scales its fill against it.
     */
    public static final int ENERGY_LENGTH = 142;

    public static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, DravoZo.id("screen_flash"), FlashLayer::render);
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, DravoZo.id("shoulder_crosshair"), ShoulderCamera::renderCrosshair);
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, DravoZo.id("charge_indicator"), ChargeIndicatorLayer::render);
        event.registerAbove(VanillaGuiLayers.HOTBAR, DravoZo.id("ability_bar"), AbilityBarLayer::render);
    }

    /** Whether the HUD-hiding config is set. */
    public static boolean hidden() {
        return CoreClientConfig.HIDE_HUD.get();
    }

    /** Outer length of a bar texture that draws {@code slots} slots. */
    public static int barLength(int slots) {
        // One border pixel at each end plus 20 pixels per slot; zero or negative counts are drawn
        // as one slot, so barLength(0) is 22.
        return 2 + 20 * Math.max(1, slots);
    }

    /** Styling for the player's fruit, or the neutral default. */
    public static FruitTheme theme() {
        DevilFruit fruit = ClientFruitState.fruit();
        // With no fruit, callers get FruitTheme.DEFAULT.
        return fruit != null ? fruit.theme() : FruitTheme.DEFAULT;
    }

    private DFHud() {
    }
}
