package com.dravozo.fruits.doru_doru.client.vfx;

import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.core.network.FxPayload;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of the candle service effect. Keeps the latest {@link FxPayload}
 * pulse per plate and draws flames, embers and falling wax flakes until the
 * pulses stop for more than 40 ticks or an explicit end arrives.
 */
public final class ServiceClient {

    private ServiceClient() {}

    /**
     * Built from a pulse payload: ring is dir.x, left is dir.y, radius is dir.z and candles is
     * extra; seen is the game time of the pulse.
     */
    private record State(Vec3 plate, double ring, float left, double radius, int candles, long seen) {}

    /**
     * Keyed by the block containing the plate, so plates in the same block share one entry and the
     * latest pulse wins.
     */
    private static final Long2ObjectOpenHashMap<State> STATES = new Long2ObjectOpenHashMap<>();

    private static long key(Vec3 plate) {
        return BlockPos.containing(plate).asLong();
    }

    public static void pulse(ClientLevel level, FxPayload p) {
        // Each pulse replaces the whole state and refreshes seen.
        STATES.put(key(p.pos()), new State(p.pos(), p.dir().x, (float) p.dir().y, p.dir().z, p.extra(), level.getGameTime()));
    }

    /** Removes the state and puffs smoke from the wicks, using the payload if no state was known. */
    public static void end(ClientLevel level, FxPayload p) {
        State s = STATES.remove(key(p.pos()));
        // With no state known, a state built from the end payload still lets the wicks smoke.
        if (s == null) {
            s = new State(p.pos(), p.dir().x, (float) p.dir().y, p.dir().z, p.extra(), level.getGameTime());
        }
        // Smoke from every wick still standing.
        for (int i = 0; i <= s.candles(); i++) {
            Vec3 w = wick(s, i);
            if (w != null) {
                for (int k = 0; k < 3; k++) {
                    level.addParticle(ParticleTypes.SMOKE,
                            w.x, w.y + 0.1, w.z, 0, 0.04, 0);
                }
            }
        }
    }

    /** {@code null} = melted down. Index {@code candles} is the centre wick. */
    private static Vec3 wick(State s, int i) {
        boolean centre = i == s.candles();
        double full = centre ? 3.0 : 2.25;
        // Candle height snaps up to quarter-block steps.
        double h = Math.ceil(full * 4.0 * s.left()) / 4.0;
        if (h <= 0.0) {
            return null;
        }
        if (centre) {
            return s.plate().add(0, h, 0);
        }
        // Only ring wicks reach this line, so candles is at least 1 here. The wicks are evenly
        // spaced around the ring.
        double a = i * Mth.TWO_PI / s.candles();
        return s.plate().add(Math.cos(a) * s.ring(), h, Math.sin(a) * s.ring());
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // No level means the client has left the world, so stale plates are dropped.
            STATES.clear();
            return;
        }
        if (mc.isPaused() || STATES.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        RandomSource r = level.random;
        boolean low = VfxSettings.legacy();
        var cam = mc.gameRenderer.getMainCamera().getPosition();
        // Drops plates whose last pulse is more than 40 ticks old.
        STATES.values().removeIf(s -> now - s.seen() > 40); // server stopped pulsing
        for (State s : STATES.values()) {
            // Plates more than 160 blocks from the camera are skipped; the check compares squared
            // distances.
            if (s.plate().distanceToSqr(cam) > 160 * 160) {
                continue;
            }
            for (int i = 0; i <= s.candles(); i++) {
                Vec3 w = wick(s, i);
                if (w == null) {
                    continue;
                }
                if (low) {
                    // Legacy mode: a vanilla flame every fourth tick per wick.
                    if ((now + i) % 4 == 0) {
                        level.addParticle(ParticleTypes.SMALL_FLAME,
                                w.x, w.y + 0.1, w.z, 0, 0.005, 0);
                    }
                    continue;
                }
                boolean centre = i == s.candles();
                VfxParticles.emit(DoruLook.FLAME, w.x, w.y + (centre ? 0.42 : 0.32), w.z, 0, 0.004, 0)
                        .size(centre ? 1.5f : 1.15f)
                        // Deterministic sway from time and wick index.
                        .rotation(Mth.sin((now + i * 7) * 0.31F) * 0.08F)
                        .unflipped();
                if (r.nextInt(14) == 0) {
                    VfxParticles.emit(DoruLook.EMBER, w.x, w.y + 0.4, w.z,
                            (r.nextDouble() - 0.5) * 0.02, 0.03, (r.nextDouble() - 0.5) * 0.02);
                }
                // Wax flakes thrown outward from the flame.
                if (r.nextInt(3) == 0) {
                    double a = r.nextDouble() * Mth.TWO_PI;
                    double v = 0.04 + r.nextDouble() * 0.08;
                    VfxParticles.emit(DoruLook.FLAKES[r.nextInt(DoruLook.FLAKES.length)],
                            w.x, w.y + 0.5, w.z, Math.cos(a) * v, 0.02, Math.sin(a) * v)
                            .tint(DoruLook.WAX);
                }
            }
            if (s.left() <= 0) {
                continue; // nothing left to melt
            }
            // Flakes drifting down over the plate, only where the sky is open.
            int n = low ? 1 : VfxSettings.count(6);
            for (int k = 0; k < n; k++) {
                double a = r.nextDouble() * Mth.TWO_PI;
                // The square root spreads points evenly over the disc area instead of bunching
                // them at the centre.
                double d = s.radius() * Math.sqrt(r.nextDouble());
                double x = s.plate().x + Math.cos(a) * d;
                double z = s.plate().z + Math.sin(a) * d;
                // Flakes start 2.5 to 6.5 blocks above the plate.
                double y = s.plate().y + 2.5 + r.nextDouble() * 4.0;
                if (level.canSeeSky(BlockPos.containing(x, y, z))) {
                    if (low) {
                        level.addParticle(ParticleTypes.WHITE_ASH, x, y, z, 0, -0.02, 0);
                    } else {
                        VfxParticles.emit(DoruLook.FLAKES[r.nextInt(DoruLook.FLAKES.length)],
                                x, y, z, (r.nextDouble() - 0.5) * 0.02, -0.01, (r.nextDouble() - 0.5) * 0.02)
                                .tint(DoruLook.WAX);
                    }
                }
            }
        }
    }

    public static void clear() {
        STATES.clear();
    }
}
