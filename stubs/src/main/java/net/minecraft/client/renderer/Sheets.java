// Stand-in for Minecraft's Sheets: render types for atlas sheets.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    private Sheets() {
    }
}
