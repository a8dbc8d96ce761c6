package com.dravozo.core.poneglyph;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Poneglyph literacy (0–5) and the XP curve. The curve is driven by
 * {@link PoneglyphConfig#XP_BASE}/{@link PoneglyphConfig#XP_GROWTH}.
 */
public final class Literacy {

    public static final int MAX_LEVEL = 5;

    public static PoneglyphPlayerData.PoneglyphLiteracy get(Player player) {
        return player.getData(Poneglyphs.LITERACY);
    }

    public static int level(Player player) {
        return get(player).level();
    }

    // ---- curve (computed from the configured base/growth) -----------------------------

    /** Cumulative XP to reach {@code level} (level 0 = 0, level 5 = the top threshold). */
    public static int xpFor(int level) {
        // Geometric sum of base * growth^n for n below level, rounded only once at the end. With
        // base 100 and growth 2, xpFor(1) = 100 and xpFor(3) = 100 + 200 + 400 = 700. A level of 0
        // or less gives 0.
        double total = 0;
        for (int n = 0; n < level; n++) {
            total += PoneglyphConfig.XP_BASE.get() * Math.pow(PoneglyphConfig.XP_GROWTH.get(), n);
        }
        return (int) Math.round(total);
    }

    /** The highest level whose threshold {@code xp} has reached. */
    public static int levelFor(int xp) {
        int level = 0;
        // Capped at MAX_LEVEL, so any xp past the top threshold still gives 5. Negative xp gives
        // 0.
        while (level < MAX_LEVEL && xp >= xpFor(level + 1)) {
            level++;
        }
        return level;
    }

    // ---- mutation ---------------------------------------------------------------------

    public static void addXp(ServerPlayer player, int amount) {
        // Zero and negative amounts are ignored, so this can never lower xp.
        if (amount <= 0) return;
        var old = get(player);
        int xp = old.xp() + amount;
        // gaining xp never lowers the level, even if it was set above the xp's threshold
        set(player, Math.max(old.level(), levelFor(xp)), xp);
    }

    /** Sets the literacy directly. Announces level-ups like a gain. */
    public static void set(ServerPlayer player, int level, int xp) {
        var old = get(player);
        // Level is clamped to 0..MAX_LEVEL. Stored xp is raised to at least that level's
        // threshold, so xp never sits below the level.
        level = Math.max(0, Math.min(MAX_LEVEL, level));
        player.setData(Poneglyphs.LITERACY,
                new PoneglyphPlayerData.PoneglyphLiteracy(level, Math.max(xp, xpFor(level))));
        // Only a rise is announced. Lowering the level, or setting the same level, is silent.
        if (level > old.level()) {
            player.displayClientMessage(Component.translatable(
                            "poneglyph.dravozo.message.literacy_up", level,
                            Component.translatable("poneglyph.dravozo.literacy.perk." + level))
                    .withStyle(ChatFormatting.AQUA), true);
            player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.6F, 1.4F);
            // Fires each time level 5 is reached from below.
            if (level >= MAX_LEVEL) {
                Poneglyphs.LITERACY_MAX.get().trigger(player);
            }
        }
    }

    // ---- perk queries -----------------------------------------------------------------

    /** Fewer decoy cells (L1). */
    public static int decoyReduction(int level) {
        // Perks stack. Each query checks a minimum level, so level 5 has every perk.
        return level >= 1 ? PoneglyphConfig.L1_FEWER_DECOYS.get() : 0;
    }

    /** A hint is shown (L2). */
    public static boolean hint(int level) {
        return level >= 2;
    }

    /** Multiplier applied to the lockout penalty (L3). */
    public static double lockoutFactor(int level) {
        return level >= 3 ? PoneglyphConfig.L3_LOCKOUT_FACTOR.get() : 1.0;
    }

    /** Multiplier applied to the rub penalty (L3). */
    public static double rubFactor(int level) {
        return level >= 3 ? PoneglyphConfig.L3_RUB_FACTOR.get() : 1.0;
    }

    /** Mistakes are forgiven (L4). */
    public static boolean forgive(int level) {
        return level >= 4;
    }

    /** Reveal perk (L5). */
    public static boolean reveal(int level) {
        return level >= 5;
    }

    private Literacy() {}
}
