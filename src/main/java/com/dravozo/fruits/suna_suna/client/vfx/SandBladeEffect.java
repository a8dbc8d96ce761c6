package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.dravozo.fruits.suna_suna.ability.DesertSpadaAbility;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * A sand wave that travels along the ground: a fin, side streams, a wake and flying lumps.
 */
public class SandBladeEffect extends VfxEffect {
    private static final float FIN_LENGTH = 3F;
    private static final float FIN_HEIGHT = 3F;
    private static final int WAKE = 10;
    private static final int PEEL = 7;
    private static final int LUMPS = 8;

    /**
     * Seed of the effect; also varies the lump shapes.
     */
    public final long seed;

    private final Vec3 step;
    private final int steps;
    private final Vec3 dir;
    private final Vec3 side;
    private final float width;
    private final boolean cuts;
    private final int lifetime;
    private double x, y, z;
    private double px, py, pz;
    private final double startX, startZ;

    /**
     * The tick the wave stopped at, or -1 while it moves. After stopping it sinks back
     * into the ground over 5 ticks.
     */
    private int stoppedAt = -1;

    /**
     * Scratch arrays shared by the stream and wake ribbons. PEEL must not exceed WAKE.
     */
    private final Vec3[] path = new Vec3[WAKE];
    private final Vec3[] across = new Vec3[WAKE];
    private final float[] widths = new float[WAKE];
    private final float[] alphas = new float[WAKE];

    public SandBladeEffect(Vec3 origin, Vec3 velocity, float power, int lifetime, long seed) {
        this.seed = seed;
        // steps sub-steps of size step add up to one tick's velocity.
        this.steps = DesertSpadaAbility.steps(velocity);
        this.step = velocity.scale(1D / steps);
        // Zero velocity falls back to +z so that side stays defined.
        this.dir = velocity.lengthSqr() < 1.0e-6D ? new Vec3(0, 0, 1) : velocity.normalize();
        // Perpendicular to the cut, in the ground.
        this.side = new Vec3(-dir.z, 0, dir.x);
        // The sign of power picks cutting (positive) and the magnitude sets the width, at least
        // 0.6. For example, -0.2 gives a non-cutting wave 0.6 wide.
        this.width = Math.max(0.6F, Math.abs(power));
        this.cuts = power > 0;
        this.lifetime = lifetime;
        this.x = this.px = origin.x;
        this.y = this.py = origin.y;
        this.z = this.pz = origin.z;
        this.startX = origin.x;
        this.startZ = origin.z;
    }

    /**
     * Stops the wave at the given point; only the first call has an effect.
     */
    public void stop(Vec3 end) {
        // Later stops are ignored. px stays where it was, so the last frame interpolates toward
        // the end point.
        if (stoppedAt < 0) {
            stoppedAt = age;
            this.x = end.x;
            this.y = end.y;
            this.z = end.z;
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        px = x;
        py = y;
        pz = z;

        if (stoppedAt >= 0) {
            // Ends 6 ticks after stopping. Rendering already reaches full sink at 5.
            if (age - stoppedAt > 5) {
                finish();
            }
            return;
        }

        // Lifetime cap.
        if (age > lifetime + WAKE) {
            finish();
            return;
        }

        // Move in small steps so it can't tunnel; stop where the ground is unknown
        // or, for a cutting wave, where a block resists it.
        for (int i = 0; i < steps; i++) {
            Vec3 from = new Vec3(x, y, z);
            Vec3 to = from.add(step);
            double ground = DesertSpadaAbility.next(level, from, to, cuts);
            // && binds tighter than ||, so resistance is only checked for cutting waves. A missing
            // ground (NaN) stops any wave.
            if (Double.isNaN(ground) || cuts && DesertSpadaAbility.resisted(level, to.x, ground, to.z)) {
                // Stop at the last good position. The return also skips spray for this tick.
                stop(from);
                return;
            }
            x = to.x;
            y = ground;
            z = to.z;
        }

        spray(level);
    }

    private void spray(ClientLevel level) {
        RandomSource r = Fx.random();

        // Sand thrown out to both sides at the head.
        int n = Fx.count(WAKE);
        for (int i = 0; i < n; i++) {
            double sign = r.nextBoolean() ? 1 : -1;
            double out = 0.14 + r.nextDouble() * 0.2;
            // Launch point between 0.2 and 0.6 widths off the centre line.
            double at = width * (0.2 + r.nextDouble() * 0.4);
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    x + side.x * sign * at - dir.x * r.nextDouble(),
                    y + 0.15 + r.nextDouble() * 1.4,
                    z + side.z * sign * at - dir.z * r.nextDouble(),
                    side.x * sign * out + dir.x * 0.1,
                    0.14 + r.nextDouble() * 0.2,
                    side.z * sign * out + dir.z * 0.1);
        }
        for (int i = 0; i < 2; i++) {
            Fx.spawn(SunaParticles.DUST.get(),
                    px + Fx.spread(width), py + 0.2, pz + Fx.spread(width),
                    0, 0.03, 0);
        }

        // Cutting sound at the wave's position every third tick.
        if (age % 3 == 1) {
            SoundDesign.play(new Vec3(x, y + 0.8, z),SunaSounds.SPADA_CUT,
                    0.9F, 0.85F + r.nextFloat() * 0.2F);
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        float f = ctx.partialTick;
        // After stopping, the wave sinks back into the ground.
        float sink = stoppedAt < 0 ? 0 : Mth.clamp((age - stoppedAt + f) / 5F, 0F, 1F);
        if (sink >= 1) {
            return;
        }

        double wx = Mth.lerp(f, px, x);
        double wy = Mth.lerp(f, py, y);
        double wz = Mth.lerp(f, pz, z);
        float t = age + f;
        // Grows in over the first ticks and shrinks as it sinks.
        float grow = Math.min(1F, t / 2F) * (1F - sink);
        int light = SandArt.light(wx, wy + 0.8, wz);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 at = new Vec3(wx, wy, wz);

        // Fin height with a slight wobble.
        float h = FIN_HEIGHT * grow * (0.95F + 0.05F * Mth.sin(t * 1.3F));
        Vec3 foot = at.add(0, -0.45, 0);
        Vec3 front = foot.add(dir.scale(0.8));
        // The fin runs from 0.8 ahead of the head to 2.2 behind it, 3 blocks in all.
        Vec3 back = foot.add(dir.scale(-2.2));

        // The fin has two faces, slightly apart, so it has some thickness.
        VertexConsumer fin = SandArt.solid(ctx, SandArt.FIN);
        for (int s = -1; s <= 1; s += 2) {
            // The faces sit 0.05 to each side, so the fin is 0.1 thick.
            Vec3 o = side.scale(0.05 * s);
            SandArt.quad(ctx, fin,
                    back.add(o).add(up.scale(h)), front.add(o).add(up.scale(h)),
                    front.add(o), back.add(o),
                    0, 0, 1, 1, -1, light);
        }

        // Two sheets of sand streaming rearward on either side, broad near the head and
        // fading out behind it.
        VertexConsumer stream = SandArt.wispy(ctx, SandArt.STREAM);
        for (int s = -1; s <= 1; s += 2) {
            Vec3 tilt = side.scale(0.55D * s).add(0, 0.85, 0).normalize();
            for (int i = 0; i < PEEL; i++) {
                // u runs 0..1 over the PEEL points, so PEEL must be above 1.
                float u = i / (float) (PEEL - 1);
                Vec3 p = at.add(dir.scale(0.6 - u * 3.2))
                        .add(side.scale(s * (width * 0.35 + u * 0.6)));
                float lift = (0.75F - 0.25F * u) * grow;
                path[i] = p.add(tilt.scale(lift)).add(0, Mth.sin(t * 0.8F + u * 5 + s) * 0.05F, 0);
                across[i] = tilt;
                widths[i] = lift;
                // Fades in, then out. u=0 gives 0.18, u=0.2 gives 0.72, and u=1 gives 0.
                alphas[i] = Math.min(1, u * 5F + 0.2F) * (1 - u) * 0.9F;
            }
            SandArt.ribbon(ctx, stream, path, across, widths, alphas, PEEL,
                    0.5F, -t * 0.25F * 1.4F + s, 0xFFFFFF, light);
        }

        // The wake on the ground behind the wave, up to 5.5 blocks long.
        double run = Math.sqrt(Mth.square(wx - startX) + Mth.square(wz - startZ));
        double length = Math.min(5.5D, run + 0.4);
        if (length > 0.3) {
            for (int i = 0; i < WAKE; i++) {
                float u = i / (float) (WAKE - 1);
                // The wake starts 0.4 ahead of the head, because of the -0.4, and trails back
                // length blocks.
                path[i] = at.add(0, 0.05, 0).subtract(dir.scale(u * length - 0.4));
                across[i] = side;
                widths[i] = width * (0.35F + 0.4F * u);
                alphas[i] = (1 - u) * 0.85F * (1 - sink);
            }
            SandArt.ribbon(ctx, stream, path, across, widths, alphas, WAKE,
                    0.5F, -t * 0.25F, 0xFFFFFF, light);
        }

        // Lumps rising on either side of the fin, arcing and falling back behind it.
        VertexConsumer lumps = SandArt.solid(ctx, SandArt.PACKED);
        for (int i = 0; i < LUMPS; i++) {
            // Each lump cycles once every 1/0.18 ≈ 5.6 ticks; the i/LUMPS offset spreads the eight
            // evenly.
            float u = (t * 0.18F + i / (float) LUMPS) % 1F;
            // Even lumps go to one side and odd lumps to the other, pushed further out as they
            // age.
            double s = (i % 2 == 0 ? 1 : -1) * (width * 0.3 + u * (0.8 + width * 0.4));
            double lift = 0.2 + Math.sin(u * Math.PI) * (0.9 + 0.15D * (i % 3));
            float size = (0.12F + 0.03F * (i % 3)) * (1 - u * 0.6F) * grow;
            Quaternionf spin = new Quaternionf().rotateY(t * 0.4F + i).rotateX(t * 0.6F + i * 2);
            Vec3 lump = at.add(dir.scale(0.3 - u * 1.6)).add(side.scale(s));
            // Adding the seed varies the shapes between effects as well as between lumps.
            SandArt.chunk(ctx, lumps,
                    lump.x, lump.y + lift, lump.z,
                    size, size, size, spin, i + (int) seed, light);
        }
    }

    @Override
    public double x() { return x; }

    @Override
    public double y() { return y; }

    @Override
    public double z() { return z; }

}
