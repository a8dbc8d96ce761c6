package com.dravozo.client.vfx.particle;

import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.mojang.blaze3d.vertex.BufferBuilder;

/**
 * A smooth connected streak following a moving point. The host pushes samples; the ribbon keeps
 * a short history, spline-smooths it, and lays a strip mesh through the points, tapering and
 * fading toward the tail.
 *
 * <p>Each ribbon's history is capped and counted against a global point budget — over budget,
 * {@link #create} returns {@code null}.
 */
public final class Ribbon {

    /**
     * Sum of the capacities of every ribbon created and not yet released since the last
     * resetBudget, shared by all ribbons.
     */
    private static int reserved;

    private final int capacity;
    private final double[] xs, ys, zs;   // ring buffer of control history in world space
    private final float[] born;          // game time each sample entered the history
    private int head = -1;               // index of the newest sample
    private int size;                    // valid samples

    // Scratch for the smoothed polyline + mesh arrays — reused frame to frame.
    private static final int SUB = 4;    // spline subdivisions per control segment
    private final float[] cx, cy, cz, cw, ch, ca;    // resampled: position, width, heat, alpha
    private final float[] px, py, pz, width, heat, alpha;

    private boolean released;

    // Look — set once after creation.
    private float halfWidth = 0.4f;
    private float lifeTicks = 10f;
    private float heatHead = 1.2f, heatTail = 0.5f;
    private float emissive = 1.6f;
    private int palette;
    private int rgb = 0xFFFFFF;
    private float scroll = 0.08f;
    private MeshTex texture = MeshTex.FLAME_RIBBON;

    private Ribbon(int capacity) {
        this.capacity = capacity;
        this.xs = new double[capacity];
        this.ys = new double[capacity];
        this.zs = new double[capacity];
        this.born = new float[capacity];
        // Up to capacity + 1 live points give capacity segments of SUB samples each, plus the
        // closing endpoint. For example, capacity 8 gives 9 points and 33 samples.
        int fine = capacity * SUB + 1;
        this.cx = new float[fine];
        this.cy = new float[fine];
        this.cz = new float[fine];
        this.cw = new float[fine];
        this.ch = new float[fine];
        this.ca = new float[fine];
        // One extra slot because render puts the host's current position ahead of the history.
        this.px = new float[capacity + 1];
        this.py = new float[capacity + 1];
        this.pz = new float[capacity + 1];
        this.width = new float[capacity + 1];
        this.heat = new float[capacity + 1];
        this.alpha = new float[capacity + 1];
    }

    /** Null when the point budget cannot cover this history. */
    public static Ribbon create(int points) {
        // points must be at least 1, since push takes the ring index modulo the capacity.
        if (reserved + points > VfxSettings.maxRibbonPoints()) return null;
        reserved += points;
        return new Ribbon(points);
    }

    public Ribbon look(float halfWidth, float lifeTicks, float heatHead, float heatTail, float emissive, int palette) {
        this.halfWidth = halfWidth;
        this.lifeTicks = lifeTicks;
        this.heatHead = heatHead;
        this.heatTail = heatTail;
        this.emissive = emissive;
        this.palette = palette;
        return this;
    }

    public Ribbon texture(MeshTex texture, float scrollPerTick) {
        this.texture = texture;
        this.scroll = scrollPerTick;
        return this;
    }

    public Ribbon tint(int rgb) {
        this.rgb = rgb;
        return this;
    }

    /** Record where the host is; {@code time} is the game tick. */
    public void push(double x, double y, double z, float time) {
        // head starts at -1, so the first sample lands in slot 0. Once the buffer is full, each
        // push overwrites the oldest sample.
        head = (head + 1) % capacity;
        xs[head] = x;
        ys[head] = y;
        zs[head] = z;
        born[head] = time;
        size = Math.min(size + 1, capacity);
    }

    /** True once the newest sample has aged past the ribbon's life or nothing was ever pushed. */
    public boolean faded(float time) {
        // born[head] is read only when size is non-zero, which means head is already a valid
        // index.
        return size == 0 || time - born[head] > lifeTicks;
    }

    public void render(VfxFrame f, double hx, double hy, double hz, float fade) {
        if (size == 0 || fade <= 0.01f) return;

        // Live points: the host's current position first, then the history with expiry applied —
        // the tail shrinks inward in time.
        int n = 0;
        float now = f.time;
        px[n] = f.rx(hx); py[n] = f.ry(hy); pz[n] = f.rz(hz);
        width[n] = halfWidth; heat[n] = heatHead; alpha[n] = fade;
        n++;
        for (int k = 0; k < size; k++) {
            int i = Math.floorMod(head - k, capacity);
            float a = (now - born[i]) / lifeTicks;
            // The break assumes push is called with non-decreasing times.
            if (a >= 1f) break;                  // older samples are older still
            float keep = 1f - a;
            px[n] = f.rx(xs[i]); py[n] = f.ry(ys[i]); pz[n] = f.rz(zs[i]);
            // Width narrows to a quarter at expiry, and alpha falls off quadratically. At keep
            // 0.5, width is 0.625 × halfWidth and alpha is 0.25 × fade.
            width[n] = halfWidth * (0.25f + 0.75f * keep);
            heat[n] = heatTail + (heatHead - heatTail) * keep;
            alpha[n] = fade * keep * keep;
            n++;
        }
        if (n < 2 || !f.allowMesh()) return;

        // Catmull-Rom resample: each segment subdivided so the ribbon bends instead of facets.
        int m = 0;
        for (int i = 0; i < n - 1; i++) {
            // Indices are clamped at both ends, so the end control points repeat and the curve
            // still reaches them.
            int i0 = Math.max(0, i - 1);
            int i2 = i + 1;
            int i3 = Math.min(n - 1, i + 2);
            for (int s = 0; s < SUB; s++) {
                // t stays within [0, 1) and never reaches 1, so the last point is appended
                // separately after the loop.
                float t = s / (float) SUB;
                cx[m] = catmull(px[i0], px[i], px[i2], px[i3], t);
                cy[m] = catmull(py[i0], py[i], py[i2], py[i3], t);
                cz[m] = catmull(pz[i0], pz[i], pz[i2], pz[i3], t);
                // Width, heat and alpha are interpolated linearly; only position follows the
                // spline.
                cw[m] = width[i] + (width[i2] - width[i]) * t;
                ch[m] = heat[i] + (heat[i2] - heat[i]) * t;
                ca[m] = alpha[i] + (alpha[i2] - alpha[i]) * t;
                m++;
            }
        }
        cx[m] = px[n - 1]; cy[m] = py[n - 1]; cz[m] = pz[n - 1];
        cw[m] = width[n - 1]; ch[m] = heat[n - 1]; ca[m] = alpha[n - 1];
        m++;

        BufferBuilder b = f.mesh(texture);
        // The UV offset moves with game time, which scrolls the texture along the strip.
        MeshWriter.strip(b, m, cx, cy, cz, cw, ch, ca, now * -scroll, 0.045f,
                rgb, palette, emissive);
    }

    private static float catmull(float p0, float p1, float p2, float p3, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        // The curve passes through its control points: it returns p1 at t = 0 and p2 at t = 1.
        return 0.5f * (2f * p1 + (p2 - p0) * t
                + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2
                + (3f * p1 - p0 - 3f * p2 + p3) * t3);
    }

    public void release() {
        // The flag keeps a repeated release from returning the same capacity twice.
        if (!released) {
            released = true;
            reserved -= capacity;
        }
    }

    /** Drops the whole point budget without releasing individual ribbons. */
    public static void resetBudget() {
        // Ribbons that are still live keep released == false.
        reserved = 0;
    }
}
