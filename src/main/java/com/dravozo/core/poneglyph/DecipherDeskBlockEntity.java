/*
 * Holds the desk's three one-item slots and the UUID of the player reading at it, and keeps the
 * block's state properties in line with both. Every container change goes through the overridden
 * setChanged to changed(), which marks the entity dirty and recomputes SHEET, BOOK and ACTIVE, and
 * setReader triggers the same recompute. The block calls busyFor before opening the menu and drops
 * items() when it is removed. Only the items are saved and sent to clients; the reader lives only
 * in memory.
 */
package com.dravozo.core.poneglyph;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decipher desk: three single-item slots (encrypted, primer, deciphered) and a lock so only one reader works at the
 * desk at a time.
 */
public class DecipherDeskBlockEntity extends BlockEntity
{
    public static final int INPUT = 0;
    public static final int PRIMER = 1;
    public static final int OUTPUT = 2;

    private final SimpleContainer items = new SimpleContainer(3)
    {
        @Override
        public void setChanged()
        {
            super.setChanged();
            // Routes every container modification into the blockstate update as well as the
            // container's own bookkeeping.
            DecipherDeskBlockEntity.this.changed();
        }

        @Override
        public int getMaxStackSize()
        {
            // Each slot holds at most one item.
            return 1;
        }
    };

    /** Server-only: who is working on the desk right now (menu-open lock). */
    @Nullable
    private UUID reader;

    public DecipherDeskBlockEntity(BlockPos pos, BlockState state)
    {
        super(Poneglyphs.DECIPHER_DESK_BE.get(), pos, state);
    }

    public SimpleContainer items()
    {
        return items;
    }

    /** Busy only while the recorded reader still has this desk's menu open; a stale reader is cleared. */
    public boolean busyFor(ServerPlayer player)
    {
        // Not busy when no reader is recorded, when the asking player is that reader, or when
        // there is no server to look the reader up on.
        if (reader == null || reader.equals(player.getUUID()) || level == null || level.getServer() == null) return false;

        ServerPlayer other = level.getServer().getPlayerList().getPlayer(reader);
        // The lock holds only while the reader is online and their open menu is a desk menu bound
        // to this exact entity.
        if (other != null && other.containerMenu instanceof DecipherDeskMenu menu && menu.desk() == this)
        {
            return true;
        }

        // The recorded reader has left or is in another menu, so the record is dropped and the
        // next call returns false at once.
        reader = null;
        return false;
    }

    public void setReader(@Nullable UUID uuid)
    {
        reader = uuid;
        updateState();
    }

    private void changed()
    {
        setChanged();
        updateState();
    }

    /** Mirrors the slot contents and the reader onto the blockstate. */
    private void updateState()
    {
        // Only the server writes the state; clients receive it through the block update.
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        if (!state.hasProperty(DecipherDeskBlock.SHEET)) return; // no longer a desk state
        // An encrypted input takes precedence: when both the input and output slots are filled,
        // the board shows ENCRYPTED.
        DecipherDeskBlock.Sheet sheet = !items.getItem(INPUT).isEmpty() ? DecipherDeskBlock.Sheet.ENCRYPTED
            : !items.getItem(OUTPUT).isEmpty() ? DecipherDeskBlock.Sheet.DECIPHERED
            : DecipherDeskBlock.Sheet.NONE;
        BlockState updated = state
            .setValue(DecipherDeskBlock.SHEET, sheet)
            .setValue(DecipherDeskBlock.BOOK, !items.getItem(PRIMER).isEmpty())
            .setValue(DecipherDeskBlock.ACTIVE, reader != null);
        // setValue returns the same instance when nothing changes, so the identity check skips
        // redundant block updates; UPDATE_CLIENTS sends the new state to clients.
        if (updated != state) level.setBlock(worldPosition, updated, Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        // The true flag writes the item list even when every slot is empty.
        ContainerHelper.saveAllItems(tag, items.getItems(), true, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.loadAdditional(tag, registries);
        // Slots are cleared first because loadAllItems fills only the slots listed in the tag, so
        // an item removed elsewhere would otherwise linger.
        items.getItems().replaceAll(s -> ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items.getItems(), registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        CompoundTag tag = new CompoundTag();
        // Clients get the same item list as the saved data, which includes empty slots, so their
        // copy empties too.
        ContainerHelper.saveAllItems(tag, items.getItems(), true, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        // The packet is built from getUpdateTag, so clients receive only the slot contents.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
