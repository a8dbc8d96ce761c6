package com.dravozo.core.fruit;

import com.dravozo.DravoZo;

import net.minecraft.resources.ResourceLocation;

/**
 * The HUD look of a fruit: the sprites of its energy gauge, charge meter, and ability
 * selection, the color the fruit name is drawn in, and the accent colors of the HUD.
 */
public record FruitTheme(
        ResourceLocation energyBackground,
        ResourceLocation energyProgress,
        ResourceLocation energyBackgroundVertical,
        ResourceLocation energyProgressVertical,
        ResourceLocation chargeBackground,
        ResourceLocation chargeProgress,
        ResourceLocation selection,
        ResourceLocation activeFrame,
        int nameColor,
        int energyTextColor,
        int masteryColor,
        int maxMasteryColor,
        int costColor,
        int chargeGlowColor) {

    /**
     * The colors repeat the ones sprites() already sets, so DEFAULT keeps the same palette.
     */
    public static final FruitTheme DEFAULT = sprites("")
            .colors(0xFFFFFF, 0xF2E3B3, 0xF2C443, 0xFFD54A, 0xF2E3B3, 0xFFF1C2);

    /**
     * The HUD sprites: bundled defaults under {@code hud/} when {@code folder} is empty,
     * sprites under {@code hud/<folder>/} otherwise.
     */
    public static FruitTheme sprites(String folder) {
        // Folder flame gives sprites such as hud/flame/energy_background. An empty folder gives
        // hud/energy_background.
        String prefix = folder.isEmpty() ? "hud/" : "hud/" + folder + "/";
        return new FruitTheme(
                DravoZo.id(prefix + "energy_background"),
                DravoZo.id(prefix + "energy_progress"),
                DravoZo.id(prefix + "energy_background_vertical"),
                DravoZo.id(prefix + "energy_progress_vertical"),
                DravoZo.id(prefix + "charge_background"),
                DravoZo.id(prefix + "charge_progress"),
                DravoZo.id(prefix + "ability_selection"),
                DravoZo.id(prefix + "ability_active"),
                0xFFFFFF, 0xF2E3B3, 0xF2C443, 0xFFD54A, 0xF2E3B3, 0xFFF1C2);
    }

    /**
     * Returns a copy with all six colors replaced and the sprites kept. Colors are 0xRRGGBB, and
     * nameColor is drawn through TextColor.fromRgb.
     */
    public FruitTheme colors(int name, int energyText, int mastery, int maxMastery, int cost, int chargeGlow) {
        return new FruitTheme(energyBackground, energyProgress, energyBackgroundVertical, energyProgressVertical,
                chargeBackground, chargeProgress, selection, activeFrame, name, energyText, mastery, maxMastery,
                cost, chargeGlow);
    }
}
