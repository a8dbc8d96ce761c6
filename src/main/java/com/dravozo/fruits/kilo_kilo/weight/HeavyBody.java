package com.dravozo.fruits.kilo_kilo.weight;

import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsConfig;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.StructureBlock;
import com.dravozo.core.physics.StructureForces;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloFx;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.KiloSounds;
import com.dravozo.fruits.kilo_kilo.KiloTriggers;
import com.dravozo.registry.DFAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The server side of the weight mechanics: the plunge, ramming through blocks, the landing impact,
 * bulk contact, thin floors giving way, footsteps and jump tracking. The maths for each of these is
 * in {@link WeightCurves}; this class is the part that has a player, a level and a tick in it.
 *
 * <p>Speeds are derived from the position delta each tick rather than read off the engine.</p>
 */
public final class HeavyBody {

    public static final ResourceLocation COMBO = KiloKilo.id("press_combo");

    /** Metres of walking per footstep. */
    private static final double STRIDE = 1.6;
    /** Ticks ahead the bulk-contact sweep looks at current speed. */
    private static final double LOOKAHEAD_TICKS = 2.0;

    /**
     * Entries are created on first use and removed only by forget.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Per-player state that has to persist between ticks but never leaves the server. */
    static final class State {
        // Position last tick, to derive the motion from.
        double lastX;
        double lastY;
        double lastZ;
        boolean init;

        /** The body's own velocity in blocks per tick, smoothed from the position deltas. */
        Vec3 velocity = Vec3.ZERO;
        double stride;

        /** Ticks since the plunge started, or -1 when not plunging. Past the cap the plunge lets go. */
        int plunge = -1;
        /** Speed this body keeps after smashing blocks, in blocks per tick. Cleared on landing. */
        double carry;
        /** Blocks broken since this body last settled on the ground. */
        int blocksThisFall;
        /** Blocks broken in the current game tick. */
        int blocksThisTick;
        long tick = -1;

        /** Where the current jump left the ground, for the feather-jump trigger. */
        double jumpStartY = Double.NaN;
        double jumpPeak;

        /** Structure the body was last standing on, for the sank-raft trigger. */
        @Nullable
        UUID loadStructure;
        double loadStartY;
        long loadStart;
        /** Hull-groan cadence while standing on a structure. */
        int groan;

        /** Ticks spent continuously grounded, to know when the momentum model can let go. */
        int groundTicks;

        /**
         * The current smash run: where it started, which way it was going, and the energy it has
         * left. Later smashes in the same run can never spend more than this.
         */
        @Nullable
        Vec3 runStart;
        Vec3 runDir = Vec3.ZERO;
        double runEnergy = -1;

        /**
         * Starting as grounded means the body's first tick on the ground is not taken for a
         * landing.
         */
        boolean wasGround = true;
        /** Largest fall distance since the body last left the ground. */
        double airFall;
        /** Live floor cracks under a standing body, with their render ids. */
        final Map<BlockPos, Creak> creaks = new HashMap<>();
        /** Contact sweep: victims recently hit (entity id to game tick), so overlaps hit once. */
        final Map<Integer, Long> contacts = new HashMap<>();
        /** Whether the press burst has fired in the current run. */
        boolean burst;
    }

    /**
     * runDir is left as it is; it is only read while runStart is set.
     */
    private static void endRun(State st) {
        st.runStart = null;
        st.runEnergy = -1;
        st.burst = false;
    }

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), id -> new State());
    }

    public static void forget(ServerPlayer player) {
        STATES.remove(player.getUUID());
    }

    /** Whether the body is mid-dive. */
    public static boolean plunging(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        // This reads the map without creating an entry.
        return st != null && st.plunge >= 0;
    }

    /** The passive tick: momentum, plunge, smashing, contact, load, steps and jump tracking. */
    static void tick(ServerPlayer player, BodyWeight w, WeightCurves.Tuning t) {
        State st = state(player);
        Vec3 pos = player.position();

        // On the first tick the last position is the current one, so the motion starts at zero.
        if (!st.init) {
            st.init = true;
            st.lastX = pos.x;
            st.lastY = pos.y;
            st.lastZ = pos.z;
        }
        Vec3 moved = new Vec3(pos.x - st.lastX, pos.y - st.lastY, pos.z - st.lastZ);
        st.lastX = pos.x;
        st.lastY = pos.y;
        st.lastZ = pos.z;
        // A teleport or respawn is not speed.
        if (moved.lengthSqr() > 8.0 * 8.0) {
            moved = Vec3.ZERO;
        }
        // Half the new move against half the carried value.
        st.velocity = st.velocity.scale(0.5).add(moved.scale(0.5));

        long now = player.level().getGameTime();
        // The per-tick block count resets only when game time advances, so several smashes in one
        // game tick (falling, ramming, landing) share one per-tick budget.
        if (st.tick != now) {
            st.tick = now;
            st.blocksThisTick = 0;
        }

        double kg = w.kg();
        boolean ground = player.onGround();
        st.groundTicks = ground ? st.groundTicks + 1 : 0;
        if (!ground) {
            st.airFall = Math.max(st.airFall, player.fallDistance);
        } else if (!st.wasGround && !player.isSpectator()) {
            // The landing uses the largest fall distance seen in the air, because fallDistance may
            // already be reset by the time onGround is true.
            onLand(player, st.airFall);
            st.airFall = 0.0;
        }
        st.wasGround = ground;

        // Thin floors under a standing body creak and give way.
        thinFloor(player, kg, st, ground && !player.isSpectator() && !player.getAbilities().flying);

        if (player.isSpectator() || player.getAbilities().flying) {
            endPlunge(player, w, st);
            return;
        }

        // Feather-leap progress: how much higher than the jump started did the body end up?
        if (!Double.isNaN(st.jumpStartY)) {
            st.jumpPeak = Math.max(st.jumpPeak, pos.y);
            // Judged on the ground every other tick, once the rise is more than half a block.
            if (ground && now % 2 == 0 && st.jumpPeak - st.jumpStartY > 0.5) {
                // The 5% tolerance means a light jump of 4 blocks counts from a rise of 3.8.
                if (st.jumpPeak - st.jumpStartY >= t.lightJumpBlocks() * 0.95) {
                    KiloTriggers.FEATHER_JUMP.get().trigger(player);
                }
                st.jumpStartY = Double.NaN;
            }
        }

        if (ground && kg >= WeightManager.setting("footstepMinKg", 1000)) {
            st.stride += Math.sqrt(moved.x * moved.x + moved.z * moved.z);
            if (st.stride >= STRIDE) {
                st.stride = 0.0;
                ServerFx.send(
                        player,
                        KiloFx.FOOTSTEP,
                        pos,
                        Vec3.ZERO,
                        (float) WeightCurves.heaviness(kg),
                        player.getRandom().nextLong(),
                        0);
            }
        } else if (!ground) {
            // In the air the stride is primed to 0.96, so the first footstep after landing comes
            // after 0.64 m of walking instead of a full 1.6 m.
            st.stride = 0.96;
        }

        double cap = WeightCurves.fallCap(kg, t);
        if (st.plunge >= 0) {
            st.plunge++;
            // Hold the plunge speed until it lands, hits water, mounts, or times out.
            if (!ground && !player.isInWater() && !player.isPassenger() && st.plunge <= 200) {
                setMotion(player, new Vec3(0.0, -cap, 0.0));
            } else if (!ground) {
                endPlunge(player, w, st);
            }
        }

        double gravity = WeightCurves.gravity(kg, t);

        // Falling fast enough smashes through what is below; whatever is left is carried on.
        if (!ground && !player.isInWater()) {
            // A plunge falls at the cap. Otherwise the speed is the larger of the carried speed
            // and the fall-distance speed, the latter only while actually descending.
            double down = st.plunge >= 0
                    ? cap
                    : Math.max(
                            st.carry,
                            st.velocity.y < -0.05
                                    ? WeightCurves.fallSpeed(player.fallDistance, gravity, cap)
                                    : 0.0);
            // The minimum is 0.3 blocks per tick. Reach grows with speed: at 1.0 blocks per tick
            // it looks 2.6 blocks ahead.
            if (down > 0.3) {
                Smash s = smash(player, kg, new Vec3(0.0, -1.0, 0.0), down, down * 2.0 + 0.6, false);
                if (s.broken > 0) {
                    st.blocksThisFall += s.broken;
                    double left = WeightCurves.speedFor(kg, s.energyLeft);
                    st.carry = left;
                    // Breaking through ends the dive-hold, but the carried speed keeps the fall
                    // going from here.
                    if (st.plunge >= 0) {
                        st.plunge = -1;
                        w.setPlunging(false);
                        WeightManager.sync(player);
                    }
                    // Horizontal drift is halved while punching down, and the vertical speed is
                    // set to what survived the blocks.
                    setMotion(player, new Vec3(player.getDeltaMovement().x * 0.5, -left, player.getDeltaMovement().z * 0.5));
                    wreckingBall(player, kg, st);
                }
            }
        }

        // Ramming: a heavy body moving fast sideways smashes through what is in its way.
        double flat = Math.sqrt(st.velocity.x * st.velocity.x + st.velocity.z * st.velocity.z);
        // Ramming needs more than 0.55 blocks per tick of smoothed horizontal speed and heaviness
        // above 0.3. Reach is twice the speed plus 0.4.
        if (flat > 0.55 && WeightCurves.heaviness(kg) > 0.3) {
            Vec3 dir = new Vec3(st.velocity.x, 0.0, st.velocity.z).normalize();
            Smash s = smash(player, kg, dir, flat, flat * 2.0 + 0.4, true);
            if (s.broken > 0) {
                st.blocksThisFall += s.broken;
                double left = WeightCurves.speedFor(kg, s.energyLeft);
                // Only the horizontal speed is replaced; the smoothed vertical velocity is kept.
                setMotion(player, new Vec3(dir.x * left, st.velocity.y, dir.z * left));
                wreckingBall(player, kg, st);
            }
        }

        // Downward speed for the contact sweep; zero on the ground or in water.
        double fall = 0.0;
        if (!ground && !player.isInWater()) {
            // This is recomputed after the smash so it sees the carry just set and a plunge that
            // may have ended.
            fall = st.plunge >= 0
                    ? cap
                    : Math.max(
                            st.carry,
                            st.velocity.y < -0.05
                                    ? WeightCurves.fallSpeed(player.fallDistance, gravity, cap)
                                    : 0.0);
        }

        contact(player, kg, st, moved, fall, now);

        // The momentum model lets go once the body has been on the ground for a few ticks.
        if (st.groundTicks > 5 && st.plunge < 0) {
            st.carry = 0.0;
            st.blocksThisFall = 0;
            endRun(st);
        }

        standingLoad(player, kg, st, ground, now);
    }

    /**
     * Bulk contact: every living thing in the volume the body will sweep over the next couple of
     * ticks. Hit once per cooldown window per target; a target below a falling body takes the crush
     * formula, anything else ordinary impact damage and a sideways knock.
     */
    private static void contact(ServerPlayer player, double kg, State st, Vec3 moved, double fall, long now) {
        int cooldown = (int) WeightManager.setting("contactCooldownTicks", 10);
        // Entries older than the cooldown are dropped, so with the default 10 a target can be hit
        // again 11 ticks later. Entries dated in the future are dropped too, so a game-time jump
        // backwards cannot lock a target out.
        st.contacts.values().removeIf(at -> now - at > cooldown || now < at);

        // The vertical part takes the larger of the modelled fall speed and the actual drop this
        // tick, so a body falling faster than the model, or pushed down, still hits with its real
        // speed. When rising with no fall speed, -moved.y is negative and the velocity points up.
        Vec3 vel = new Vec3(st.velocity.x, -Math.max(fall, -moved.y), st.velocity.z);
        double energy = WeightCurves.kineticEnergy(kg, vel.length());
        // The setting is in kJ and the energy in joules: 40 kJ is 40,000 J.
        if (energy < WeightManager.setting("contactMinEnergyKJ", 40) * 1000.0) {
            return;
        }

        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox();
        // The sweep runs from where the centre was last tick to LOOKAHEAD_TICKS ahead at the
        // current velocity.
        Vec3 from = box.getCenter().subtract(moved);
        Vec3 to = box.getCenter().add(vel.scale(LOOKAHEAD_TICKS));
        // The sweep stops at walls.
        HitResult wall = PhysicsWorld.clip(
                level, new ClipContext(box.getCenter(), to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) {
            to = wall.getLocation();
        }

        AABB swept = box.expandTowards(moved.scale(-1.0))
                .expandTowards(to.subtract(box.getCenter()))
                .inflate(0.05);
        double hx = box.getXsize() * 0.5;
        double hy = box.getYsize() * 0.5;
        double hz = box.getZsize() * 0.5;
        double flat = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        double power = WeightCurves.impactPower(energy);
        float mastery = Mastery.damageMultiplier(DFAttachments.data(player).mastery());
        boolean press = KiloKilo.weight(player).mode() == 2;

        for (Entity e : Targeting.inBox(
                level,
                player,
                swept,
                x -> x instanceof LivingEntity && Targeting.canHurt(player, x) && x != player.getVehicle()
                        && !x.isPassengerOfSameVehicle(player))) {
            if (st.contacts.containsKey(e.getId())) {
                continue;
            }
            // Inflating the target's box by the body's half-extents reduces a box-against-box
            // sweep to a point test: the body's centre path from last tick to the look-ahead point
            // hits this box exactly when the body's box would touch the target. A target already
            // overlapping at the start counts as hit too.
            AABB reach = e.getBoundingBox().inflate(hx, hy, hz);
            if (!reach.contains(from) && reach.clip(from, to).isEmpty()) {
                continue;
            }
            st.contacts.put(e.getId(), now);

            // Crushing needs the downward speed to exceed the horizontal speed and the target's
            // centre to be more than 0.3 below the body's.
            boolean fromAbove = -vel.y > flat && e.getBoundingBox().getCenter().y < box.getCenter().y - 0.3;
            double damage = (fromAbove
                            ? WeightCurves.crushDamage(energy, WeightManager.setting("crushDamageCap", 60))
                            : WeightCurves.impactDamage(energy))
                    * mastery;
            Targeting.hurt(player, e, (float) damage, KiloKilo.PRESS_DAMAGE);

            // Only sideways hits knock the target away.
            if (!fromAbove && flat > 0.001 && Targeting.canPush(player, e)) {
                Targeting.launch(
                        e,
                        new Vec3(vel.x / flat, 0.0, vel.z / flat)
                                .scale(0.3 + 0.4 * power)
                                .add(0.0, 0.2 + 0.1 * power, 0.0));
            }
            float k = (float) Math.min(1.0, power / 2.6);
            level.playSound(
                    null,
                    e.getX(),
                    e.getY(),
                    e.getZ(),
                    KiloSounds.HEAVY_STEP.get(),
                    SoundSource.PLAYERS,
                    0.7f + 0.5f * k,
                    0.75f - 0.25f * k);
            // pressBurst sets the burst flag, so only the first target met in a run sets off the
            // burst.
            if (press && !st.burst) {
                pressBurst(player, e.position(), energy);
            }
        }
    }

    /**
     * The burst a press body sets off where it first meets something: damage and an outward knock
     * in a radius. Fired at most once per run, from contact or block smashing.
     */
    private static void pressBurst(ServerPlayer player, Vec3 at, double energy) {
        State st = state(player);
        // The flag is set before the radius check, so a radius of zero or less still uses up the
        // run's burst.
        st.burst = true;
        double radius = WeightManager.setting("pressBurstRadius", 3.0);
        if (radius <= 0.0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        double power = WeightCurves.impactPower(energy);
        double damage =
                WeightCurves.impactDamage(energy) * Mastery.damageMultiplier(DFAttachments.data(player).mastery());

        for (Entity e : Targeting.inRadius(level, at, radius, x -> x != player)) {
            // Damage runs from 100% at the centre to 40% at the edge. For example, at radius 3 and
            // distance 1.5 it is 70%.
            double falloff = Mth.clamp(1.0 - e.position().distanceTo(at) / radius, 0.0, 1.0);
            Targeting.hurt(player, e, (float) (damage * (0.4 + 0.6 * falloff)), KiloKilo.PRESS_DAMAGE);
            if (Targeting.canPush(player, e)) {
                Vec3 away = e.position().subtract(at).multiply(1.0, 0.0, 1.0);
                // A target right at the centre has no outward direction and is pushed along +X.
                if (away.lengthSqr() < 1.0E-4) {
                    away = new Vec3(1.0, 0.0, 0.0);
                }
                away = away.normalize();
                Targeting.launch(
                        e,
                        away.scale((0.2 + 0.3 * power) * falloff).add(0.0, 0.15 + 0.15 * power * falloff, 0.0));
            }
        }
        ServerFx.sendNear(
                level,
                KiloFx.IMPACT,
                player.getId(),
                at,
                new Vec3(0.0, 1.0, 0.0),
                (float) Math.min(power, 1.0),
                player.getRandom().nextLong(),
                (int) Math.round(radius * 16.0),
                96.0);
    }

    /** Triggers the wrecking-ball advancement once a heavy body has broken enough blocks in one fall. */
    private static void wreckingBall(ServerPlayer player, double kg, State st) {
        if (st.blocksThisFall >= 12 && kg >= 9000) {
            KiloTriggers.WRECKING_BALL.get().trigger(player);
        }
    }

    /**
     * The load under a standing body: its mass pushed into the structure it stands on, groans from
     * the hull, and the clock for the sank-raft trigger.
     */
    private static void standingLoad(ServerPlayer player, double kg, State st, boolean ground, long now) {
        if (!ground || !PhysicsWorld.active() || !PhysicsConfig.enabledFor(KiloKilo.ID)) {
            st.loadStructure = null;
            return;
        }
        PhysicsStructure s = PhysicsWorld.structureUnder(player);
        if (s == null || !BlockImpactService.allowed(player, s)) {
            st.loadStructure = null;
            return;
        }
        double mass = StructureForces.massUnits(kg) * PhysicsConfig.MASS_SCALE.get();
        StructureForces.load(s, player.position(), mass);

        double h = WeightCurves.heaviness(kg);
        // After a groan the counter restarts at 0–19, so the next groan comes 31 to 50 ticks
        // later.
        if (h > 0.45 && ++st.groan >= 50) {
            st.groan = player.getRandom().nextInt(20);
            // Volume scales with the body's share of the structure's mass, times 4. A body a
            // quarter of the structure's mass groans at full volume.
            float relative = (float) Math.min(1.0, mass / Math.max(1.0, s.mass()) * 4.0);
            player.level()
                    .playSound(
                            null,
                            player.getX(),
                            player.getY(),
                            player.getZ(),
                            KiloSounds.HULL_GROAN.get(),
                            SoundSource.PLAYERS,
                            0.4f + relative * 0.8f,
                            1.1f - (float) h * 0.5f);
        }

        // Sank-raft needs the same structure for over 40 ticks, a sink of more than 2 blocks from
        // where the body first stood, water, at least 5000 kg, and a body heavier than the
        // structure.
        if (!s.id().equals(st.loadStructure)) {
            st.loadStructure = s.id();
            st.loadStartY = player.getY();
            st.loadStart = now;
        } else if (kg >= 5000
                && s.mass() < mass
                && now - st.loadStart > 40
                && st.loadStartY - player.getY() > 2.0
                && player.isInWater()) {
            KiloTriggers.SANK_RAFT.get().trigger(player);
            // Pushing the start a million ticks ahead keeps now - loadStart negative, so the
            // trigger stays off. The clock resets only when the body leaves for another structure
            // or stops standing on one.
            st.loadStart = now + 1_000_000; // don't fire again on this structure
        }
    }

    /* ------------------------------------------------------------------ */
    /* Thin floors                                                         */
    /* ------------------------------------------------------------------ */

    /** A thin stack under a standing body's feet, with the structure it belongs to, if any. */
    record Floor(BlockPos top, List<BlockPos> column, @Nullable PhysicsStructure structure) {}

    /** A floor block being stood on: ticks it must hold, ticks held, and the crack stage last shown. */
    static final class Creak {
        final int need;
        final int crackId;
        int ticks;
        int stage = -1;

        Creak(int need) {
            this.need = need;
            // A negative id can never collide with an entity break-progress id.
            this.crackId = -0x4C000000 - (crackIds++ & 0xFFFFF);
        }
    }

    /**
     * The counter is shared by all players and wraps after 2^20 cracks.
     */
    private static int crackIds;

    /**
     * The floor under a body that is heavy enough to press through it: thin stacks creak, crack and
     * give way after a time depending on their hardness and the body's weight. Returns the number of
     * floors that gave way this tick.
     */
    private static int thinFloor(ServerPlayer player, double kg, State st, boolean standing) {
        ServerLevel level = player.serverLevel();
        int maxBlocks = (int) Math.round(WeightManager.setting("thinFloorMaxBlocks", 1));
        double minKg = WeightManager.setting("thinFloorMinKg", 5000);
        if (!standing
                || maxBlocks <= 0
                || kg < minKg
                || !TerrainDestruction.destructionAllowed(level)
                || !KiloAbilities.PRESS.config().blockDamage()) {
            if (!st.creaks.isEmpty()) {
                // Progress -1 removes the crack overlay for that id.
                st.creaks.forEach((pos, c) -> level.destroyBlockProgress(c.crackId, pos, -1));
                st.creaks.clear();
            }
            return 0;
        }

        Map<BlockPos, Floor> under = thinFloors(player, maxBlocks);

        // Clear the cracks of floors the body no longer stands on.
        Iterator<Map.Entry<BlockPos, Creak>> it = st.creaks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Creak> e = it.next();
            if (!under.containsKey(e.getKey())) {
                level.destroyBlockProgress(e.getValue().crackId, e.getKey(), -1);
                it.remove();
            }
        }

        double seconds = WeightManager.setting("thinFloorSeconds", 0.4);
        int gave = 0;

        for (Floor f : under.values()) {
            BlockState state = level.getBlockState(f.top());
            // The time a floor must hold is fixed on the first tick it is stood on, from the
            // hardness and weight at that moment.
            Creak c = st.creaks.computeIfAbsent(
                    f.top(),
                    k -> new Creak(WeightCurves.creakTicks(
                            seconds,
                            state.getDestroySpeed(level, f.top()),
                            kg,
                            minKg)));
            c.ticks++;
            // Only structure floors groan, and only on the first tick of a creak.
            if (c.ticks == 1 && f.structure() != null) {
                // A structure's hull groans when it starts to give.
                level.playSound(
                        null,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        KiloSounds.HULL_GROAN.get(),
                        SoundSource.BLOCKS,
                        0.9f,
                        0.7f);
            }
            if (c.ticks % 4 == 1) {
                // The block's own hit sound every fourth tick, pitched down.
                SoundType sound = state.getSoundType(level, f.top(), player);
                Vec3 at = f.structure() != null
                        ? f.structure().toWorld(Vec3.atCenterOf(f.top()))
                        : Vec3.atCenterOf(f.top());
                level.playSound(
                        null,
                        at.x,
                        at.y,
                        at.z,
                        sound.getHitSound(),
                        SoundSource.BLOCKS,
                        sound.getVolume() * 0.6f,
                        sound.getPitch() * 0.6f);
            }

            // The crack stage is 0–9, proportional to the time held. With need 20, tick 10 shows
            // stage 5. It is only resent when it changes.
            int stage = Math.min(9, c.ticks * 10 / c.need);
            if (stage != c.stage) {
                c.stage = stage;
                level.destroyBlockProgress(c.crackId, f.top(), stage);
            }
            // The creak is dropped before the column breaks, so a column that survives starts a
            // fresh creak next tick.
            if (c.ticks >= c.need) {
                level.destroyBlockProgress(c.crackId, f.top(), -1);
                st.creaks.remove(f.top());
                if (giveWay(player, f, state)) {
                    gave++;
                }
            }
        }
        return gave;
    }

    /**
     * Every thin floor the body stands on: world stacks directly under the feet, and the column
     * straight "down" a physics structure under it, relative to the structure. A body on a tilted
     * boat presses the planks under its feet, not the water under them.
     */
    static Map<BlockPos, Floor> thinFloors(ServerPlayer player, int maxBlocks) {
        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox();
        Map<BlockPos, Floor> out = new LinkedHashMap<>();

        // World blocks touching the feet.
        AABB feet = new AABB(
                box.minX + 0.001, box.minY - 0.1, box.minZ + 0.001, box.maxX - 0.001, box.minY + 0.01, box.maxZ - 0.001);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(feet.minX); x <= Mth.floor(feet.maxX); x++) {
            for (int y = Mth.floor(feet.minY); y <= Mth.floor(feet.maxY); y++) {
                for (int z = Mth.floor(feet.minZ); z <= Mth.floor(feet.maxZ); z++) {
                    m.set(x, y, z);
                    VoxelShape shape = level.getBlockState(m).getCollisionShape(level, m);
                    if (shape.isEmpty()
                            || !shape.bounds().move(m).intersects(feet)) {
                        continue;
                    }
                    column(level, m.immutable(), Direction.DOWN, maxBlocks, null, out);
                }
            }
        }

        // Blocks of a physics structure under the player, probed in its local frame.
        PhysicsStructure s = PhysicsWorld.active() && PhysicsConfig.enabledFor(KiloKilo.ID)
                ? PhysicsWorld.structureUnder(player)
                : null;
        if (s != null && BlockImpactService.allowed(player, s)) {
            Vec3 d = s.dirToLocal(new Vec3(0.0, -1.0, 0.0));
            // The structure's local down is snapped to the nearest axis, so the column follows the
            // hull's tilt.
            Direction down = Direction.getNearest(d.x, d.y, d.z);
            // Nine probe points (corners inset by 0.05 and centres) are taken 0.08 below the feet
            // and converted into the structure's frame.
            double[] xs = {box.minX + 0.05, (box.minX + box.maxX) * 0.5, box.maxX - 0.05};
            double[] zs = {box.minZ + 0.05, (box.minZ + box.maxZ) * 0.5, box.maxZ - 0.05};
            for (double x : xs) {
                for (double z : zs) {
                    BlockPos local = BlockPos.containing(s.toLocal(new Vec3(x, box.minY - 0.08, z)));
                    if (out.containsKey(local) || level.getBlockState(local).getCollisionShape(level, local).isEmpty()) {
                        continue;
                    }
                    column(level, local, down, maxBlocks, s, out);
                }
            }
        }
        return out;
    }

    private static void column(
            ServerLevel level,
            BlockPos top,
            Direction down,
            int maxBlocks,
            @Nullable PhysicsStructure s,
            Map<BlockPos, Floor> out) {
        List<BlockPos> column = new ArrayList<>();
        BlockPos.MutableBlockPos m = top.mutable();
        // There are maxBlocks + 1 probes: a floor counts only if solid blocks run from the top for
        // 1 to maxBlocks blocks with an empty space below. With maxBlocks 1, the top must be solid
        // and the block below empty. An empty top gives no floor.
        for (int i = 0; i <= maxBlocks; i++) {
            if (level.getBlockState(m).getCollisionShape(level, m).isEmpty()) {
                if (i > 0) {
                    // The first probe that finds a top wins; later probes of the same top are
                    // ignored.
                    out.putIfAbsent(top, new Floor(top, column, s));
                }
                return;
            }
            column.add(m.immutable());
            m.move(down);
        }
        // Thicker than maxBlocks: not a thin floor.
    }

    /** Tears out a pressed column; true if anything broke. */
    private static boolean giveWay(ServerPlayer player, Floor f, BlockState topState) {
        ServerLevel level = player.serverLevel();
        CastBudget budget = new CastBudget(f.column().size(), 2);
        boolean broke = false;
        for (BlockPos pos : f.column()) {
            if (!TerrainDestruction.tearOut(
                    level,
                    player,
                    pos,
                    new Vec3(0.0, -0.15, 0.0),
                    budget,
                    player.getRandom().nextInt(40),
                    true,
                    false)) {
                // Breaking stops at the first block that will not tear out, and leaves the blocks
                // below it.
                break;
            }
            broke = true;
        }
        if (broke) {
            Vec3 at = f.structure() != null
                    ? f.structure().toWorld(Vec3.atCenterOf(f.top()))
                    : Vec3.atCenterOf(f.top());
            // Chips of the top block, thrown downward.
            ServerFx.sendNear(
                    level,
                    KiloFx.PUNCH,
                    player.getId(),
                    at,
                    new Vec3(0.0, -1.0, 0.0),
                    1.0f,
                    player.getRandom().nextLong(),
                    Block.getId(topState),
                    64.0);
        }
        return broke;
    }

    /** Presses the floor under the player as if standing on it; returns the floors that gave way. */
    public static int pressFloor(ServerPlayer player, double kg) {
        return thinFloor(player, kg, state(player), true);
    }

    /* ------------------------------------------------------------------ */
    /* The plunge                                                          */
    /* ------------------------------------------------------------------ */

    public static void startPlunge(ServerPlayer player, BodyWeight w) {
        State st = state(player);
        st.plunge = 0;
        st.blocksThisFall = 0;
        st.carry = 0.0;
        endRun(st);
        w.setPlunging(true);
        // The dive always counts at least one block of fall distance.
        player.fallDistance = Math.max(player.fallDistance, 1.0f);
        // The first tick dives at 1 block per tick; after that the tick holds the plunge at the
        // fall cap.
        setMotion(player, new Vec3(0.0, -1.0, 0.0));
        ServerFx.send(
                player, KiloFx.PRESS_START, player.position(), Vec3.ZERO, 1.0f, player.getRandom().nextLong(), 0);
        ServerFx.animate(player, KiloKilo.id("press_dive"));
    }

    private static void endPlunge(ServerPlayer player, BodyWeight w, State st) {
        // The plunge ends if either the state or the weight still thinks it is plunging, and only
        // then syncs.
        if (st.plunge >= 0 || w.plunging()) {
            st.plunge = -1;
            w.setPlunging(false);
            WeightManager.sync(player);
        }
    }

    /* ------------------------------------------------------------------ */
    /* Landing                                                             */
    /* ------------------------------------------------------------------ */

    /**
     * Landing: impact energy from the fall speed, a smash through whatever is below, and a
     * shockwave for whatever energy is left. Thresholds keep small drops quiet.
     */
    public static void onLand(ServerPlayer player, double distance) {
        BodyWeight w = KiloKilo.weight(player);
        State st = state(player);
        WeightCurves.Tuning t = WeightManager.tuning();
        double kg = w.kg();
        // A landing counts as a press if either the state or the weight says plunging.
        boolean press = st.plunge >= 0 || w.plunging();

        double cap = WeightCurves.fallCap(kg, t);
        double speed = press
                ? cap
                : Math.max(
                        st.carry,
                        WeightCurves.fallSpeed(distance, WeightCurves.gravity(kg, t), cap));
        double energy = WeightCurves.kineticEnergy(kg, speed);

        // The body smashes whatever it lands on; if it breaks through, the fall goes on.
        Smash s = smash(player, kg, new Vec3(0.0, -1.0, 0.0), speed, 1.2, false);
        if (s.broken > 0) {
            st.blocksThisFall += s.broken;
            wreckingBall(player, kg, st);
        }
        // The body broke through with energy to spare, so the fall goes on. The impact, endRun and
        // endPlunge are all skipped, which keeps the run energy and the plunge alive for the next
        // landing.
        if (s.broken > 0 && !s.stopped && s.energyLeft > 0.0) {
            st.carry = WeightCurves.speedFor(kg, s.energyLeft);
            setMotion(player, new Vec3(0.0, -st.carry, 0.0));
            return;
        }
        // The landing energy cannot exceed what the current run has left.
        energy = s.broken > 0 ? s.energyLeft : st.runEnergy >= 0.0 ? Math.min(energy, st.runEnergy) : energy;
        st.carry = 0.0;
        endRun(st);
        endPlunge(player, w, st);

        double light = WeightCurves.lightness(kg);
        if (light > 0.3 && distance > 1.0) {
            ServerFx.animate(player, KiloKilo.id("light_land"));
        }

        // A press landing skips the minimum fall distance but still needs the energy threshold,
        // 250 kJ by default.
        boolean big = (press || distance >= WeightManager.setting("impactMinFall", 2.5))
                && energy >= WeightManager.setting("impactMinEnergyKJ", 250.0) * 1000.0;
        if (big) {
            impact(player, energy, press);
        } else if (WeightCurves.heaviness(kg) > 0.35 && distance > 0.6) {
            // A smaller heavy landing still announces itself, quietly.
            ServerFx.send(
                    player,
                    KiloFx.FOOTSTEP,
                    player.position(),
                    Vec3.ZERO,
                    (float) Math.min(1.0, WeightCurves.heaviness(kg) * 1.2),
                    player.getRandom().nextLong(),
                    1);
        }
        // The fall count is cleared only on a landing that did not break through.
        st.blocksThisFall = 0;
    }

    /** Ground shockwave: hurt, crush under the footprint, launch outward, shove loose structures. */
    public static void impact(ServerPlayer player, double energy, boolean press) {
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position();
        double power = WeightCurves.impactPower(energy);
        double radius = WeightCurves.impactRadius(energy);
        if (KiloKilo.weight(player).mode() == 2) {
            // Press mode never lands smaller than its burst.
            radius = Math.max(radius, WeightManager.setting("pressBurstRadius", 3.0));
        }
        float mastery = Mastery.damageMultiplier(DFAttachments.data(player).mastery());
        // Crush damage for the footprint, distance falloff from the centre for everything else.
        double centre =
                WeightCurves.impactDamage(energy) * mastery;
        double crush =
                WeightCurves.crushDamage(energy, WeightManager.setting("crushDamageCap", 60)) * mastery;
        // The footprint reaches 0.35 past the body on each side and 1.6 below it. Targets inside
        // take crush damage and are not knocked back.
        AABB footprint = player.getBoundingBox().inflate(0.35, 0.0, 0.35).expandTowards(0.0, -1.6, 0.0);

        for (Entity e : Targeting.inRadius(level, at, radius, x -> x != player)) {
            double dist = e.position().distanceTo(at);
            double falloff = Mth.clamp(1.0 - dist / radius, 0.0, 1.0);
            boolean crushed = footprint.intersects(e.getBoundingBox());
            // Outside the footprint, damage runs from 100% at the centre to 30% at the edge.
            double damage = crushed ? crush : centre * (0.3 + 0.7 * falloff);
            Targeting.hurt(player, e, (float) damage, KiloKilo.PRESS_DAMAGE);
            if (Targeting.canPush(player, e) && !crushed) {
                Vec3 away = e.position().subtract(at).multiply(1, 0, 1);
                if (away.lengthSqr() < 1.0E-4) {
                    away = new Vec3(1.0, 0.0, 0.0);
                }
                away = away.normalize();
                double kb = (0.2 + 0.4 * power) * falloff;
                Targeting.launch(e, away.scale(kb).add(0.0, 0.18 + 0.2 * power * falloff, 0.0));
            }
        }

        // The shockwave shoves whatever is loose around it.
        if (PhysicsWorld.active() && PhysicsConfig.enabledFor(KiloKilo.ID)) {
            BlockImpactService.pushFrom(
                    player,
                    ImpactShape.sphere(at, radius),
                    new Vec3(0.0, -1.0, 0.0),
                    60.0 * power * power,
                    PhysicsProfile.Impact.RADIAL);
        }

        ServerFx.sendNear(
                level,
                KiloFx.IMPACT,
                player.getId(),
                at,
                new Vec3(0.0, press ? 1.0 : 0.0, 0.0),
                (float) power,
                player.getRandom().nextLong(),
                (int) Math.round(radius * 16.0),
                96.0);

        if (press) {
            ServerFx.animate(player, KiloKilo.id("press_slam"));
        }
    }

    /* ------------------------------------------------------------------ */
    /* Smashing                                                            */
    /* ------------------------------------------------------------------ */

    public record Smash(int broken, boolean stopped, double energyLeft) {}

    /**
     * One block of the sweep, wherever it lives: a world block, or a block of a physics structure
     * (with {@code pos} in the structure's local frame).
     */
    private record Candidate(
            BlockPos pos,
            BlockState state,
            @Nullable PhysicsStructure structure,
            Vec3 center,
            double along) {}

    /**
     * Walks the blocks the body is about to enter up to {@code reach}, nearest first, paying each
     * one's cost out of the body's kinetic energy and breaking it, and rams structures it hits.
     * Returns how many broke, whether the body was stopped, and the energy it still carries.
     */
    public static Smash smash(ServerPlayer player, double kg, Vec3 dir, double speed, double reach, boolean ramOnStop) {
        ServerLevel level = player.serverLevel();
        State st = state(player);
        double energy = WeightCurves.kineticEnergy(kg, speed);

        // Within a run the energy available only ever shrinks.
        if (st.runEnergy >= 0.0) {
            energy = Math.min(energy, st.runEnergy);
        }

        double base = WeightManager.setting("blockEnergyKJ", 120.0) * 1000.0;
        // Below 60% of one block's base cost nothing is tried: with the 120 kJ default that is 72
        // kJ.
        if (energy < base * 0.6) {
            return new Smash(0, false, energy);
        }

        double maxDepth = WeightManager.setting("maxSmashDepth", 10.0);
        boolean allowed = TerrainDestruction.destructionAllowed(level)
                && KiloAbilities.PRESS.config().blockDamage();
        int perTick = (int) KiloAbilities.PRESS.config().extra("maxBlocksPerTick");
        int perCast = (int) KiloAbilities.PRESS.config().extra("maxBlocksPerCast");
        AABB box = player.getBoundingBox();
        AABB swept = box.expandTowards(dir.scale(reach));
        Vec3 origin = box.getCenter();

        // World blocks in the swept box.
        List<Candidate> found = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The small subtraction keeps out the block whose face the box only touches. For example,
        // maxX 5.0 scans up to x 4, not 5.
        for (int x = Mth.floor(swept.minX); x <= Mth.floor(swept.maxX - 1.0e-7); x++) {
            for (int y = Mth.floor(swept.minY); y <= Mth.floor(swept.maxY - 1.0e-7); y++) {
                for (int z = Mth.floor(swept.minZ); z <= Mth.floor(swept.maxZ - 1.0e-7); z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, cursor);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    AABB bb = shape.bounds().move(cursor);
                    // Don't break the block you are standing in (your own footprint).
                    if (!bb.intersects(swept) || bb.intersects(box.deflate(0.05))) {
                        continue;
                    }
                    Vec3 c = bb.getCenter();
                    found.add(new Candidate(cursor.immutable(), state, null, c, c.subtract(origin).dot(dir)));
                }
            }
        }
        // Blocks of physics structures along the path, which the world scan cannot see.
        if (PhysicsWorld.active() && PhysicsConfig.enabledFor(KiloKilo.ID)) {
            Vec3 from = origin;
            // The capsule starts at the body's centre. For a vertical direction it is lengthened
            // by half the body's height so it still reaches as far below the feet as the world
            // scan does. Horizontal sweeps get no extra length.
            Vec3 to = origin.add(dir.scale(reach + box.getYsize() * 0.5 * Math.abs(dir.y)));
            for (StructureBlock b : PhysicsWorld.blocksIn(
                    level,
                    ImpactShape.capsule(from, to, 0.55),
                    s -> BlockImpactService.allowed(player, s),
                    64)) {
                found.add(new Candidate(
                        b.localPos(),
                        b.state(),
                        b.structure(),
                        b.worldCenter(),
                        b.worldCenter().subtract(origin).dot(dir)));
            }
        }
        if (found.isEmpty()) {
            return new Smash(0, false, energy);
        }
        // Sorting by distance along the direction makes the body pay for the nearest block first.
        // The first block it cannot pay for stops everything behind it.
        found.sort(Comparator.comparingDouble(Candidate::along));

        double startEnergy = energy;
        boolean press = KiloKilo.weight(player).mode() == 2;
        CastBudget budget = new CastBudget(
                Math.max(0, Math.min(perTick - st.blocksThisTick, perCast - st.blocksThisFall)), 6);
        double massUnits = StructureForces.massUnits(kg) * PhysicsConfig.MASS_SCALE.get();
        int broken = 0;
        boolean stopped = false;
        Candidate first = null;

        for (Candidate c : found) {
            BlockPos pos = c.pos();
            // Stop once the run has gone deeper than maxDepth.
            if (st.runStart != null && WeightCurves.smashDepth(st.runStart, st.runDir, c.center()) > maxDepth + 1.0e-6) {
                stopped = true;
                break;
            }
            double hardness = c.state().getDestroySpeed(level, pos);
            double resistance = c.state().getExplosionResistance(level, pos, null);
            double cost = WeightCurves.blockCost(hardness, resistance, base);
            double before = WeightCurves.speedFor(kg, energy);
            // Not allowed, not enough energy or out of budget: the body stops here.
            if (!allowed || energy < cost || !budget.hasBlocks()) {
                stopped = true;
                if (ramOnStop) {
                    // A body that is stopped rams with its full momentum. Multiplying by 20
                    // converts blocks per tick to blocks per second.
                    ram(player, c, dir, massUnits * before * 20.0);
                }
                break;
            }
            // Debris flies along the body's direction.
            Vec3 fling = dir.scale(0.35 * Math.min(1.0, before)).add(0.0, 0.15, 0.0);
            if (TerrainDestruction.tearOut(level, player, pos, fling, budget, player.getRandom().nextInt(40), true, false)) {
                energy -= cost;
                broken++;
                if (first == null) {
                    first = c;
                }
                if (st.runStart == null) {
                    // The run starts at the first block actually broken. The press burst goes off
                    // half a block back toward the body, using the energy from before any block
                    // was paid for.
                    st.runStart = c.center();
                    st.runDir = dir;
                    if (press && !st.burst) {
                        pressBurst(player, c.center().subtract(dir.scale(0.5)), startEnergy);
                    }
                }
                double after = WeightCurves.speedFor(kg, energy);
                // Each broken block rams only with the momentum the body lost on it.
                ram(player, c, dir, massUnits * (before - after) * 20.0);
                if (c.structure() != null) {
                    // A dent on the structure, facing back against the direction of travel.
                    BlockImpactService.decal(
                            level, c.structure(), pos, c.structure().dirToLocal(dir.scale(-1.0)),
                            BlockImpactService.Decal.DENT, 1.4f);
                }
            } else {
                stopped = true;
                if (ramOnStop) {
                    ram(player, c, dir, massUnits * before * 20.0);
                }
                break;
            }
        }
        st.blocksThisTick += broken;
        if (st.runStart != null) {
            // The remaining energy is stored only once a run is open; a smash that broke nothing
            // outside a run leaves runEnergy at -1.
            st.runEnergy = energy;
        }

        if (first != null) {
            Vec3 at = first.center();
            // The strength of the chips is the share of speed that survived, between 0 and 1.
            float left = (float) Math.min(1.0, WeightCurves.speedFor(kg, energy) / Math.max(0.01, speed));
            ServerFx.sendNear(
                    level,
                    KiloFx.PUNCH,
                    player.getId(),
                    at,
                    dir,
                    left,
                    player.getRandom().nextLong(),
                    Block.getId(first.state()),
                    64.0);
        }
        return new Smash(broken, stopped, energy);
    }

    /**
     * Pushes a structure block the body hit with the given impulse, applied half a block back from
     * the block's centre against the direction of travel. World blocks are ignored.
     */
    private static void ram(ServerPlayer player, Candidate c, Vec3 dir, double impulse) {
        if (c.structure() == null || impulse <= 0.0) {
            return;
        }
        StructureForces.ram(
                player, c.structure(), c.center().subtract(dir.scale(0.5)), dir.scale(impulse));
    }

    /* ------------------------------------------------------------------ */
    /* Small helpers                                                       */
    /* ------------------------------------------------------------------ */

    /** Distance from the feet to whatever solid or fluid is below, up to {@code max}. */
    public static double heightAboveGround(ServerPlayer player, double max) {
        Vec3 from = player.position();
        HitResult hit = PhysicsWorld.clip(
                player.level(),
                new ClipContext(
                        from, from.add(0.0, -max, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        return hit.getType() == HitResult.Type.MISS ? max : from.y - hit.getLocation().y;
    }

    /** Sets the velocity and sends it to the client at once. */
    static void setMotion(ServerPlayer player, Vec3 velocity) {
        player.setDeltaMovement(velocity);
        // hasImpulse together with the packet makes the client take the new velocity immediately
        // rather than keep its own.
        player.hasImpulse = true;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    public static void onJump(ServerPlayer player) {
        BodyWeight w = KiloKilo.weight(player);
        double light = WeightCurves.lightness(w.kg());
        // Near-normal or heavy weights do not start jump tracking or the light-jump effect.
        if (light <= 0.05) {
            return;
        }

        State st = state(player);
        st.jumpStartY = player.getY();
        st.jumpPeak = player.getY();
        double height = WeightCurves.jumpHeight(w.kg(), WeightManager.tuning());

        ServerFx.send(
                player,
                KiloFx.LIGHT_JUMP,
                player.position(),
                Vec3.ZERO,
                (float) height,
                player.getRandom().nextLong(),
                0);
    }

    private HeavyBody() {}
}
