/*
 * Lists the textures a mesh can be drawn with, each pairing a resource location with a solid flag.
 * SAND_SHEET and SAND_VEIL share one texture and differ only in that flag, and BLOCKS points at
 * the block atlas.
 */
package com.dravozo.client.vfx.render;

import com.dravozo.client.vfx.sprite.VfxSprites;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public enum MeshTex {
    ATLAS(VfxSprites.ATLAS),
    NOISE(VfxSprites.NOISE),
    FLAME_RIBBON(VfxSprites.FLAME_RIBBON),
    LANCE(VfxSprites.LANCE),
    CRACKLE(VfxSprites.CRACKLE),
    SAND_STREAM(VfxSprites.SAND_STREAM),
    SAND_SHEET(VfxSprites.SAND_SHEET, true),
    SAND_VEIL(VfxSprites.SAND_SHEET),
    WAX_STREAM(VfxSprites.WAX_STREAM, true),
    CUT_RIBBON(VfxSprites.CUT_RIBBON),
    BLOCKS(InventoryMenu.BLOCK_ATLAS);

    public final ResourceLocation texture;
    /**
     * True only for SAND_SHEET and WAX_STREAM, because the one-argument constructor passes false.
     */
    public final boolean solid;

    MeshTex(ResourceLocation texture) {
        this(texture, false);
    }

    MeshTex(ResourceLocation texture, boolean solid) {
        this.texture = texture;
        this.solid = solid;
    }
}
