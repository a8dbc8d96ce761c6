package com.dravozo.fruits.uo_uo_seiryu.gametest;

import com.dravozo.core.CoreEvents;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.ChargedJump;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.network.JumpInputPayload;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuAbilities;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.ability.DraconicAscensionAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DraconicTailSlamAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.DraconicThunderfallAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.HellfireRayAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.HybridCombat;
import com.dravozo.fruits.uo_uo_seiryu.ability.HybridStun;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThundercladVeilAbility;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThunderclawRushAbility;
import com.dravozo.registry.DFAttachments;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Hybrid moveset, server-side: the Thunderclad Veil's flag, its buffs, its timing and its
 * cooldown; the Thunderclaw Rush's claws and its stun; and the other abilities of the moveset
 * against dummies — the channels through to their end-of-channel cooldown, Thunderfall's early
 * release still calling its minimum, the dive stunning where it lands, the front-half sweep and
 * the breath through the Hybrid's own beam.
 *
 * <p>The timing expectations are checked against the marker ticks read out of the clip JSON, so a
 * retiming of a clip fails here instead of desyncing the effects.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class HybridMovesetGameTests {
    /**
     * With prefixing turned off, every test here loads the shared "platform" structure rather than
     * one named after this class.
     */
    private static final String PLATFORM = "platform";

    /** A Hybrid standing on the platform, at full mastery and energy. */
    static FakePlayer hybrid(final GameTestHelper helper, final BlockPos relative) {
        // A fresh random UUID per call gives each test its own fake player, so no fruit, form or
        // cooldown state carries over from an earlier test.
        final FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "seiryu_gpo_test"));
        final BlockPos pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        FruitRules.grantPower(player, UoUoSeiryu.fruit(), false);
        PlayerFruitData data = DFAttachments.data(player);
        // Mastery 10 here must match the mastery used in expected(), or every damage assertion
        // drifts by the mastery multiplier.
        data.setMastery(10);
        data.setEnergy(1000.0F);
        FormManager.request(player, "hybrid", FormManager.Reason.COMMAND);
        // The player is placed on the cell centre again after the form request, so every test
        // starts from the same spot whatever the form change did to the position.
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        return player;
    }

    /** Cleans up the test player, frees every fruit again and passes the test. */
    static void done(final GameTestHelper helper, final FakePlayer player) {
        // Running abilities are cancelled before the manager forgets the player, so the cancel
        // still finds them.
        AbilityManager.cancelAll(player);
        AbilityManager.forget(player.getUUID());
        HybridCombat.unroot(player);
        FormManager.forget(player);
        FruitRules.removePower(player);
        // Every fruit is freed, not only this one, so the next test in the same world can grant a
        // fruit again.
        for (DevilFruit fruit : FruitRegistry.all()) {
            WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit);
        }
        helper.succeed();
    }

    /** The damage actually dealt to the mob by one attack of the attacker. */
    private static float blow(final Mob mob, final FakePlayer attacker) {
        // Full health first, so the measured difference is never cut short by the mob dying or
        // running low.
        mob.setHealth(mob.getMaxHealth());
        // Cleared so a second blow within the vanilla hurt-immunity window is not dropped or
        // reduced to a difference.
        mob.invulnerableTime = 0;
        final float before = mob.getHealth();
        mob.hurt(attacker.damageSources().mobAttack(attacker), 4.0F);
        return before - mob.getHealth();
    }

    /**
     * The veil is up for 30 seconds, it adds 10 % damage and takes 25 % off incoming blows, it
     * drops when the timer ends, reverting the form drops it too — and all of it rides the
     * FormFlag that reaches the client.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60)
    public static void thundercladVeilBuffsThenExpires(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 2));
        final ThundercladVeilAbility veil = SeiryuAbilities.THUNDERCLAD_VEIL;
        final Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 4));

        // Without the veil plain damage, plain damage taken.
        final float plain = blow(husk, player);
        helper.assertTrue(HybridCombat.incomingFactor(player) == 1.0F
                        && HybridCombat.outgoingFactor(player) == 1.0F,
                "no buff without the veil");

        helper.assertTrue(AbilityManager.press(player, veil) == CastResult.TOGGLED, "the veil goes up");
        helper.assertTrue(HybridCombat.veiled(player)
                        && FormFlags.has(player, ThundercladVeilAbility.FLAG),
                "veiled, and every client is told");
        helper.assertTrue(veil.remainingTicks(player) == veil.durationTicks()
                        && veil.durationTicks() == 30 * 20,
                "it lasts 30 s");

        final float buffed = blow(husk, player);
        helper.assertTrue(Math.abs(buffed - plain * 1.10F) < 0.05F,
                "+10 % damage dealt: " + plain + " -> " + buffed);
        helper.assertTrue(Math.abs(HybridCombat.incomingFactor(player) - 0.75F) < 0.0001F,
                "-25 % damage taken");

        // The cocoon holds the user while it spins up.
        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.THUNDERCLAW_RUSH)
                        == CastResult.BUSY,
                "the cocoon holds the user for a moment");

        // The timer: backdate by the whole duration, so the next server tick is the expiry.
        veil.backdate(player, veil.durationTicks());
        CoreEvents.tickServer(player, DFAttachments.data(player));
        helper.assertFalse(HybridCombat.veiled(player) || FormFlags.has(player, ThundercladVeilAbility.FLAG),
                "the veil ends after its time");
        helper.assertTrue(DFAttachments.data(player).isOnCooldown(veil.id(), helper.getLevel().getGameTime()),
                "and its cooldown starts");
        helper.assertTrue(Math.abs(blow(husk, player) - plain) < 0.05F, "back to plain damage");

        // Reverting the form drops a fresh veil too; clear the cooldown and busy state first so it
        // can be raised again.
        DFAttachments.data(player).clearCooldowns();
        AbilityManager.clearBusy(player);
        helper.assertTrue(AbilityManager.press(player, veil) == CastResult.TOGGLED, "raised again");
        FormManager.revert(player, FormManager.Reason.COMMAND);
        helper.assertFalse(HybridCombat.veiled(player), "reverting to the human form drops the veil");

        done(helper, player);
    }

    /** A target husk without AI and with the given health. */
    static Mob dummy(final GameTestHelper helper, final BlockPos relative,
                     final double health) {
        final Mob husk = helper.spawnWithNoFreeWill(EntityType.HUSK, relative);
        // The base max health is raised first because setHealth clamps to the current maximum; in
        // the other order a 600 health dummy would stop at the husk's default.
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        husk.setHealth((float) health);
        return husk;
    }

    /**
     * A tap of Thunderfall still calls its minimum: six strikes are committed even with the key
     * released at once.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 80, batch = "seiryu_gpo_thunderfall_short")
    public static void thunderfallTapStillCallsTheMinimum(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 4), 600.0);
        // Full knockback resistance keeps the husk in place, so every strike of the channel finds
        // it where it stood.
        husk.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);

        final DraconicThunderfallAbility fall = SeiryuAbilities.DRACONIC_THUNDERFALL;
        helper.assertTrue(AbilityManager.press(player, fall) == CastResult.CHANNELLING,
                "Thunderfall is held");
        // Channels only advance through CoreEvents.tickServer, which this test calls once per game
        // tick.
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));

        // A quick tap: release almost at once — the channel must still commit six strikes.
        helper.runAfterDelay(3L, () -> AbilityManager.release(player, fall));
        // Released at tick 3, so 40 ticks leaves room for all six committed strikes to land.
        helper.runAfterDelay(40L, () -> {
            final float dealt = 600.0F - husk.getHealth();
            // With one enemy in range, all six strikes must land on it; the tolerance is 5 % of
            // the total.
            final float six = expected(fall.config().damage()) * 6.0F;
            helper.assertTrue(Math.abs(dealt - six) < six * 0.05F,
                    "a tap still calls six strikes, all on the only enemy: " + dealt + " of " + six);
            helper.assertTrue(DFAttachments.data(player).isOnCooldown(fall.id(),
                            helper.getLevel().getGameTime()),
                    "then the cooldown runs");
            husk.discard();
            done(helper, player);
        });
    }

    /**
     * Held to the end: the channel closes itself at the maximum and all eighteen strikes land on
     * the one dummy.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 120, batch = "seiryu_gpo_thunderfall_long")
    public static void thunderfallHeldToTheEndCallsTheMaximum(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 4), 900.0);
        husk.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);

        final DraconicThunderfallAbility fall = SeiryuAbilities.DRACONIC_THUNDERFALL;
        helper.assertTrue(AbilityManager.press(player, fall) == CastResult.CHANNELLING,
                "Thunderfall is held");
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));

        // Mid-channel the strikes are coming, without asserting the exact rate.
        helper.runAfterDelay(30L, () -> {
            final int mid = fall.strikes(player);
            // By tick 30 at least the six-strike minimum has landed, but fewer than the
            // eighteen-strike maximum.
            helper.assertTrue(mid >= 6 && mid < 18,
                    "strikes keep coming while it is held: " + mid);
        });
        // A margin of 8 ticks past the maximum channel; strikes() reads -1 once no channel is
        // running.
        helper.runAfterDelay(fall.maxChannelTicks() + 8, () -> {
            helper.assertTrue(fall.strikes(player) == -1, "the channel ends by itself at the maximum");
            final float dealt = 900.0F - husk.getHealth();
            final float all = expected(fall.config().damage()) * 18.0F;
            helper.assertTrue(Math.abs(dealt - all) < all * 0.05F,
                    "eighteen strikes: " + dealt + " of " + all);
            husk.discard();
            done(helper, player);
        });
    }

    /**
     * Hellfire Ray channels a 0.4 s wind-up, then the ray to its end: nothing is hit during the
     * wind-up, the hits spread over the ray, a caught target is stunned, and all 49 hits land.
     * The end-of-channel cooldown runs.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 110, batch = "seiryu_gpo_hellfire")
    public static void hellfireRayHitsFortyNineTimes(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 3), 600.0);
        husk.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);

        final HellfireRayAbility ray = SeiryuAbilities.HELLFIRE_RAY;
        // 8 ticks is 0.4 s at 20 ticks per second; the ray adds 70 ticks (3.5 s), so the channel
        // is at most 78 ticks.
        final int windup = 8;
        helper.assertTrue(ray.rayTicks() == 70 && ray.maxChannelTicks() == windup + 70,
                "a 0.4 s wind-up, then 3.5 s of ray at most");

        helper.assertTrue(AbilityManager.press(player, ray) == CastResult.CHANNELLING,
                "Hellfire Ray is held");
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));

        // The wind-up is a wind-up: nothing is hit before the ray goes out.
        helper.runAfterDelay(windup - 2, () -> helper.assertTrue(
                ray.hits(player) == 0 && husk.getHealth() == 600.0F,
                "nothing is hit during the wind-up"));
        // Tick 43 is 35 ticks into the 70-tick ray; 49 hits spread evenly would be 24.5 by then,
        // hence the 22 to 27 window.
        helper.runAfterDelay(windup + 35, () -> {
            final int mid = ray.hits(player);
            helper.assertTrue(mid >= 22 && mid <= 27,
                    "the hits are spread over the channel: " + mid + " at half time");
            helper.assertTrue(HybridStun.stunned(husk), "what is caught in the rings is held there");
        });
        // 6 ticks past the 78-tick maximum, so the channel must have closed itself; hits() reads
        // -1 once it has.
        helper.runAfterDelay(ray.maxChannelTicks() + 6, () -> {
            helper.assertTrue(ray.hits(player) == -1, "the channel ends by itself");
            final float dealt = 600.0F - husk.getHealth();
            final float all = expected(ray.config().damage()) * 49.0F;
            helper.assertTrue(Math.abs(dealt - all) < all * 0.05F,
                    "49 hits: " + dealt + " of " + all);
            helper.assertTrue(DFAttachments.data(player).isOnCooldown(ray.id(),
                            helper.getLevel().getGameTime()),
                    "then the cooldown runs");
            husk.discard();
            done(helper, player);
        });
    }

    /**
     * Letting go early ends the ray: about 14 hits by the release, and nothing afterwards.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "seiryu_gpo_hellfire_short")
    public static void hellfireRayEndsOnRelease(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 3), 600.0);
        final HellfireRayAbility ray = SeiryuAbilities.HELLFIRE_RAY;

        helper.assertTrue(AbilityManager.press(player, ray) == CastResult.CHANNELLING,
                "Hellfire Ray is held");
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));

        // A one-element array, because the release lambda has to write a value that the later
        // lambda reads.
        final int[] atRelease = {0};
        // Tick 28 is the 8-tick wind-up plus 20 ticks of ray, one second; 49 hits over 70 ticks
        // gives 49 × 20 / 70 = 14.
        helper.runAfterDelay(28L, () -> {
            atRelease[0] = ray.hits(player);
            AbilityManager.release(player, ray);
        });
        helper.runAfterDelay(38L, () -> {
            helper.assertTrue(atRelease[0] >= 12 && atRelease[0] <= 15,
                    "about 14 hits in a second: " + atRelease[0]);
            final float dealt = 600.0F - husk.getHealth();
            final float expectedDealt = expected(ray.config().damage()) * atRelease[0];
            // The damage must match the hits counted at release within 6 %, so any hit after the
            // release shows up here.
            helper.assertTrue(Math.abs(dealt - expectedDealt) < expectedDealt * 0.06F,
                    "and nothing after the release: " + dealt + " of " + expectedDealt);
            husk.discard();
            done(helper, player);
        });
    }

    /**
     * A tap still casts: a press with an almost instant release fires a short burst of the ray
     * and goes to its cooldown.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "seiryu_gpo_hellfire_tap")
    public static void hellfireRayTappedStillFires(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 3), 600.0);
        final HellfireRayAbility ray = SeiryuAbilities.HELLFIRE_RAY;

        helper.assertTrue(AbilityManager.press(player, ray) == CastResult.CHANNELLING,
                "Hellfire Ray is held");
        helper.onEachTick(() -> CoreEvents.tickServer(player, DFAttachments.data(player)));
        // The release comes at tick 2, still inside the wind-up.
        helper.runAfterDelay(2L, () -> AbilityManager.release(player, ray));
        // Checked before the shortest channel is over, so the burst must already be firing
        // although the key was let go.
        helper.runAfterDelay(ray.minChannelTicks() - 3, () -> helper.assertTrue(
                        ray.hits(player) > 0,
                "the release still fires the ray"));
        helper.runAfterDelay(ray.minChannelTicks() + 4, () -> {
            helper.assertTrue(ray.hits(player) == -1, "a tapped ray ends after its shortest burst");
            final float dealt = 600.0F - husk.getHealth();
            final float one = expected(ray.config().damage());
            // A tapped ray is only checked to land between 3 and 9 hits' worth of damage.
            helper.assertTrue(dealt >= one * 3.0F
                            && dealt <= one * 9.0F,
                    "a short burst of hits: " + (dealt / one));
            helper.assertTrue(DFAttachments.data(player).isOnCooldown(ray.id(),
                            helper.getLevel().getGameTime()),
                    "and the cooldown runs");
            husk.discard();
            done(helper, player);
        });
    }

    /** The wind-up and end clips must keep their markers where the channel is timed to. */
    @GameTest(template = PLATFORM, timeoutTicks = 20, batch = "seiryu_gpo_hellfire_tap")
    public static void hellfireRayBeatsMatchTheAnimation(final GameTestHelper helper) {
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        final String path = "/assets/dravozo/geo_animations/uo_uo_seiryu/hybrid.animation.json";
        try (InputStream in = HybridMovesetGameTests.class.getResourceAsStream(path)) {
            // assertTrue throws on failure, so the stream is never read when it is null;
            // try-with-resources skips closing a null resource.
            helper.assertTrue(in != null, "the Hybrid clips are packed");
            JsonObject clips = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations");
            float release = clips.getAsJsonObject("animation.hybrid.hellfire_ray_windup")
                    .getAsJsonObject("dravozo:markers").get("release").getAsFloat();
            float explode = clips.getAsJsonObject("animation.hybrid.hellfire_ray_end")
                    .getAsJsonObject("dravozo:markers").get("explode").getAsFloat();
            // The 8 here is the same 8-tick wind-up that hellfireRayHitsFortyNineTimes times
            // against; both must move together.
            helper.assertTrue(release == 8.0F,
                    "the wind-up ends on the clip's release marker: " + release);
            helper.assertTrue(explode == 4.0F,
                    "the explosion lands on the end clip's explode marker: " + explode);
        } catch (IOException e) {
            helper.fail("clips unreadable: " + e);
        }
        // helper.fail throws, so succeed is only reached when both markers match.
        helper.succeed();
    }

    /** A marker tick read straight out of the hybrid clip JSON, or NaN if it is missing. */
    private static float clipMarker(final String clip, final String name) {
        final String path = "/assets/dravozo/geo_animations/uo_uo_seiryu/hybrid.animation.json";
        try (InputStream in = HybridMovesetGameTests.class.getResourceAsStream(path)) {
            // A missing resource gives NaN, the same as a missing clip or marker, so the caller
            // fails on the comparison rather than on an exception.
            if (in == null) return Float.NaN;
            JsonObject c = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("animations").getAsJsonObject("animation.hybrid." + clip);
            // The clip object and the marker block are both checked before the marker is read.
            return (c != null && c.has("dravozo:markers")
                    && c.getAsJsonObject("dravozo:markers").has(name))
                    ? c.getAsJsonObject("dravozo:markers").get(name).getAsFloat() : Float.NaN;
        } catch (IOException e) {
            return Float.NaN;
        }
    }

    @GameTest(template = PLATFORM, timeoutTicks = 20)
    public static void gpoBeatsMatchTheAnimation(final GameTestHelper helper) {
        // effect tick, clip marker — the marker lives in the clip JSON, so a retiming of the clip
        // alone fails here against the server tick instead of silently desyncing.
        int[][] expected = {
                {8,
                        Math.round(clipMarker("thunderclad_veil", "cocoon"))},
                {24,
                        Math.round(clipMarker("thunderclad_veil", "burst"))},
                {3,
                        Math.round(clipMarker("thunderclaw_rush", "lunge"))},
                {2,
                        Math.round(clipMarker("thunderclaw_claws", "claw1"))},
                {8,
                        Math.round(clipMarker("thunderclaw_claws", "claw2"))},
                {14,
                        Math.round(clipMarker("thunderclaw_claws", "claw3"))},
                {22,
                        Math.round(clipMarker("thunderclaw_claws", "finisher"))},
                {4,
                        Math.round(clipMarker("thunderfall_release", "volley"))},
                {8,
                        Math.round(clipMarker("draconic_ascension", "launch"))},
                {8,
                        Math.round(clipMarker("draconic_cataclysm", "leap"))},
                {29,
                        Math.round(clipMarker("draconic_cataclysm", "slam"))},
                {3,
                        Math.round(clipMarker("draconic_tail_slam", "sweep_start"))},
                {8,
                        Math.round(clipMarker("draconic_tail_slam", "sweep_end"))},
        };
        // Math.round(NaN) is 0 and no expected tick here is 0, so a missing marker fails as a
        // mismatch. The row index in the message names the beat.
        for (int i = 0; i < expected.length; i++) {
            helper.assertTrue(expected[i][0] == expected[i][1],
                    "beat " + i + ": server tick " + expected[i][0]
                            + " vs clip marker " + expected[i][1]);
        }
        helper.succeed();
    }

    /**
     * Ascension leaps for its flight ticks and slams once where it lands: the exact expected
     * damage, a stun, and no fall distance left on the user.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 60, batch = "seiryu_gpo_ascension")
    public static void draconicAscensionLeapsAndSlams(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 3), 300.0);
        final DraconicAscensionAbility dive = SeiryuAbilities.DRACONIC_ASCENSION;

        // The dive returns SUCCESS, not CHANNELLING, so no release is sent and the test does not
        // drive ticks itself.
        helper.assertTrue(AbilityManager.press(player, dive) == CastResult.SUCCESS, "the dive casts");
        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.THUNDERCLAW_RUSH)
                        == CastResult.BUSY, "nothing else meanwhile");
        // Just after the launch beat the body is heading up.
        helper.runAfterDelay(11L, () -> helper.assertTrue(
                player.getDeltaMovement().y > 0.2,
                "the body launches upwards: " + player.getDeltaMovement()));
        // After the launch and the flight it is down: one slam, and the stun with it.
        helper.runAfterDelay(8 + (int) dive.config().extra("flightTicks") + 3, () -> {
            // The check runs 3 ticks after the 8-tick launch beat plus flightTicks, so the landing
            // has happened and only one slam is allowed.
            final float dealt = 300.0F - husk.getHealth();
            final float one = expected(dive.config().damage());
            helper.assertTrue(Math.abs(dealt - one) < one * 0.05F,
                    "one slam: " + dealt + " of " + one);
            helper.assertTrue(HybridStun.stunned(husk), "which stuns");
            // A leftover fall distance would turn into fall damage on the next landing.
            helper.assertTrue(player.fallDistance == 0.0F, "the leap causes no fall damage");
            husk.discard();
            done(helper, player);
        });
    }

    /**
     * The sweep hits both sides of the front once, the left one first, and spares what stands
     * behind.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40, batch = "seiryu_gpo_tail_slam")
    public static void tailSlamSweepsTheFrontHalf(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 2));
        // At yaw 0 the player faces +Z, so +X is on its left. The husks at z 3 stand in front, and
        // the one at z 0 stands behind.
        final Mob left = dummy(helper, new BlockPos(4, 2, 3), 200.0);
        final Mob right = dummy(helper, new BlockPos(0, 2, 3), 200.0);
        final Mob behind = dummy(helper, new BlockPos(2, 2, 0), 200.0);

        final DraconicTailSlamAbility slam = SeiryuAbilities.DRACONIC_TAIL_SLAM;
        helper.assertTrue(AbilityManager.press(player, slam) == CastResult.SUCCESS, "the tail slam casts");
        // Tick 5 falls between the sweep_start beat (3) and sweep_end beat (8): the left side is
        // hit and the right not yet.
        helper.runAfterDelay(5L, () -> helper.assertTrue(
                left.getHealth() < 200.0F && right.getHealth() >= 200.0F,
                "the tail comes round from the left: " + left.getHealth() + " / " + right.getHealth()));
        // Tick 11 is past sweep_end (8), so both front husks have taken exactly one hit each.
        helper.runAfterDelay(11L, () -> {
            final float one = expected(slam.config().damage());
            helper.assertTrue(Math.abs((200.0F - left.getHealth()) - one) < one * 0.05F
                            && Math.abs((200.0F - right.getHealth()) - one) < one * 0.05F,
                    "both sides of the front are hit once: "
                            + left.getHealth() + " / " + right.getHealth() + " of " + one);
            helper.assertTrue(behind.getHealth() >= 200.0F, "but not what stands behind");
            left.discard();
            right.discard();
            behind.discard();
            done(helper, player);
        });
    }

    /**
     * The charged Blast Breath fires the Hybrid's beam (jaws busy meanwhile), and the beam burns
     * what it plays over.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 40, batch = "seiryu_gpo_breath")
    public static void boloBreathFiresTheHybridBeam(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        player.setXRot(30.0F); // slightly down, toward the target
        final Mob husk = dummy(helper, new BlockPos(2, 2, 5), 200.0);

        // The breath is released straight after the press, and the release already fires the beam.
        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.BLAST_BREATH) == CastResult.CHARGING,
                "the breath charges");
        helper.assertTrue(AbilityManager.release(player, SeiryuAbilities.BLAST_BREATH) == CastResult.SUCCESS,
                "and fires");
        // While the beam fires, other abilities answer BUSY.
        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.THUNDERCLAW_RUSH)
                        == CastResult.BUSY, "the beam keeps the jaws busy");
        helper.runAfterDelay(6L, () -> {
            helper.assertTrue(husk.getHealth() < 200.0F && husk.isOnFire(),
                    "the beam burns what it plays over: " + husk.getHealth());
            husk.discard();
            done(helper, player);
        });
    }

    /** The damage one hit of the given weight deals at mastery 10. */
    static float expected(final double weight) {
        // The weight times the base hit times the mastery 10 multiplier. For example, a weight of
        // 2 with a base hit of 5 and a multiplier of 1.5 gives 15.
        return (float) (weight * HybridCombat.baseHit() * Mastery.damageMultiplier(10));
    }

    /**
     * The rush lunges in and rakes three times: the first claw stuns, the third throws the target
     * out of the stun, and without the veil there is no finisher.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 80, batch = "seiryu_gpo_rush")
    public static void thunderclawRushRakesThreeTimes(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 3), 400.0);
        final ThunderclawRushAbility rush = SeiryuAbilities.THUNDERCLAW_RUSH;

        helper.assertTrue(AbilityManager.press(player, rush) == CastResult.SUCCESS, "the rush casts");
        // Unlike the channels, the rush puts itself on cooldown at the cast.
        helper.assertTrue(DFAttachments.data(player).isOnCooldown(rush.id(), helper.getLevel().getGameTime()),
                "its cooldown starts");
        final int arrival = 13;
        // Tick 17 is the 13-tick arrival plus the claw1 beat (2) plus 2 ticks of margin.
        helper.runAfterDelay(arrival + 2 + 2, () -> helper.assertTrue(HybridStun.stunned(husk),
                "the first claw stuns"));
        // Tick 39 is the arrival plus the finisher beat (22) plus 4, so a finisher would already
        // have landed had there been one.
        helper.runAfterDelay(arrival + 22 + 4, () -> {
            final float dealt = 400.0F - husk.getHealth();
            final float three = expected(rush.config().damage()) * 3.0F;
            helper.assertTrue(Math.abs(dealt - three) < three * 0.05F,
                    "three claws, no finisher without the veil: " + dealt + " of " + three);
            helper.assertFalse(HybridStun.stunned(husk), "the third claw throws it out of the stun");
            husk.discard();
            done(helper, player);
        });
    }

    /** Under the veil the rush adds the lightning finisher, and everything gets the veil's +10 %. */
    @GameTest(template = PLATFORM, timeoutTicks = 90, batch = "seiryu_gpo_rush_veil")
    public static void thunderclawRushUnderTheVeilCallsLightning(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 1));
        final Mob husk = dummy(helper, new BlockPos(2, 2, 3), 400.0);
        final ThunderclawRushAbility rush = SeiryuAbilities.THUNDERCLAW_RUSH;

        helper.assertTrue(AbilityManager.press(player, SeiryuAbilities.THUNDERCLAD_VEIL) == CastResult.TOGGLED,
                "the veil goes up");
        // The veil's cocoon leaves the user busy, and the rush would answer BUSY without this.
        AbilityManager.clearBusy(player);
        helper.assertTrue(AbilityManager.press(player, rush) == CastResult.SUCCESS, "the rush casts under the veil");
        final int arrival = 13;
        helper.runAfterDelay(arrival + 22 + 4, () -> {
            final float dealt = 400.0F - husk.getHealth();
            // The veil's 10 % scales the sum of the three claws and the finisher, not just the
            // claws.
            final float all = (expected(rush.config().damage()) * 3.0F
                    + expected(rush.config().extra("finisherWeight"))) * 1.1F;
            helper.assertTrue(Math.abs(dealt - all) < all * 0.05F,
                    "three claws and the lightning, +10 %: " + dealt + " of " + all);
            husk.discard();
            done(helper, player);
        });
    }

    /**
     * The input goes straight into the server handler, with no network round trip.
     */
    private static void jump(final FakePlayer player, final JumpInputPayload.Action action,
                             final float side, final float forward) {
        ChargedJump.handle(player, new JumpInputPayload(action, side, forward));
    }

    /**
     * Shift+Space, hold, release — on the ground:
     * <ul>
     *   <li>too short a charge does not leap;</li>
     *   <li>half a charge leaps ~13 blocks straight up;</li>
     *   <li>a full charge leaps ~30, driving along the input;</li>
     *   <li>the human form does not do it at all.</li>
     * </ul>
     */
    @GameTest(template = PLATFORM, timeoutTicks = 80, batch = "seiryu_charged_jump")
    public static void chargedJumpLeapsByTheCharge(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 2));
        // The charge only starts on the ground, so this is set explicitly.
        player.setOnGround(true);

        // Too short a charge: nothing happens.
        jump(player, JumpInputPayload.Action.START, 0, 0);
        helper.assertTrue(ChargedJump.charging(player), "Shift + Space on the ground starts the charge");
        // Released in the same tick as the start, so the charge is below the leap threshold.
        jump(player, JumpInputPayload.Action.RELEASE, 0, 0);
        helper.assertTrue(player.getDeltaMovement().lengthSqr() < 1.0e-6
                        && !ChargedJump.charging(player),
                "too short a charge: no leap");

        // Half a charge: straight up, ~13 blocks.
        jump(player, JumpInputPayload.Action.START, 0, 0);
        // Held for 15 ticks for the half charge.
        helper.runAfterDelay(15L, () -> {
            jump(player, JumpInputPayload.Action.RELEASE, 0, 0);
            double v = player.getDeltaMovement().y;
            double h = ChargedJump.peak(v, player.getGravity());
            // The check allows 1.2 blocks around the 13.125 block peak; with no side or forward
            // input the horizontal speed must stay zero.
            helper.assertTrue(Math.abs(h - 13.125) < 1.2
                            && Math.abs(player.getDeltaMovement().x)
                            + Math.abs(player.getDeltaMovement().z) < 1.0e-6,
                    "half a charge: 13 blocks straight up, got " + h);
            // The charge state is cleared between the steps, so the next start begins fresh.
            ChargedJump.forget(player);

            // A full charge leaps ~30, and drives where the keys point.
            player.setDeltaMovement(0, 0, 0);
            jump(player, JumpInputPayload.Action.START, 0, 0);
            // Held for 32 ticks for the full charge.
            helper.runAfterDelay(32L, () -> {
                jump(player, JumpInputPayload.Action.RELEASE, 0, 1);
                Vec3 m = player.getDeltaMovement();
                double full = ChargedJump.peak(m.y, player.getGravity());
                helper.assertTrue(Math.abs(full - 30.0) < 0.1,
                        "a full charge peaks 30 blocks up, got " + full);
                // Forward input at yaw 0 drives along +Z only, here 3.1 blocks per tick.
                helper.assertTrue(Math.abs(m.z - 3.1) < 0.001 && Math.abs(m.x) < 1.0e-6,
                        "and drives hard along the keys: " + m);
                ChargedJump.forget(player);

                // The human form does not leap.
                FormManager.revert(player, FormManager.Reason.COMMAND);
                jump(player, JumpInputPayload.Action.START, 0, 0);
                helper.assertFalse(ChargedJump.charging(player),
                        "the human form has no charged jump");
                ChargedJump.forget(player);

                done(helper, player);
            });
        });
    }

    /**
     * The Hybrid does not burn: it is fire-immune, does not catch fire and refuses fire damage,
     * while the human form burns as before.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 20)
    public static void hybridDoesNotBurn(final GameTestHelper helper) {
        final FakePlayer player = hybrid(helper, new BlockPos(2, 2, 2));
        player.igniteForSeconds(5.0F);
        helper.assertTrue(player.fireImmune() && !player.isOnFire(), "the Hybrid does not catch fire");

        float health = player.getHealth();
        // Cleared so that an unchanged health shows the fire damage was refused, not swallowed by
        // the hurt-immunity window.
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().inFire(), 4.0F);
        helper.assertTrue(player.getHealth() == health, "nor take fire damage");

        FormManager.revert(player, FormManager.Reason.COMMAND);
        helper.assertFalse(player.fireImmune(), "the human form burns as before");
        // Any fire left on the player is put out before cleanup, now that the human form can burn
        // again.
        player.clearFire();
        done(helper, player);
    }

}
