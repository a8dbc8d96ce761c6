package com.dravozo.fruits.kilo_kilo.client.vfx;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Block-break cracks on the ground, without destroying a block.
 *
 * <p>Each crack is drawn through {@code LevelRenderer#destroyBlockProgress} under
 * its own id. Its stage decays linearly over its life, and the renderer is only
 * told when the shown stage changes. A crack whose life is over, or whose block
 * has turned to air, is cleared and dropped.
 */
public final class GroundCracks {

    /** Cracks tracked at once. The oldest is dropped when it is exceeded. */
    private static final int MAX = 128;

    private static final class Crack {
        final int id;
        float stage;
        int life;
        int age;
        /**
         * -1 is never a pushed stage, so the first tick always sends one.
         */
        int shown = -1;

        Crack(int id) {
            this.id = id;
        }
    }

    /**
     * Crack ids are handed out counting down from far below zero.
     * {@code destroyBlockProgress} uses the id as the key of one slot, so a crack
     * sharing the id of a real entity would overwrite that entity's break progress.
     */
    private static int nextId = -1258291200;

    /**
     * Insertion order makes the first entry the oldest crack. Refreshing an existing crack does
     * not move it.
     */
    private static final Map<BlockPos, Crack> ACTIVE = new LinkedHashMap<>();

    /**
     * Crack the block at {@code pos}. A new crack replaces one already there only
     * if it is at least as strong as what that one currently shows.
     */
    public static void crack(ClientLevel level, BlockPos pos, float stage, int life) {
        // Cracks weaker than half a stage, and cracks on air, are never tracked.
        if (level.getBlockState(pos).isAir() || stage < 0.5f) return;

        Crack crack = ACTIVE.get(pos);
        if (crack == null) {
            if (ACTIVE.size() >= MAX) {
                var it = ACTIVE.entrySet().iterator();
                Crack oldest = it.next().getValue();
                // A stage of -1 clears whatever this id shows, so the position passed is not
                // needed.
                Minecraft.getInstance().levelRenderer.destroyBlockProgress(oldest.id, BlockPos.ZERO, -1);
                it.remove();
            }
            // Keyed by an immutable copy because patch passes one MutableBlockPos that it keeps
            // moving. A moving key would break the map.
            ACTIVE.put(pos.immutable(), crack = new Crack(nextId--));
        }
        // The displayed stage decays with the crack's own age, so "stronger"
        // has to be measured from where it actually sits, not from what it was set to.
        float shown = crack.life > 0 ? crack.stage * (1f - crack.age / (float) crack.life) : 0f;
        if (stage >= shown) {
            // Stage 9 is the last break stage.
            crack.stage = Math.min(9f, stage);
            crack.life = life;
            crack.age = 0;
        }
    }

    /**
     * Crack a patch of ground around an impact. Each column gets its own ragged
     * edge, its own strength and its own life, so the patch is not a clean circle.
     *
     * @param reach the patch radius, which picks how many columns are touched
     * @param stage the crack stage at the centre, falling off with range
     * @param life  ticks each crack lives, with a little spread
     * @param seed  seeds the spread, so different impacts crack differently
     */
    public static void patch(ClientLevel level, double x, double y, double z,
                             double reach, float stage, int life, long seed) {
        var r = RandomSource.create(seed);
        int span = Mth.ceil(reach);
        var p = new BlockPos.MutableBlockPos();
        for (int dx = -span; dx <= span; dx++)
            for (int dz = -span; dz <= span; dz++) {
                // Distance from the impact point to the column centre, within the impact's block.
                // x 10.3 puts column dx 0 at 0.2 away.
                double d = Math.sqrt((dx + 0.5 - (x - Math.floor(x))) * (dx + 0.5 - (x - Math.floor(x)))
                        + (dz + 0.5 - (z - Math.floor(z))) * (dz + 0.5 - (z - Math.floor(z))));
                // A ragged radius, so the patch never draws a circle around the impact.
                double edge = reach * (0.7 + 0.5 * r.nextDouble());
                if (d > edge) continue;
                // y - 0.2 picks the block the impact rests on, not the air above it.
                p.set(Mth.floor(x) + dx, Mth.floor(y - 0.2), Mth.floor(z) + dz);
                // Example: stage 5 at the centre column gives 3.75 to 5.5, falling toward zero at
                // the ragged edge.
                float s = (float) (stage * (1 - d / (edge + 0.5)) * (0.75 + 0.35 * r.nextDouble()));
                crack(level, p, s, (int) (life * (0.7 + 0.5 * r.nextDouble())));
            }
    }

    /** Age every crack and push only where the shown stage changed. */
    static void tick(ClientLevel level) {
        var it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Crack c = e.getValue();
            c.age++;

            // Linear decay over the crack's life; -1 once it is over.
            int now = c.age >= c.life ? -1
                    : Mth.floor(c.stage * (1f - c.age / (float) c.life) + 0.5f);
            // Expired cracks and cracks whose block is now air are cleared and dropped.
            if (now < 0 || level.getBlockState(e.getKey()).isAir()) {
                Minecraft.getInstance().levelRenderer.destroyBlockProgress(c.id, e.getKey(), -1);
                // Removal goes through the iterator so the loop over ACTIVE stays valid.
                it.remove();
            } else if (now != c.shown) {
                c.shown = now;
                Minecraft.getInstance().levelRenderer.destroyBlockProgress(c.id, e.getKey(), Math.min(9, now));
            }
        }
    }

    /** Ticks the cracks in the current level; forgets them all when there is none. */
    public static void tickAll() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // With no level, the entries are dropped without telling the renderer.
            ACTIVE.clear();
            return;
        }
        tick(level);
    }

    /** Clears every live crack from the renderer and forgets it. */
    public static void clear() {
        for (var e : ACTIVE.entrySet())
            Minecraft.getInstance().levelRenderer.destroyBlockProgress(e.getValue().id, e.getKey(), -1);
        ACTIVE.clear();
    }

    private GroundCracks() {
    }
}
