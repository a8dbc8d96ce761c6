package com.dravozo.fruits.doru_doru.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.config.AbilityConfig;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.atelier.BuildEngine;
import com.dravozo.fruits.doru_doru.atelier.WaxIntegrity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Atelier — not a cast but a <em>mode</em>.
 *
 * <p>Toggling it on sets the {@link DoruDoru#SCULPTING} form flag; toggling it off clears the flag
 * and cancels the player's build job. The class also exposes the mastery-scaled sculpting limits
 * read from its config.
 */
public class WaxAtelierAbility extends Ability {

    public WaxAtelierAbility() {
        super(DoruDoru.id("wax_atelier"), CastType.TOGGLE, AbilityStats.builder()
            .energy(0).cooldown(10).mastery(2).damage(0).range(24)
            .extra("reachAtMastery2", 24, 4, 128,
                "Sculpting reach in blocks at mastery 2.")
            .extra("reachAtMastery10", 40, 4, 128,
                "Sculpting reach in blocks at mastery 10.")
            .extra("jobSizeAtMastery2", 64, 1, 100_000,
                "Largest job (blocks of wax) at mastery 2.")
            .extra("jobSizeAtMastery10", 4096, 1, 100_000,
                "Largest job (blocks of wax) at mastery 10.")
            .extra("voxelsPerTickAtMastery2", 64, 1, 100_000,
                "Sub-voxels (64 per block) a job pours per tick at mastery 2.")
            .extra("voxelsPerTickAtMastery10", 512, 1, 100_000,
                "Sub-voxels a job pours per tick at mastery 10.")
            .extra("maxBuildSeconds", 12, 1, 600,
                "Longest a job may take: bigger jobs pour faster to finish in this time.")
            .extra("minBuildTicks", 16, 1, 200,
                "Shortest a job takes (ticks), so even a small pour is seen.")
            .extra("baseCantilever", 3, 0, 64,
                "Blocks a thin wax part may reach out from its support (plus twice its thickness).")
            .extra("maxCantilever", 24, 1, 256,
                "Cap of any part's reach from support (doubled for a part held at both ends).")
            .extra("maxStructureCheck", 8192, 64, 1_000_000,
                "Most blocks one structure check visits (larger structures count as supported).")
            .extra("undoDepth", 20, 0, 200,
                "Operations one player can undo.")
            .extra("carveRefundShare", 0.5, 0, 1,
                "Share of the wax's energy carving and dissolving give back.")
            .build());
    }

    @Override
    public PhysicsProfile physics() { return PhysicsProfile.builder(defaults()).manual().build(); }

    @Override
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        return DoruDoru.heatBlock(player);
    }

    @Override
    public void onToggle(AbilityContext ctx, boolean active) {
        // The flag follows the toggle both ways, but the build job is cancelled only on the way
        // off.
        FormFlags.set(ctx.player(), DoruDoru.SCULPTING, active);
        // Leaving the mode cancels any job in progress.
        if (!active) BuildEngine.cancel(ctx.player(), false);
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
        // End the mode as soon as a heat block applies.
        if (DoruDoru.heatBlock(ctx.player()) != null) AbilityManager.stopToggle(ctx.player(), this);
    }

    /** The config the Atelier's numbers are read from on each call. */
    private static AbilityConfig cfg() { return DoruAbilities.ATELIER.config(); }

    /**
     * A mastery-scaled extra, geometrically between its mastery-2 and mastery-10 anchors
     * (linearly if either anchor is not positive).
     */
    public static double scaled(double atMin, double atMax, int mastery) {
        // Mastery is mapped to t in [0, 1]. Mastery 2 or below gives atMin, and 10 or above gives
        // atMax.
        double t = Math.max(0, Math.min(1, (mastery - 2) / 8.0));
        // The ratio needs a positive atMin, since a zero atMin would divide by zero. Every config
        // anchor has a minimum of 1 or more, so only other callers reach this branch.
        if (atMin <= 0 || atMax <= 0) return atMin + (atMax - atMin) * t;   // geometric needs positive anchors
        // At mastery 6 (t = 0.5), job size is 64 × √64 = 512 and reach is 24 × √(40/24) ≈ 31.
        return atMin * Math.pow(atMax / atMin, t);
    }

    public static double reach(int mastery) {
        return scaled(cfg().extra("reachAtMastery2"), cfg().extra("reachAtMastery10"), mastery);
    }

    public static double jobSize(int mastery) {
        return scaled(cfg().extra("jobSizeAtMastery2"), cfg().extra("jobSizeAtMastery10"), mastery);
    }

    public static int voxelsPerTick(int mastery) {
        // At mastery 6 the rate is 64 × √8 ≈ 181.02, rounded to 181 sub-voxels. At mastery 2 it is
        // 64, which is one block per tick.
        return (int) Math.round(scaled(cfg().extra("voxelsPerTickAtMastery2"),
            cfg().extra("voxelsPerTickAtMastery10"), mastery));
    }

    /** Longest a job may take, in ticks — large ones pour faster to stay within it. */
    public static int maxBuildTicks() { return (int) (cfg().extra("maxBuildSeconds") * 20); }

    public static int minBuildTicks() { return (int) cfg().extra("minBuildTicks"); }

    /** The structural rules as one value, read from config. */
    public static WaxIntegrity.Rules rules() {
        // The cantilever values pass through as doubles, and only the check budget is truncated to
        // int.
        return new WaxIntegrity.Rules(cfg().extra("baseCantilever"), cfg().extra("maxCantilever"),
            (int) cfg().extra("maxStructureCheck"));
    }
}
