package com.dravozo.fruits.doru_doru.wax;

import com.dravozo.fruits.doru_doru.DoruBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The state of a {@link WaxBlock}: the voxel mask, the colour, the owner, the
 * melt stage, when it was laid and when it expires.
 *
 * <p>The mask is the whole shape of the body; {@link WaxShapes} builds the
 * shapes from it on demand.
 *
 * <p>Mask, colour, melt stage and cure flag are synced to clients (melt: 0
 * solid, 1 soft, 2 melting); heat, owner, placement time, kind and expiry stay
 * on the server.
 */
public class WaxBlockEntity extends BlockEntity {
    // Melt stages.
    public static final int SOLID = 0;
    /**
     * Melt stages travel to clients as a single byte.
     */
    public static final int SOFT = 1;
    public static final int MELTING = 2;

    // Kinds of body, stored as a byte.
    public static final int KIND_SCULPT = 0;
    /**
     * Stored as a byte, so every kind must stay within -128..127.
     */
    public static final int KIND_WALL = 1;
    public static final int KIND_LANCE = 2;
    public static final int KIND_CANDLE = 3;
    public static final int KIND_CAST = 4;

    /**
     * Defaults to all bits set, the same full mask that maskAt falls back to.
     */
    private long mask = -1L;
    private int color;
    private int melt = SOLID;
    /** Heat value, kept on the server only. */
    private float heat;
    /** {@link WaxOwners} index of whoever laid this; -1 if none. */
    private int owner = -1;
    /** {@code gameTime} when the body was formed — the start of its cure clock. */
    private long placed;
    /** True by default, so a body that was never initialised reads as cured. */
    private boolean cured = true;
    /** What this body <em>is</em> — see the constants above. */
    private int kind = KIND_SCULPT;
    /** {@code gameTime} at which this body expires; 0 means it never does. */
    private long expires;

    public WaxBlockEntity(BlockPos pos, BlockState state) {
        super(DoruBlocks.WAX_BE.get(), pos, state);
    }

    public long mask() { return mask; }
    public int color() { return color; }
    public int melt() { return melt; }
    public float heat() { return heat; }
    public int owner() { return owner; }
    public long placed() { return placed; }
    public boolean cured() { return cured; }
    public int kind() { return kind; }
    public long expires() { return expires; }

    /**
     * Write every field of a brand-new body and mark it dirty, in one place, so
     * the formation paths cannot forget one.
     */
    public void init(long mask, int color, int owner, int kind, long placed, long expires) {
        this.mask = mask;
        // Colour is kept to 0..15; for example 18 becomes 2.
        this.color = color & 0xF;
        this.owner = owner;
        this.kind = kind;
        this.placed = placed;
        this.expires = expires;
        // A new body always starts uncured with zero heat, so its cure clock runs from placed.
        this.cured = false;
        this.melt = SOLID;
        this.heat = 0F;
        setChanged();
    }

    /** Records a change and only dirties the chunk when there actually was one. */
    public void setMask(long mask) {
        if (this.mask != mask) {
            this.mask = mask;
            setChanged();
        }
    }

    public void setColor(int color) {
        if (this.color != (color & 0xF)) {
            this.color = color & 0xF;
            setChanged();
        }
    }

    public void setMelt(int melt) {
        if (this.melt != melt) {
            this.melt = melt;
            setChanged();
        }
    }

    /**
     * Unlike the look setters, heat marks the block entity changed even when the value is the
     * same.
     */
    public void setHeat(float heat) {
        this.heat = heat;
        setChanged();
    }

    public void setCured(boolean cured) {
        if (this.cured != cured) {
            this.cured = cured;
            setChanged();
        }
    }

    /**
     * Always marks the block entity changed, even when the time is unchanged.
     */
    public void setExpires(long expires) {
        this.expires = expires;
        setChanged();
    }

    /**
     * Always marks the block entity changed, even when the owner is unchanged.
     */
    public void setOwner(int owner) {
        this.owner = owner;
        setChanged();
    }

    /**
     * On load, a body that is still warm or already past its expiry is handed
     * to the heat service again.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        // Only on the server: a warm or expired body is handed back to the heat service 20 ticks
        // after loading.
        if (level instanceof ServerLevel server
                && (heat > 0.0F || (expires != 0 && server.getGameTime() >= expires))) {
            WaxHeatService.schedule(server, worldPosition, 20);
        }
    }

    /** Disk keeps everything. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Disk saves use the same short keys as the client sync, so loadAdditional reads them with
        // readLook.
        writeLook(tag);
        tag.putFloat("heat", heat);
        tag.putInt("owner", owner);
        tag.putLong("placed", placed);
        tag.putByte("kind", (byte) kind);
        // Omitted when 0; loading reads the absent key back as 0, meaning no expiry.
        if (expires != 0) tag.putLong("expires", expires);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readLook(tag);
        heat = tag.getFloat("heat");
        // No owner stored: unowned.
        owner = tag.contains("owner") ? tag.getInt("owner") : -1;
        placed = tag.getLong("placed");
        // Absent reads as 0, which is KIND_SCULPT.
        kind = tag.getByte("kind");
        // Absent reads as 0: never expires.
        expires = tag.getLong("expires");
    }

    /**
     * What the client sync carries — just what a client needs to <em>draw</em>
     * the body.
     */
    private void writeLook(CompoundTag tag) {
        tag.putLong("m", mask);
        tag.putByte("c", (byte) color);
        tag.putByte("s", (byte) melt);
        tag.putBoolean("k", cured);
    }

    private void readLook(CompoundTag tag) {
        // A missing mask means a full block.
        mask = tag.contains("m") ? tag.getLong("m") : -1L;
        // Masking with 0xF undoes sign extension from the byte, keeping colour in 0..15.
        color = tag.getByte("c") & 0xF;
        melt = tag.getByte("s");
        // A missing flag reads as cured.
        cured = !tag.contains("k") || tag.getBoolean("k");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // A fresh tag holding only the look fields, so heat, owner, placed, kind and expiry are
        // never sent to clients.
        CompoundTag tag = new CompoundTag();
        writeLook(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet content comes from getUpdateTag, so it carries only the look fields.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readLook(tag);
        rerender();
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        // An empty tag is skipped, because readLook would otherwise reset the body to a full,
        // cured mask.
        if (!tag.isEmpty()) {
            readLook(tag);
            rerender();
        }
    }

    /**
     * On the client, marks this block for redrawing after its look changed,
     * passing the same state as old and new.
     */
    private void rerender() {
        if (level != null && level.isClientSide) {
            BlockState state = getBlockState();
            // Flag 0 and the same old and new state: only a redraw is requested, with no neighbour
            // or state update.
            level.sendBlockUpdated(worldPosition, state, state, 0);
        }
    }
}
