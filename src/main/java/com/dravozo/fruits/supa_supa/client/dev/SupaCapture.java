/*
 * Defines the Supa Supa capture stages: timed sequences of server setup, ability casts, camera
 * rigs and scheduled stills or clips, picked at construction by a stage name. takes dispatches to
 * one routine per stage, and each routine chains take calls. Every take returns the tick the next
 * one starts from. Each take's callback receives the take's base tick c and registers extra
 * actions on the AutoTest timeline at offsets from c, either on the client or through s.server on
 * the player. onReset returns the player to a neutral state between takes. Several stages build
 * block structures with commands and assemble them into Sable physics structures before slashing
 * them.
 */
package com.dravozo.fruits.supa_supa.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.registry.DFAttachments;
import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Capture stages for Supa Supa. The default stage shows the blades; the
 * stages {@code m3}, {@code m4}, {@code m5}, {@code m6}, {@code m6b} and
 * {@code hull} show the other abilities.
 */
public final class SupaCapture extends CaptureStage {

    /**
     * Every take that only collects stills passes RATE as its rate, and every take that records a
     * clip passes CLIP_RATE.
     */
    private static final int RATE = 8;
    private static final int CLIP_RATE = 5;

    // Entity id for the client-side slim body.
    private static final int FAKE_ID = 9_400_000;

    /**
     * Chooses which routine takes runs. It is fixed at construction, and any name not matched in
     * takes falls through to the blade routine.
     */
    private final String stage;

    /**
     * Full id of the Super Slash. Every cast of it here passes 32 as the last castAbility
     * argument.
     */
    private static final String SLASH = "dravozo:supa_supa/super_slash";

    /**
     * The default stage name "look" matches no case in takes, so it selects the blade routine.
     */
    public SupaCapture(String prefix) { this(prefix, "look"); }

    public SupaCapture(String prefix, String stage) {
        super(prefix);
        this.stage = stage;
    }

    @Override
    protected ResourceLocation fruit() {
        // Ties every stage of this class to the Supa Supa fruit id.
        return SupaSupa.ID;
    }

    /** Daytime, set before the take. */
    private static Consumer<ServerPlayer> day() {
        // Each take whose setup uses this sets the time to 6000. onReset switches it to 15000
        // again before the next take.
        return p -> command(p, "time set 6000");
    }

    @Override
    protected void onReset(ServerPlayer p) {
        // Cancels running abilities first, then stops the Blade Skates toggle only if it is on, so
        // a stop is never sent for an inactive toggle. Blade limbs and cooldowns are cleared next,
        // so a take never inherits blades or a cooldown from the one before.
        AbilityManager.cancelAll(p);
        if (DFAttachments.data(p).isToggleActive(SupaAbilities.BLADE_SKATES.id())) {
            AbilityManager.stopToggle(p, SupaAbilities.BLADE_SKATES);
        }
        BladeLimbs.clear(p);
        DFAttachments.data(p).clearCooldowns();
        command(p, "time set 15000");
    }

    private static Consumer<ServerPlayer> blades(BladeLimbs.ArmMode mode, boolean right, boolean left) {
        // Shows the chosen arm mode on the right and left arms as selected. The final argument is
        // always 0 here.
        return p -> BladeLimbs.arms(p, mode, right, left, 0);
    }

    private static Consumer<ServerPlayer> cast(String ability) {
        return p -> castAbility(p, "dravozo:supa_supa/" + ability, 0);
    }

    /** Stills at the given tick offsets from a beat. */
    private void stills(AutoTest s, int c, String name, int... offsets) {
        // Names get a zero pad below 10: for beat c and name "claw", offset 4 gives a shot at c +
        // 4 named "claw_04", and 12 gives "claw_12". Offsets of 100 or more give three digits,
        // such as "raft_back_110".
        for (int o : offsets) {
            shot(s, c + o, name + "_" + (o < 10 ? "0" : "") + o);
        }
    }

    // -----------------------------------------------------------------------

    @Override
    protected int takes(AutoTest s, int t) {
        // Each routine gets the running tick t and returns the tick after its last take.
        return switch (stage) {
            case "m3" -> steelAndSkates(s, t);
            case "m4" -> spiral(s, t);
            case "m5" -> superSlash(s, t);
            case "m6" -> sableCut(s, t);
            case "m6b" -> aimedCuts(s, t);
            case "hull" -> hullWaves(s, t);
            default -> blades(s, t);
        };
    }

    // -----------------------------------------------------------------------
    // M6 — the Super Slash against Sable structures: a raft on water, a
    // tilted airship, and a level airship being pushed along.
    // -----------------------------------------------------------------------

    /** A pool of water with a small raft, assembled into a Sable structure. */
    private static void raft(AutoTest s, ServerPlayer p) {
        // Pool and deck coordinates are fixed world x and z values, and only y follows the stage
        // origin.
        int y = s.origin().getY();
        // Only dig the pool when the water is not already there.
        if (!p.level().getBlockState(new BlockPos(0, y - 3, -10)).is(Blocks.WATER)) {
            // A stone shell from x -6 to 6 and z -16 to -4 encloses a water volume one block
            // smaller on each side, from y-3 to y-1.
            command(p, String.format("fill -6 %d -16 6 %d -4 minecraft:stone", y - 4, y - 1));
            command(p, String.format("fill -5 %d -15 5 %d -5 minecraft:water", y - 3, y - 1));
        }
        // Refill any air left in the pool by an earlier take.
        command(p, String.format("fill -5 %d -15 5 %d -5 minecraft:water replace minecraft:air", y - 3, y - 1));
        // A deck with a fence, a sail and a mast.
        command(p, String.format("fill -2 %d -13 2 %d -7 minecraft:oak_planks", y - 1, y - 1));
        // These four fills lay the fence around the deck's edge at x -2, x 2, z -7 and z -13.
        command(p, String.format("fill -2 %d -13 -2 %d -7 minecraft:oak_fence", y, y));
        command(p, String.format("fill 2 %d -13 2 %d -7 minecraft:oak_fence", y, y));
        command(p, String.format("fill -2 %d -7 2 %d -7 minecraft:oak_fence", y, y));
        command(p, String.format("fill -2 %d -13 2 %d -13 minecraft:oak_fence", y, y));
        command(p, String.format("fill -2 %d -10 2 %d -10 minecraft:white_wool", y + 1, y + 3));
        // The mast runs from y up to y+4. That top is the upper bound of the assembly box below,
        // so the whole raft becomes one structure.
        command(p, String.format("fill 0 %d -10 0 %d -10 minecraft:oak_log", y, y + 4));
        // The box covers the deck at y-1 through the mast top at y+4 and the full 5 by 7
        // footprint. Blocks outside it, such as the pool water, stay in the world.
        command(p, String.format("sable assemble area -2 %d -13 2 %d -7", y - 1, y + 4));
    }

    /**
     * A small airship: a levitite platform, a deck, a mast and a sail,
     * optionally rolled about the z axis.
     */
    private static void airship(AutoTest s, ServerPlayer p, float roll) {
        int y = s.origin().getY();
        // A levitite layer at y+2 forms the base, with a spruce deck one layer above it.
        command(p, String.format("fill -2 %d -13 2 %d -7 aeronautics:levitite", y + 2, y + 2));
        command(p, String.format("fill -2 %d -13 2 %d -7 minecraft:spruce_planks", y + 3, y + 3));
        // Clearing the inner 3 by 5 area of the deck leaves a one-block spruce rim around the
        // levitite.
        command(p, String.format("fill -1 %d -12 1 %d -8 minecraft:air", y + 3, y + 3));
        command(p, String.format("fill -2 %d -10 2 %d -10 minecraft:white_wool", y + 5, y + 7));
        command(p, String.format("fill 0 %d -10 0 %d -10 minecraft:spruce_log", y + 3, y + 8));
        // The assembly box spans y+2 to y+8, from the levitite base to the top of the mast log.
        command(p, String.format("sable assemble area -2 %d -13 2 %d -7", y + 2, y + 8));
        if (roll != 0f) {
            // Locale.ROOT keeps the decimal point a period, so a roll of 18 is written as "18.0"
            // whatever the default locale. A roll of exactly 0 sends no rotation command.
            command(p, String.format(Locale.ROOT,
                    "sable physics rotation @n set axis 0 0 1 %.1f", roll));
        }
    }

    /** Push every structure near the player by dv, scaled by its mass. */
    private static void push(ServerPlayer p, Vec3 dv) {
        // Searches a box 40 blocks out from the player's bounding box on every side.
        var area = p.getBoundingBox().inflate(40);
        for (PhysicsStructure st : PhysicsWorld.bridge().structuresIn(p.level(), area)) {
            Vec3 c = st.centerOfMassWorld();
            // Applies the impulse at the centre of mass, or at the world bounds' centre when that
            // is null. Scaling dv by mass means each structure gets the same velocity change dv,
            // taking impulse as mass times velocity change.
            st.applyImpulse(c != null ? c : st.worldBounds().getCenter(),
                    dv.scale(st.mass()));
        }
    }

    /** Run a build ten server ticks later. */
    private static Consumer<ServerPlayer> later(Consumer<ServerPlayer> build) {
        // Only the build is delayed. Anything composed before it with andThen, such as clear, runs
        // at once, so the ten-tick gap separates the removal commands from the new blocks.
        return p -> ServerScheduler.later(p.serverLevel(), 10, () -> build.accept(p));
    }

    /** Move the dummy, allow block breaking and remove all Sable structures. */
    private static Consumer<ServerPlayer> clear(AutoTest s) {
        // Each Sable stage setup starts with this. It places the dummy at 1.5, turns on
        // mobGriefing and removes every Sable structure, so each take begins with no leftover
        // pieces.
        return p -> {
            dummyTo(s, p, 1.5);
            command(p, "gamerule mobGriefing true");
            command(p, "sable remove @e");
        };
    }

    /** Turn the player to face a world point, keeping the position. */
    private static void aimAt(ServerPlayer p, Vec3 at) {
        // Yaw is atan2(-dx, dz) in degrees, so a target straight along +z gives 0 and one along -x
        // gives 90. Pitch is negative when the target is above: a point 8 up and 8 away
        // horizontally gives -45.
        Vec3 d = at.subtract(p.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Teleports to the player's current position, so only the two angles change.
        p.teleportTo(p.serverLevel(), p.getX(), p.getY(), p.getZ(), yaw, pitch);
    }

    /** A solid plank cube, assembled into a Sable structure. */
    private static void cube(AutoTest s, ServerPlayer p) {
        int y = s.origin().getY();
        // Fills a solid 6 by 6 by 6 block of planks, x -2..3, z -14..-9 and y..y+5, which is 216
        // blocks. It is assembled with the same box.
        command(p, String.format("fill -2 %d -14 3 %d -9 minecraft:oak_planks", y, y + 5));
        command(p, String.format("sable assemble area -2 %d -14 3 %d -9", y, y + 5));
    }

    // -----------------------------------------------------------------------
    // M6b — the Super Slash aimed at a structure overhead and at a cube.
    // -----------------------------------------------------------------------

    /** Center of mass of the heaviest structure nearby, or null if there is none. */
    @Nullable
    private static Vec3 heaviest(ServerPlayer p) {
        // Uses the same 40-block search box as push. The strict greater-than keeps the first
        // structure found when masses tie.
        PhysicsStructure best = null;
        for (PhysicsStructure st : PhysicsWorld.bridge()
                .structuresIn(p.level(), p.getBoundingBox().inflate(40))) {
            if (best == null || st.mass() > best.mass()) {
                best = st;
            }
        }
        if (best == null) {
            return null;
        }
        // Falls back to the world bounds' centre when the centre of mass is null, the same as
        // push.
        Vec3 c = best.centerOfMassWorld();
        return c != null ? c : best.worldBounds().getCenter();
    }

    private int aimedCuts(AutoTest s, int t) {
        // The first take starts 40 ticks after t. The same offset opens every stage routine except
        // blades.
        t += 40;

        // Overhead: a platform above the player.
        Consumer<ServerPlayer> high = clear(s).andThen(later(p -> {
            // The overhead platform mirrors the airship layout but sits six blocks higher,
            // levitite at y+8, with a mast log from y+9 to y+13.
            int y = s.origin().getY();
            command(p, String.format("fill -2 %d -14 2 %d -8 aeronautics:levitite", y + 8, y + 8));
            command(p, String.format("fill -2 %d -14 2 %d -8 minecraft:spruce_planks", y + 9, y + 9));
            command(p, String.format("fill -1 %d -13 1 %d -9 minecraft:air", y + 9, y + 9));
            command(p, String.format("fill 0 %d -11 0 %d -11 minecraft:spruce_log", y + 9, y + 13));
            command(p, String.format("sable assemble area -2 %d -14 2 %d -8", y + 8, y + 13));
        }));
        Consumer<ServerPlayer> look = p -> {
            // Aims at x 0.5 and z -11.0, the middle of the platform's footprint (x -2..2, z
            // -14..-8), at the height of the levitite layer, y+8.5.
            aimAt(p, new Vec3(0.5, s.origin().getY() + 8.5, -11.0));
            castAbility(p, SLASH, 32);
        };

        // Setup runs, and the slash is cast 40 ticks later. That leaves the ten-tick deferred
        // build time to finish.
        t = take(s, t, RATE, high, 40, look, rig(9.0, 215f, -12f, 1.5), 165,
                c -> stills(s, c, "aim_up", 20, 36, 40, 48, 60, 75, 96, 110, 140));

        // A cube of blocks, cut twice.
        Consumer<ServerPlayer> cube = clear(s).andThen(later(p -> cube(s, p)));
        Consumer<ServerPlayer> first = p -> castAbility(p, SLASH, 32);

        // The cube take is 300 ticks long, so it has room for the first cut, the second cast at
        // 145, and stills up to offset 290.
        t = take(s, t, RATE, cube, 40, first, rig(10.0, 205f, 22f, 1.6), 300, c -> {
            stills(s, c, "cube", 40, 70, 96, 110, 140);
            // Second slash, aimed at the heaviest remaining piece.
            s.add(c + 145, mc -> s.server(mc, p -> {
                // Cooldowns and energy are reset just before the second cast, so the second slash
                // 145 ticks in can fire under the same conditions as the first.
                DFAttachments.data(p).clearCooldowns();
                DFAttachments.data(p).setEnergy(1000f);
                // After the first cut, the heaviest structure within 40 blocks is taken as the
                // larger remaining piece. If none is found, the slash fires along the current
                // facing.
                Vec3 half = heaviest(p);
                if (half != null) {
                    aimAt(p, half);
                }
                castAbility(p, SLASH, 32);
            }));
            // These offsets go on from the first set under the same "cube" name, and none repeat,
            // so no file name is used twice.
            stills(s, c, "cube", 180, 190, 210, 240, 260, 290);
        });
        return t;
    }

    // -----------------------------------------------------------------------
    // Hull waves — crack decals on the top of each structure near a deck.
    // -----------------------------------------------------------------------

    private int hullWaves(AutoTest s, int t) {
        t += 40;
        // The pool is built only when no water is found at the probe block, the same check raft
        // uses. A single 7 by 7 plank layer at y-1 is then assembled as the deck.
        Consumer<ServerPlayer> deck = clear(s).andThen(later(p -> {
            int y = s.origin().getY();
            if (!p.level().getBlockState(new BlockPos(0, y - 3, -10)).is(Blocks.WATER)) {
                command(p, String.format("fill -6 %d -16 6 %d -4 minecraft:stone", y - 4, y - 1));
                command(p, String.format("fill -5 %d -15 5 %d -5 minecraft:water", y - 3, y - 1));
            }
            command(p, String.format("fill -3 %d -13 3 %d -7 minecraft:spruce_planks", y - 1, y - 1));
            command(p, String.format("sable assemble area -3 %d -13 3 %d -7", y - 1, y - 1));
        }));
        // Fires once per take. For every structure within 30 blocks, it puts a crack decal on its
        // top.
        Consumer<ServerPlayer> blow = p -> {
            for (PhysicsStructure st : PhysicsWorld.bridge()
                    .structuresIn(p.level(), p.getBoundingBox().inflate(30))) {
                AABB b = st.localBounds();
                // Structures whose local bounds are null are skipped.
                if (b != null) {
                    // Takes the centre column of the local bounds, half a block below the top.
                    // BlockPos.containing floors it, so a maxY of 1.0 picks block layer 0.
                    BlockPos mid = BlockPos.containing(b.getCenter().x, b.maxY - 0.5, b.getCenter().z);
                    // World up is converted into the structure's local frame, so the decal faces
                    // the world sky even on a tilted structure. 2.5f is passed as the decal's size
                    // argument.
                    BlockImpactService.decal(p.serverLevel(), st, mid,
                            st.dirToLocal(new Vec3(0, 1, 0)), BlockImpactService.Decal.CRACK, 2.5f);
                }
            }
        };
        t = take(s, t, RATE, deck, 60, blow, rig(6.0, 195f, 38f, 1.0), 30,
                c -> stills(s, c, "hull", 1, 2, 3, 5, 7, 9, 12, 16));
        // Same setup and action as the previous take, with a different camera yaw. The clip starts
        // two ticks before the callback tick and runs for 45.
        t = take(s, t, CLIP_RATE, deck, 60, blow, rig(6.0, 165f, 30f, 1.0), 30,
                c -> clip(s, c - 2, 45));
        return t;
    }

    private int sableCut(AutoTest s, int t) {
        t += 40;
        // All three setups share one clear consumer and differ only in the structure built ten
        // ticks later. ship rolls the airship 18 degrees, and fly leaves it level.
        Consumer<ServerPlayer> clear = clear(s);
        Consumer<ServerPlayer> raft = clear.andThen(later(p -> raft(s, p)));
        Consumer<ServerPlayer> ship = clear.andThen(later(p -> airship(s, p, 18f)));
        Consumer<ServerPlayer> fly = clear.andThen(later(p -> airship(s, p, 0f)));
        Consumer<ServerPlayer> slash = p -> castAbility(p, SLASH, 32);

        t = take(s, t, RATE, raft, 40, slash, rig(7.0, 200f, 24f, 1.4), 190,
                c -> stills(s, c, "raft_back", 36, 40, 50, 62, 68, 75, 85, 93, 96, 100, 110, 130, 155));
        t = take(s, t, RATE, raft, 40, slash, rig(12.0, 165f, 42f, 1.0), 165,
                c -> stills(s, c, "raft_high", 40, 55, 68, 85, 96, 105, 130, 155));
        t = take(s, t, RATE, ship, 40, slash, rig(8.0, 205f, 10f, 2.2), 190,
                c -> stills(s, c, "air_tilt", 36, 42, 55, 65, 75, 85, 96, 105, 130, 155));
        // A fixed impulse every four ticks keeps the level ship moving.
        t = take(s, t, RATE, fly, 40, slash, rig(10.0, 140f, 8f, 2.0), 190, c -> {
            // Schedules a push at offsets 20, 24 and so on up to 136, which makes 30 pushes. Each
            // one adds 0.35 to every nearby structure's x velocity.
            for (int k = 20; k < 140; k += 4) {
                s.add(c + k, mc -> s.server(mc, p -> push(p, new Vec3(0.35, 0, 0))));
            }
            stills(s, c, "air_move", 40, 55, 65, 75, 85, 96, 105, 130, 155);
        });

        // The clip starts at offset 26 and runs for 210 ticks, beyond the 170-tick take length
        // passed here.
        t = take(s, t, CLIP_RATE, ship, 40, slash, rig(9.0, 150f, 12f, 1.8), 170,
                c -> clip(s, c + 26, 210));
        return t;
    }

    // -----------------------------------------------------------------------
    // M5 — the Super Slash charge against a wall.
    // -----------------------------------------------------------------------

    private int superSlash(AutoTest s, int t) {
        t += 40;
        // A wall to cut.
        Consumer<ServerPlayer> wall = p -> {
            // The dummy moves to -7.5 and the wall sits at z -13. Every take in this routine
            // reuses this setup, so the wall is filled again before each take.
            dummyTo(s, p, -7.5);
            int y = s.origin().getY();
            command(p, String.format("fill -3 %d -13 3 %d -13 minecraft:stone_bricks", y, y + 5));
            command(p, "gamerule mobGriefing true");
        };

        // Charging and release.
        t = take(s, t, RATE, wall, 4,
                p -> castAbility(p, SLASH, 32),
                rig(3.4, 25f, 6f, 0.6), 60,
                c -> {
                    // The charge and release stills come from one take. Offsets 33 to 52 cluster
                    // right after the charge stills, which end at 30.
                    stills(s, c, "slash_charge", 4, 10, 20, 30);
                    stills(s, c, "slash_release", 33, 34, 35, 36, 38, 41, 45, 52);
                });

        // Behind the charger.
        t = take(s, t, RATE, wall, 4,
                p -> castAbility(p, SLASH, 32),
                rig(7.0, 215f, 14f, 1.2), 60,
                c -> stills(s, c, "slash_back", 33, 34, 35, 36, 38, 41, 46));

        // Side-on.
        t = take(s, t, RATE, wall, 4,
                p -> castAbility(p, SLASH, 32),
                rig(9.0, 120f, 8f, 1.6), 60,
                c -> stills(s, c, "slash_side", 33, 35, 37, 40, 44));

        // The full charge and release as a clip.
        t = take(s, t, CLIP_RATE, wall, 4,
                p -> castAbility(p, SLASH, 32),
                rig(6.0, 200f, 12f, 1.0), 60,
                c -> clip(s, c - 1, 90));
        // The four takes differ only in the camera rig and the shots scheduled.
        return t;
    }

    // -----------------------------------------------------------------------
    // M4 — Spiral Hollow.
    // -----------------------------------------------------------------------

    private int spiral(AutoTest s, int t) {
        // Every take here casts spiral_hollow. The last castAbility argument is 60 in the
        // first-person take and 80 in the others.
        t += 40;
        // The spiral growing.
        t = take(s, t, RATE, day(), 0,
                p -> castAbility(p, "dravozo:supa_supa/spiral_hollow", 80),
                rig(2.2, 120f, 4f, 0.15), 30,
                c -> stills(s, c, "spiral_grow", 1, 2, 3, 4, 6, 9, 14, 20));

        // Drilling into a stone wall.
        t = take(s, t, RATE, p -> {
            // The dummy is moved to -5.5, with a stone wall six wide and four high at z -8 between
            // positions.
            dummyTo(s, p, -5.5);
            int y = s.origin().getY();
            command(p, String.format("fill -2 %d -8 3 %d -8 minecraft:stone", y, y + 3));
        }, 4, p -> castAbility(p, "dravozo:supa_supa/spiral_hollow", 80),
                rig(4.2, 215f, 12f, 0.5), 84,
                c -> stills(s, c, "spiral_drill", 4, 8, 12, 20, 30, 40, 55, 70, 80));

        // First person, with the GUI shown.
        t = take(s, t, RATE, day(), 0,
                p -> castAbility(p, "dravozo:supa_supa/spiral_hollow", 60),
                firstPerson().andThen(mc -> mc.options.hideGui = false), 40, c -> {
                    stills(s, c, "spiral_fp", 4, 10, 20);
                    // The GUI is hidden again at offset 30, inside the 40-tick take, so later
                    // takes are not captured with it shown.
                    s.add(c + 30, mc -> mc.options.hideGui = true);
                });

        // The bore as a clip.
        t = take(s, t, CLIP_RATE, p -> dummyTo(s, p, -5.5), 2,
                p -> castAbility(p, "dravozo:supa_supa/spiral_hollow", 80),
                rig(4.0, 140f, 8f, 0.4), 90,
                c -> clip(s, c - 1, 90));
        return t;
    }

    // -----------------------------------------------------------------------
    // M3 — Steel Body + Blade Skates.
    // -----------------------------------------------------------------------

    /** Packed ice and snow for the skates; moves the dummy away and places the player. */
    private static Consumer<ServerPlayer> skateStage(AutoTest s) {
        // Calls day() itself, since it replaces the day() setup the other takes use. It also
        // serves as the mid-take reset in the montage.
        return p -> {
            day().accept(p);
            dummyTo(s, p, -14.5);
            int y = s.origin().getY();
            // Packed ice covers x -3..-1 and z -6..-2 one layer below the origin, with a snow
            // strip at x 5..6.
            command(p, String.format("fill -3 %d -6 -1 %d -2 minecraft:packed_ice", y - 1, y - 1));
            command(p, String.format("fill 5 %d -6 6 %d -2 minecraft:snow_block", y - 1, y - 1));
            // The player is placed at x -1.5 and z -4.0, which is on the ice strip, facing yaw
            // 180, toward -z.
            p.teleportTo(p.serverLevel(), -1.5, y, -4.0, 180f, 8f);
        };
    }

    /** Turn the player every tick by an amount that grows with horizontal speed. */
    private static void circle(AutoTest s, int from, int ticks) {
        // Schedules one client action per tick for the given number of ticks, starting at from.
        // Ticks when the player is null are skipped.
        for (int i = 0; i < ticks; i++) {
            s.add(from + i, mc -> {
                if (mc.player != null) {
                    double v = Math.sqrt(mc.player.getDeltaMovement().x * mc.player.getDeltaMovement().x
                            + mc.player.getDeltaMovement().z * mc.player.getDeltaMovement().z);
                    // The yaw step in radians is max(0.03, speed)/4. When standing still that
                    // gives 0.0075 rad, about 0.43 degrees. At a horizontal speed of 0.4 it gives
                    // 0.1 rad, about 5.7 degrees, so faster skating curves harder.
                    mc.player.setYRot(mc.player.getYRot() + (float) Math.toDegrees(Math.max(0.03, v) / 4));
                }
            });
        }
    }

    /**
     * Holds or releases the forward and sneak keys. They stay as set until called again, so each
     * schedule ends with keys(mc, false, false).
     */
    private static void keys(Minecraft mc, boolean forward, boolean sneak) {
        mc.options.keyUp.setDown(forward);
        mc.options.keyShift.setDown(sneak);
    }

    private int steelAndSkates(AutoTest s, int t) {
        t += 40;
        // Steel Body taking hits.
        t = take(s, t, RATE, day(), 0,
                p -> castAbility(p, "dravozo:supa_supa/steel_body", 140),
                rig(3.0, 20f, 8f, 0.25), 60, c -> {
                    stills(s, c, "steel_sweep", 2, 4, 6, 8, 10, 14);
                    // Damage is 14 here and 30 at offset 44. It is attributed to the nearest
                    // non-player entity, so a source must exist for the command to select.
                    s.add(c + 20, mc -> s.server(mc,
                            p -> command(p, "damage @s 14 minecraft:mob_attack by @e[type=!player,limit=1,sort=nearest]")));
                    stills(s, c, "steel_clang", 21, 22, 24);

                    // An arrow fired at the player.
                    s.add(c + 30, mc -> s.server(mc,
                            p -> command(p, String.format(Locale.ROOT,
                                    "summon arrow %.2f %.2f %.2f {Motion:[0.0,0.0,1.6d]}",
                                    p.getX(), p.getY() + 1.3, p.getZ() - 4.5))));
                    stills(s, c, "steel_arrow", 32, 33, 34, 36);
                    s.add(c + 44, mc -> s.server(mc,
                            p -> command(p, "damage @s 30 minecraft:mob_attack by @e[type=!player,limit=1,sort=nearest]")));
                    stills(s, c, "steel_heavy", 45, 46, 48);
                });

        // Unfold, close — skates rise around the shins.
        t = take(s, t, RATE, skateStage(s), 4,
                p -> castAbility(p, "dravozo:supa_supa/blade_skates", 0),
                rig(1.8, 150f, 20f, -0.55), 14,
                c -> stills(s, c, "skate_unfold", 2, 3, 4, 5, 6, 9));

        // The ride: hold, curve, lunge-strike, brake.
        t = take(s, t, RATE, skateStage(s), 4,
                p -> castAbility(p, "dravozo:supa_supa/blade_skates", 0),
                rig(5.0, 200f, 22f, 0.6), 110, c -> {
                    // Forward is held from offset 8 and steering runs from 10 to 89. An attack
                    // click comes at 62, and at 90 forward is released and sneak is held.
                    // Everything is released at 104, inside the 110-tick take.
                    s.add(c + 8, mc -> keys(mc, true, false));
                    circle(s, c + 10, 80);
                    stills(s, c, "skate_ride", 16, 22, 28, 34, 40, 46, 52, 58);
                    s.add(c + 62, mc -> KeyMapping.click(mc.options.keyAttack.getKey()));
                    stills(s, c, "skate_lunge", 63, 64, 66);
                    s.add(c + 90, mc -> keys(mc, false, true));
                    stills(s, c, "skate_brake", 91, 93, 96);
                    s.add(c + 104, mc -> keys(mc, false, false));
                });

        // First person, skating forward with the GUI shown.
        t = take(s, t, RATE, day(), 0,
                p -> castAbility(p, "dravozo:supa_supa/blade_skates", 0),
                firstPerson().andThen(mc -> mc.options.hideGui = false), 40, c -> {
                    // Forward is held from offset 8. Both keys are released and the GUI hidden at
                    // 32, before the 40-tick take ends.
                    s.add(c + 8, mc -> keys(mc, true, false));
                    stills(s, c, "skate_fp", 16, 24, 30);
                    s.add(c + 32, mc -> {
                        keys(mc, false, false);
                        mc.options.hideGui = true;
                    });
                });

        // The montage: hit, skate, circle, brake.
        t = take(s, t, CLIP_RATE, day(), 0,
                p -> castAbility(p, "dravozo:supa_supa/steel_body", 40),
                rig(3.4, 30f, 10f, 0.3), 110, c -> {
                    // The clip runs from one tick before c for 120 ticks, covering every event
                    // below, the last of which is the key release at 108.
                    clip(s, c - 1, 120);
                    s.add(c + 20, mc -> s.server(mc,
                            p -> command(p, "damage @s 18 minecraft:mob_attack by @e[type=!player,limit=1,sort=nearest]")));
                    // Midway, the skate stage is rebuilt, which also teleports the player onto the
                    // ice, and the skates are cast. Both happen on the server at offset 46.
                    s.add(c + 46, mc -> s.server(mc, p -> {
                        skateStage(s).accept(p);
                        castAbility(p, "dravozo:supa_supa/blade_skates", 0);
                    }));
                    s.add(c + 56, mc -> keys(mc, true, false));
                    // A 40-tick steer from 58 to 97, ending a tick before sneak braking starts at
                    // 98.
                    circle(s, c + 58, 40);
                    s.add(c + 98, mc -> keys(mc, false, true));
                    s.add(c + 108, mc -> keys(mc, false, false));
                });
        return t;
    }

    private int blades(AutoTest s, int t) {
        // M2a — Transformation: forearm blades, both arms.
        t = take(s, t, RATE, day(), 0,
                blades(BladeLimbs.ArmMode.FOREARM, true, true),
                rig(3.0, 150f, 10f, 0.25), 34, c -> {
                    // Stills start at offset 0, the callback tick itself, which catches the first
                    // frame of the transformation.
                    stills(s, c, "meta_tp", 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 14);
                    // At offset 22 both arms are set to NONE. This is the fold the fold_tp stills
                    // at 23 to 27 capture.
                    s.add(c + 22, mc -> s.server(mc,
                            p -> BladeLimbs.arms(p, BladeLimbs.ArmMode.NONE, false, false, 0)));
                    // The blades folding away.
                    stills(s, c, "fold_tp", 23, 24, 25, 27);
                });

        // Close-up of the right forearm blade.
        t = take(s, t, RATE, day(), 0,
                blades(BladeLimbs.ArmMode.FOREARM, true, false),
                rig(1.7, 125f, 4f, 0.1), 16,
                c -> stills(s, c, "meta_close", 1, 2, 3, 4, 5, 6, 8, 12));

        // First person, with the GUI shown.
        t = take(s, t, RATE, none(), 0,
                blades(BladeLimbs.ArmMode.FOREARM, true, false),
                firstPerson().andThen(mc -> mc.options.hideGui = false), 16, c -> {
                    stills(s, c, "meta_fp", 1, 2, 3, 4, 5, 6, 8, 12);
                    s.add(c + 14, mc -> { mc.options.hideGui = true; });
                });

        // A client-side body with a slim skin, wearing both forearm blades, in third person.
        t = take(s, t, RATE, none(), 0, none(),
                mc -> {
                    // slimBody may return null. In that case the camera is left as is, and the
                    // lookup at offset c finds no entity and skips.
                    RemotePlayer slim = slimBody(mc);
                    if (slim != null) {
                        CaptureRig.follow(slim, 2.4, 50f, 8f, 0.2);
                        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                    }
                }, 20, c -> {
                    // Fruit and flags are set on the fake body's data at the take's first tick,
                    // after the camera step has spawned it. The arguments to flags are passed as
                    // written.
                    s.add(c, mc -> {
                        var e = mc.level == null ? null : mc.level.getEntity(FAKE_ID);
                        if (e != null) {
                            DFAttachments.data((RemotePlayer) e)
                                    .setFruit(SupaSupa.ID);
                            DFAttachments.data((RemotePlayer) e)
                                    .setFlags(BladeLimbs
                                            .flags(BladeLimbs.ArmMode.FOREARM, true, true, false, false));
                        }
                    });
                    stills(s, c, "meta_slim", 2, 4, 6, 9, 14);
                    // At offset 19, one tick before the 20-tick take ends, the body is removed by
                    // FAKE_ID and the follow rig is turned off.
                    s.add(c + 19, mc -> {
                        if (mc.level != null) {
                            mc.level.removeEntity(FAKE_ID, Entity.RemovalReason.DISCARDED);
                        }
                        CaptureRig.off();
                    });
                });

        // M2b — claw strikes.
        t = take(s, t, RATE, p -> dummyTo(s, p, -5.0), 2,
                cast("spar_claw"), rig(4.5, 215f, 12f, 0.5), 24,
                c -> {
                    // Two claw casts, the second at offset 10. The stills share the "claw" name,
                    // and their offsets do not repeat.
                    stills(s, c, "claw", 1, 2, 3, 4, 5, 6, 8);
                    // A second claw.
                    s.add(c + 10, mc -> s.server(mc, cast("spar_claw")));
                    stills(s, c, "claw", 12, 13, 14, 15, 17);
                });
        // Three claws in quick succession, from behind and from the side.
        for (String view : new String[]{"back", "side"}) {
            // The two passes differ only in the rig and the name prefix. Each casts claws at
            // offsets 0, 9 and 18 and shoots from 19 onward.
            t = take(s, t, RATE, p -> dummyTo(s, p, -7.0), 2,
                    cast("spar_claw"),
                    view.equals("back") ? rig(4.0, 205f, 14f, 0.6) : rig(5.5, 140f, 12f, 0.8), 40,
                    c -> {
                        s.add(c + 9, mc -> s.server(mc, cast("spar_claw")));
                        s.add(c + 18, mc -> s.server(mc, cast("spar_claw")));
                        stills(s, c, "atomic_" + view, 19, 20, 21, 22, 23, 24, 25, 26, 28, 31);
                    });
        }

        // M2c — forearm blades, then three claws, as a clip.
        t = take(s, t, CLIP_RATE, p -> dummyTo(s, p, -7.0), 2,
                blades(BladeLimbs.ArmMode.FOREARM, true, true),
                rig(4.2, 150f, 8f, 0.4), 70, c -> {
                    // Claws are cast at 22, 31 and 40 after the blades form. All of them fall
                    // inside the 72-tick clip that starts at c - 1.
                    clip(s, c - 1, 72);
                    s.add(c + 22, mc -> s.server(mc, cast("spar_claw")));
                    s.add(c + 31, mc -> s.server(mc, cast("spar_claw")));
                    s.add(c + 40, mc -> s.server(mc, cast("spar_claw")));
                });
        return t;
    }

    /** A client-side player body with a default slim-model skin. */
    private static RemotePlayer slimBody(Minecraft mc) {
        // Returns null without a loaded level or a local player, since both are needed to place
        // the body.
        if (mc.level == null || mc.player == null) {
            return null;
        }
        // Find a UUID whose default skin uses the slim model.
        UUID id = null;
        // Tries up to 200 name-based UUIDs built from "supa_slim_" plus the index. It stops at the
        // first whose default skin uses the slim model, so the same UUID is picked on every run.
        for (int i = 0; i < 200; i++) {
            UUID u = UUID.nameUUIDFromBytes(("supa_slim_" + i).getBytes());
            if (DefaultPlayerSkin.get(u).model()
                    == PlayerSkin.Model.SLIM) {
                id = u;
                break;
            }
        }
        // If none of the 200 candidates is slim, no body is created.
        if (id == null) {
            return null;
        }
        var body = new RemotePlayer(mc.level, new GameProfile(id, "Slim"));
        // The id is set before the entity is added to the level, so later lookups and removal by
        // FAKE_ID find this body.
        body.setId(FAKE_ID);
        // Beside the player, facing the same way as the stage camera setup.
        body.moveTo(mc.player.getX() - 2.5, mc.player.getY(), mc.player.getZ(), 180f, 8f);
        body.setYHeadRot(180f);
        // Setting both the current and the previous body yaw keeps rendering interpolation from
        // turning the body on its first frame.
        body.yBodyRot = 180f;
        body.yBodyRotO = 180f;
        mc.level.addEntity(body);
        return body;
    }
}
