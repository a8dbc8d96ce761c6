package com.dravozo.core.poneglyph;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Poneglyph face: the id of the poneglyph carved on this cell, saved with the block and sent to
 * clients.
 */
public class PoneglyphFaceBlockEntity extends BlockEntity
{
    @Nullable
    private ResourceLocation poneglyph;

    public PoneglyphFaceBlockEntity(BlockPos pos, BlockState state)
    {
        super(Poneglyphs.PONEGLYPH_FACE_BE.get(), pos, state);
    }

    /** The poneglyph carved here, or null when the face was never given one. */
    @Nullable
    public ResourceLocation poneglyph()
    {
        return poneglyph;
    }

    public void setPoneglyph(@Nullable ResourceLocation poneglyph)
    {
        this.poneglyph = poneglyph;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        if (poneglyph != null) tag.putString("Poneglyph", poneglyph.toString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        // A missing or unreadable id leaves the face without a poneglyph.
        poneglyph = tag.contains("Poneglyph") ? ResourceLocation.tryParse(tag.getString("Poneglyph")) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
