/*
 * Drives blade skating on the client. Each unpaused tick with a level, control steers the local
 * player's horizontal velocity through SkateMotion.step and eases an fov factor that onFov turns
 * into a wider view; onInteraction turns an attack into a lunge that kicks skateV and sets lunged,
 * so the next control step skips its collision check. Every skating player then gets a Watch built
 * from position deltas, which drives the brake and scrape sounds, blade particles, scratch marks
 * and a Trail. The POSE layer reads the same Watch speed and turn, and clear resets the shared
 * state.
 */
package com.dravozo.fruits.supa_supa.client.skate;

import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SkateMotion;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaNetwork;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.client.blade.BladeLimbsClient;
import com.dravozo.fruits.supa_supa.client.vfx.SupaLook;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** client side of the blade skates: local control, per player effects, the pose and the trail */
public final class SkateClient {
    private static final ResourceLocation POSE_CLIP = SupaSupa.id("skate_pose");
    private static final ResourceLocation LIFT_CLIP = SupaSupa.id("skate_lift");
    private static final RandomSource RANDOM = RandomSource.create();

    // skating velocity of the local player; other players are only watched
    private static Vec3 skateV = Vec3.ZERO;
    /**
     * True while control is steering the local player; the first controlled tick seeds skateV from
     * the vanilla motion.
     */
    private static boolean controlling;
    /**
     * Ticks left before another lunge is allowed, counted down once per tick in onClientTick.
     */
    private static int lungeWait;
    /**
     * Set by a lunge so that the next control tick does not mistake the kicked velocity for motion
     * a collision blocked.
     */
    private static boolean lunged;
    /**
     * Eased ratio of skating speed to max speed, used by onFov; it decays by 0.85 per tick while
     * not skating, e.g. 1.0 to 0.85 to 0.72.
     */
    private static float fov;

    /** per player motion read off positions */
    static final class Watch {
        double speed;          // horizontal, blocks per tick
        float heading;         // radians, last heading worth keeping (kept while nearly still)
        float turn;            // radians/tick, signed, for the lean bank
        /**
         * False until the first watch call, so the first turn is 0 instead of being measured from
         * heading 0.
         */
        boolean init;
        /**
         * Ticks before the brake sound may play again; it is set to 16 when the sound plays.
         */
        int brakeWait;
        double scratch;        // arc distance since the last scratch fan
        VfxSound scrape;
        Trail trail;
        boolean seen;          // fed this tick
    }

    /**
     * Keyed by entity id; entries exist only for players that were skating on the last tick.
     */
    private static final Int2ObjectMap<Watch> WATCH = new Int2ObjectOpenHashMap<>();

    public static boolean skating(Player p) {
        return BladeLimbs.of(p).legs();
    }

    /**
     * Returns 0 for players with no Watch, i.e. players not seen skating on the last tick.
     */
    public static double speed(Player p) {
        Watch w = WATCH.get(p.getId());
        return w == null ? 0 : w.speed;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        if (mc.player != null) control(mc.player);
        if (lungeWait > 0) lungeWait--;
        // Clearing seen first lets the sweep below find entries that were not fed this tick.
        for (Watch w : WATCH.values()) {
            w.seen = false;
        }
        for (Player p : level.players()) {
            if (!skating(p)) continue;
            Watch w = WATCH.computeIfAbsent(p.getId(), k -> new Watch());
            w.seen = true;
            watch(level, p, w);
        }
        // Players who stopped skating or left the level lose their scrape sound, and their trail
        // is marked ended so its ribbons fade rather than vanish.
        var it = WATCH.values().iterator();
        while (it.hasNext()) {
            Watch w = it.next();
            if (w.seen) continue;
            if (w.scrape != null) w.scrape.end();
            if (w.trail != null) w.trail.ended = true;
            it.remove();
        }
    }

    private static void control(LocalPlayer p) {
        boolean on = skating(p)
                && !p.isInWater()
                && !p.isInLava()
                && !p.getAbilities().flying
                && !p.isPassenger()
                && !p.isFallFlying();
        // Water, lava, flight, riding or elytra gliding hand motion back to vanilla and drop the
        // kept velocity.
        if (!on) {
            controlling = false;
            skateV = Vec3.ZERO;
            fov *= 0.85f;
            return;
        }
        Vec3 dm = p.getDeltaMovement();
        // Seeding from the current horizontal motion avoids a jolt on the first skating tick.
        if (!controlling) {
            skateV = new Vec3(dm.x, 0, dm.z);
            controlling = true;
        }
        // when a collision blocked most of the motion, the speed drops to what actually moved
        Vec3 moved = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
        // Example: with skateV of length 0.4 and an actual move of 0.1, which is below 0.18,
        // skateV becomes the 0.1 move.
        if (!lunged && skateV.length() > 0.08 && moved.length() < skateV.length() * 0.45) {
            skateV = moved;
        }
        // Cleared after use, so only the tick right after a lunge skips the check.
        lunged = false;
        SkateMotion.Params params = SupaAbilities.BLADE_SKATES.params();
        skateV = SkateMotion.step(
                skateV,
                p.input.forwardImpulse,
                p.input.leftImpulse,
                p.getYRot(),
                p.onGround(),
                p.input.shiftKeyDown,
                params);
        // Only the horizontal part is replaced; dm.y keeps vanilla gravity and jumping.
        p.setDeltaMovement(skateV.x, dm.y, skateV.z);
        // Eases 20% toward speed over max speed per tick, e.g. from 0 to 0.2 at full speed.
        fov += ((float) (skateV.length() / params.maxSpeed()) - fov) * 0.2f;
    }

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only a real attack while control is active becomes a lunge.
        if (!event.isAttack() || mc.player == null || !controlling || !skating(mc.player)) return;
        // attacking while skating becomes a lunge instead of a swing
        event.setCanceled(true);
        event.setSwingHand(false);
        // The attack is cancelled even during the cooldown, so attacking then does nothing at all.
        if (lungeWait > 0) return;
        // The cooldown comes from the ability config, truncated to whole ticks.
        lungeWait = (int) SupaAbilities.BLADE_SKATES.config().extra("lungeCooldownTicks");
        PacketDistributor.sendToServer(new SupaNetwork.LungePayload());
        Vec3 look = mc.player.getLookAngle();
        // kick the local velocity along the horizontal look direction
        skateV = skateV.add(new Vec3(look.x, 0, look.z).normalize().scale(0.22));
        lunged = true;
    }

    public static void onFov(ViewportEvent.ComputeFov event) {
        if (fov > 0.01f && event.usedConfiguredFov()) {
            // The view widens by up to 9%, e.g. fov 0.5 multiplies it by 1.045; this applies only
            // when the configured fov was used.
            event.setFOV(event.getFOV() * (1.0 + 0.09 * Math.min(1f, fov)));
        }
    }

    /**
     * Works from the last tick's position change alone, so it serves remote players as well as the
     * local one.
     */
    private static void watch(ClientLevel level, Player p, Watch w) {
        double vx = p.getX() - p.xo;
        double vz = p.getZ() - p.zo;
        double speed = Math.sqrt(vx * vx + vz * vz);
        // Below 0.02 blocks per tick the old heading is kept, so a stopping player does not snap
        // to a random direction.
        float heading = speed > 0.02 ? (float) Math.atan2(vz, vx) : w.heading;
        // The difference is wrapped in degrees so crossing ±π stays small, e.g. 3.1 to -3.1 gives
        // about 0.083 rad, not -6.2.
        w.turn = w.init ? Mth.wrapDegrees((heading - w.heading) * 57.295776f) * Mth.DEG_TO_RAD : 0;
        w.heading = heading;
        w.init = true;
        double before = w.speed;
        w.speed = speed;
        boolean ground = p.onGround();
        if (w.brakeWait > 0) w.brakeWait--;
        // a sudden speed drop while crouching at speed plays the brake sound
        if (ground && p.isCrouching() && before > 0.3 && before - speed > 0.02 && w.brakeWait == 0) {
            w.brakeWait = 16;
            level.playLocalSound(
                    p.getX(),
                    p.getY(),
                    p.getZ(),
                    SupaSounds.SKATES_BRAKE.get(),
                    SoundSource.PLAYERS,
                    0.9f,
                    0.9f + (float) before * 0.4f,
                    false);
        }
        if (ground && speed > 0.05 && (w.scrape == null || w.scrape.isStopped())) {
            Watch watchRef = w;
            // The volume and pitch lambdas read watchRef.speed each time, so they follow the live
            // speed. The sound stops once the player stops skating, drops below 0.03, leaves the
            // ground or is removed.
            w.scrape = VfxSound.play(
                    SupaSounds.SKATES_SCRAPE.get(),
                    p,
                    p.position(),
                    true,
                    age -> Math.min(0.75f, (float) watchRef.speed * 1.1f),
                    age -> 0.7f + (float) watchRef.speed * 0.9f,
                    72000,
                    () -> skating(p) && watchRef.speed > 0.03 && p.onGround() && !p.isRemoved());
        }
        // Particles and trails are skipped at LOW quality, in the air, or below 0.12 blocks per
        // tick.
        if (VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW || !ground || speed < 0.12) return;
        // effects at each blade, a little behind the player
        Vec3 dir = new Vec3(vx / speed, 0, vz / speed);
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        BlockPos under = BlockPos.containing(p.getX(), p.getY() - 0.05, p.getZ());
        BlockState floor = level.getBlockState(under);
        boolean ice = floor.is(BlockTags.ICE);
        // A snow layer in the player's own block also counts as snow.
        boolean snow = floor.is(Blocks.SNOW)
                || floor.is(Blocks.SNOW_BLOCK)
                || floor.is(Blocks.POWDER_SNOW)
                || level.getBlockState(p.blockPosition()).is(Blocks.SNOW);
        // Hard ground is anything neither snow nor ice with a destroy speed of at least 1.2.
        boolean hard = !snow && !ice && floor.getDestroySpeed(level, under) >= 1.2f;
        double y = p.getY() + 0.03;
        // foot is -1 and then 1, placing each blade 0.13 to the side and 0.2 behind the player.
        for (int foot = -1; foot <= 1; foot += 2) {
            Vec3 at = new Vec3(p.getX(), y, p.getZ())
                    .add(side.scale(0.13 * foot))
                    .add(dir.scale(-0.2));
            // Each foot gets at most one kind of effect: snow spray, sparks or dust; ice gets none
            // here.
            if (snow) {
                if (RANDOM.nextFloat() < 0.8f) {
                    VfxParticles.emit(
                                    SupaLook.SNOW,
                                    at.x,
                                    at.y + 0.05,
                                    at.z,
                                    -dir.x * speed * 0.6 + side.x * foot * 0.04,
                                    0.06 + RANDOM.nextFloat() * 0.06,
                                    -dir.z * speed * 0.6 + side.z * foot * 0.04)
                            .tint(0xF4F8FF);
                }
            } else if (hard) {
                // spark count scales with speed
                int sparks = VfxSettings.count((float) (speed * 3.2));
                // The count passed to VfxSettings.count grows with speed, e.g. 0.3 blocks per tick
                // gives 0.96.
                for (int i = 0; i < sparks; i++) {
                    VfxParticles.emit(
                                    SupaLook.SPARK,
                                    at.x,
                                    at.y + 0.04,
                                    at.z,
                                    -dir.x * (0.15 + RANDOM.nextFloat() * 0.25)
                                            + side.x * foot * RANDOM.nextFloat() * 0.08,
                                    0.05 + RANDOM.nextFloat() * 0.12,
                                    -dir.z * (0.15 + RANDOM.nextFloat() * 0.25)
                                            + side.z * foot * RANDOM.nextFloat() * 0.08)
                            .size(0.6f);
                }
            } else if (!ice && RANDOM.nextFloat() < 0.5f) {
                // Dust takes the colour of the ground below, shaded by the light above.
                int dust =
                        VfxWorld.shade(VfxWorld.groundColour(level, at.x, at.y - 0.5, at.z), VfxWorld.light(level, at.x, at.y + 0.5, at.z));
                VfxParticles.emit(SupaLook.DUST, at.x, at.y + 0.08, at.z, -dir.x * 0.05, 0.015, -dir.z * 0.05)
                        .tint(dust)
                        .size(0.5f)
                        .alpha(0.4f);
            }
        }
        // Distance keeps adding up on soft ground too, so the first hard or icy block usually gets
        // a mark at once.
        w.scratch += speed;
        if (w.scratch >= 0.45 && (hard || ice)) {
            w.scratch = 0;
            float rot = heading;
            for (int foot = -1; foot <= 1; foot += 2) {
                // Marks sit just above the top of the floor block, turned to the heading.
                Vec3 at = new Vec3(p.getX(), Math.floor(p.getY() + 0.01) + 0.012, p.getZ())
                        .add(side.scale(0.13 * foot));
                VfxParticles.emit(
                                ice ? SupaLook.SCRATCH_ICE : SupaLook.SCRATCH, at.x, at.y, at.z, 0.0, 0.0, 0.0)
                        .rotation(rot)
                        .tint(ice ? 0xE8F4FF : 0x40444E)
                        .alpha(ice ? 0.7f : 0.5f);
            }
        }
        // A fresh Trail replaces one that has finished, for example after the player slowed and
        // stopped.
        if (w.trail == null || w.trail.isDone()) {
            w.trail = VfxDirector.spawn(new Trail(p, w));
        }
    }

    /** two ribbons trailing the feet of a skating player */
    static final class Trail extends Cinematic {
        private final Player player;
        private final Watch watch;
        private final Ribbon[] ribbons = new Ribbon[2];
        /**
         * Set once the Watch is dropped; the trail then stops adding points and finishes after
         * every ribbon has faded.
         */
        boolean ended;

        Trail(Player player, Watch watch) {
            super(VfxAnchor.of(player, player.position()), VfxParams.NONE);
            this.player = player;
            this.watch = watch;
            for (int i = 0; i < 2; i++) {
                // Ribbon.create can return null, so every use of a slot checks for null.
                Ribbon r = Ribbon.create(14);
                if (r != null) r.look(0.045f, 9, 0.75f, 0.25f, 1.2f, 5).texture(MeshTex.CUT_RIBBON, 0.3f);
                ribbons[i] = r;
            }
        }

        /**
         * Index 0 is offset to one side of the heading and index 1 to the other, 0.13 each way,
         * lifted 0.06.
         */
        private Vec3 foot(int i, float partial) {
            Vec3 pos = player.getPosition(partial);
            float yaw = watch.heading;
            Vec3 side = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            return pos.add(side.scale(i == 0 ? 0.13 : -0.13)).add(0, 0.06, 0);
        }

        @Override
        public void tick(ClientLevel level) {
            super.tick(level);
            // Finishes only when every ribbon is either null or faded.
            if (ended || player.isRemoved()) {
                boolean faded = true;
                for (Ribbon r : ribbons) faded &= r == null || r.faded(VfxClock.time());
                if (faded) finish();
                return;
            }
            // Points are added only above 0.25 blocks per tick; below that the ribbon stops
            // growing.
            if (watch.speed > 0.25) {
                for (int i = 0; i < 2; i++) {
                    if (ribbons[i] == null) continue;
                    Vec3 f = foot(i, 1f);
                    ribbons[i].push(f.x, f.y, f.z, VfxClock.time());
                }
            }
        }

        @Override
        public void render(VfxFrame f) {
            // Opacity rises from 0 at speed 0.2 to 1 at 0.6, e.g. 0.4 gives 0.5, and is halved
            // once ended.
            float fade = (float) Mth.clamp((watch.speed - 0.2) * 2.5, 0, 1) * (ended ? 0.5f : 1f);
            for (int i = 0; i < 2; i++) {
                if (ribbons[i] == null) continue;
                Vec3 h = foot(i, f.entityPartial);
                ribbons[i].render(f, h.x, h.y, h.z, fade);
            }
        }

        @Override
        public void removed() {
            // Ribbons are released here, when the director removes the trail.
            for (Ribbon r : ribbons) if (r != null) r.release();
        }

        @Override
        public double x() {
            // The anchor position follows the player each time it is asked.
            return player.getX();
        }

        @Override
        public double y() {
            return player.getY();
        }

        @Override
        public double z() {
            return player.getZ();
        }
    }

    /**
     * skating pose layer: the leg lift, a skate pose weighted by speed and a lean into turns
     */
    public static final AnimationController.PoseLayer POSE = new AnimationController.PoseLayer() {
        @Override
        public void poses(Player player, float partialTick, AnimationController.PoseSink out) {
            // the lift clip follows the legs growing out
            BladeLimbsClient.Limbs limbs = BladeLimbsClient.of(player);
            // The lift is shown whenever the legs are growing, even before skating starts.
            float lift = limbs == null ? 0 : limbs.legs.growth(partialTick);
            if (lift > 0.01f) out.add(LIFT_CLIP, 0, Math.min(1f, lift));
            if (!skating(player)) return;
            // Weight reaches 1 at 0.35 blocks per tick, e.g. 0.175 gives 0.5; the clip time is the
            // player's tick count.
            float weight = (float) Mth.clamp(speed(player) / 0.35, 0, 1);
            if (weight > 0.01f) out.add(POSE_CLIP, player.tickCount + partialTick, weight);
        }

        @Override
        public void lean(Player player, float partialTick, float[] pitchRoll) {
            Watch w = WATCH.get(player.getId());
            if (w == null || !skating(player)) return;
            float weight = (float) Mth.clamp(w.speed / 0.35, 0, 1);
            // Adds a forward pitch of 0.12 at full weight.
            pitchRoll[0] += 0.12f * weight;
            // Rolls against the turn, e.g. turn 0.05 adds -0.16, clamped to ±0.42 and scaled by
            // weight.
            pitchRoll[1] += Mth.clamp(-w.turn * 3.2f, -0.42f, 0.42f) * weight;
        }
    };

    public static void clear() {
        // Ends every scrape sound before the Watches are dropped and the local control is reset.
        for (Watch w : WATCH.values()) {
            if (w.scrape != null) w.scrape.end();
        }
        WATCH.clear();
        controlling = false;
        skateV = Vec3.ZERO;
    }

    private SkateClient() {}
}
