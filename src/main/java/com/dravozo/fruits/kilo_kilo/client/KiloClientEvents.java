/*
 * Client tick, logout, camera and FOV handlers that turn each player's weight into visuals and,
 * for the local user, into velocity changes. onClientTick advances KiloClientState and
 * GroundCracks, shapes the local user's motion in move, and keeps one WeightAuraCinematic per
 * player id in AURAS. move updates the static sag and fovNarrow values, which cameraSag and onFov
 * read between ticks; when the local player is not a Kilo user, both decay instead. onLogout
 * resets all of this shared state.
 */
package com.dravozo.fruits.kilo_kilo.client;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.KiloSounds;
import com.dravozo.fruits.kilo_kilo.client.vfx.GroundCracks;
import com.dravozo.fruits.kilo_kilo.client.vfx.WeightAuraCinematic;
import com.dravozo.fruits.kilo_kilo.weight.BodyWeight;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;
import com.dravozo.fruits.kilo_kilo.weight.WeightManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Per-tick client logic for Kilo Kilo: the weight aura for every player
 * with a noticeable or changing weight, ground cracks, and the local
 * user's movement shaping (fall cap, water drag, light-body air control,
 * gliding, rain drift), view bob, camera sag and FOV narrowing.
 */
public final class KiloClientEvents {

    /**
     * Keyed by entity id so that each player has at most one live aura.
     */
    private static final Int2ObjectMap<WeightAuraCinematic> AURAS = new Int2ObjectOpenHashMap<>();

    /**
     * sag eases toward the current heaviness each tick; sagO keeps the previous tick's value so
     * the camera can interpolate between the two.
     */
    private static float sag;
    private static float sagO;
    private static float fovNarrow;
    @Nullable
    private static VfxSound glide;

    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Nothing ticks while the game is paused.
        if (mc.isPaused()) return;

        KiloClientState.tick(level);
        GroundCracks.tickAll();

        LocalPlayer self = mc.player;
        if (self != null && KiloKilo.isUser(self)) {
            move(mc, self);
        } else {
            // sagO is copied before decaying, so the camera still interpolates smoothly; at 0.8
            // per tick a sag of 1.0 falls to 0.8, then 0.64.
            sagO = sag;
            sag *= 0.8F;
            fovNarrow *= 0.8F;
        }

        // Every player with a noticeable or changing weight gets the aura.
        for (AbstractClientPlayer p : level.players()) {
            BodyWeight w = KiloClientState.weight(p);
            // Skips players with no weight or with a scale under 0.02 in magnitude, unless their
            // weight is still ramping.
            if (w == null || (Math.abs(w.scale()) < 0.02 && !w.ramping())) continue;
            WeightAuraCinematic aura = AURAS.get(p.getId());
            // A running aura is reused; a new one is spawned only when none exists or the old one
            // has finished.
            if (aura == null || aura.isDone()) {
                aura = VfxDirector.spawn(
                        new WeightAuraCinematic(VfxAnchor.of(p, p.position()), p.getId()));
                AURAS.put(p.getId(), aura);
            }
        }
        // Entries whose cinematic has finished are dropped, so the map only holds live auras.
        AURAS.int2ObjectEntrySet().removeIf(e -> e.getValue().isDone());
    }

    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        AURAS.clear();
        KiloClientState.clear();
        GroundCracks.clear();
        // The sag, its previous value and the FOV narrowing all return to zero so a new session
        // starts with an unshifted camera.
        sag = sagO = fovNarrow = 0;
    }

    /** Client-side movement shaping for the user, driven by the current weight. */
    private static void move(Minecraft mc, LocalPlayer p) {
        double kg = KiloClientState.kg(p, 1);
        WeightCurves.Tuning t = WeightManager.tuning();
        double light = WeightCurves.lightness(kg);
        double heavy = WeightCurves.heaviness(kg);
        Vec3 v = p.getDeltaMovement();
        // Flying, spectating, riding and elytra flight all skip the velocity shaping below.
        boolean free = !p.getAbilities().flying && !p.isSpectator() && !p.isPassenger() && !p.isFallFlying();
        boolean air = !p.onGround();
        boolean gliding = false;
        if (free) {
            // Fall speed is capped by the weight.
            double cap = WeightCurves.fallCap(kg, t);
            // Only downward speed is capped; with a cap of 2.0, a v.y of -3.0 becomes -2.0, while
            // rising motion is left alone.
            if (v.y < -cap) {
                v = new Vec3(v.x, -cap, v.z);
            }
            // A heavy body drags and sinks in water.
            if (p.isInWater() && heavy > 0.05) {
                // With heavy at 1, horizontal speed is cut to 70% and v.y drops by 0.05 per tick,
                // but never below -1.15, so the same line also limits how fast the body sinks.
                v = new Vec3(v.x * (1.0 - 0.3 * heavy), Math.max(v.y - 0.05 * heavy, -0.25 - 0.9 * heavy),
                        v.z * (1.0 - 0.3 * heavy));
            }
            if (air && light > 0.01 && !p.isInWater()) {
                // The falling adjustment is skipped whenever climbing, no-gravity or levitation is
                // already controlling vertical motion.
                if (!p.onClimbable() && !p.isNoGravity() && !p.hasEffect(MobEffects.LEVITATION)) {
                    v = new Vec3(v.x, WeightCurves.keepFalling(v.y), v.z);
                }
                // Air control from the movement input, scaled by lightness.
                float fwd = p.input.forwardImpulse;
                float side = p.input.leftImpulse;
                if (fwd != 0.0F || side != 0.0F) {
                    float yaw = p.getYRot() * Mth.DEG_TO_RAD;
                    double sin = Mth.sin(yaw);
                    double cos = Mth.cos(yaw);
                    // The input is rotated by yaw into world x/z; dividing by a length of at least
                    // 1 normalises diagonal input without boosting weak input, and with lightness
                    // 1 and airControl 1 each tick adds 0.025.
                    double dx = side * cos - fwd * sin;
                    double dz = fwd * cos + side * sin;
                    double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
                    double accel = 0.025 * WeightManager.setting("airControl", 1.0) * light;
                    v = v.add(dx / len * accel, 0.0, dz / len * accel);
                }
                // Holding jump while falling glides.
                if (p.input.jumping && v.y < 0.0) {
                    // The glide cap blends from vanilla terminal speed at lightness 0 toward this
                    // floor at lightness 1; for example, with a cap of 0.2 a v.y of -1.0 becomes
                    // max(-0.8, -0.2) = -0.2.
                    double floor = Math.max(WeightManager.setting("glideFallSpeed", 0.05),
                            WeightCurves.terminal(WeightCurves.gravity(kg, t)) * 0.5);
                    double glideCap = Mth.lerp(light, WeightCurves.VANILLA_TERMINAL, floor);
                    if (v.y < -glideCap) {
                        v = new Vec3(v.x, Math.max(v.y * 0.8, -glideCap), v.z);
                    }
                    Vec3 look = p.getLookAngle().multiply(1.0, 0.0, 1.0);
                    if (look.lengthSqr() > 0.0001) {
                        v = v.add(look.normalize().scale(0.006 * light));
                    }
                    // The 0.3 threshold matches glidingNow, so the loop sound starts and continues
                    // under the same lightness condition.
                    gliding = light > 0.3;
                }
                // Rain under open sky drifts a light body with a slowly turning wind.
                BlockPos at = p.blockPosition();
                if (p.level().isRaining() && p.level().canSeeSky(at)) {
                    // Drift scales with windDrift, with lightness, and by 1.0 in thunder or 0.5 in
                    // plain rain; the angle makes a full turn every 600 game ticks, plus a sine
                    // wobble of up to 0.8 radians.
                    double drift = WeightManager.setting("windDrift", 0.012) * (p.level().isThundering() ? 1.0 : 0.5)
                            * light;
                    double angle = p.level().getGameTime() / 600.0 * Math.PI * 2.0
                            + Mth.sin(p.level().getGameTime() * 0.013F) * 0.8;
                    v = v.add(Math.cos(angle) * drift, 0.0, Math.sin(angle) * drift);
                }
            }
            // Velocity is written back only in free movement, so flying, riding and spectating
            // keep their own motion.
            p.setDeltaMovement(v);
        }

        // A loop that stopped itself is respawned once gliding comes back.
        if (gliding && (glide == null || glide.isStopped())) {
            // Volume rises by age/20 and stops at 0.5 at age 10, and pitch is fixed at 1.1;
            // glidingNow is passed in so the loop can check live gliding state.
            glide = VfxSound.play(KiloSounds.GLIDE_LOOP.get(), p, p.position(), true,
                    age -> Math.min(0.5F, age / 20F), age -> 1.1F, 2000,
                    () -> glidingNow(p));
        }

        // --- Cosmetics: the body's weight, made visible -------------------
        float rate = (float) (0.5 * (1.0 + 0.4 * light - 0.55 * heavy));
        p.xBob = p.xBobO + (p.getXRot() - p.xBobO) * rate;
        p.yBob = p.yBobO + (p.getYRot() - p.yBobO) * rate;
        sagO = sag;
        // sag closes 15% of the gap to the heaviness each tick.
        sag += ((float) heavy - sag) * 0.15F;
        // FOV narrows with downward speed while a heavy body is in the air.
        float falling = (float) Mth.clamp(-v.y / Math.max(0.5, WeightCurves.fallCap(kg, t)), 0.0, 1.0);
        float targetNarrow = air ? (float) heavy * falling : 0.0F;
        fovNarrow += (targetNarrow - fovNarrow) * 0.2F;
    }

    /**
     * Re-reads live state each time it is called, using the same conditions that set gliding in
     * move.
     */
    private static boolean glidingNow(LocalPlayer p) {
        return p.isAlive() && !p.onGround() && p.input.jumping && p.getDeltaMovement().y < 0.0
                && WeightCurves.lightness(KiloClientState.kg(p, 1)) > 0.3;
    }

    static double cameraSag(Entity entity, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (entity != mc.player) return 0;
        // Applies only to the local player; a sag of 1 lowers the camera by 0.12 blocks,
        // interpolated across the partial tick.
        return -0.12 * Mth.lerp(partialTick, sagO, sag);
    }

    static void onFov(ViewportEvent.ComputeFov event) {
        // At a fovNarrow of 1, the FOV is cut by 8%; values at or below 0.005 and FOVs that do not
        // come from the configured setting are left alone.
        if (fovNarrow > 0.005F && event.usedConfiguredFov()) {
            event.setFOV(event.getFOV() * (1.0 - 0.08 * fovNarrow));
        }
    }

    private KiloClientEvents() {
    }
}
