package com.dravozo.core.world;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.physics.PhysicsConfig;

/**
 * Per-cast caps on world damage so one ability can't flatten the world (and the server).
 * Exhaustion just stops further breaking.
 */
public final class CastBudget {
    /**
     * Counts may start at zero or below, in which case every take fails at once.
     */
    private int blocks;
    private int debris;
    /** Structure voxel budget; negative until first use, then sized from config. */
    private int structureBlocks = -1;

    public CastBudget(int blocks, int debris) {
        this.blocks = blocks;
        this.debris = debris;
    }

    public static CastBudget fromConfig() {
        return new CastBudget(CoreConfig.MAX_BLOCKS_PER_CAST.get(), CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get());
    }

    /** Take one block from the budget. Returns false once exhausted. */
    public boolean takeBlock() {
        if (blocks <= 0)
            return false;
        blocks--;
        return true;
    }

    /** Take one debris entity from the budget. Returns false once exhausted. */
    public boolean takeDebris() {
        if (debris <= 0)
            return false;
        debris--;
        return true;
    }

    /** Spend one voxel of the structure share. First call lazily sizes it from config. */
    public boolean takeStructureBlock() {
        // A config value below zero keeps the field negative. It is then re-read on every call,
        // and every call fails.
        if (structureBlocks < 0) structureBlocks = PhysicsConfig.MAX_BLOCKS_PER_CAST.get();
        if (structureBlocks <= 0) return false;
        structureBlocks--;
        return true;
    }

    /** Make sure at least {@code n} blocks remain. */
    public void atLeast(int n) {
        // Only raises the remaining count, never lowers it.
        blocks = Math.max(blocks, n);
    }

    public boolean hasBlocks() {
        return blocks > 0;
    }
}
