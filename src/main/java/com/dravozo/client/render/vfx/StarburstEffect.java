package com.dravozo.client.render.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * An impact burst: a flash head at the origin plus star spikes that blaze out and fade. Long spikes
 * alternate with short ones; every spike is camera-facing so the shape never collapses to a sliver.
 */
public class StarburstEffect extends VfxEffect {

    private final double x;
    private final double y;
    private final double z;
    private final float size;
    private final int duration;

    private final int spikes;
    private final float[] length;
    private final float[] angle;

    private int core = 0xFFFFFF;
    private int mid = 0xFFD23F;
    private int tip = 0xE8321E;
    private float streak;

    /** Scratch for the camera-relative centre. */
    private final Vector3f c = new Vector3f();

    public StarburstEffect(Vec3 at, float size, int duration, int spikes, long seed) {
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
        this.size = size;
        // Floors keep at least two ticks of life and four spikes.
        this.duration = Math.max(2, duration);
        this.spikes = Math.max(4, spikes);
        this.length = new float[this.spikes];
        this.angle = new float[this.spikes];

        // Deterministic per-spike jitter from a 64-bit LCG so the burst is lumpy, not a perfect star.
        long s = seed;
        // Even spikes get 0.75..1.0 of size and odd ones 0.35..0.6.
        for (int i = 0; i < this.spikes; i++) {
            s = s * 6364136223846793005L + 1442695040888963407L;
            // Takes 16 bits of the new state, so r lies in 0..1.
            float r = ((s >>> 40) & 0xFFFFL) / 65535.0f;
            // Alternate long and short spikes.
            length[i] = (i % 2 == 0 ? 0.75f : 0.35f) + 0.25f * r;
            // Spikes are evenly spaced, each shifted at most a quarter spacing either way; with
            // eight spikes that is ±11.25 degrees.
            angle[i] = (i + (r - 0.5f) * 0.5f) * Mth.TWO_PI / this.spikes;
        }
    }

    public StarburstEffect colors(int core, int mid, int tip) {
        this.core = core;
        this.mid = mid;
        this.tip = tip;
        return this;
    }

    /** Adds a horizontal (screen-space) streak through the centre, half-length as a fraction of {@code size}. */
    public StarburstEffect streak(float length) {
        this.streak = length;
        return this;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > duration) {
            finish();
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        // The clamp holds t at 1 on the frame after the last tick, so nothing overshoots the fade.
        float t = Mth.clamp((age + ctx.partialTick) / duration, 0.0f, 1.0f);
        // Pop out fast, then keep growing slightly while it fades.
        float grow = t < 0.25f ? t / 0.25f : 1.0f + 0.15f * (t - 0.25f);
        // grow reaches 1 at t = 0.25 and 1.1125 at t = 1. Alpha holds until t = 0.4, then falls to
        // 0.5 at t = 0.7 and 0 at t = 1.
        float alpha = (t < 0.4f ? 1.0f : (1.0f - t) / 0.6f) * ctx.proximity(x, y, z, 1.5f, 5.0f, 0.3f);
        // Nothing is emitted once the burst is nearly transparent, including the clamped final
        // frame where alpha is 0.
        if (alpha <= 0.01f) {
            return;
        }

        c.set(ctx.rx(x), ctx.ry(y), ctx.rz(z));
        Vector3f l = ctx.camLeft;
        Vector3f u = ctx.camUp;
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;

        // Root half-width of every spike: 9% of size.
        float base = size * 0.09f;
        for (int i = 0; i < spikes; i++) {
            float a = angle[i] + t * 0.15f;  // slow twist over the burst's life
            float ca = Mth.cos(a);
            float sa = Mth.sin(a);
            float len = size * length[i] * grow;

            // A four-vertex quad per spike: two root corners in the core colour, a waist at mid length
            // and a fainter tip. Coordinates are in the camera plane.
            float bx = -sa * base;       // perpendicular to the spike for the root width
            float by = ca * base;
            // Root corners sit half a base out along the spike, one base to either side of it.
            vert(vc, m, l, u, ca * base * 0.5f + bx, sa * base * 0.5f + by, core, alpha);
            vert(vc, m, l, u, ca * len * 0.55f, sa * len * 0.55f, mid, alpha * 0.9f);
            vert(vc, m, l, u, ca * len, sa * len, tip, alpha * 0.6f);
            vert(vc, m, l, u, ca * base * 0.5f - bx, sa * base * 0.5f - by, core, alpha);
        }

        // Bright flash head: a small faceted disc so the origin never reads as a hole.
        float r = size * 0.22f * grow;
        for (int i = 0; i < 8; i++) {
            float a0 = i * Mth.TWO_PI / 8.0f;
            float a1 = (i + 1) * Mth.TWO_PI / 8.0f;
            // The centre is emitted twice so each wedge is a four-vertex quad like the spikes.
            vert(vc, m, l, u, 0.0f, 0.0f, core, alpha);
            vert(vc, m, l, u, Mth.cos(a0) * r, Mth.sin(a0) * r, mid, alpha * 0.8f);
            vert(vc, m, l, u, Mth.cos(a1) * r, Mth.sin(a1) * r, mid, alpha * 0.8f);
            vert(vc, m, l, u, 0.0f, 0.0f, core, alpha);
        }

        if (streak > 0.0f) {
            // Two thin needles along the camera's left axis (horizontal on screen), fading to the ends.
            float half = size * streak * grow;
            // Needles are twice this thick at the centre, and their outer vertices carry alpha 0.
            float thick = size * 0.035f;
            // Right streak.
            vert(vc, m, l, u, -half, -thick, mid, 0.0f);
            vert(vc, m, l, u, 0.0f, -thick * 2.0f, core, alpha);
            vert(vc, m, l, u, 0.0f, thick * 2.0f, core, alpha);
            vert(vc, m, l, u, -half, thick, mid, 0.0f);
            // Left streak.
            vert(vc, m, l, u, 0.0f, -thick * 2.0f, core, alpha);
            vert(vc, m, l, u, half, -thick, mid, 0.0f);
            vert(vc, m, l, u, half, thick, mid, 0.0f);
            vert(vc, m, l, u, 0.0f, thick * 2.0f, core, alpha);
        }
    }

    private void vert(VertexConsumer vc, Matrix4f m, Vector3f l, Vector3f u, float px, float py, int rgb, float alpha) {
        // px runs along the camera's left axis and py along its up axis, so the shape always faces
        // the camera. Scaled alpha is clamped to 0..255.
        vc.addVertex(m, c.x + l.x * px + u.x * py, c.y + l.y * px + u.y * py, c.z + l.z * px + u.z * py)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Mth.clamp((int) (alpha * 255), 0, 255));
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
}
