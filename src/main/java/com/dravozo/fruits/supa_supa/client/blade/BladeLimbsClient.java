package com.dravozo.fruits.supa_supa.client.blade;

import com.dravozo.fruits.supa_supa.BladeLimbs;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Iterator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The client half of the limb system: it watches every player's {@link BladeLimbs.State} and runs a
 * small state machine per limb so the blade can <b>grow out of the body and retract back into it</b>.
 *
 * <p>Each limb carries a visible {@linkplain Limb#shown mode} and chases its target with a
 * grow/retract scale. A mode can GROW from nothing, RETRACT to nothing, or SWITCH to another mode
 * (shrink first, then grow). A limb only vanishes once its scale reaches zero, so nothing ever pops.
 *
 * <p>The same tick also fires the one-shot grow / settle / retract beats that accompany each
 * transition (see {@link BladeFx}).
 */
public final class BladeLimbsClient {
    /** Default grow duration in ticks. */
    public static final int GROW_TICKS = 8;
    /** Retracting to nothing takes this many ticks. */
    public static final int RETRACT_TICKS = 4;
    /** Switching is a quick shrink-out then grow-in. */
    public static final int SWITCH_TICKS = 2;
    /**
     * At 1/12 per tick, the steel reaches the 0.55 settle point on its 7th growing tick (7/12 ≈
     * 0.58).
     */
    public static final int STEEL_TICKS = 12;

    /**
     * The grow duration for a category — the claws punch out snappy, the saw slower, everything
     * else the default.
     */
    public static int growTicks(BladeLimbs.ArmMode mode) {
        // Example: the X blades grow 0.25 per tick and settle on the 3rd tick (0.75). Claws grow
        // 0.2 per tick and also settle on the 3rd tick (0.6).
        return switch (mode) {
            case X_BLADES -> 4;
            case CLAWS -> 5;
            case SAW -> 6;
            default -> GROW_TICKS;
        };
    }

    /** One limb's morph state: the rendered mode, its scale, and the ticks since it began growing. */
    public static final class Limb {
        BladeLimbs.ArmMode shown = BladeLimbs.ArmMode.NONE;
        /**
         * prev holds last tick's growth, so growth(partial) interpolates between the two values.
         */
        float growth, prev;
        /** Ticks since the grow began; -1 while not growing. */
        int age = -1;
        /** Set once the grow passes the settle point, so the settle beat fires only once. */
        boolean settled;

        public BladeLimbs.ArmMode shown() {
            return shown;
        }

        /** 0 = gone, 1 = full; interpolated per partial tick for a smooth grow/retract. */
        public float growth(float partial) {
            return Mth.lerp(partial, prev, growth);
        }

        /** Ticks since the grow began, interpolated; -1 while not growing. */
        public float age(float partial) {
            return age < 0 ? -1 : age + partial;
        }

        public boolean growing() {
            return age >= 0;
        }

        public boolean visible() {
            // Checking prev as well keeps the final fading frame drawn while growth is already 0.
            return shown != BladeLimbs.ArmMode.NONE && (growth > 0f || prev > 0f);
        }

        /** Advance toward {@code target}; returns the beat this transition fires (0 = none). */
        int step(BladeLimbs.ArmMode target, int growTicks) {
            prev = growth;
            int beat = 0;
            // While shrinking, shown keeps the old mode until growth hits 0. Retracting to NONE
            // takes 4 ticks from full size; switching to another mode takes 2.
            if (shown != target && shown != BladeLimbs.ArmMode.NONE && growth > 0f) {
                // Mode change (or bare-handed) while something is out: retract first, then grow the new.
                if (age >= 0) beat = 3; // retract beat only on the first retracting tick
                age = -1;
                growth = Math.max(0f, growth - 1f / (target == BladeLimbs.ArmMode.NONE ? RETRACT_TICKS : SWITCH_TICKS));
                return beat;
            }
            // This is reached only at growth 0. The new mode is swapped in here, but growth starts
            // rising on the next tick.
            if (shown != target) {                           // first appearance, or finished retracting
                shown = target;
                settled = false;
                age = target == BladeLimbs.ArmMode.NONE ? -1 : 0;
                return target == BladeLimbs.ArmMode.NONE ? 0 : 1; // a new mode starts growing -> grow beat
            }
            if (target != BladeLimbs.ArmMode.NONE) {
                // If the target comes back mid-retract, growth resumes from where it was. settled
                // stays true, so neither the grow beat nor the settle beat fires again.
                age = age < 0 ? 0 : age + 1;
                growth = Math.min(1f, growth + 1f / growTicks);
                // Settle beat once the grow passes 55%.
                if (!settled && growth >= 0.55f) {
                    settled = true;
                    beat = 2;
                }
            }
            return beat;
        }
    }

    /** A player's limbs: the two arms, the legs, and the steel. */
    public static final class Limbs {
        public final Limb right = new Limb();
        public final Limb left = new Limb();
        public final Limb legs = new Limb();
        public final Limb steel = new Limb();
        /**
         * seen is reset at the start of every tick. wanted holds the latest state.any().
         */
        boolean seen, wanted; // transient bookkeeping for tick()

        /** One arm's morph state. */
        public Limb arm(boolean rightArm) {
            return rightArm ? right : left;
        }

        /** True once every limb has faded out (safe to evict). */
        boolean idle() {
            return !right.visible() && !left.visible() && !legs.visible() && !steel.visible();
        }
    }

    /**
     * Keyed by entity id. Entries exist only for players who have had something out.
     */
    private static final Int2ObjectMap<Limbs> LIMBS = new Int2ObjectOpenHashMap<>();

    public static Limbs of(Player player) {
        return LIMBS.get(player.getId());
    }

    /** True while the arm's blade is visible at all, whether or not it is fully grown. */
    public static boolean armOut(Player player, boolean rightArm) {
        Limbs l = LIMBS.get(player.getId());
        return l != null && l.arm(rightArm).visible();
    }

    /** Advance the animation for one client tick. */
    public static void tick(ClientLevel level) {
        BladeSkinMask.tick();
        // Mark everyone unseen, update, then drop absentees and those that have finished fading.
        for (Limbs l : LIMBS.values()) l.seen = false;
        for (Player player : level.players()) {
            BladeLimbs.State state = BladeLimbs.of(player);
            Limbs l = LIMBS.get(player.getId());
            if (l == null) {
                // Players with nothing out get no entry, so of() returns null and the layer skips
                // them.
                if (!state.any()) continue; // nothing out, nothing to track
                l = new Limbs();
                LIMBS.put(player.getId(), l);
            }
            l.seen = true;
            l.wanted = state.any();
            BladeLimbs.ArmMode arms = state.mode();
            // Both arms share one mode, and each side is on only when its own flag is set.
            // growTicks uses the mode shown before this step.
            beat(player, true, l.right.step(state.right() ? arms : BladeLimbs.ArmMode.NONE,
                    growTicks(l.right.shown)), l.right);
            beat(player, false, l.left.step(state.left() ? arms : BladeLimbs.ArmMode.NONE,
                    growTicks(l.left.shown)), l.left);
            // Legs and steel use FOREARM only as an on mode. Their grow durations are fixed rather
            // than set by category.
            int legs = l.legs.step(state.legs() ? BladeLimbs.ArmMode.FOREARM
                    : BladeLimbs.ArmMode.NONE, GROW_TICKS);
            if (legs != 0) BladeFx.legsBeat(player, legs);
            int steel = l.steel.step(state.steel() ? BladeLimbs.ArmMode.FOREARM : BladeLimbs.ArmMode.NONE, STEEL_TICKS);
            if (steel != 0) BladeFx.steelBeat(player, steel);
        }
        for (Iterator<Limbs> it = LIMBS.values().iterator(); it.hasNext(); ) {
            Limbs l = it.next();
            // A player missing from this level is dropped at once, even mid-fade. Otherwise the
            // entry is dropped only once nothing is wanted and every limb has faded.
            if (!l.seen || (!l.wanted && l.idle())) it.remove();    // off this level, or gone and faded
        }
    }

    /** Fire a limb's beat: {@code BladeFx} plays the sound and effects for each transition. */
    private static void beat(Player player, boolean right, int beat, Limb limb) {
        // On a retract beat, shown still holds the old mode. On a grow beat, it already holds the
        // new one.
        if (beat != 0) BladeFx.armBeat(player, right, limb.shown, beat);
    }

    /** Reset so no stale limb states or baked skins survive. */
    public static void clear() {
        LIMBS.clear();
        BladeSkinMask.clear();
    }

    private BladeLimbsClient() { }
}
