/*
 * Defines the Super Slash as a charged ability: the constructor fixes its cost, damage and tunable
 * extras, and maxChargeTicks reads the charge length back from the live config. When the charge
 * begins, onChargeStart turns both arms into crossed blades, plays the raise pose and a charge
 * sound. On release, the cut pose plays at once, the blades are held for 16 more ticks, and the
 * charge level is captured before the slash is launched CUT_BEAT ticks later. If the charge is
 * cancelled instead, onChargeCancel drops the blades and stops the pose.
 */
package com.dravozo.fruits.supa_supa.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.slash.SuperSlash;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

/**
 * Super Slash: a charged cut that is launched as a flying slash ({@link SuperSlash}).
 *
 * <p>The release is two beats: the cut pose at once, then a {@link #CUT_BEAT short}
 * hold, then the slash is launched.
 */
public class SuperSlashAbility extends Ability {

    /** Ticks between the cut pose and the slash being launched. */
    public static final int CUT_BEAT = 2;

    public SuperSlashAbility() {
        // Each extra reads as a key, a default, two bounds and a description; the key is what
        // config().extra looks up, so renaming one here breaks every reader of that key.
        super(SupaSupa.id("super_slash"), CastType.CHARGED,
                AbilityStats.builder()
                        .energy(60).cooldown(400).mastery(8)
                        .damage(28).range(40).knockback(0.9).blockDamage(true)
                        .extra("chargeTicks", 30, 5, 200, "Ticks to a full charge (the raised overhead pose).")
                        .extra("height", 5, 1, 16,
                                "Height of the cut's leading edge, blocks.")
                        .extra("speed", 2.0, 0.5, 6, "Flight speed of the cut, blocks per tick.")
                        .extra("maxBlocks", 400, 0, 4096,
                                "Most terrain blocks one cut removes.")
                        .extra("structureGlideSpeed", 0.15, 0.02, 2,
                                "Speed of the blade gliding along a structure's cut plane, blocks per tick.")
                        .extra("maxGlideTicks", 100, 10, 600,
                                "Longest glide through one structure (long hulls are crossed faster), ticks.")
                        .extra("exitDistance", 5, 0, 40,
                                "How far the blade flies on after leaving a structure, blocks.")
                        .extra("splitDelayTicks", 40, 0, 400,
                                "Pause between the blade leaving a structure and the structure falling apart, ticks.")
                        .extra("cutAnimationSpeed", 1.5, 0.25, 5,
                                "How fast a cut through a structure plays, from the blade meeting it to the split: "
                                        + "the glide and the pause run this many times faster than the timings above.")
                        .extra("separationSpeed", 6.0, 0, 30,
                                "Speed the two halves of a cut structure fly apart at, m/s (relative; mass-weighted, momentum kept).")
                        .extra("maxSplitBlocks", 8192, 1, 200000,
                                "Largest structure (in blocks) a Super Slash can cut in two.")
                        .flag("splitStructures", true,
                                "Super Slash cuts physics structures (Sable) in two; off: it flies through them.")
                        .build());
    }

    @Override
    public boolean coatable() { return true; }

    @Override
    public int maxChargeTicks() {
        // The value comes from the active config rather than the builder default, so a tuned
        // chargeTicks changes how long the charge takes to fill.
        return (int) config().extra("chargeTicks");
    }

    @Override
    public PhysicsProfile physics() {
        // No impact handling of its own; the slash does its own sweep.
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.NONE)
                .blockDamage(1.0)
                .manual()
                .build();
    }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // Both arms turn into crossed blades the moment the charge begins.
        BladeLimbs.arms(player, BladeLimbs.ArmMode.X_BLADES, true, true, 0);
        ServerFx.animate(player, ctx.animation(SupaSupa.id("slash_raise")));
        // A null player argument sends the sound to every nearby player, the caster included, at
        // chest height (one block above the feet).
        player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SupaSounds.SLASH_CHARGE.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
    }

    @Override
    public void release(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // The cut pose starts on the release tick itself, so the pose leads the slash by CUT_BEAT
        // ticks.
        ServerFx.animate(player, ctx.animation(SupaSupa.id("slash_cut")));
        // Both arms stay blades for the cut, lingering 16 ticks.
        BladeLimbs.arms(player, BladeLimbs.ArmMode.X_BLADES, true, true, 16);
        // The charge is read now, outside the lambda, so the launch uses the level held at release
        // and not whatever the context reports two ticks later.
        float charge = ctx.charge();
        ServerScheduler.later(ctx.level(), CUT_BEAT, () -> {
            // The player may have left, or lost the fruit, during the short hold; in that case no
            // slash is launched and the release ends with only the pose.
            if (player.isRemoved() || !SupaSupa.active(player)) return;
            SuperSlash.launch(ctx, charge);
        });
    }

    /** Cancelled mid-charge: drop the raised blades and the pose. */
    @Override
    public void onChargeCancel(ServerPlayer player) {
        // Drops the blades that onChargeStart raised with the same X_BLADES mode, so a cancelled
        // charge leaves the arms as normal.
        BladeLimbs.clearArms(player, BladeLimbs.ArmMode.X_BLADES);
        ServerFx.stopAnimation(player);
    }
}
