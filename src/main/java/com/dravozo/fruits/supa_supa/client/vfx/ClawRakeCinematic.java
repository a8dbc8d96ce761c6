/*
 * Draws three parallel claw marks that sweep an arc around a point just below the user's eye over
 * SWEEP ticks, then cool and fade until finish after LIFE. The arc lies in the plane of look (u)
 * and a tilted diagonal (v), with n as its normal. head() gives the eased angle and point() maps
 * it to world space, for both tick's particles and render's strips. tick keeps the centre on the
 * user while the user remains.
 */
package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.ArcStrip;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.core.config.CoreClientConfig;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Claw rake: three parallel curved cuts sweep along a diagonal arc around the
 * user's head, then cool and fade out.
 */
public class ClawRakeCinematic extends Cinematic {

    private static final int SWEEP = 3;
    private static final int LIFE = SWEEP + 8;

    private final Entity user;
    private final Vec3 look, u, v, n;
    private final float radius;
    private final boolean through;
    private final RandomSource random;
    /**
     * Mutable: tick moves it with the user, and x/y/z report it.
     */
    private Vec3 centre;

    public ClawRakeCinematic(@Nullable Entity user, Vec3 eye, Vec3 look, float reach, boolean left, boolean through, long seed) {
        super(new VfxAnchor(user != null ? user.getId() : -1, eye), VfxParams.NONE);
        this.user = user;
        this.look = look.normalize();
        this.through = through;
        this.random = RandomSource.create(seed);

        // Arc plane: the look direction plus a diagonal (the claw's raking axis).
        Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // Horizontal perpendicular of the look, mirrored when left so the rake slants the other
        // way.
        Vec3 across = new Vec3(-flat.z, 0, flat.x).scale(left ? -1 : 1);
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 diagonal = up.add(across.scale(1.1)).normalize();
        // Re-project to be perpendicular to look.
        diagonal = diagonal.subtract(this.look.scale(diagonal.dot(this.look))).normalize();

        this.u = this.look;
        this.v = diagonal;
        // With u and v unit and orthogonal, point() traces a circle of the given radius in their
        // plane.
        this.n = u.cross(v).normalize();
        // At least 1.2, otherwise 0.42 of reach, widened by 1.3 when through; reach 5 gives 2.1,
        // or 2.73 through.
        this.radius = Math.max(1.2f, reach * 0.42f) * (through ? 1.3f : 1f);
        // Centre sits just below eye height.
        this.centre = eye.add(0, -0.3, 0);
    }

    /** Head angle along the arc, eased out over the sweep. */
    private float head(float t) {
        float p = Mth.clamp(t / SWEEP, 0f, 1f);
        float eased = 1f - (1f - p) * (1f - p) * (1f - p);
        // The angle falls from 72° at t = 0 to -78° at SWEEP, 150° in all; a = 0 points straight
        // along look.
        return (float) Math.toRadians(72f - eased * 150f);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Follows the user's current eye unless the user is absent or removed, in which case the
        // last centre is kept.
        if (user != null && !user.isRemoved()) this.centre = user.getEyePosition().add(0, -0.3, 0);

        if (age <= SWEEP && VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW) {
            float a = head(age);
            Vec3 p = point(a, radius);
            // Negative derivative of point() in a, because the angle decreases over time: the
            // direction the head travels.
            Vec3 tan = u.scale(-Mth.sin(a)).add(v.scale(Mth.cos(a))).scale(-1);
            for (int i = 0; i < VfxSettings.count(3f); i++) {
                Vec3 q = p.add(n.scale((random.nextFloat() - 0.5f) * 0.4f));
                VfxParticles.emit(SupaLook.AIR_SLIT, q.x, q.y, q.z,
                        tan.x * 0.5, tan.y * 0.5, tan.z * 0.5).alpha(0.7f);
            }
            // At the sweep's end, filings shed forward along the horizontal part of the travel
            // direction and upward.
            if (age == SWEEP) {
                for (int i = 0; i < VfxSettings.count(5f); i++) {
                    VfxParticles.emit(SupaLook.FILING, p.x, p.y, p.z,
                            tan.x * 0.25 + (random.nextFloat() - 0.5f) * 0.15, 0.08 + random.nextFloat() * 0.1,
                            tan.z * 0.25 + (random.nextFloat() - 0.5f) * 0.15);
                }
            }
        }
        if (age > LIFE) finish();
    }

    private Vec3 point(float a, float r) {
        return centre.add(u.scale(Mth.cos(a) * r)).add(v.scale(Mth.sin(a) * r));
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        float head = head(t);
        float tailLag = head(0) - head; // total sweep so far -> the tail follows
        // fade holds until SWEEP, then falls to 0 over 8 ticks; heat joins 0.55 + 0.45 × fade at 1
        // without a jump.
        float fade = t <= SWEEP ? 1f : Math.max(0f, 1f - (t - SWEEP) / (LIFE - SWEEP));
        float heat = t <= SWEEP ? 1f : 0.55f + 0.45f * fade; // the arc cools once swung

        float trail = Math.min(tailLag, (float) Math.toRadians(150)); // tail never wraps past the cut
        float cx = f.rx(centre.x), cy = f.ry(centre.y), cz = f.rz(centre.z);

        // Three claw marks, offset along the arc normal.
        for (int k = -1; k <= 1; k++) {
            float off = k * 0.16f;
            float ox = (float) (n.x * off), oy = (float) (n.y * off), oz = (float) (n.z * off);
            float rad = radius + k * 0.05f;

            // The mark plus two lagging ghost copies, shown only while sweeping.
            for (int g = 0; g < 3; g++) {
                // Ghosts start 14° and 28° back, and their arc length shrinks by the same lag.
                float lag = (float) Math.toRadians(14 * g);
                // Weights 1, 0.42 and 0.18; the last factor hides the ghosts once the sweep ends.
                float a = fade * (g == 0 ? 1f : g == 1 ? 0.42f : 0.18f)
                        * (t <= SWEEP || g == 0 ? 1f : 0f);
                // Skips strips with nothing left after the lag: at t = 0.2, eased ≈ 0.187 so trail
                // ≈ 28°, which draws the 14° ghost but not the 28° one.
                if (a <= 0.01f || (trail - lag) <= 0.02f) continue;
                int col = 0xFFFFFF;
                ArcStrip.draw(f,
                        MeshTex.CUT_RIBBON,
                        cx + ox, cy + oy, cz + oz,
                        (float) u.x, (float) u.y, (float) u.z,
                        (float) v.x, (float) v.y, (float) v.z,
                        rad, head + lag, -(trail - lag),
                        0.46f * (g == 0 ? 1f : 0.8f), 1.05f * heat, a,
                        5, 2.2f, col, f.time * 0.4f + k * 0.31f, 28);
            }
        }
    }

    @Override public double x() { return centre.x; }
    @Override public double y() { return centre.y; }
    @Override public double z() { return centre.z; }
}
