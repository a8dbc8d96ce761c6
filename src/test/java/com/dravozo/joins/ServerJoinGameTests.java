/*
 * Server-side GameTests that each drive one ability, entity or form path directly and check the
 * outcome a player sees. Some outcomes are client state reached through the integrated client
 * (ClientFruitState, VfxManager), and one is an advancement. Tests with a fruit user take a fake
 * player from user, which marks the fruit free and grants it, and they finish through done, which
 * clears the player's abilities and power and frees the fruit again before succeeding. Two tests
 * act instead on local, the real client player: Gekishin moves it and puts it back, and Girasole
 * uses it only as the new tracker.
 */
package com.dravozo.joins;

import com.dravozo.DravoZo;
import com.dravozo.client.ClientFruitState;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.CastResult;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.gametest.fixture.DebugZoan;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.rules.FruitRules;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.WorldFruitData;
import com.dravozo.fruits.doru_doru.DoruEntities;
import com.dravozo.fruits.doru_doru.entity.WaxLanceEntity;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.suna_suna.SunaAbilities;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.client.vfx.GirasoleCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SandFunnelEffect;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.slash.SuperSlash;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Server-side joins: each job followed through the mod's own code to what a player gets. */
@GameTestHolder(DravoZo.MODID)
@PrefixGameTestTemplate(false)
public final class ServerJoinGameTests {

    private static final String PLATFORM = "platform";

    /**
     * Each call uses a fresh random UUID, so FakePlayerFactory, which caches by profile, returns a
     * new fake player every time. The player stands at the centre of the block with yaw 0, which
     * faces +Z, and the given pitch.
     */
    private static FakePlayer user(GameTestHelper helper, DevilFruit fruit, BlockPos relative, float pitch) {
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "join_test"));
        BlockPos pos = helper.absolutePos(relative);
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0F, pitch);
        // The fruit is marked free before it is granted, and done marks it free again after
        // removePower, so these two steps bracket each test.
        WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit);
        FruitRules.grantPower(player, fruit, false);
        return player;
    }

    /**
     * Cleanup runs before succeed. Inside succeedWhen it runs only once the check has passed.
     */
    private static void done(GameTestHelper helper, DevilFruit fruit, FakePlayer player) {
        AbilityManager.cancelAll(player);
        AbilityManager.forget(player.getUUID());
        FruitRules.removePower(player);
        WorldFruitData.get(helper.getLevel().getServer()).setFree(fruit);
        helper.succeed();
    }

    /** The server copy of the integrated client's own player: the one player whose payloads reach a client here. */
    private static ServerPlayer local(GameTestHelper helper) {
        // Finds the server player by the client player's UUID. This depends on a client player
        // existing, since Minecraft.getInstance().player is read directly.
        return helper.getLevel().getServer().getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
    }

    /** Gekishin's wind-up opens the caster's charge gauge and the punch closes it again. */
    @GameTest(template = PLATFORM, timeoutTicks = 40)
    public static void gekishinChargeEndsWithThePunch(GameTestHelper helper) {
        ServerPlayer player = local(helper);
        // The real player's position is saved so it can be put back after the punch.
        Vec3 home = player.position();
        BlockPos at = helper.absolutePos(new BlockPos(2, 2, 2));
        player.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0F, 0F);
        // The ability is activated directly rather than through AbilityManager.press.
        GuraAbilities.GEKISHIN.activate(new AbilityContext(new FormAbility(GuraAbilities.GEKISHIN), player,
                DFAttachments.data(player), 1F));
        // The gauge is read right after activate, with no tick in between, so the charging id must
        // already have reached ClientFruitState.
        helper.assertTrue(GuraAbilities.GEKISHIN.id().equals(ClientFruitState.chargingAbility()),
                "the wind-up shows the charge gauge: " + ClientFruitState.chargingAbility());
        // Seven ticks later the punch must have landed, well within the 40-tick timeout. The
        // player's position and velocity are restored and its busy state cleared, and hurtMarked
        // is cleared so no pending motion is pushed to the client.
        helper.runAfterDelay(7, () -> {
            player.moveTo(home.x, home.y, home.z, 0F, 0F);
            player.setDeltaMovement(Vec3.ZERO);
            player.hurtMarked = false;
            AbilityManager.clearBusy(player);
            helper.assertTrue(ClientFruitState.chargingAbility() == null,
                    "the punch has landed, the gauge is closed: " + ClientFruitState.chargingAbility());
            helper.succeed();
        });
    }

    /** A Super Slash that cuts a physics structure in two earns the ship_in_two advancement. */
    @GameTest(template = PLATFORM, timeoutTicks = 160)
    public static void superSlashCuttingAShipEarnsShipInTwo(GameTestHelper helper) {
        FakePlayer player = user(helper, SupaSupa.fruit(), new BlockPos(2, 2, 0), 0F);
        // A hull of five columns across the slash's path, two deep and two high, made a structure.
        List<BlockPos> hull = new ArrayList<>();
        // The hull is 5 × 2 × 2 = 20 planks: x from 0 to 4, y from 2 to 3, z from 3 to 4. Flag 3
        // updates neighbours and sends the change to clients.
        for (int x = 0; x <= 4; x++) for (int y = 2; y <= 3; y++) for (int z = 3; z <= 4; z++) {
            BlockPos p = helper.absolutePos(new BlockPos(x, y, z));
            helper.getLevel().setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
            hull.add(p);
        }
        SubLevelContainer ships = SubLevelContainer.getContainer(helper.getLevel());
        // The sub-levels present before assembly are copied, so that only those this test creates
        // are removed afterwards.
        List<SubLevel> before = List.copyOf(ships.getAllSubLevels());
        SubLevelAssemblyHelper.assembleBlocks(helper.getLevel(), hull.get(0), hull,
                BoundingBox3i.from(hull).expand(1, 1, 1));

        // Launched along +Z on the line x = 2, between the second and third columns.
        Vec3 base = Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(2, 2, 0))).add(0.0, 0.0, 0.6);
        // The line x = 2 is the boundary between the columns at x = 1 and x = 2, so it splits the
        // five columns into two and three. The 0.6 step in z starts the slash just inside the
        // block at z = 0.
        SuperSlash.launch(new AbilityContext(new FormAbility(SupaAbilities.SUPER_SLASH), player,
                DFAttachments.data(player), 1F), 1F, base, new Vec3(0, 0, 1));

        var ship = helper.getLevel().getServer().getAdvancements().get(SupaSupa.id("ship_in_two"));
        // A null result means the advancement is not loaded, and the test fails before the slash
        // is waited on.
        helper.assertTrue(ship != null, "the advancement is loaded");
        // succeedWhen repeats this check each tick until it passes or the 160-tick timeout ends
        // the test. The assert comes first, so cleanup runs only after the advancement is earned.
        helper.succeedWhen(() -> {
            helper.assertTrue(player.getAdvancements().getOrStartProgress(ship).isDone(), "ship_in_two is earned");
            // The sub-levels are iterated over a copy because removing one changes the container's
            // collection.
            for (SubLevel s : List.copyOf(ships.getAllSubLevels())) {
                if (!before.contains(s)) ships.removeSubLevel(s, SubLevelRemovalReason.REMOVED);
            }
            done(helper, SupaSupa.fruit(), player);
        });
    }

    /** The lance's colour is synced data, so a copy given the synced values, as the client's is, shows it. */
    @GameTest(template = PLATFORM)
    public static void waxLanceColourReachesTheClientCopy(GameTestHelper helper) throws ReflectiveOperationException {
        // The owner gets no fruit, so this test calls succeed itself rather than done.
        FakePlayer owner = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "join_test"));
        owner.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 2, 2))));
        WaxLanceEntity lance = WaxLanceEntity.shoot(owner, owner.getEyePosition(), Vec3.ZERO, 1F, 0F, 20, 0x3366CC);
        // The copy is never added to the level. It only receives synced values, as a client entity
        // does.
        WaxLanceEntity copy = DoruEntities.LANCE.get().create(helper.getLevel());
        // The shot is discarded at once, since only its data object is read after this point.
        lance.discard();

        // What the entity-data packet carries: every synced value by id.
        Field data = Entity.class.getDeclaredField("entityData");
        data.setAccessible(true);
        SynchedEntityData from = (SynchedEntityData) data.get(lance);
        SynchedEntityData to = (SynchedEntityData) data.get(copy);
        // The anonymous serializer only serves to build an accessor for each id, ids 0 to 255, and
        // any id the shot does not hold is skipped.
        EntityDataSerializer<Object> any = new EntityDataSerializer<>() {};
        for (int id = 0; id < 256; id++) {
            var value = any.createAccessor(id);
            if (from.hasItem(value)) to.set(value, from.get(value));
        }
        // The copy must report the exact colour that was passed to shoot.
        helper.assertTrue(copy.color() == 0x3366CC, "the copy shows the shot's colour: " + Integer.toHexString(copy.color()));
        helper.succeed();
    }

    /** A player who starts tracking a Desert Girasole user mid-cast is sent the funnel. */
    @GameTest(template = PLATFORM, timeoutTicks = 20)
    public static void girasoleFunnelIsSentToANewTracker(GameTestHelper helper) {
        // Pitch 60 has the user looking 60 degrees downward.
        FakePlayer user = user(helper, SunaSuna.fruit(), new BlockPos(2, 2, 2), 60F);
        var data = DFAttachments.data(user);
        // Mastery is raised to level 6 and energy is filled to that level's maximum, and the press
        // below must then return CHANNELLING.
        Mastery.setLevel(user, data, 6, false);
        data.setEnergy(Mastery.maxEnergy(data));
        ServerPlayer tracker = local(helper);
        // Comparing squared distances means the tracker must be more than 200 blocks away.
        helper.assertTrue(tracker.distanceToSqr(user) > 200 * 200, "the tracker is out of the funnel's range");

        helper.assertTrue(AbilityManager.press(user, SunaAbilities.DESERT_GIRASOLE) == CastResult.CHANNELLING,
                "the funnel opens");
        // Before tracking starts, the client must hold no open funnel, so the one found later can
        // only come from the tracking event.
        helper.assertTrue(VfxManager.find(SandFunnelEffect.class, e -> !e.closing()) == null,
                "the far tracker was not sent the opening");
        // The event is posted directly, as the server would post it when the tracker came into
        // range. The funnel must be found right after the post returns.
        NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(tracker, user));
        SandFunnelEffect shown = VfxManager.find(SandFunnelEffect.class, e -> !e.closing());
        helper.assertTrue(shown != null, "the new tracker is shown the open funnel");
        // The effect and its cinematic are closed, using the same seed and the client level, so
        // neither lingers into the next test.
        shown.close();
        GirasoleCinematic.close(shown.seed, Minecraft.getInstance().level);
        done(helper, SunaSuna.fruit(), user);
    }

    /** A form drained to a remainder too small to count as a change still runs dry and reverts. */
    @GameTest(template = PLATFORM)
    public static void formDrainedToATinyRemainderReverts(GameTestHelper helper) {
        FakePlayer player = user(helper, DebugZoan.fruit(), new BlockPos(2, 1, 2), 0F);
        var data = DFAttachments.data(player);
        FormManager.request(player, "winged", FormManager.Reason.COMMAND); // drains 0.2 a tick
        // At 0.2 drained per tick, 0.20005 leaves about 0.00005 after the first tick. The second
        // tick must then drain that remainder to exactly 0 and end the form.
        data.setEnergy(0.20005F);
        FormManager.tick(player, data); // leaves about 0.00005
        FormManager.tick(player, data);
        // An empty form name means the player has reverted.
        helper.assertTrue(data.energy() == 0F && data.formName().isEmpty(), "the form ends: " + data.formName() + " at " + data.energy());
        done(helper, DebugZoan.fruit(), player);
    }

    private ServerJoinGameTests() {
    }
}
