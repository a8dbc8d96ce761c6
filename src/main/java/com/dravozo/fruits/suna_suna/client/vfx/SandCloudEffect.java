package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.logia.LogiaMovementClient;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.fruits.suna_suna.SandTravel;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Suna-Suna Cloud travel: a swirling sandstorm that hugs the player, built from textured
 * volumetric sand rings, orbiting sand chunks and a tapering trail ribbon, with drifting
 * grains shed below. Closes on its own a few ticks after the player leaves cloud mode
 * or is removed.
 */
public class SandCloudEffect extends VfxEffect {

    /** Trail length in recorded ticks, and angular slices per ring band. */
    private static final int TAIL = 8;
    private static final int SLICES = 16;

    /**
     * The tick looks the player up by this id every time and never keeps the entity.
     */
    public final int playerId;

    private double x, y, z;
    private double px, py, pz;
    /**
     * Age of the first tick the player was found outside cloud mode; it stays -1 until then.
     */
    private int leftAt = -1;

    /** Recorded trail positions, newest first. */
    private int recorded;
    private final Vec3[] history = new Vec3[TAIL];
    private final Vec3[] across = new Vec3[TAIL];
    private final float[] widths = new float[TAIL];
    private final float[] alphas = new float[TAIL];

    /** Starts at the player's waist. */
    public SandCloudEffect(Player player) {
        this.playerId = player.getId();
        // The previous position starts equal to the current one, so the first frame doesn't
        // interpolate from the origin.
        this.x = this.px = player.getX();
        this.y = this.py = player.getY() + 0.9;
        this.z = this.pz = player.getZ();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The previous position is saved before updating, for render interpolation; if the player
        // isn't updated, both are equal and the effect holds still.
        px = x;
        py = y;
        pz = z;

        Entity e = level.getEntity(playerId);
        if (e instanceof Player p && !e.isRemoved()
                && SandTravel.CLOUD.id().equals(LogiaMovementClient.modeOf(p))) {
            x = e.getX();
            y = e.getY() + 0.9;
            z = e.getZ();

            // Record the trail in world space.
            System.arraycopy(history, 0, history, 1, TAIL - 1);
            // History shifts one slot per tick and the oldest entry is dropped; recorded caps at
            // TAIL.
            history[0] = new Vec3(x, y, z);
            recorded = Math.min(TAIL, recorded + 1);

            // Drifting sand shed below the player.
            RandomSource r = Fx.random();
            // Fx.count scales the two grains per tick by the particle settings; one in four
            // becomes dust.
            int n = Fx.count(2);
            for (int i = 0; i < n; i++) {
                Fx.spawn(r.nextInt(4) == 0 ? SunaParticles.DUST.get() : SunaParticles.GRAIN.get(),
                        x + Fx.spread(0.8), y - 0.5 + r.nextDouble() * 0.6, z + Fx.spread(0.8),
                        Fx.spread(0.02), -0.03, Fx.spread(0.02));
            }
            // The gust plays on ages 1, 25, 49, …
            if (age % 24 == 1) {
                SoundDesign.play(new Vec3(x, y, z), SunaSounds.LAYER_GUST, 0.25f, 1.1f + r.nextFloat() * 0.2f);
            }
            // While the player is in cloud mode leftAt is cleared, then the tick returns early.
            leftAt = -1;
            return;
        }

        if (leftAt < 0) leftAt = age;
        // finish() runs on the seventh tick after leaving, matching the 6-tick render fade-out.
        if (age - leftAt > 6) finish();
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        float pt = ctx.partialTick;
        float t = age + pt;
        // Fades in on start and out after the player leaves cloud mode.
        float fade = leftAt < 0 ? Math.min(1f, t / 5f) : Math.max(0f, 1f - (age - leftAt + pt) / 6f);
        double cx = Mth.lerp(pt, px, x);
        double cy = Mth.lerp(pt, py, y);
        double cz = Mth.lerp(pt, pz, z);

        float near = ctx.proximity(cx, cy, cz, 1.3f, 2.8f, 0f) * fade;
        // Skips all geometry when the effect is almost invisible.
        if (near <= 0.01f) return;
        int light = SandArt.light(cx, cy, cz);
        VertexConsumer vc = SandArt.wispy(ctx, SandArt.STORM);

        // Volumetric sand rings at different heights, turning in alternating directions.
        band(ctx, vc, cx, cy - 0.5, cz, 0.75f * fade, 0.55f,
                t * 0.09f, t * 0.03f, 0.95f * near, light);
        band(ctx, vc, cx, cy - 0.15, cz, 1.0f * fade, 0.7f,
                -t * 0.06f + 1f, t * 0.025f, 0.9f * near, light);
        band(ctx, vc, cx, cy + 0.3, cz, 0.8f * fade, 0.55f,
                t * 0.075f + 2f, t * 0.035f, 0.8f * near, light);
        band(ctx, vc, cx, cy - 0.3, cz, 0.45f * fade, 0.9f,
                -t * 0.11f, t * 0.05f, 0.9f * near, light);

        // Sand chunks and packed lumps orbiting the player, only when strongly visible.
        {
            if (near > 0.5f) {
                for (int i = 0; i < 6; i++) {
                    float a = t * 0.05f + i * Mth.TWO_PI / 6f;
                    float rr = 0.4f + 0.15f * Mth.sin(i * 1.7f);
                    // (i % 3 - 1) × 0.3 puts the chunks on three tiers: -0.3, 0 and +0.3.
                    double py2 = cy + Mth.sin(t * 0.08f + i) * 0.2 + (i % 3 - 1) * 0.3;
                    float size = (0.36f + 0.08f * (i % 3)) * fade;
                    Quaternionf rot = new Quaternionf().rotateY(-a + t * 0.02f)
                            .rotateX(0.4f * i + t * 0.03f);
                    SandArt.chunk(ctx, vc, cx + Mth.cos(a) * rr, py2,
                            cz + Mth.sin(a) * rr, size, size * 0.8f, size, rot, i * 3, light);
                }
                VertexConsumer lumps = SandArt.solid(ctx, SandArt.PACKED);
                for (int i = 0; i < 4; i++) {
                    // The lumps orbit the other way, faster and wider (0.95) than the chunks.
                    float a = -t * 0.22f + i * Mth.TWO_PI / 4f;
                    float size = (0.07f + 0.02f * (i % 2)) * fade;
                    Quaternionf rot = new Quaternionf().rotateY(t * 0.4f + i).rotateX(t * 0.3f + i);
                    SandArt.chunk(ctx, lumps, cx + Mth.cos(a) * 0.95, cy - 0.3 + i * 0.22,
                            cz + Mth.sin(a) * 0.95, size, size, size, rot, i, light);
                }
            }
        }

        // Trail: a tapering sand ribbon along the recorded path.
        if (recorded >= 3) {
            int n = recorded;
            Vec3 head = new Vec3(cx, cy, cz);
            for (int i = 0; i < n; i++) {
                // f runs from 0 at the head to 1 at the tail; recorded ≥ 3 keeps n - 1 from
                // reaching zero.
                float f = (float) i / (n - 1);
                // The head uses the interpolated position rather than history[0], so the ribbon
                // meets the current frame.
                Vec3 p = i == 0 ? head : history[i];
                // The last point has no successor, so one is extrapolated by mirroring its
                // predecessor.
                Vec3 next = i + 1 < n ? history[i + 1] : p.subtract(history[i - 1].subtract(p));
                // Horizontal perpendicular to the path; purely vertical motion falls back to the X
                // axis.
                Vec3 side = new Vec3(-(next.z - p.z), 0, next.x - p.x);
                across[i] = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                // Wide and opaque at the head, tapering toward the tail.
                widths[i] = 0.55f * (1f - f) + 0.05f;
                alphas[i] = 0.55f * (1f - f) * near;
            }
            // path[0] is the head, and the rest comes from history[1..n-1].
            Vec3[] path = new Vec3[n];
            path[0] = head;
            System.arraycopy(history, 1, path, 1, n - 1);
            SandArt.ribbon(ctx, SandArt.wispy(ctx, SandArt.STREAM), path, across, widths, alphas,
                    n, 0.5f, -t * 0.3f, 0xFFFFFF, light);
        }
    }

    /** One textured volumetric ring, built from two stacked segments that bulge at mid height. */
    private static void band(VfxContext ctx, VertexConsumer vc, double cx, double y0, double cz,
                             float r, float h, float turn, float rise, float alpha, int light) {
        // The ring edges are drawn at 60 % of the mid-height alpha.
        int c0 = SandArt.argb(0xFFFFFF, alpha * 0.6f);
        int c1 = SandArt.argb(0xFFFFFF, alpha);
        int c2 = SandArt.argb(0xFFFFFF, alpha * 0.6f);
        // Texture repeats about once per 2 blocks of circumference, with a minimum of 2: r = 1.0
        // gives 3, and r = 0.45 gives 2.
        float around = Math.max(2, Math.round(Mth.TWO_PI * r / 2f));
        for (int i = 0; i < SLICES; i++) {
            float a0 = turn + i * Mth.TWO_PI / SLICES;
            float a1 = turn + (i + 1) * Mth.TWO_PI / SLICES;
            // 3 scallop bumps per turn: a sandstorm surface, not a tube.
            float r0 = r * (1f + 0.12f * Mth.sin(a0 * 3f + turn * 2f));
            float r1 = r * (1f + 0.12f * Mth.sin(a1 * 3f + turn * 2f));
            float u0 = i / (float) SLICES * around, u1 = (i + 1) / (float) SLICES * around;
            for (int k = 0; k < 2; k++) {
                // The lower segment spans 0..h/2 and the upper h/2..h; radius scales 0.8 → 1 → 0.8
                // to make the bulge.
                float ya = k == 0 ? 0f : h * 0.5f, yb = k == 0 ? h * 0.5f : h;
                float sa = k == 0 ? 0.8f : 1f, sb = k == 0 ? 1f : 0.8f;
                int ca = k == 0 ? c0 : c1, cb = k == 0 ? c1 : c2;
                // Subtracting rise scrolls the texture vertically over time.
                float va = ya * 0.5f - rise, vb = yb * 0.5f - rise;
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a0) * r0 * sa, y0 + ya, cz + Mth.sin(a0) * r0 * sa), u0, va, ca, light);
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a1) * r1 * sa, y0 + ya, cz + Mth.sin(a1) * r1 * sa), u1, va, ca, light);
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a1) * r1 * sb, y0 + yb, cz + Mth.sin(a1) * r1 * sb), u1, vb, cb, light);
                SandArt.vertex(ctx, vc, new Vec3(cx + Mth.cos(a0) * r0 * sb, y0 + yb, cz + Mth.sin(a0) * r0 * sb), u0, vb, cb, light);
            }
        }
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }
}
