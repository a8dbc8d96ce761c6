package com.dravozo.mobs.pirate;

import com.dravozo.core.npc.Faction;
import com.dravozo.core.npc.FactionMemberKilledEvent;
import com.dravozo.core.npc.Locomotion;
import com.dravozo.mobs.pirate.entity.PirateCaptain;
import com.dravozo.mobs.pirate.entity.PirateDeckhand;
import com.dravozo.mobs.pirate.entity.PirateGunner;
import com.dravozo.mobs.pirate.goal.CaptainGoal;
import com.dravozo.mobs.pirate.item.FlintlockItem;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the pirate entities: spawning, saving, factions, locomotion,
 * clip frames, reloading, the captain's cooldowns and the kill event.
 */
@GameTestHolder("dravozo")
@PrefixGameTestTemplate(false)
public final class PirateGameTests {

    private static final String PLATFORM = "platform";

    /**
     * The last posted kill event; its listener is registered once and stays
     * registered for the rest of the session.
     */
    private static final AtomicReference<FactionMemberKilledEvent> LAST_KILL = new AtomicReference<>();
    private static boolean listening;
    /** The fighter whose death a listener cancels, as a totem would; null spares none. */
    private static final AtomicReference<PirateDeckhand> SPARED = new AtomicReference<>();
    private static boolean sparing;

    /**
     * A gunner with full state goes into a stored tag and comes back out of a
     * fresh copy of the type — the variant, the loaded state and the link to
     * the captain survive. Bounty, Haki, ground speed, scale and the musket's
     * loaded state are checked here as well.
     */
    @GameTest(template = PLATFORM, batch = "pirates")
    public static void spawnAndSaveRoundTrip(final GameTestHelper helper) {
        final PirateCaptain captain = helper.spawnWithNoFreeWill(Pirates.CAPTAIN.get(), new BlockPos(1, 2, 1));
        final PirateGunner gunner = helper.spawnWithNoFreeWill(Pirates.GUNNER.get(), new BlockPos(3, 2, 3));

        // Flag 8 is the loaded state, as its use in the reload test shows.
        gunner.setVariant(3);
        gunner.setFlag(8, true);
        gunner.setLeader(captain);

        // The tag holds no entity id, so the copy is made from the gunner type and then loaded
        // from the tag.
        final CompoundTag tag = gunner.saveWithoutId(new CompoundTag());
        final PirateGunner copy = Pirates.GUNNER.get().create(helper.getLevel());
        helper.assertTrue(copy != null, "the gunner type creates");
        copy.load(tag);
        helper.assertTrue(copy.variant() == 3 && copy.hasFlag(8), "variant and loaded state survive saving");
        // The leader is stored as a UUID. The copy's leader is never resolved here; only the saved
        // key is checked.
        helper.assertTrue(tag.hasUUID("Leader"), "the leader is saved");

        helper.assertTrue(captain.bounty() > 0 && gunner.bounty() == 0, "only the captain carries a bounty");
        helper.assertTrue(captain.getHakiLevel() == 0 && gunner.getHakiLevel() == 0, "pirates have no Haki yet");
        // The equality check is exact, so the gunner must not have moved since it spawned.
        helper.assertTrue(gunner.getGroundSpeedRelativeToSupport().equals(net.minecraft.world.phys.Vec3.ZERO),
                "standing still has no ground speed");
        helper.assertTrue(captain.getScale() > 1.3f, "the captain is drawn and collides big");

        // The musket's components: new, an empty gun; loaded, a loaded gun.
        final var musket = new net.minecraft.world.item.ItemStack(Pirates.MUSKET.get());
        helper.assertTrue(!FlintlockItem.isLoaded(musket), "a new musket is empty");
        FlintlockItem.setLoaded(musket, true);
        helper.assertTrue(FlintlockItem.isLoaded(musket), "the loaded component sticks");
        helper.succeed();
    }

    /**
     * Pirates are hostile to marines but not to pirates; crewmates are allies
     * that cannot harm each other, and anyone else can be harmed.
     */
    @GameTest(template = PLATFORM, batch = "pirates")
    public static void factionsAndFriendlyFire(final GameTestHelper helper) {
        final PirateDeckhand deckhand = helper.spawnWithNoFreeWill(Pirates.DECKHAND.get(), new BlockPos(1, 2, 1));
        final PirateGunner gunner = helper.spawnWithNoFreeWill(Pirates.GUNNER.get(), new BlockPos(3, 2, 1));
        final net.minecraft.world.entity.monster.Husk husk =
                helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 3));

        helper.assertTrue(Faction.PIRATE.hostileTo(Faction.MARINE)
                        && !Faction.PIRATE.hostileTo(Faction.PIRATE),
                "pirates fight marines, not pirates");
        helper.assertTrue(deckhand.isAlliedTo(gunner) && !deckhand.canHarm(gunner),
                "crewmates are allies (friendly fire off)");
        helper.assertTrue(deckhand.canHarm(husk), "anyone else can be harmed");
        helper.succeed();
    }

    /**
     * The gait follows the speed. The playback rate is the speed relative to a
     * loop's authored pace, and on a boundary the current gait holds.
     */
    @GameTest(template = PLATFORM, batch = "pirates")
    public static void gaitFollowsSpeedWithHysteresis(final GameTestHelper helper) {
        final Locomotion.Speeds s = new Locomotion.Speeds(2.2F, 4.6F);

        helper.assertTrue(Locomotion.state(0.0f, Locomotion.Gait.IDLE, s).gait() == Locomotion.Gait.IDLE,
                "still is idle");

        // The rate is the speed divided by the gait's authored pace, so 2.2 gives a walk at rate 1
        // and 4.6 gives a run at rate 1.
        final Locomotion.State walk = Locomotion.state(2.2f, Locomotion.Gait.IDLE, s);
        helper.assertTrue(walk.gait() == Locomotion.Gait.WALK
                        && Math.abs(walk.rate() - 1.0f) < 0.01f,
                "the authored walk speed plays at rate 1");

        final Locomotion.State run = Locomotion.state(4.6f, Locomotion.Gait.WALK, s);
        helper.assertTrue(run.gait() == Locomotion.Gait.RUN
                        && Math.abs(run.rate() - 1.0f) < 0.01f,
                "the authored run speed plays at rate 1");

        // On the walk / run boundary the current gait holds.
        final float mid = (float) Math.sqrt(10.12f);
        // 10.12 is 2.2 × 4.6, so mid ≈ 3.18 is the geometric mean of the walk and run speeds. At
        // that speed, either current gait is expected to stay as it is.
        helper.assertTrue(Locomotion.state(mid, Locomotion.Gait.WALK, s).gait() == Locomotion.Gait.WALK
                && Locomotion.state(mid, Locomotion.Gait.RUN, s).gait() == Locomotion.Gait.RUN,
                "the walk / run boundary keeps the current gait");

        // On the idle / walk boundary the current gait holds as well — the
        // hysteresis that stops the flicker.
        final float creep = 0.308f;
        helper.assertTrue(Locomotion.state(creep, Locomotion.Gait.IDLE, s).gait() == Locomotion.Gait.IDLE
                && Locomotion.state(creep, Locomotion.Gait.WALK, s).gait() == Locomotion.Gait.WALK,
                "the idle / walk boundary keeps the current gait");
        helper.succeed();
    }

    /**
     * The frame tables: one entry per action, every special frame inside its
     * clip, the names addressable, and the reload drill strictly increasing up
     * to the blow.
     */
    @GameTest(template = PLATFORM, batch = "pirates")
    public static void clipFramesFitTheirClips(final GameTestHelper helper) {
        final int n = PirateClips.NAMES.length;
        helper.assertTrue(PirateClips.LENGTH.length == n && PirateClips.HIT.length == n
                && PirateClips.MOVE.length == n, "one entry per action");
        for (int i = 0; i < n; i++) {
            helper.assertTrue(PirateClips.LENGTH[i] > 0
                            && PirateClips.HIT[i] < PirateClips.LENGTH[i]
                            && PirateClips.MOVE[i] < PirateClips.LENGTH[i],
                    "frames of " + PirateClips.NAMES[i] + " fall inside the clip");
            // Each name has to map back to its own index, so a duplicate name fails here.
            helper.assertTrue(PirateClips.byName(PirateClips.NAMES[i]) == i,
                    "name lookup of " + PirateClips.NAMES[i]);
        }
        // Both dashes (3 and 12) start moving before their blows land.
        helper.assertTrue(PirateClips.MOVE[3] < PirateClips.HIT[3]
                && PirateClips.MOVE[12] < PirateClips.HIT[12],
                "dashes start before their blows land");
        // The reload is one strictly increasing sequence, ending at the blow.
        for (final int id : new int[]{6, 8}) {
            final int[] drill = {PirateClips.LEFT_FROM[id], PirateClips.HALF_COCK[id],
                    PirateClips.BITE[id], PirateClips.PRIME[id], PirateClips.PAN_SHUT[id],
                    PirateClips.POUR[id], PirateClips.ROD_OUT[id], PirateClips.RAM_1[id],
                    PirateClips.RAM_2[id], PirateClips.ROD_IN[id], PirateClips.LEFT_TO[id],
                    PirateClips.HIT[id]};
            // drill[i − 1] ≥ 0 covers every entry but the last. The last entry is greater than a
            // non-negative one, so the whole drill ends up non-negative and strictly rising.
            for (int i = 1; i < drill.length; i++) {
                helper.assertTrue(drill[i - 1] >= 0 && drill[i - 1] < drill[i],
                        "the loading drill of " + PirateClips.NAMES[id] + " runs in order");
            }
            // The gun model's reload state steps through the drill and is back
            // to 0 at the blow.
            helper.assertTrue(PirateClips.reloadState(id, 0f) == 0f
                            && PirateClips.reloadState(id, PirateClips.HALF_COCK[id]) == 0.25f
                            && PirateClips.reloadState(id, PirateClips.POUR[id]) == 0.5f
                            && PirateClips.reloadState(id, PirateClips.ROD_OUT[id]) == 0.75f
                            && PirateClips.reloadState(id, PirateClips.HIT[id]) == 0f,
                    "the gun model follows the drill");
        }
        helper.succeed();
    }

    /**
     * The reload clip loads the gun only once it has ended; the fire clip then
     * empties it again.
     */
    @GameTest(template = PLATFORM, batch = "pirates", timeoutTicks = 140)
    public static void gunnerReloadsThenFiresEmpty(final GameTestHelper helper) {
        final PirateGunner gunner = helper.spawnWithNoFreeWill(Pirates.GUNNER.get(), new BlockPos(2, 2, 2));
        final int reload = 6, fire = 5;

        gunner.setFlag(8, false);
        gunner.playAction(reload, PirateClips.LENGTH[reload]);
        // Sequence delays add up: the second step runs at HIT/2 + (LENGTH − HIT/2 + 2) = LENGTH +
        // 2 ticks, two ticks past the clip's end. The halves cancel even when HIT is odd, since
        // the same floored value is added and subtracted. With HIT 40 and LENGTH 100 the steps
        // come at 20 and 102 ticks. The 140-tick timeout has to cover LENGTH[6] + LENGTH[5] + 4.
        helper.startSequence()
                // Halfway to the hit frame the gun is not loaded yet.
                .thenExecuteAfter(PirateClips.HIT[reload] / 2, () -> helper.assertTrue(
                        !gunner.hasFlag(8), "not loaded mid-reload"))
                // Just after the clip ends the gun is loaded; then it fires.
                .thenExecuteAfter(PirateClips.LENGTH[reload] - PirateClips.HIT[reload] / 2 + 2, () -> {
                    helper.assertTrue(gunner.hasFlag(8) && !gunner.isActing(),
                            "loaded once the reload clip ends");
                    gunner.playAction(fire, PirateClips.LENGTH[fire]);
                })
                // And the shot empties it again.
                .thenExecuteAfter(PirateClips.LENGTH[fire] + 2, () -> helper.assertTrue(
                        !gunner.hasFlag(8), "a shot empties the gun"))
                .thenSucceed();
    }

    /** Every crew type has a loot table, and a death posts a faction kill event. */
    @GameTest(template = PLATFORM, batch = "pirates")
    public static void lootTablesAndDeathEvent(final GameTestHelper helper) {
        // Every crew member has a loot table, the captain too.
        for (final var type : new EntityType<?>[]{
                Pirates.DECKHAND.get(), Pirates.GUNNER.get(), Pirates.CAPTAIN.get()}) {
            final var table = helper.getLevel().getServer().reloadableRegistries()
                    .getLootTable(type.getDefaultLootTable());
            helper.assertTrue(table != net.minecraft.world.level.storage.loot.LootTable.EMPTY,
                    "loot table of " + EntityType.getKey(type));
        }

        // The event bus keeps every listener it is given. Without this flag, each rerun of the
        // test would add another listener.
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(FactionMemberKilledEvent.class, LAST_KILL::set);
        }
        // This clears any kill posted earlier in the session, so only this deckhand's death can
        // pass the check below.
        LAST_KILL.set(null);
        final PirateDeckhand deckhand = helper.spawnWithNoFreeWill(Pirates.DECKHAND.get(), new BlockPos(2, 2, 2));
        // 1000 damage is meant to kill in one call.
        deckhand.hurt(helper.getLevel().damageSources().generic(), 1000.0f);

        // The event is read straight after hurt(), so the test requires it to be posted
        // synchronously during the killing blow.
        final FactionMemberKilledEvent event = LAST_KILL.get();
        helper.assertTrue(event != null && event.victim() == deckhand,
                "the death of a faction member is posted");
        // assertTrue throws on failure, so this line is reached only when the event is non-null.
        // The killer is null because generic damage carries no attacking entity.
        helper.assertTrue(event.faction() == Faction.PIRATE && event.rank() == 0
                        && event.killer() == null,
                "with its faction, rank and killer");
        helper.succeed();
    }

    /**
     * The captain's slam (action 11) waits out the opening delay, and after
     * each slam its cooldown holds the next one back.
     */
    @GameTest(template = PLATFORM, batch = "pirates", timeoutTicks = 260)
    public static void captainSlamWaitsForItsCooldown(final GameTestHelper helper) {
        final PirateCaptain captain = helper.spawnWithNoFreeWill(Pirates.CAPTAIN.get(), new BlockPos(2, 2, 1));
        final net.minecraft.world.entity.monster.Husk husk =
                helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(2, 2, 3));
        // Kept alive so the target stays in reach the whole test.
        husk.setHealth(husk.getMaxHealth());
        // Invulnerability keeps the captain's own blows from ending the fight before all the slams
        // are counted.
        husk.setInvulnerable(true);

        // The goal is started and ticked here rather than by the entity's AI, because the spawn
        // has no free will.
        captain.setTarget(husk); // the goal is ticked by hand below
        final CaptainGoal goal = new CaptainGoal(captain);
        goal.start();
        helper.assertTrue(goal.cooldowns()[0] > 0, "no slam the moment the fight starts");

        final AtomicInteger slams = new AtomicInteger();
        // A change in actionSeq marks a newly started action. This counts each slam once, even
        // while currentAction stays 11 over many ticks.
        final AtomicInteger seq = new AtomicInteger(captain.actionSeq());
        helper.onEachTick(() -> {
            goal.tick();
            if (captain.actionSeq() != seq.get()) {
                seq.set(captain.actionSeq());
                if (captain.currentAction() == 11) {
                    slams.incrementAndGet();
                }
            }
        });
        // These delays are cumulative too, so the checks run at ticks 30, 150 and 230, which is
        // inside the 260-tick timeout.
        helper.startSequence()
                .thenExecuteAfter(30, () -> helper.assertTrue(slams.get() == 0,
                        "the opening delay holds the slam back"))
                // One slam within the next 120 ticks, then the cooldown.
                .thenExecuteAfter(120, () -> helper.assertTrue(slams.get() == 1,
                        "one slam, then the cooldown: " + slams.get()))
                // The second slam follows within another 80 ticks.
                .thenExecuteAfter(80, () -> helper.assertTrue(slams.get() == 2,
                        "the next slam once the cooldown (and a cutlass swing) is over: " + slams.get()))
                .thenSucceed();
    }

    /**
     * A death another listener cancels is no death: the spared deckhand posts no kill, and its
     * real death after posts one.
     */
    @GameTest(template = PLATFORM, batch = "pirates")
    public static void aCancelledDeathPostsNoKill(final GameTestHelper helper) {
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(FactionMemberKilledEvent.class, LAST_KILL::set);
        }
        if (!sparing) {
            sparing = true;
            NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
                if (event.getEntity() == SPARED.get()) {
                    event.setCanceled(true);
                    event.getEntity().setHealth(1.0f);
                }
            });
        }
        LAST_KILL.set(null);
        final PirateDeckhand deckhand = helper.spawnWithNoFreeWill(Pirates.DECKHAND.get(), new BlockPos(2, 2, 2));
        SPARED.set(deckhand);
        deckhand.hurt(helper.getLevel().damageSources().generic(), 1000.0f);
        SPARED.set(null);
        helper.assertTrue(deckhand.isAlive() && LAST_KILL.get() == null, "a spared deckhand posts no kill");

        // The hurt cooldown is cleared so the second blow lands at once.
        deckhand.invulnerableTime = 0;
        deckhand.hurt(helper.getLevel().damageSources().generic(), 1000.0f);
        helper.assertTrue(LAST_KILL.get() != null && LAST_KILL.get().victim() == deckhand,
                "its real death posts the kill");
        helper.succeed();
    }

    private PirateGameTests() {
    }
}
