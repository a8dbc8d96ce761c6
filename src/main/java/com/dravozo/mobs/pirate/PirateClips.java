package com.dravozo.mobs.pirate;

/**
 * Pirate animation data: locomotion speeds and cycle lengths, action ids 0-15 and the
 * per-action timing tables indexed by those ids.
 */
public final class PirateClips {

    private PirateClips() {}

    /** Locomotion speeds. */
    public static final float WALK_SPEED = 2.2F;
    public static final float RUN_SPEED = 4.6F;
    public static final float BACKPEDAL_SPEED = 1.6F;
    public static final float STRAFE_SPEED = 1.8F;
    public static final float CAPTAIN_WALK_SPEED = 2.0F;
    public static final float CAPTAIN_RUN_SPEED = 4.0F;

    /** Locomotion cycle lengths. */
    public static final int WALK_LENGTH = 16;
    public static final int RUN_LENGTH = 12;
    public static final int BACKPEDAL_LENGTH = 18;
    public static final int STRAFE_LENGTH = 16;
    public static final int CAPTAIN_WALK_LENGTH = 20;
    public static final int CAPTAIN_RUN_LENGTH = 14;

    /**
     * Action ids index NAMES and every per-action table below. A new action must be appended to
     * all of them at the same index, or lookups will read another action's timings.
     */
    public static final int DRAW = 0;
    public static final int SLASH_1 = 1;
    public static final int SLASH_2 = 2;
    public static final int BARGE = 3;
    public static final int TAUNT = 4;
    public static final int FIRE_PISTOL = 5;
    public static final int RELOAD_PISTOL = 6;
    public static final int FIRE_MUSKET = 7;
    public static final int RELOAD_MUSKET = 8;
    public static final int FLINCH_RETREAT = 9;
    public static final int CAPTAIN_SLASH = 10;
    public static final int SLAM = 11;
    public static final int LUNGE = 12;
    public static final int QUICKDRAW = 13;
    public static final int RALLY = 14;
    public static final int ENRAGE = 15;

    /**
     * byName and the command's clip suggestions read this array, so its order must match the ids.
     */
    public static final String[] NAMES = {
        "draw", "slash_1", "slash_2", "barge", "taunt", "fire_pistol",
        "reload_pistol", "fire_musket", "reload_musket", "flinch_retreat",
        "captain_slash", "slam", "lunge", "quickdraw", "rally", "enrage"};

    /** Action lengths in ticks. */
    public static final int[] LENGTH = {10, 12, 12, 16, 30, 12, 100, 16, 160, 12, 18, 40, 20, 16, 32, 30}; 

    /** The tick an action's effect lands. -1 = no hit event. */
    public static final int[] HIT = {5, 6, 5, 8, -1, 2, 92, 3, 148, -1, 9, 26, 11, 8, 12, 14};

    /** The tick an action's movement is applied. -1 = none. */
    public static final int[] MOVE = {-1, -1, -1, 4, -1, -1, -1, -1, -1, 3, -1, -1, 6, -1, -1, -1};

    // Reload phase ticks; -1 for actions that are not reloads.
    public static final int[] LEFT_FROM = {-1, -1, -1, -1, -1, -1, 10, -1, 12, -1, -1, -1, -1, -1, -1, -1};
    /**
     * LEFT_FROM and LEFT_TO are not read by reloadState.
     */
    public static final int[] LEFT_TO = {-1, -1, -1, -1, -1, -1, 86, -1, 136, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] HALF_COCK = {-1, -1, -1, -1, -1, -1, 14, -1, 18, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] BITE = {-1, -1, -1, -1, -1, -1, 30, -1, 38, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] PRIME = {-1, -1, -1, -1, -1, -1, 34, -1, 44, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] PAN_SHUT = {-1, -1, -1, -1, -1, -1, 38, -1, 50, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] POUR = {-1, -1, -1, -1, -1, -1, 46, -1, 66, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] ROD_OUT = {-1, -1, -1, -1, -1, -1, 54, -1, 78, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] RAM_1 = {-1, -1, -1, -1, -1, -1, 64, -1, 98, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] RAM_2 = {-1, -1, -1, -1, -1, -1, 72, -1, 110, -1, -1, -1, -1, -1, -1, -1};
    public static final int[] ROD_IN = {-1, -1, -1, -1, -1, -1, 80, -1, 126, -1, -1, -1, -1, -1, -1, -1};

    /**
     * The reload state at {@code tick}: 0.25 from half cock until the pan is shut, 0.75 while
     * the rod is out, 0.5 otherwise until the hit tick. 0 = not in a reload phase.
     */
    public static float reloadState(int action, float tick) {
        // Actions whose HALF_COCK is negative are not reloads. The bounds check guards all the
        // tables.
        if (action < 0 || action >= NAMES.length || HALF_COCK[action] < 0) return 0F;
        // For RELOAD_PISTOL (6), ticks below 14 and from 92 on give 0, 14 to 37 give 0.25, 38 to
        // 53 give 0.5, 54 to 79 give 0.75, and 80 to 91 give 0.5.
        if (tick < HALF_COCK[action] || tick >= HIT[action]) return 0F;
        if (tick < PAN_SHUT[action]) return 0.25F;
        return (tick >= ROD_OUT[action] && tick < ROD_IN[action]) ? 0.75F : 0.5F;
    }

    /**
     * Returns the id for an exact, case-sensitive name match, or -1 when there is none.
     */
    public static int byName(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        return -1;
    }
}
