package com.dravozo.core.body;

import net.minecraft.util.Mth;

/**
 * Spine of a serpent body.
 *
 * While moving, the spine follows the path recorded behind the anchor, one
 * sample every {@code spacing} blocks. After standing still for a while it
 * blends into a resting coil. Sweep, crush and twister actions reshape the
 * spine on top of that, and a travelling undulation is added to the result.
 */
public final class SerpentBody {

    private static final double TWO_PI = Math.PI * 2.0;

    /** Length of the body behind the neck. */
    public final float length;
    public final float spacing;
    public final float neck;
    /** Height of the anchor above the given position. */
    public final float anchorHeight;
    public final float thickness;

    private final int capacity;
    private final double[] px;
    private final double[] py;
    private final double[] pz;
    private final double[] sx;
    private final double[] sy;
    private final double[] sz;
    private int newest;
    private int count;

    private double ax;
    private double ay;
    private double az;
    private double pax;
    private double pay;
    private double paz;

    private double travel;
    private double prevTravel;
    private int idleTicks;

    /** Blend toward the resting coil. */
    private float coil;
    private float prevCoil;
    private boolean coilFlat;
    private double coilCx;
    private double coilCy;
    private double coilCz;
    private double coilAngle;
    private double coilDir;
    private double coilY0;

    private boolean flying = true;
    private int age;

    public static final int NONE = 0;
    public static final int SWEEP = 1;
    public static final int CRUSH = 2;
    private int action = NONE;
    private int actionAge;
    private int actionTicks;
    private float actionSide = 1.0f;
    private float crushRadius;
    private double acx;
    private double acy;
    private double acz;

    private boolean twisting;
    private double twistFloor = -Double.MAX_VALUE;
    private float twist;
    private float prevTwist;

    private final double[] pivot = new double[3];
    private final double[] tmpC = new double[3];
    private final double[] tmpD = new double[3];
    private final double[] tmp = new double[3];
    private final double[] tmpA = new double[3];
    private final double[] tmpB = new double[3];

    public SerpentBody(float length, float thickness) {
        this.length = length;
        this.thickness = thickness;
        this.spacing = 0.5f;
        this.neck = thickness * 1.25f;
        this.anchorHeight = thickness * 0.85f;
        // Room for the whole body plus slack. Example: length 20, thickness 2 gives neck 2.5 and
        // capacity ceil(22.5 / 0.5) + 6 = 51.
        this.capacity = (int) Math.ceil((length + neck) / spacing) + 6;
        this.px = new double[capacity];
        this.py = new double[capacity];
        this.pz = new double[capacity];
        this.sx = new double[capacity];
        this.sy = new double[capacity];
        this.sz = new double[capacity];
    }

    public void reset(double x, double y, double z, float yawDegrees, boolean flying) {
        this.flying = flying;
        ax = pax = x;
        ay = pay = y + anchorHeight;
        az = paz = z;
        travel = prevTravel = 0.0;
        double fx = -Mth.sin(yawDegrees * Mth.DEG_TO_RAD);
        double fz = Mth.cos(yawDegrees * Mth.DEG_TO_RAD);
        count = capacity;
        newest = 0;
        for (int i = 0; i < capacity; i++) {
            px[i] = ax - fx * spacing * i;
            py[i] = ay;
            pz[i] = az - fz * spacing * i;
        }
        startCoil(yawDegrees);
        coil = prevCoil = 1f;
        // Starting at the threshold with coil at 1 keeps the body coiled until the anchor moves.
        idleTicks = COIL_AFTER_TICKS;
        action = NONE;
    }

    /** Advances the body to a new anchor position. */
    public void tick(double x, double y, double z, float yawDegrees, boolean flying) {
        age++;
        this.flying = flying;

        pax = ax;
        pay = ay;
        paz = az;
        prevTravel = travel;
        prevCoil = coil;
        prevTwist = twist;
        ax = x;
        ay = y + anchorHeight;
        az = z;

        double moved = Math.sqrt((ax - pax) * (ax - pax)
                + (ay - pay) * (ay - pay) + (az - paz) * (az - paz));
        if (moved > 16.0) {
            // Teleport, respawn, /tp: settle, do not trail the whole distance.
            reset(x, y, z, yawDegrees, flying);
            return;
        }
        travel += moved;
        idleTicks = moved < 0.03 ? idleTicks + 1 : 0;
        if (action != NONE && ++actionAge > actionTicks) action = NONE;

        // Twist takes about 10 ticks to reach 1 and about 13 to fall back to 0.
        twist = twisting ? Math.min(1f, twist + 0.1f) : Math.max(0f, twist - 0.08f);
        // Actions and twisting count as activity, so the body never starts coiling during them.
        if (action != NONE || twist > 0f) idleTicks = 0;

        // Moving again while coiled: bake the coiled shape into the path.
        if (coil > 0f && moved > 0.05) {
            // Reseeding before record() makes the new samples extend from the coiled shape rather
            // than the old path. Drift between 0.03 and 0.05 blocks per tick stops the coil
            // growing without breaking it.
            reseedFromShape();
            coil = prevCoil = 0f;
        }

        record();

        // Coil grows 0.02 per tick, so it is fully formed 50 ticks after the 60-tick idle delay.
        // startCoil runs only from zero, so the centre stays put while the coil forms.
        if (idleTicks > COIL_AFTER_TICKS) {
            if (coil <= 0f) startCoil(yawDegrees);
            coil = Math.min(1f, coil + 0.02f);
        }
    }

    /** Lay new path samples down between the newest sample and the anchor. */
    private void record() {
        double lx = px[newest];
        double ly = py[newest];
        double lz = pz[newest];
        double dx = ax - lx;
        double dy = ay - ly;
        double dz = az - lz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Every step lies on the same straight line to the anchor, so the remaining distance just
        // drops by spacing. Example: a gap of 1.3 lays two samples and leaves 0.3, which basePoint
        // covers with its straight head segment.
        while (d >= spacing) {
            double k = spacing / d;
            lx += dx * k;
            ly += dy * k;
            lz += dz * k;
            newest = (newest + 1) % capacity;
            px[newest] = lx;
            py[newest] = ly;
            pz[newest] = lz;
            // reset and reseedFromShape set count to capacity and it never exceeds it here, so
            // each new sample overwrites the oldest.
            count = Math.min(capacity, count + 1);
            dx = ax - lx;
            dy = ay - ly;
            dz = az - lz;
            d -= spacing;
        }
    }

    private void startCoil(float yawDegrees) {
        double fx = -Mth.sin(yawDegrees * Mth.DEG_TO_RAD);
        double fz = Mth.cos(yawDegrees * Mth.DEG_TO_RAD);
        coilFlat = !flying;
        double r = coilFlat ? 2.6 * thickness : 3.0 * thickness;
        // The centre sits one radius behind the neck point, so the neck point lies on the circle
        // and coilAngle is its angle from the centre.
        double nx = ax - fx * neck;
        double nz = az - fz * neck;
        coilCx = nx - fx * r;
        coilCz = nz - fz * r;
        coilCy = ay;
        // A ground coil rests at the given y; a flying coil hangs at anchor height.
        coilY0 = coilFlat ? ay - anchorHeight : ay;
        coilAngle = Math.atan2(nz - coilCz, nx - coilCx);
        coilDir = 1.0;
    }

    /** Where the coil sits at spine distance d (blend-free). */
    private void coilPoint(double d, double[] out) {
        double s = Math.max(0.0, d - neck);
        double r0 = (coilFlat ? 2.6 : 3.0) * thickness;
        // Inside the neck the spine runs straight from the anchor to the start of the coil.
        if (d < neck) {
            double t = d / neck;
            double cx = coilCx + Math.cos(coilAngle) * r0;
            double cz = coilCz + Math.sin(coilAngle) * r0;
            out[0] = Mth.lerp(t, ax, cx);
            out[1] = Mth.lerp(t, ay, coilFlat ? coilY0 + thickness : ay);
            out[2] = Mth.lerp(t, az, cz);
            return;
        }
        if (coilFlat) {
            double pitch = 2.3 * thickness;
            double b = pitch / TWO_PI;
            // Inverts the approximate spiral arclength s = r0 * theta + b * theta^2 / 2, so equal
            // steps in s stay evenly spaced. b = pitch / 2pi widens the spiral by one pitch per
            // turn.
            double theta = (Math.sqrt(r0 * r0 + 2.0 * b * s) - r0) / b;
            double r = r0 + b * theta;
            double a = coilAngle + coilDir * theta;
            out[0] = coilCx + Math.cos(a) * r;
            // Height falls from one thickness near the neck to 0.4 thickness at the tail.
            out[1] = coilY0 + thickness * (1.0f - 0.6f * (float) (s / length));
            out[2] = coilCz + Math.sin(a) * r;
        } else {
            double a = coilAngle + coilDir * s / r0;
            out[0] = coilCx + Math.cos(a) * r0;
            // Descends 2.2 thickness per full turn of circumference 2pi * r0.
            out[1] = coilCy - s * (2.2 * thickness) / (TWO_PI * r0);
            out[2] = coilCz + Math.sin(a) * r0;
        }
    }

    /** Lay the current shape back into the path, so heading out reforms it. */
    private void reseedFromShape() {
        // Samples go to sx/sy/sz first because basePoint reads px/py/pz; writing the ring in place
        // would corrupt later samples of the same pass.
        for (int i = 0; i < capacity; i++) {
            // Partial 1 reads this tick's anchor and coil, so the baked path matches the shape
            // drawn now.
            basePoint(i * spacing, 1f, tmp);
            sx[i] = tmp[0];
            sy[i] = tmp[1];
            sz[i] = tmp[2];
        }
        // Store so that index(i) returns the point at distance i * spacing.
        for (int i = 0; i < capacity; i++) {
            // Slot -i mod capacity is what index(i) reads once newest is 0, so sample i lands at
            // distance i * spacing from the head.
            int slot = Math.floorMod(-i, capacity);
            px[slot] = sx[i];
            py[slot] = sy[i];
            pz[slot] = sz[i];
        }
        newest = 0;
        count = capacity;
    }

    // === the single surface ===

    /** Position at distance d along the recorded path, blended toward the coil. */
    private void basePoint(double d, float partial, double[] out) {
        double hx = Mth.lerp(partial, pax, ax);
        double hy = Mth.lerp(partial, pay, ay);
        double hz = Mth.lerp(partial, paz, az);

        // Straight segment from the anchor to the newest sample...
        double nx = px[newest];
        double ny = py[newest];
        double nz = pz[newest];

        double r = Math.sqrt((hx - nx) * (hx - nx) + (hy - ny) * (hy - ny) + (hz - nz) * (hz - nz));
        // d is measured from the interpolated head; the first r blocks are the gap to the newest
        // sample. When the head sits on that sample the segment is skipped.
        if (d <= r && r > 1e-6) {
            double t = d / r;
            out[0] = hx + (nx - hx) * t;
            out[1] = hy + (ny - hy) * t;
            out[2] = hz + (nz - hz) * t;
        } else {
            // ...then a Catmull-Rom curve through the samples, extended
            // straight past the oldest one.
            double f = (d - r) / spacing;
            int j = (int) Math.floor(f);
            double t = f - j;
            int last = count - 1;
            // Past the oldest sample the spine continues straight along the last segment's
            // direction.
            if (j >= last) {
                int a = index(last - 1);
                int b = index(last);
                double over = (f - last) * spacing;
                double dx = px[b] - px[a];
                double dy = py[b] - py[a];
                double dz = pz[b] - pz[a];
                double len = Math.max(1e-6, Math.sqrt(dx * dx + dy * dy + dz * dz));
                out[0] = px[b] + dx / len * over;
                out[1] = py[b] + dy / len * over;
                out[2] = pz[b] + dz / len * over;
            } else {
                // The first segment uses the head as its leading control point.
                int i0 = j == 0 ? -1 : index(j - 1);
                int i1 = index(j);
                int i2 = index(j + 1);
                // Clamped so the last full segment repeats its end point.
                int i3 = index(Math.min(last, j + 2));
                double p0x = j == 0 ? hx : px[i0];
                double p0y = j == 0 ? hy : py[i0];
                double p0z = j == 0 ? hz : pz[i0];
                out[0] = catmull(p0x, px[i1], px[i2], px[i3], t);
                out[1] = catmull(p0y, py[i1], py[i2], py[i3], t);
                out[2] = catmull(p0z, pz[i1], pz[i2], pz[i3], t);
            }
        }

        // The coil blend comes after the path, so it also bends the straight head segment.
        float c = Mth.lerp(partial, prevCoil, coil);
        if (c > 0f) {
            coilPoint(d, tmpB);
            out[0] += (tmpB[0] - out[0]) * c;
            out[1] += (tmpB[1] - out[1]) * c;
            out[2] += (tmpB[2] - out[2]) * c;
        }
    }

    /**
     * index(0) is the newest sample; larger j are older.
     */
    private int index(int j) {
        return Math.floorMod(newest - j, capacity);
    }

    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        return 0.5 * (2.0 * p1 + (-p0 + p2) * t
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t3);
    }

    /** Width of the serpent at spine parameter t: throat, body, tapered tail. */
    public float radiusAt(float t) {
        float r;
        // t runs from 0 at the neck to 1 at the tail. Example: thickness 2 gives 1.44 at the
        // throat, 2.0 from t = 0.32 and 0.36 at the tail.
        if (t < 0.06f) r = Mth.lerp(t / 0.06f, 0.72f, 0.9f);
        else if (t < 0.32f) r = Mth.lerp((t - 0.06f) / 0.26f, 0.9f, 1.0f);
        else {
            float u = (t - 0.32f) / 0.68f;
            r = Mth.lerp(u * u, 1.0f, 0.18f);
        }
        return r * thickness;
    }

    /** The world position of the spine at distance d (head end), this frame. */
    public void point(double d, float partial, double[] out) {
        // prepare must run before shapePoint because sweepShape reads the pivot it fills.
        prepare(partial);
        shapePoint(d, partial, out);
        double ox = out[0];
        double oy = out[1];
        double oz = out[2];

        // Add the undulation, using the shape's own slope as the tangent.
        shapePoint(Math.max(0, d - 0.5), partial, tmpA);
        shapePoint(d + 0.5, partial, tmpD);
        offset(d, partial, tmpA[0] - tmpD[0], tmpA[1] - tmpD[1], tmpA[2] - tmpD[2], tmp);
        out[0] = ox + tmp[0];
        out[1] = oy + tmp[1];
        out[2] = oz + tmp[2];
    }

    /** Undulation offset for an arbitrary (unnormalised) tangent, shaped by coil and actions. */
    private void offset(double d, float partial, double tx, double ty, double tz, double[] out) {
        out[0] = out[1] = out[2] = 0.0;
        float c = Mth.lerp(partial, prevCoil, coil);
        double dd = d - neck;
        // No undulation inside the neck or once fully coiled.
        if (dd <= 0.0 || c >= 1f) return;
        double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (len < 1e-6) return;
        tx /= len;
        ty /= len;
        tz /= len;

        // Side is the horizontal perpendicular of the tangent; a vertical tangent has none, so no
        // offset is added. Up is side × tangent.
        double sx = -tz;
        double sz = tx;
        double sl = Math.sqrt(sx * sx + sz * sz);
        if (sl < 1e-4) return;
        sx /= sl;
        sz /= sl;
        double ux = -sz * ty;
        double uy = sz * tx - sx * tz;
        double uz = sx * ty;

        // Ramps in over 3.5 thickness past the neck, scales from 1.0 at the neck to 0.75 at the
        // tail, and fades with the coil and with whichever of action weight or twist is stronger.
        double env = smooth(dd / (3.5 * thickness)) * (0.75 + 0.25 * (1.0 - dd / length)) * (1f - c)
                * (1f - Math.max(actionWeight(partial), Mth.lerp(partial, prevTwist, twist)));
        double tr = Mth.lerp(partial, prevTravel, travel);
        double time = age + partial;
        double lateral = (flying ? 0.85 : 1.2) * thickness;
        double lambda = (flying ? 20.0 : 12.0) * thickness;
        // Phase depends on travel - d, which stays fixed for a given point of the path, so the
        // wave stays put in the world while the body slides through it. The time term adds a small
        // ripple even when still. Wavelength is 20 thickness flying and 12 on the ground.
        double side = lateral * Math.sin(TWO_PI * (tr - d) / lambda)
                + 0.25 * thickness * Math.sin(time * 0.06 + dd * 0.35 / thickness);
        double up = flying
                ? 0.5 * thickness * Math.sin(TWO_PI * (tr - d) / (27.0 * thickness) + 1.3) : 0.0;

        out[0] = (sx * side + ux * up) * env;
        out[1] = (uy * up) * env;
        out[2] = (sz * side + uz * up) * env;
    }

    private static double smooth(double x) {
        if (x <= 0.0) return 0.0;
        if (x >= 1.0) return 1.0;
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Samples the spine into {@code sections} frames from the neck to the
     * tail: positions with undulation applied, radii, and per-section
     * tangent, up and side vectors.
     */
    public void sample(BodyFrames out, int sections, float partial) {
        int n = Math.min(sections, out.capacity);
        out.count = n;
        prepare(partial);

        for (int i = 0; i < n; i++) {
            // Sections are spread evenly from the neck to neck + length, head first.
            double d = neck + length * i / (n - 1.0);
            shapePoint(d, partial, tmp);
            out.x[i] = tmp[0];
            out.y[i] = tmp[1];
            out.z[i] = tmp[2];
            out.distance[i] = (float) d;
            out.radius[i] = radiusAt(i / (float) (n - 1));
        }
        // Offsets are computed from the unmoved spine before any are applied.
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            offset(out.distance[i], partial, out.x[a] - out.x[b],
                    out.y[a] - out.y[b], out.z[a] - out.z[b], tmp);
            // ux/uy/uz hold the offsets only until the next loop adds them; frames then overwrites
            // them with up vectors.
            out.ux[i] = (float) tmp[0];
            out.uy[i] = (float) tmp[1];
            out.uz[i] = (float) tmp[2];
        }
        for (int i = 0; i < n; i++) {
            out.x[i] += out.ux[i];
            out.y[i] += out.uy[i];
            out.z[i] += out.uz[i];
        }
        frames(out);
    }

    /** The tangent/frame pass. */
    private void frames(BodyFrames f) {
        int n = f.count;
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(n - 1, i + 1);
            // Tangent points from section i+1 toward i-1, that is toward the head; the ends use
            // one-sided differences.
            float tx = (float) (f.x[a] - f.x[b]);
            float ty = (float) (f.y[a] - f.y[b]);
            float tz = (float) (f.z[a] - f.z[b]);
            float len = Mth.sqrt(tx * tx + ty * ty + tz * tz);
            // A zero-length tangent reuses the previous one; the first falls back to +z.
            if (len < 1.0e-5f) {
                tx = i > 0 ? f.tx[i - 1] : 0f;
                ty = i > 0 ? f.ty[i - 1] : 0f;
                tz = i > 0 ? f.tz[i - 1] : 1f;
                len = 1f;
            }
            f.tx[i] = tx / len;
            f.ty[i] = ty / len;
            f.tz[i] = tz / len;
        }

        // Up vector by parallel transport: project the previous up vector onto
        // the plane normal to the tangent, falling back to a world axis when
        // that projection degenerates.
        float ux = 0f;
        float uy = 1f;
        float uz = 0f;
        for (int i = 0; i < n; i++) {
            float tx = f.tx[i];
            float ty = f.ty[i];
            float tz = f.tz[i];
            float dot = ux * tx + uy * ty + uz * tz;
            ux -= dot * tx;
            uy -= dot * ty;
            uz -= dot * tz;
            float len = Mth.sqrt(ux * ux + uy * uy + uz * uz);
            if (len < 1.0e-4f) {
                // World x unless the tangent lies mostly along x, then world z.
                ux = Math.abs(tx) < 0.9f ? 1f : 0f;
                uy = 0f;
                uz = Math.abs(tx) < 0.9f ? 0f : 1f;
                dot = ux * tx + uy * ty + uz * tz;
                ux -= dot * tx;
                uy -= dot * ty;
                uz -= dot * tz;
                len = Mth.sqrt(ux * ux + uy * uy + uz * uz);
            }
            ux /= len;
            uy /= len;
            uz /= len;

            // Lean the up vector toward world up unless the tangent is near vertical.
            float wl = Mth.sqrt(Math.max(0f, 1f - ty * ty));
            float k = (float) smooth((wl - 0.15f) / 0.35f);
            if (k > 0f) {
                float wx = -ty * tx / wl;
                float wy = (1f - ty * ty) / wl;
                float wz = -ty * tz / wl;
                ux += (wx - ux) * k;
                uy += (wy - uy) * k;
                uz += (wz - uz) * k;
                len = Mth.sqrt(ux * ux + uy * uy + uz * uz);
                ux /= len;
                uy /= len;
                uz /= len;
            }
            f.ux[i] = ux;
            f.uy[i] = uy;
            f.uz[i] = uz;
            // Side = tangent × up.
            f.sx[i] = ty * uz - tz * uy;
            f.sy[i] = tz * ux - tx * uz;
            f.sz[i] = tx * uy - ty * ux;
        }
    }

    // === actions ===

    public static final int SWEEP_STRIKE_TICKS = 10;
    public static final float SWEEP_PIVOT = 0.35F;
    private static final int SWEEP_HOLD_TICKS = 4;
    private static final double SWEEP_DEGREES = 150.0;

    public void sweep(int ticks, float sidewaysSign) {
        begin(SWEEP, ticks);
        actionSide = sidewaysSign < 0 ? -1f : 1f;
    }

    /** Number of helix turns the crush wraps around its target. */
    private static final double CRUSH_TURNS = 2.0;

    public void crush(int ticks, double x, double y, double z, float radius) {
        begin(CRUSH, ticks);
        acx = x;
        acy = y;
        acz = z;
        crushRadius = radius;
    }

    public void setTwisting(boolean on, double floorY) {
        this.twisting = on;
        this.twistFloor = floorY;
    }

    private void begin(int type, int ticks) {
        // Leave the coil before an action reshapes the body.
        if (coil > 0f) {
            // The coiled shape becomes the path, so the action starts from where the body is.
            reseedFromShape();
            coil = prevCoil = 0f;
        }
        action = type;
        actionAge = 0;
        // At least 2 ticks.
        actionTicks = Math.max(2, ticks);
    }

    public int action() {
        return action;
    }

    public float actionTime(float partial) {
        return action == NONE ? 0f : actionAge + partial;
    }

    public float twist(float partial) {
        return Mth.lerp(partial, prevTwist, twist);
    }

    /** Sweep progress over time: an ease-out strike, a short hold, then a smooth return. */
    public static double sweepCurve(float t, int total) {
        if (t <= SWEEP_STRIKE_TICKS) {
            // Ease-out cubic reaching 1 at tick 10. After the 4-tick hold it returns over the
            // remaining ticks, at least 1. Example: total 30 returns over ticks 14 to 30 and is at
            // 0.5 at tick 22.
            double u = 1.0 - t / (double) SWEEP_STRIKE_TICKS;
            return 1.0 - u * u * u;
        }
        if (t <= SWEEP_STRIKE_TICKS + SWEEP_HOLD_TICKS) return 1.0;
        return 1.0 - smooth((t - SWEEP_STRIKE_TICKS - SWEEP_HOLD_TICKS)
                / (double) Math.max(1, total - SWEEP_STRIKE_TICKS - SWEEP_HOLD_TICKS));
    }

    private float actionWeight(float partial) {
        if (action == NONE) return 0f;
        float t = actionAge + partial;
        // Ramps in over 3 ticks for a sweep and 6 for a crush, and out over the last 8 ticks.
        double in = smooth(t / (action == SWEEP ? 3.0 : 6.0));
        double out = smooth((actionTicks - t) / 8.0);
        return (float) Math.min(in, out);
    }

    private void prepare(float partial) {
        if (action == SWEEP) basePoint(neck + length * 0.35f, partial, pivot);
    }

    /** The spine as it currently is, action included. Everything samples this. */
    private void shapePoint(double d, float partial, double[] out) {
        basePoint(d, partial, out);
        if (action == SWEEP) sweepShape(d, partial, out);
        else if (action == CRUSH) crushShape(d, partial, out);
        float tw = Mth.lerp(partial, prevTwist, twist);
        if (tw > 0f) twisterShape(d, partial, tw, out);
    }

    /**
     * Twister: the body winds in a widening, rotating spiral around the head,
     * sinking along its length but staying above the floor.
     */
    private void twisterShape(double d, float partial, float weight, double[] out) {
        double hx = Mth.lerp(partial, pax, ax);
        double hy = Mth.lerp(partial, pay, ay);
        double hz = Mth.lerp(partial, paz, az);
        // The spiral starts halfway through the neck.
        double s = Math.max(0.0, d - neck * 0.5);
        // A small throat bow (0.6) so it reads as rising before it winds.
        double r0 = 2.6 * thickness;
        double r = r0 * smooth(s / (2.0 * r0)) + 0.05 * s + 0.6;
        // The radius grows while the rate of winding shrinks, so the pitch
        // does not open out the way an archimedean spiral would.
        double a = (age + partial) * 0.3 + s / (r0 + 0.05 * s);
        double lift = 0.22 * s;
        double px = hx + Math.cos(a) * r;
        // Never lower than one thickness above the floor.
        double py = Math.max(twistFloor + thickness, hy - lift);
        double pz = hz + Math.sin(a) * r;
        out[0] += (px - out[0]) * weight;
        out[1] += (py - out[1]) * weight;
        out[2] += (pz - out[2]) * weight;
    }

    /**
     * Sweep: the body past the pivot is rotated about it in the horizontal
     * plane, blending in smoothly over a quarter of the length, and lifted
     * in an arc over the duration of the action.
     */
    private void sweepShape(double d, float partial, double[] out) {
        // Must match the pivot distance used in prepare.
        double dp = neck + length * 0.35f;
        if (d <= dp) return;
        float t = actionAge + partial;
        double k = smooth((d - dp) / (length * 0.25));
        double strike = sweepCurve(t, actionTicks);
        // A full strike swings the body 150 degrees; k blends from 0 at the pivot to 1 a quarter
        // of the length further on.
        double angle = actionSide * Math.toRadians(SWEEP_DEGREES) * strike * k;
        double vx = out[0] - pivot[0];
        double vz = out[2] - pivot[2];
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        out[0] = pivot[0] + vx * c + vz * s;
        out[2] = pivot[2] - vx * s + vz * c;
        // Lift the swinging part in an arc.
        out[1] += 1.6 * thickness * Math.sin(Math.PI * Math.min(1f, t / actionTicks)) * k;
    }

    /**
     * Crush: the body runs from the head to the top of a helix around the
     * target, wraps down it, and the rest of the body blends back to its
     * path.
     */
    private void crushShape(double d, float partial, double[] out) {
        float t = actionAge + partial;
        double w = Math.min(smooth(t / 6.0), smooth((actionTicks - t) / 8.0));
        if (w <= 0.0) return;

        double hx = Mth.lerp(partial, pax, ax);
        double hy = Mth.lerp(partial, pay, ay);
        double hz = Mth.lerp(partial, paz, az);

        // The helix starts wide and tightens over the first ticks, then
        // pulses slightly while it holds.
        double r0 = Math.max(crushRadius + thickness * 0.55, thickness * 1.9);
        // Starts at 2.4 times the radius and tightens to 1 by tick 10; after that the radius
        // pulses by 5%.
        double open = 1.0 + 1.4 * (1.0 - smooth(t / 10.0));
        double breath = t <= 10.0F ? 1.0 : 1.0 - 0.05 * Math.sin((t - 10.0F) * 0.8);
        double radius = r0 * open * breath;

        // Arclength of one helix turn.
        double pitch = 2.3 * thickness;
        // Example: radius 2 and pitch 2.3 give a turn of about 12.8 blocks.
        double turn = Math.sqrt(TWO_PI * radius * TWO_PI * radius + pitch * pitch);
        // Two turns, matching CRUSH_TURNS and the two pitches between top and bottom.
        double span = 2.0 * turn;

        // Starts on the side of the target facing the head and creeps around at 0.04 radians per
        // tick.
        double a0 = Math.atan2(hz - acz, hx - acx) + t * 0.04;
        double bottom = acy + thickness * 0.8;
        double top = bottom + 2.0 * pitch;

        double sx0 = acx + Math.cos(a0) * radius;
        double sz0 = acz + Math.sin(a0) * radius;
        // At least 1 block, so the division below stays finite.
        double approach = Math.max(1.0, Math.sqrt((sx0 - hx) * (sx0 - hx)
                + (top - hy) * (top - hy) + (sz0 - hz) * (sz0 - hz)));

        double px;
        double py;
        double pz;
        if (d <= approach) {
            double u = d / approach;
            px = Mth.lerp(u, hx, sx0);
            py = Mth.lerp(u, hy, top);
            pz = Mth.lerp(u, hz, sz0);
        } else if (d <= approach + span) {
            // Two turns descending around the target.
            double u = (d - approach) / turn;
            double a = a0 + actionSide * u * TWO_PI;
            px = acx + Math.cos(a) * radius;
            py = top - u * pitch;
            pz = acz + Math.sin(a) * radius;
        } else {
            // The rest of the body leaves the bottom of the helix and blends back to its path.
            double rest = d - approach - span;
            double a = a0 + actionSide * CRUSH_TURNS * TWO_PI;
            // Written to tmpC so out keeps the shape the helix blends from.
            basePoint(rest, partial, tmpC);
            // The head-to-helix-bottom offset rides on the path and fades out over 6 thickness.
            double f = 1.0 - smooth(rest / (6f * thickness));
            px = tmpC[0] + (acx + Math.cos(a) * radius - hx) * f;
            py = tmpC[1] + (bottom - hy) * f;
            pz = tmpC[2] + (acz + Math.sin(a) * radius - hz) * f;
        }
        out[0] += (px - out[0]) * w;
        out[1] += (py - out[1]) * w;
        out[2] += (pz - out[2]) * w;
    }

    // === queries ===

    public float coil(float partial) {
        return Mth.lerp(partial, prevCoil, coil);
    }

    public boolean flying() {
        return flying;
    }

    public double travel() {
        return travel;
    }

    public int idleTicks() {
        return idleTicks;
    }

    public static final int COIL_AFTER_TICKS = 60;
}
