package com.dravozo.fruits.supa_supa;

import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Per-limb blade form as one small bitfield in the fruit flags.
 */
public final class BladeLimbs {

    /** Arm blade flags, one per arm. */
    public static final int RIGHT_ARM = FormFlags.fruit(0);
    public static final int LEFT_ARM = FormFlags.fruit(1);
    /** Leg blades. */
    public static final int LEGS = FormFlags.fruit(2);
    /** Steel plating. */
    public static final int STEEL = FormFlags.fruit(3);

    /** Shape of the arm blades (stored in 3 bits at MODE_SHIFT). */
    public enum ArmMode {
        /** No arm blades. */
        NONE,
        CLAWS,
        FOREARM,
        X_BLADES,
        SAW;

        private static final ArmMode[] VALUES = values();

        static ArmMode of(int ordinal) {
            // Any ordinal outside the enum decodes to NONE instead of throwing.
            return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
        }
    }

    /** The arm-blade mode lives in its own 3 bits; legs and steel ride their own flags. */
    private static final int MODE_SHIFT = 12;
    /**
     * Bits 12 to 14 hold ordinals 0 to 7, so ArmMode may grow to at most eight values.
     */
    private static final int MODE_MASK = 0b111 << MODE_SHIFT;

    /** Every limb bit this feature owns, for clearing. */
    private static final int ALL = RIGHT_ARM | LEFT_ARM | LEGS | STEEL | MODE_MASK;

    /** Builds the flags word for the given state. */
    public static int flags(ArmMode mode, boolean right, boolean left, boolean legs, boolean steel) {
        // Mode and arm bits are stored only together. NONE, or no arm selected, writes mode 0 and
        // clears both arms. For example, CLAWS on the right arm gives 1 << 12 | RIGHT_ARM.
        boolean arms = mode != ArmMode.NONE && (right || left);
        int flags = arms ? mode.ordinal() << MODE_SHIFT
                | (right ? RIGHT_ARM : 0) | (left ? LEFT_ARM : 0) : 0;
        return flags | (legs ? LEGS : 0) | (steel ? STEEL : 0);
    }

    /** Resolved view for rendering. */
    public record State(boolean right, boolean left, ArmMode mode, boolean legs, boolean steel) {
        public static final State NONE = new State(false, false, ArmMode.NONE, false, false);
        /**
         * Mode is not checked here because arm flags only count while a mode is set.
         */
        public boolean any() { return right || left || legs || steel; }
        public static State of(int flags) {
            // Arm flags are ignored whenever the stored mode is NONE.
            ArmMode mode = ArmMode.of((flags & MODE_MASK) >> MODE_SHIFT);
            boolean arms = mode != ArmMode.NONE;
            return new State(arms && (flags & RIGHT_ARM) != 0, arms && (flags & LEFT_ARM) != 0,
                    mode, (flags & LEGS) != 0, (flags & STEEL) != 0);
        }
    }

    /** Game time at which each player's timed arm blades retract. */
    private static final Map<UUID, Long> ARMS_UNTIL = new HashMap<>();

    public static State of(Player player) {
        // Players without data, or holding another fruit, read as no blades even if leftover flags
        // are set.
        if (!player.hasData(DFAttachments.PLAYER_DATA)) return State.NONE;
        PlayerFruitData d = DFAttachments.data(player);
        return SupaSupa.ID.equals(d.fruitId()) ? State.of(d.flags()) : State.NONE;
    }

    /**
     * Arm blades out on exactly the selected arm(s). {@code holdTicks > 0} makes
     * them retract again after that long; {@code 0} keeps them until cleared.
     */
    public static void arms(ServerPlayer player, ArmMode mode, boolean right, boolean left,
                            int holdTicks) {
        boolean on = mode != ArmMode.NONE && (right || left);
        int bits = on ? mode.ordinal() << MODE_SHIFT
                | (right ? RIGHT_ARM : 0) | (left ? LEFT_ARM : 0) : 0;
        // Only the arm bits and mode are replaced. Leg and steel flags are kept.
        apply(player, RIGHT_ARM | LEFT_ARM | MODE_MASK, bits);
        // Untimed or cleared blades drop any pending timer, so an older timer can't retract newer
        // blades.
        if (on && holdTicks > 0) ARMS_UNTIL.put(player.getUUID(), player.level().getGameTime() + holdTicks);
        else ARMS_UNTIL.remove(player.getUUID());
    }

    /** Clears all arm blades, but only if the given mode is the one showing them,
     *  so one technique can't clear the blades of another that has since taken over. */
    public static void clearArms(ServerPlayer player, ArmMode mode) {
        if (of(player).mode() == mode) arms(player, ArmMode.NONE, false, false, 0);
    }

    public static void legs(ServerPlayer player, boolean on) {
        apply(player, LEGS, on ? LEGS : 0);
    }

    public static void steel(ServerPlayer player, boolean on) {
        apply(player, STEEL, on ? STEEL : 0);
    }

    public static void clear(ServerPlayer player) {
        ARMS_UNTIL.remove(player.getUUID());
        apply(player, ALL, 0);
    }

    /** Auto-retracts timed arm blades once their time is up. */
    static void tick(ServerPlayer player) {
        Long until = ARMS_UNTIL.get(player.getUUID());
        // Using >= retracts on the due tick itself, or on the first tick seen after it.
        if (until != null && player.level().getGameTime() >= until) {
            ARMS_UNTIL.remove(player.getUUID());
            apply(player, RIGHT_ARM | LEFT_ARM | MODE_MASK, 0);
        }
    }

    /**
     * Drops only the timer and leaves the stored flags as they are.
     */
    static void forget(UUID player) {
        ARMS_UNTIL.remove(player);
    }

    private static void apply(ServerPlayer player, int mask, int bits) {
        PlayerFruitData d = DFAttachments.data(player);
        // Bits outside the mask are discarded. The form-state effect is sent only when setFlags
        // returns true.
        if (d.setFlags((d.flags() & ~mask) | (bits & mask))) ServerFx.formState(player);
    }

    private BladeLimbs() {}
}
