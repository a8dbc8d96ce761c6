package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <strong>A free-standing shockwave ring.</strong>
 *
 * <p>{@link GroundWave} plants a ring on the terrain below a point; this ring exists at a world
 * position on a plane given by its normal and expands on its own, optionally drifting per tick.
 *
 * <p>It draws a refraction band into the distortion buffer (when one is available), rolled by
 * {@link #twist}, and an optional flame-ribbon rim mesh in the rim colour.
 */
public class ShockRing extends Cinematic {

    /**
     * 36 segments, 10 degrees each.
     */
    private static final int SEGMENTS = 36;

    private double cx, cy, cz;
    private final Vector3f n = new Vector3f(0, 1, 0);
    private final Vector3f u = new Vector3f();
    private final Vector3f v = new Vector3f();
    private float r0 = 0.5f;
    private float r1 = 4.0f;
    private int life = 10;
    private double mx, my, mz;
    private float strength = 1.0f;
    private float band = 0.35f;
    private float rim = 0.25f;       // flame rim alpha (0 disables)
    private int rgb = 0xEAF6FF;      // rim colour
    private float twistCos = 1f;
    private float twistSin = 0f;

    private ShockRing(Vec3 c, Vec3 normal) {
        super(new VfxAnchor(-1, c), VfxParams.NONE);
        this.cx = c.x;
        this.cy = c.y;
        this.cz = c.z;
        // A near-zero normal keeps the default up axis.
        if (normal.lengthSqr() > 1.0e-6) n.set((float) normal.x, (float) normal.y, (float) normal.z).normalize();
        // u = (n.z, 0, -n.x) is perpendicular to n but shrinks toward zero as n nears vertical, so
        // near-vertical normals fall back to the x axis projected onto the ring's plane.
        if (Math.abs(n.y) < 0.95f) u.set(n.z, 0, -n.x).normalize();
        else u.set(1 - n.x * n.x, -n.x * n.y, -n.x * n.z).normalize();
        // v completes the pair with u, and u and v span the ring's plane.
        n.cross(u, v).normalize();
    }

    /** A ring expanding from {@code c} on the plane whose normal is {@code normal}. */
    public static ShockRing at(Vec3 c, Vec3 normal) {
        return new ShockRing(c, normal);
    }

    public ShockRing radius(float start, float end) {
        this.r0 = start;
        this.r1 = end;
        return this;
    }

    public ShockRing life(int ticks) {
        // At least 2 ticks, so the divisions by life in render stay finite and the fade has frames
        // to run.
        this.life = Math.max(2, ticks);
        return this;
    }

    /** World drift applied to the centre per tick. */
    public ShockRing move(Vec3 perTick) {
        this.mx = perTick.x;
        this.my = perTick.y;
        this.mz = perTick.z;
        return this;
    }

    public ShockRing strength(float s) {
        this.strength = s;
        return this;
    }

    public ShockRing band(float fraction) {
        this.band = fraction;
        return this;
    }

    /** The flame-ribbon rim: its alpha and tint ({@code > 0.01} enables it). */
    public ShockRing rim(float alpha, int colour) {
        this.rim = alpha;
        this.rgb = colour;
        return this;
    }

    /** Rolls the refraction band's screen-space push direction by {@code radians}. */
    public ShockRing twist(float radians) {
        this.twistCos = Mth.cos(radians);
        this.twistSin = Mth.sin(radians);
        return this;
    }

    public ShockRing spawn() {
        VfxDirector.spawn(this);
        return this;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The last tick's t reaches 1, where fade is 0 and render draws nothing.
        if (age > life) {
            finish();
        }
    }

    @Override
    public void render(VfxFrame f) {
        float t = Math.min(1f, (age + f.partial) / life);
        // Ease-out: at half the life (t = 0.5) the ring is already 75% of the way from r0 to r1.
        float e = 1f - (1f - t) * (1f - t);                 // ease-out expansion
        float r = Mth.lerp(e, r0, r1);
        // Fades in over the first 1.5 ticks and out linearly. With life 10 at 0.75 ticks, fade is
        // 0.925 × 0.5 ≈ 0.46.
        float fade = (1f - t) * Math.min(1f, (age + f.partial) / 1.5f);

        if (fade <= 0.01f) return;

        // Drift is added only here. cx, cy and cz stay at the spawn centre, and so do x(), y() and
        // z().
        float ox = f.rx(cx + mx * (age + f.partial));
        float oy = f.ry(cy + my * (age + f.partial));
        float oz = f.rz(cz + mz * (age + f.partial));

        // Band half-width is at least 0.2 blocks, e.g. r 4 with band 0.35 gives 1.4 on each side
        // of the radius.
        float w = Math.max(0.2f, r * band);

        BufferBuilder d = f.distortion();
        // The negated camera left is screen right, used to project ring directions to screen x.
        float lx = -f.left.x;
        float ly = -f.left.y;
        float lz = -f.left.z;
        if (d != null) {
            // One quad per segment spanning the band from r - w to r + w
            for (int k = 0; k < SEGMENTS; k++) {
                float a0 = k * 6.2831855f / SEGMENTS;
                float a1 = (k + 1) * 6.2831855f / SEGMENTS;
                // Corners go inner a0, inner a1, outer a1, outer a0. across is 0 on the inner edge
                // and 1 on the outer edge.
                ring(d, ox, oy, oz, a0, r - w, w, 0f, lx, ly, lz, f, fade);
                ring(d, ox, oy, oz, a1, r - w, w, 0f, lx, ly, lz, f, fade);
                ring(d, ox, oy, oz, a1, r + w, w, 1f, lx, ly, lz, f, fade);
                ring(d, ox, oy, oz, a0, r + w, w, 1f, lx, ly, lz, f, fade);
            }
        }

        // Flame-ribbon rim along the ring radius
        if (rim > 0.01f && f.allowMesh()) {
            MeshWriter.ring(f.mesh(MeshTex.FLAME_RIBBON), ox, oy, oz,
                    u.x, u.y, u.z, v.x, v.y, v.z,
                    r, Math.max(0.08f, w * 0.4f), SEGMENTS,
                    (age + f.partial) * 0.03f, 3f, MeshWriter.argb(rgb, rim * fade),
                    -1f, 0, 0.6f, 0f);
        }
    }

    /** Emits one distortion vertex at angle {@code a} and radius {@code rr}, pushing along the
     *  ring direction projected to screen space and rolled by the twist. */
    private void ring(BufferBuilder d, float ox, float oy, float oz, float a, float rr, float w,
            float across, float lx, float ly, float lz, VfxFrame f, float fade) {
        float c = Mth.cos(a);
        float s = Mth.sin(a);
        float dx = u.x * c + v.x * s;
        float dy = u.y * c + v.y * s;
        float dz = u.z * c + v.z * s;
        float sx = dx * lx + dy * ly + dz * lz;
        float sy = dx * f.up.x + dy * f.up.y + dz * f.up.z;
        // The 1e-4 keeps the division finite when a direction points straight at the camera, and
        // the push then shrinks to nearly zero.
        float sl = Mth.sqrt(sx * sx + sy * sy) + 1.0e-4f;
        float bx = sx / sl;
        float by = sy / sl;
        // Rotates the screen push by the twist angle. Strength here is also scaled by fade and
        // 0.6.
        MeshWriter.distortVertex(d, ox + dx * rr, oy + dy * rr, oz + dz * rr,
                bx * twistCos - by * twistSin, bx * twistSin + by * twistCos,
                strength * fade * 0.6f, across, 3);
    }

    /**
     * Stateless: the caller supplies the plane, twist and strength. Only SEGMENTS is shared, and
     * no fade is applied.
     */
    public static final class Band {

        /** Emits one centred refraction ring in the plane spanned by {@code u} and {@code v},
         *  with its push direction rolled by {@code twist} radians. Does nothing without a
         *  distortion buffer or when {@code strength} is at most 0.005. */
        public void draw(VfxFrame f, float cx, float cy, float cz, float ux, float uy, float uz, float vx,
                float vy, float vz, float radius, float width, float strength, float twist) {
            BufferBuilder d = f.distortion();
            if (d == null || strength <= 0.005f) return;
            float cosT = Mth.cos(twist);
            float sinT = Mth.sin(twist);
            float lx = -f.left.x;
            float ly = -f.left.y;
            float lz = -f.left.z;
            for (int k = 0; k < SEGMENTS; k++) {
                for (int q = 0; q < 4; q++) {
                    // Quad corners: inner a0, inner a1, outer a1, outer a0
                    float a = (k + ((q == 1 || q == 2) ? 1 : 0)) * 6.2831855f / SEGMENTS;
                    float across = (q >= 2) ? 1f : 0f;
                    // Inner corners sit at radius - width and outer corners at radius + width.
                    float rr = radius + (across * 2f - 1f) * width;
                    float cs = Mth.cos(a);
                    float sn = Mth.sin(a);
                    float dx = ux * cs + vx * sn;
                    float dy = uy * cs + vy * sn;
                    float dz = uz * cs + vz * sn;
                    float sx = dx * lx + dy * ly + dz * lz;
                    float sy = dx * f.up.x + dy * f.up.y + dz * f.up.z;
                    float sl = Mth.sqrt(sx * sx + sy * sy) + 1.0e-4f;
                    float bx = sx / sl;
                    float by = sy / sl;
                    MeshWriter.distortVertex(d, cx + dx * rr, cy + dy * rr, cz + dz * rr,
                            bx * cosT - by * sinT, bx * sinT + by * cosT,
                            strength, across, 3);
                }
            }
        }
    }

    @Override
    public double x() {
        return cx;
    }

    @Override
    public double y() {
        return cy;
    }

    @Override
    public double z() {
        return cz;
    }
}
