package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A glass crack on a plane: spokes and ring strokes race out from the hit point,
 * the cracked pane holds, then either fades out or shatters into tumbling shards
 * with sheen, refraction and outlines, plus a scatter of glass particles.
 *
 * <p>Each shard is the cell between two neighbouring spokes and two rings.
 */
public class GlassCrack extends Cinematic {
    private static final int MAX_RADIALS = 16; // shard table budget
    private static final int MAX_RINGS = 4;
    private static final int RADIAL_POINTS = 7; // initial centre + 4 rings + 2 tip

    private double cx, cy, cz;
    /** Plane normal. */
    private final Vector3f n = new Vector3f(0, 0, 1);
    private float radius;
    private final long seed;

    private int radials = 11;
    private int rings = 3;
    private int growTicks = 3;
    private int holdTicks = 8;
    private int fadeTicks = 8;
    /** Shatter push; null lets the cracked pane fade out instead. */
    @Nullable
    private Vec3 push;
    private float refraction = 0.55F;
    private int rgb = 0xEAF6FF;
    private float lineWidth = 0.02F;
    private float sheen = 1.0F;
    private boolean billboard;
    private int followId = -1;
    private double fox, foy, foz;

    /** Opacity scale. */
    private float alpha = 1.0F;

    /** Shatter velocity/spread multiplier. */
    private float burst = 1.0F;

    // Fault skeleton (plane-local, per radial spoke). Point slots: 0 = centre,
    // 1..rings = ring hits, rings+1.. = jitter-rich tip points beyond the band.
    private final float[] ru = new float[MAX_RADIALS * RADIAL_POINTS];
    private final float[] rv = new float[MAX_RADIALS * RADIAL_POINTS];
    /**
     * Path length from the centre to each spoke point, in radius units.
     */
    private final float[] rd = new float[MAX_RADIALS * RADIAL_POINTS];
    /**
     * Points used per spoke, always rings+3.
     */
    private final int[] rn = new int[MAX_RADIALS];
    /**
     * Indexed i*MAX_RINGS + j-1 for the segment from spoke i to i+1 on ring j.
     */
    private final boolean[] ringGap = new boolean[MAX_RADIALS * MAX_RINGS];
    private final float[] ringBow = new float[MAX_RADIALS * MAX_RINGS]; // crack-line sag
    // Branch strokes: three points {origin on the spoke, mid, far} per spoke.
    private final float[] bu = new float[MAX_RADIALS * 4];
    private final float[] bv = new float[MAX_RADIALS * 4];
    /**
     * Layout per spoke: [i*2] is the attach distance and [i*2+1] is the branch length.
     */
    private final float[] bd = new float[MAX_RADIALS * 2]; // attach dist, draw length
    // Ring radius per level (slot 0 is the centre).
    private final float[] ringR = new float[MAX_RINGS + 1];
    // Per-shard params: refraction offset direction, sheen strength
    private final float[] offX = new float[MAX_RADIALS * MAX_RINGS];
    private final float[] offY = new float[MAX_RADIALS * MAX_RINGS];
    private final float[] shine = new float[MAX_RADIALS * MAX_RINGS];

    // Shard flight velocity after the shatter
    private final float[] vx = new float[MAX_RADIALS * MAX_RINGS];
    private final float[] vy = new float[MAX_RADIALS * MAX_RINGS];
    private final float[] vz = new float[MAX_RADIALS * MAX_RINGS];
    // Shard tumble: random unit axis and rate per shard.
    private final float[] spinX = new float[MAX_RADIALS * MAX_RINGS];
    private final float[] spinY = new float[MAX_RADIALS * MAX_RINGS];
    private final float[] spinZ = new float[MAX_RADIALS * MAX_RINGS];
    private final float[] spinRate = new float[MAX_RADIALS * MAX_RINGS];

    // Phase
    private int shattered = -1;
    private boolean built;

    // Plane basis (in-plane axes).
    private final Vector3f u = new Vector3f();
    private final Vector3f v = new Vector3f();

    // Per-frame scratch
    private final float[] sx = new float[16];
    private final float[] sy = new float[16];
    private final float[] sz = new float[16];
    private final float[] sw = new float[16];
    private final float[] sh = new float[16];
    private final float[] sa = new float[16];

    private final float[] qx = new float[4];
    private final float[] qy = new float[4];
    private final float[] qz = new float[4];

    private final float[] tw = new float[16];
    private final float[] ta = new float[16];

    private GlassCrack(Vec3 c, Vec3 normal, float radius, long seed) {
        super(new VfxAnchor(-1, c), VfxParams.NONE);
        this.cx = c.x; this.cy = c.y; this.cz = c.z;
        // A near-zero normal keeps the default +Z.
        if (normal.lengthSqr() > 1.0e-6) n.set((float) normal.x, (float) normal.y, (float) normal.z).normalize();
        // The constructor floors radius at 0.1 blocks, while radius(float) allows down to 0.05.
        this.radius = Math.max(0.1F, radius);
        this.seed = seed;
    }

    /** A pane at {@code c} facing {@code normal}, spreading {@code radius} blocks. */
    public static GlassCrack at(Vec3 c, Vec3 normal, float radius, long seed) {
        return new GlassCrack(c, normal, radius, seed);
    }

    /** Spokes and ring count (clamped to 4..16 / 1..4). */
    public GlassCrack pattern(int radialCount, int ringCount) { this.radials = Mth.clamp(radialCount, 4, MAX_RADIALS); this.rings = Mth.clamp(ringCount, 1, MAX_RINGS); return this; }
    /** Ticks for the fracture to race out from the hit point. */
    public GlassCrack grow(int ticks) { this.growTicks = Math.max(1, ticks); return this; }
    /** Ticks the cracked pane holds before it fades or shatters. */
    public GlassCrack hold(int ticks) { this.holdTicks = Math.max(0, ticks); return this; }
    /** Fade-out length for an un-shattered pane. */
    public GlassCrack fade(int ticks) { this.fadeTicks = Math.max(1, ticks); return this; }
    /** After the grow and hold ticks, fly apart along {@code push} (blocks/tick). */
    public GlassCrack shatter(Vec3 push) { this.push = push; return this; }
    /** Surface the refraction distortion (0 crystal-clear … ~1 bent). */
    public GlassCrack refraction(float r) { this.refraction = r; return this; }
    /** Crack-line tint AND shard sheen tint. */
    public GlassCrack tint(int crackRgb) { this.rgb = crackRgb; return this; }
    /** Crack-line width as a fraction of the radius. */
    public GlassCrack lines(float widthFraction) { this.lineWidth = widthFraction; return this; }
    /** Shard-sheen intensity (0 = matte chips). */
    public GlassCrack sheen(float s) { this.sheen = s; return this; }
    /** Whole-crack opacity. */
    public GlassCrack alpha(float a) { this.alpha = a; return this; }
    /** Shatter velocity/spread multiplier. */
    public GlassCrack burst(float s) { this.burst = s; return this; }
    /** Keep the pane facing the camera. */
    public GlassCrack billboard() { this.billboard = true; return this; }
    /**
     * The offset is taken from the current centre, so moveTo after follow shifts it only until the
     * next tick. Null leaves following off.
     */
    public GlassCrack follow(@Nullable Entity e) { if (e != null) { this.followId = e.getId(); fox = cx - e.getX(); foy = cy - e.getY(); foz = cz - e.getZ(); } return this; }
    public GlassCrack spawn() { VfxDirector.spawn(this); return this; }

    /** Move the pane centre. */
    public void moveTo(double x, double y, double z) { cx = x; cy = y; cz = z; }

    /** Resize the pane (minimum 0.05). */
    public void radius(float r) { this.radius = Math.max(0.05F, r); }

    /** Fly apart in {@code push} RIGHT NOW. */
    public void shatterNow(Vec3 push) { this.push = push; if (shattered < 0) breakUp(); }

    /** Stop holding a push-pane: fade out instead of shattering. */
    public void release() { this.holdTicks = Math.min(holdTicks, Math.max(0, age - growTicks)); this.push = null; }

    public boolean broken() { return shattered >= 0; }

    private void build() {
        built = true;
        // Build and breakUp xor the seed with different constants. Each draw sequence is
        // repeatable per seed but independent of the other.
        RandomSource r = RandomSource.create(seed ^ 0x3C6EF372L);
        float base = r.nextFloat() * Mth.TWO_PI;

        // Ring radii for levels 1..rings; slot 0 is the centre.
        ringR[0] = 0.0F;
        for (int j = 1; j <= rings; j++) {
            // Example for rings = 3: the levels come out near 0.224, 0.522 and 0.821 before jitter
            // of ±0.04 and the 0.12..0.9 clamp.
            float f = (j - 0.25F) / (rings + 0.35F);
            ringR[j] = Mth.clamp(f + (r.nextFloat() - 0.5F) * 0.08F, 0.12F, 0.9F);
        }

        // Spokes: centre, one jittered point per ring, then two tip points.
        for (int i = 0; i < radials; i++) {
            // Each spoke is jittered by up to ±35% of the spacing, so two neighbours can close in
            // by at most 70% and never swap order.
            float a = base + i * Mth.TWO_PI / radials + (r.nextFloat() - 0.5F) * 0.7F * Mth.TWO_PI / radials;
            float ca = Mth.cos(a), sa = Mth.sin(a);

            int k = 0;
            int o = i * RADIAL_POINTS;
            ru[o] = 0.0F; rv[o] = 0.0F; rd[o] = 0.0F; k++;
            for (int j = 1; j <= rings; j++) {
                float rr = ringR[j];
                float side = (r.nextFloat() - 0.5F) * 0.07F;
                // This rotates (rr along the spoke, side across it) by the spoke angle a.
                ru[o + k] = ca * rr - sa * side; rv[o + k] = sa * rr + ca * side; k++;
            }
            // Two tip points between the outer ring and the spoke's tip.
            float tip = 0.78F + r.nextFloat() * 0.22F;
            float last = ringR[rings];
            for (int s = 1; s <= 2; s++) {
                float rr = last + (tip - last) * s / 2.0F;
                float side = (r.nextFloat() - 0.5F) * 0.09F;
                ru[o + k] = ca * rr - sa * side; rv[o + k] = sa * rr + ca * side; k++;
            }
            rn[i] = k;
            // rd becomes the cumulative path length from the centre. renderLines compares it with
            // reach to grow each stroke.
            for (int q = 1; q < k; q++) {
                float du = ru[o + q] - ru[o + q - 1], dv = rv[o + q] - rv[o + q - 1];
                rd[o + q] = rd[o + q - 1] + Mth.sqrt(du * du + dv * dv);
            }

            for (int j = 1; j <= rings; j++) {
                // The innermost ring is always drawn. Each outer segment is skipped with a 16%
                // chance.
                ringGap[i * MAX_RINGS + j - 1] = j > 1 && r.nextFloat() < 0.16F;
                ringBow[i * MAX_RINGS + j - 1] = 0.05F + r.nextFloat() * 0.1F;
            }

            // Branch: starts on a point of this spoke and runs off at an angle.
            int from = 1 + r.nextInt(Math.max(1, k - 2));
            float pu = ru[o + from], pv = rv[o + from]; // the point ON spoke i
            float ba = a + (r.nextBoolean() ? 1 : -1) * (0.4F + r.nextFloat() * 0.5F);
            float bl = 0.1F + r.nextFloat() * 0.18F;
            bu[i * 4]     = pu; bv[i * 4]     = pv; // knot on this spoke
            bu[i * 4 + 1] = pu + Mth.cos(ba) * bl * 0.55F + (r.nextFloat() - 0.5F) * 0.03F;
            bv[i * 4 + 1] = pv + Mth.sin(ba) * bl * 0.55F + (r.nextFloat() - 0.5F) * 0.03F;
            bu[i * 4 + 2] = pu + Mth.cos(ba + 0.2F) * bl;
            bv[i * 4 + 2] = pv + Mth.sin(ba + 0.2F) * bl;
            bd[i * 2]     = rd[o + from]; // attach distance along its spoke
            bd[i * 2 + 1] = bl;           // how far it runs across
        }

        // This loop fills slot s = i*MAX_RINGS + j-1 for each shard, the same index breakUp and
        // renderShards use.
        for (int i = 0; i < radials; i++) for (int j = 1; j <= rings; j++) {
            int s = i * MAX_RINGS + j - 1;
            float a = r.nextFloat() * Mth.TWO_PI;
            float m = 0.45F + r.nextFloat() * 0.55F;
            offX[s] = Mth.cos(a) * m;
            offY[s] = Mth.sin(a) * m;
            shine[s] = 0.015F + r.nextFloat() * 0.08F;
            // Random tumble axis and rate per shard.
            float sx0 = r.nextFloat() - 0.5F, sy0 = r.nextFloat() - 0.5F, sz0 = r.nextFloat() - 0.5F;
            // The epsilon keeps the division finite if all three draws land at 0.5.
            float sl = Mth.sqrt(sx0 * sx0 + sy0 * sy0 + sz0 * sz0) + 1.0e-4F;
            spinX[s] = sx0 / sl;
            spinY[s] = sy0 / sl;
            spinZ[s] = sz0 / sl;
            // The rate is 0.12..0.47 radians per tick in either direction.
            spinRate[s] = (0.12F + r.nextFloat() * 0.35F) * (r.nextBoolean() ? 1 : -1);
        }
    }

    private float cornerU(int i, int j, int c) {
        // The wrap pairs the last spoke with the first, so the shard ring closes.
        int i2 = (i + 1) % radials;
        // Corner order is inner on spoke i, inner on i+1, outer on i+1, outer on i. For j = 1 both
        // inner corners are the centre, so the innermost shards are triangles.
        return switch (c) { case 0 -> ringU(i, j - 1); case 1 -> ringU(i2, j - 1); case 2 -> ringU(i2, j); default -> ringU(i, j); };
    }

    private float cornerV(int i, int j, int c) {
        int i2 = (i + 1) % radials;
        return switch (c) { case 0 -> ringV(i, j - 1); case 1 -> ringV(i2, j - 1); case 2 -> ringV(i2, j); default -> ringV(i, j); };
    }

    /** Spoke i's point on ring j (0 = the centre). */
    private float ringU(int i, int j) { return j == 0 ? 0.0F : ru[i * RADIAL_POINTS + j]; }
    private float ringV(int i, int j) { return j == 0 ? 0.0F : rv[i * RADIAL_POINTS + j]; }

    private void breakUp() {
        shattered = age;
        Vec3 p = push != null ? push : Vec3.ZERO;
        RandomSource r = RandomSource.create(seed ^ 0x9E3779B9L);
        // Freeze the camera basis for the whole flight — shards are world-space
        // debris and must not shear as the player turns mid-shatter.
        if (!billboard || u.lengthSquared() < 1.0e-6F) plane(null);
        // From here plane() returns early, so shard flight and corners stay in one world basis.
        frozen = true;

        for (int i = 0; i < radials; i++)
            for (int j = 1; j <= rings; j++) {
                int s = i * MAX_RINGS + j - 1;
                // Shard centroid in plane coordinates.
                float mu = 0.0F, mv = 0.0F;
                for (int c = 0; c < 4; c++) { mu += cornerU(i, j, c) * 0.25F; mv += cornerV(i, j, c) * 0.25F; }
                // Outward speed, scaled by burst.
                float out = (0.04F + r.nextFloat() * 0.1F) * burst;
                // A per-shard push factor of 0.6..1.3 spreads the shards along the push direction.
                float k = 0.6F + r.nextFloat() * 0.7F; // fragments fan out, not march as one wall
                // Velocity is the scaled push, plus outward along the centroid direction (scaled
                // by radius), plus a normal kick of -0.024..0.056 biased toward +n.
                vx[s] = (float) p.x * k + (u.x * mu + v.x * mv) * out * radius + n.x * (r.nextFloat() - 0.3F) * 0.08F;
                // A constant 0.04 lift on y offsets the 0.012 gravity in renderShards for the
                // first ticks.
                vy[s] = (float) p.y * k + (u.y * mu + v.y * mv) * out * radius + n.y * (r.nextFloat() - 0.3F) * 0.08F + 0.04F;
                vz[s] = (float) p.z * k + (u.z * mu + v.z * mv) * out * radius + n.z * (r.nextFloat() - 0.3F) * 0.08F;
            }

        // Glass dust and glints scattered over the pane.
        int glints = VfxSettings.count(Math.min(40.0F, 8.0F + radius * 10.0F));
        for (int g = 0; g < glints; g++) {
            float a = r.nextFloat() * Mth.TWO_PI;
            float d = r.nextFloat() * radius;
            double px = cx + (u.x * Mth.cos(a) + v.x * Mth.sin(a)) * d;
            double py = cy + (u.y * Mth.cos(a) + v.y * Mth.sin(a)) * d;
            double pz = cz + (u.z * Mth.cos(a) + v.z * Mth.sin(a)) * d;
            // Every third particle is dust and the rest are glints.
            VfxParticles.emit(g % 3 == 0 ? VfxPresets.GLASS_DUST : VfxPresets.GLASS_GLINT,
                px, py, pz, p.x * 0.7 + (r.nextFloat() - 0.5F) * 0.2, p.y * 0.7 + r.nextFloat() * 0.15,
                p.z * 0.7 + (r.nextFloat() - 0.5F) * 0.2).tint(rgb).size(0.6F + radius * 0.15F);
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Built lazily on the first tick. render draws nothing until then.
        if (!built) build();
        // Following stops at the shatter, so flying shards keep the world position they broke at.
        if (followId >= 0 && shattered < 0) {
            Entity e = level.getEntity(followId);
            if (e != null) { cx = e.getX() + fox; cy = e.getY() + foy; cz = e.getZ() + foz; }
        }
        if (shattered < 0) {
            // With the defaults, a pushed pane breaks at age 11 and an unpushed one finishes after
            // age 19.
            if (push != null && age >= growTicks + holdTicks) breakUp();
            else if (push == null && age > growTicks + holdTicks + fadeTicks) finish();
        } else if (age - shattered > 22) {
            finish();
        }
    }

    /** Derive the plane basis from the camera (billboard) or from the normal; unchanged once frozen. */
    private void plane(@Nullable VfxFrame f) {
        if (frozen) return;
        if (billboard && f != null) {
            // In billboard mode u is camera right, v is camera up and n points back at the camera.
            u.set(f.left).negate();
            v.set(f.up);
            n.set(f.look).negate();
        } else {
            // (n.z, 0, -n.x) is horizontal and perpendicular to n. It shrinks toward zero as n
            // nears vertical, hence the X axis projected onto the plane there.
            if (Math.abs(n.y) < 0.95F) u.set(n.z, 0, -n.x).normalize();
            else u.set(1 - n.x * n.x, -n.x * n.y, -n.x * n.z).normalize();
            n.cross(u, v).normalize();
        }
    }

    private boolean frozen;

    @Override
    public void render(VfxFrame f) {
        if (!built || !f.allowMesh()) return;
        float t = age + f.partial;
        plane(f);

        float a = alpha;
        // Only an intact, unpushed pane fades. Alpha ramps from 1 to 0 over fadeTicks after grow
        // plus hold.
        if (shattered < 0 && push == null) a *= 1.0F - Mth.clamp((t - growTicks - holdTicks) / fadeTicks, 0.0F, 1.0F);
        if (a <= 0.01F) return;

        if (shattered < 0) {
            // Cubic ease-out of the crack front
            float reach = Math.min(1.0F, t / growTicks);
            // Example: halfway through growTicks the front is already at 0.875.
            reach = 1.0F - (1.0F - reach) * (1.0F - reach) * (1.0F - reach);
            // Shards fade in once the crack front passes 30% of its reach.
            renderShards(f, a * Math.min(1.0F, (reach - 0.3F) / 0.7F), -1);
            renderLines(f, a, reach * 1.02F);
        } else {
            float s = t - shattered;
            // In-flight shards fade linearly to zero over 20 ticks.
            renderShards(f, a * Math.max(0.0F, 1.0F - s / 20.0F), s);
        }
    }

    // ── crack lines (lance strips) ───────────────────────────────────────────

    private void renderLines(VfxFrame f, float a, float reach) {
        BufferBuilder b = f.mesh(MeshTex.LANCE);
        float rx = f.rx(cx), ry = f.ry(cy), rz = f.rz(cz);
        float w = Math.max(0.012F, lineWidth * radius);
        float flick = 0.9F + 0.1F * Mth.sin((age + f.partial) * 1.7F);

        for (int i = 0; i < radials; i++) {
            int o = i * RADIAL_POINTS;
            // Keep every point still inside the frontier, then close the tip on
            // the crack head — strokes GROW, nothing pops into the pane.
            int k = 0;
            for (int q = 0; q < rn[i]; q++) {
                float d = rd[o + q];
                if (d > reach) {
                    if (q > 0) {
                        float d0 = rd[o + q - 1];
                        // The floor keeps two coincident points from dividing by zero.
                        float e = (reach - d0) / Math.max(0.0001F, d - d0);
                        point(k++, rx, ry, rz, Mth.lerp(e, ru[o + q - 1], ru[o + q]), Mth.lerp(e, rv[o + q - 1], rv[o + q]));
                    }
                    break;
                }
                point(k++, rx, ry, rz, ru[o + q], rv[o + q]);
            }
            // Double stroke: a wide faint halo under a bright core.
            for (int q = 0; q < k; q++) {
                // The taper runs over the whole spoke, not the drawn part, so widths don't shift
                // as the stroke grows: 1.6w at the centre to 0.6w at the tip.
                float along = (float) q / Math.max(1, rn[i] - 1);
                sw[q] = w * (1.6F - 1.0F * along);
                sh[q] = -1.0F;
                sa[q] = a * flick * VfxWorld.nearFade(sx[q], sy[q], sz[q]);
            }
            // The halo is 3.5 times wider at 0.22 alpha. The core pass follows with unscaled
            // values.
            strip(b, k, 3.5F, 0.22F, 0.8F);
            strip(b, k, 1.0F, 1.0F, 2.6F);

            // ── Branch stroke: grows from its origin through mid to far ──
            if (bd[i * 2] < reach) {
                // e is the fraction of the branch drawn. The first half reaches the mid point and
                // the second half reaches the far point.
                float e = Math.min(1.0F, (reach - bd[i * 2]) / Math.max(0.01F, bd[i * 2 + 1]));
                int m = 0;
                point(m++, rx, ry, rz, bu[i * 4], bv[i * 4]);
                point(m++, rx, ry, rz, Mth.lerp(Math.min(1.0F, e * 2.0F), bu[i * 4], bu[i * 4 + 1]), Mth.lerp(Math.min(1.0F, e * 2.0F), bv[i * 4], bv[i * 4 + 1]));
                if (e > 0.5F) point(m++, rx, ry, rz, Mth.lerp((e - 0.5F) * 2.0F, bu[i * 4 + 1], bu[i * 4 + 2]), Mth.lerp((e - 0.5F) * 2.0F, bv[i * 4 + 1], bv[i * 4 + 2]));
                for (int q = 0; q < m; q++) {
                    // Example: the width goes 0.8w, 0.56w, 0.32w over the three points.
                    sw[q] = w * 0.8F * (1.0F - 0.6F * q / 2.0F);
                    sh[q] = -1.0F;
                    sa[q] = a * 0.85F * VfxWorld.nearFade(sx[q], sy[q], sz[q]);
                }
                strip(b, m, 1.0F, 1.0F, 2.2F);
            }

            int i2 = (i + 1) % radials;
            for (int j = 1; j <= rings; j++) {
                if (ringGap[i * MAX_RINGS + j - 1]) continue; // the pane skipped it
                if (ringR[j] > reach) continue; // not reached yet
                // A ring segment draws itself over the next 0.18 of reach after the front passes
                // its radius.
                float e = Mth.clamp((reach - ringR[j]) / 0.18F, 0.0F, 1.0F);
                // Ring segment from this spoke to the next, bowed inward at its midpoint.
                float u0 = ringU(i, j), v0 = ringV(i, j);
                float u1 = ringU(i2, j), v1 = ringV(i2, j);
                // The midpoint is pulled 5..15% toward the centre.
                float bow = 1.0F - ringBow[i * MAX_RINGS + j - 1];
                float mu = (u0 + u1) * 0.5F * bow, mv = (v0 + v1) * 0.5F * bow;
                int m = 0;
                point(m++, rx, ry, rz, u0, v0);
                if (e < 0.5F) { point(m++, rx, ry, rz, Mth.lerp(e * 2.0F, u0, mu), Mth.lerp(e * 2.0F, v0, mv)); }
                else { point(m++, rx, ry, rz, mu, mv); point(m++, rx, ry, rz, Mth.lerp((e - 0.5F) * 2.0F, mu, u1), Mth.lerp((e - 0.5F) * 2.0F, mv, v1)); }
                for (int q = 0; q < m; q++) {
                    // Outer rings draw thinner: 0.75w for ring 1 down to 0.3w for ring 4.
                    sw[q] = w * (0.9F - 0.15F * j);
                    sh[q] = -1.0F;
                    sa[q] = a * 0.9F * VfxWorld.nearFade(sx[q], sy[q], sz[q]);
                }
                // Halo under a bright core.
                strip(b, m, 2.6F, 0.2F, 0.7F);
                strip(b, m, 1.0F, 1.0F, 2.2F);
            }
        }
    }

    private void point(int k, float rx, float ry, float rz, float pu, float pv) {
        sx[k] = rx + (u.x * pu + v.x * pv) * radius;
        sy[k] = ry + (u.y * pu + v.y * pv) * radius;
        sz[k] = rz + (u.z * pu + v.z * pv) * radius;
    }

    private void strip(BufferBuilder b, int k, float widthScale, float alphaScale, float emissive) {
        // A single point makes no segment. At reach 0 each spoke has only its centre.
        if (k < 2) return;
        // Exact compare is enough because callers pass literals. Scaled copies go to tw/ta so
        // sw/sa stay intact for the next pass.
        if (widthScale == 1.0F && alphaScale == 1.0F) {
            MeshWriter.strip(b, k, sx, sy, sz, sw, sh, sa, 0, 0.5F, rgb, 0, emissive);
            return;
        }
        for (int q = 0; q < k; q++) {
            tw[q] = sw[q] * widthScale;
            ta[q] = sa[q] * alphaScale;
        }
        MeshWriter.strip(b, k, sx, sy, sz, tw, sh, ta, 0, 0.5F, rgb, 0, emissive);
    }

    // ── shards ───────────────────────────────────────────────────────────────

    private void renderShards(VfxFrame f, float a, float flight) {
        if (a <= 0.01F) return;
        // Sheen is written only when enabled, and outlines only during flight.
        BufferBuilder sheenBuf = sheen > 0 ? f.mesh(MeshTex.ATLAS) : null;
        BufferBuilder lines = flight >= 0 ? f.mesh(MeshTex.LANCE) : null;
        BufferBuilder d = f.distortion();
        // Every sheen vertex samples the centre of the GLOW sprite.
        float gu = (VfxSprites.GLOW.u0() + VfxSprites.GLOW.u1()) * 0.5F;
        float gv = (VfxSprites.GLOW.v0() + VfxSprites.GLOW.v1()) * 0.5F;
        float rx = f.rx(cx), ry = f.ry(cy), rz = f.rz(cz);
        // This is the camera right vector, used with f.up to project corner offsets onto the
        // screen.
        float lx = -f.left.x, ly = -f.left.y, lz = -f.left.z;

        for (int i = 0; i < radials; i++)
            for (int j = 1; j <= rings; j++) {
                int s = i * MAX_RINGS + j - 1;
                // Shard centroid; corners shrink toward it and the shard tumbles about it.
                float mu = 0.0F, mv = 0.0F;
                for (int c = 0; c < 4; c++) { mu += cornerU(i, j, c) * 0.25F; mv += cornerV(i, j, c) * 0.25F; }
                float mx = rx + (u.x * mu + v.x * mv) * radius, my = ry + (u.y * mu + v.y * mv) * radius, mz = rz + (u.z * mu + v.z * mv) * radius;
                // After the shatter: spin angle and drift with gravity.
                float ang = flight >= 0 ? spinRate[s] * flight : 0.0F;
                float ca = Mth.cos(ang), sa0 = Mth.sin(ang);
                float tx = 0, ty = 0, tz = 0;
                if (flight >= 0) {
                    // Gravity is 0.012 per tick squared. Example: at flight 10 a shard has dropped
                    // 1.2 blocks below its launch line.
                    tx = vx[s] * flight; ty = vy[s] * flight - 0.012F * flight * flight; tz = vz[s] * flight;
                }
                for (int c = 0; c < 4; c++) {
                    float pu = cornerU(i, j, c), pv = cornerV(i, j, c);
                    // 3% shrink opens a seam between neighbouring shards.
                    pu = mu + (pu - mu) * 0.97F;
                    pv = mv + (pv - mv) * 0.97F;
                    float ox = (u.x * (pu - mu) + v.x * (pv - mv)) * radius;
                    float oy = (u.y * (pu - mu) + v.y * (pv - mv)) * radius;
                    float oz = (u.z * (pu - mu) + v.z * (pv - mv)) * radius;
                    if (flight >= 0) {
                        // Rodrigues rotation of the origin-relative corner about
                        // the shard's fixed axis.
                        float kx = spinX[s], ky = spinY[s], kz = spinZ[s];
                        float dot = kx * ox + ky * oy + kz * oz;
                        float cxp = ky * oz - kz * oy, cyp = kz * ox - kx * oz, czp = kx * oy - ky * ox;
                        float nx = ox * ca + cxp * sa0 + kx * dot * (1 - ca);
                        float ny = oy * ca + cyp * sa0 + ky * dot * (1 - ca);
                        float nz = oz * ca + czp * sa0 + kz * dot * (1 - ca);
                        ox = nx; oy = ny; oz = nz;
                    }
                    qx[c] = mx + tx + ox; qy[c] = my + ty + oy; qz[c] = mz + tz + oz;
                }
                float near = VfxWorld.nearFade(mx + tx, my + ty, mz + tz);

                if (sheenBuf != null) {
                    for (int c = 0; c < 4; c++) {
                        // Corner weights of 1.8, 1, 0.4, 1 give each shard a sheen gradient.
                        float sh = shine[s] * sheen * a * near * (c == 0 ? 1.8F : c == 2 ? 0.4F : 1.0F);
                        MeshWriter.vertex(sheenBuf, qx[c], qy[c], qz[c], MeshWriter.argb(rgb, sh), gu, gv,
                            -1.0F, 0, 0.4F, 0.0F, 0.0F, n.x, n.y, n.z);
                    }
                }
                if (d != null) {
                    float str = refraction * a * near;
                    for (int c = 0; c < 4; c++) {
                        // The corner offset from the shard centre, projected on screen, adds a 0.3
                        // outward bias to the shard's random offset. The sum is clamped to [-1,
                        // 1].
                        float ex = qx[c] - mx - tx, ey = qy[c] - my - ty, ez = qz[c] - mz - tz;
                        float sxp = ex * lx + ey * ly + ez * lz;
                        float syp = ex * f.up.x + ey * f.up.y + ez * f.up.z;
                        // The epsilon keeps a zero-length offset from dividing by zero.
                        float sl = Mth.sqrt(sxp * sxp + syp * syp) + 1.0e-4F;
                        MeshWriter.distortVertex(d, qx[c], qy[c], qz[c],
                            Mth.clamp(offX[s] + 0.3F * sxp / sl, -1, 1), Mth.clamp(offY[s] + 0.3F * syp / sl, -1, 1), str, 0.5F, 2);
                    }
                }
                // Closed outline through the current corners while in flight.
                if (lines != null) {
                    // Five points repeat corner 0 to close the loop.
                    for (int c = 0; c <= 4; c++) {
                        int cc = c % 4;
                        sx[c] = qx[cc]; sy[c] = qy[cc]; sz[c] = qz[cc];
                        sw[c] = Math.max(0.01F, lineWidth * radius * 0.7F);
                        sh[c] = -1.0F;
                        sa[c] = a * 0.8F * near;
                    }
                    MeshWriter.strip(lines, 5, sx, sy, sz, sw, sh, sa, 0, 0.5F, rgb, 0, 2.0F);
                }
            }
    }

    @Override public double x() { return cx; }
    @Override public double y() { return cy; }
    @Override public double z() { return cz; }
    /**
     * Larger panes stay visible from further away.
     */
    @Override public double cullDistance() { return 96.0F + radius; }
}
