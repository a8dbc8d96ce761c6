// Stand-in for Minecraft's BlockModel: the block/item model file's settings the datagen names.
package net.minecraft.client.renderer.block.model;

public class BlockModel {
    public enum GuiLight {
        FRONT, SIDE
    }
}
