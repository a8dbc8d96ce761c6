package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.sprite.VfxSprites;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Sand gathering around the caster's hand while a charge builds.
 *
 *  Two counter-rotating clumps at the hand, spirals of sand trailing around
 *  and below it, and grains and puffs drawn in from around the hand and up
 *  from the ground.
 */
public class PesadoChargeCinematic extends SandCinematic {
    private static final int SPIRALS = 4;
    private static final int STEPS = 14;

    private final int charge;
    private double hx, hy, hz;

    /** -1 while still charging; otherwise the age at which the charge was stopped. */
    private int stopped = -1;

    private final double[] px = new double[STEPS], py = new double[STEPS], pz = new double[STEPS];
    private final float[] widths = new float[STEPS], alphas = new float[STEPS];

    public PesadoChargeCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // At least 1, so progress never divides by zero.
        this.charge = Math.max(1, params.extra());

        Entity e = caster(level);
        // Without a caster, the hand is placed 1.3 above the anchor.
        Vec3 h = e != null ? SandGatherEffect.hand(e, 1f) : new Vec3(x, y + 1.3, z);
        this.hx = h.x;
        this.hy = h.y;
        this.hz = h.z;
    }

    /** The still-charging effect following this entity, if any. */
    @Nullable
    public static PesadoChargeCinematic of(Entity e) {
        // Only still-charging effects match; a fading one is ignored.
        return VfxDirector.find(PesadoChargeCinematic.class,
                c -> c.follows(e) && c.stopped < 0);
    }

    /** Ends the charge; the effect fades out over the next few ticks. */
    public void stop() {
        // Only the first call counts, so later calls do not restart the fade.
        if (stopped < 0) stopped = age;
    }

    /** 0 → 1 over the charge, held at 1; once stopped it fades out over 4 ticks. */
    private float progress(float t) {
        float p = Math.min(1f, t / charge);
        // Example: with charge 10 and stopped at 20, t = 22 gives 1 * (1 - 2/4) = 0.5. It is zero
        // from stopped + 4 on.
        return stopped < 0 ? p : p * Math.max(0f, 1f - (t - stopped) / 4f);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        // The effect ends once the fade has reached zero, or 300 ticks past the charge time as a
        // cap.
        if (e == null || age > charge + 300 || (stopped >= 0 && age - stopped > 4)) {
            finish();
            return;
        }
        // The hand is still tracked after stopping, so the fading clumps follow it.
        Vec3 h = SandGatherEffect.hand(e, 1f);
        hx = h.x;
        hy = h.y;
        hz = h.z;

        // A stopped charge spawns nothing new.
        if (stopped >= 0) return;

        float p = progress(age);
        boolean fp = firstPersonCaster();
        int tint = lit(level, hx, hy, hz);
        // grains and puffs drawn in toward the hand, more as the charge builds
        int n = VfxSettings.count(fp ? 1f + 2f * p : 2f + 5f * p);
        for (int i = 0; i < n; i++) {
            Vec3 d = jitter(random, Vec3.ZERO, 1f);
            // The spawn shell is 1.2–2.2 blocks out in first person and 1.4–2.4 otherwise,
            // flattened vertically to 70%.
            double r = (fp ? 1.2 : 1.4) + random.nextDouble() * 1.0;
            double sx = hx + d.x * r, sy = hy + d.y * r * 0.7, sz = hz + d.z * r;
            // Every third spawn is a puff.
            if (i % 3 == 2) {
                puff(random, sx, sy, sz, (hx - sx) * 0.1, (hy - sy) * 0.1, (hz - sz) * 0.1, tint )
                        .size(0.35f).life(0.7f);
            } else {
                grains(random, sx, sy, sz, (hx - sx) * 0.16, (hy - sy) * 0.16 + 0.03, (hz - sz) * 0.16, tint ).life(0.5f);
            }
        }

        // sand pulled up from the ground when the hand is near it
        if (!Double.isNaN(groundY) && hy - groundY < 3.5 && !fp) {
            int m = VfxSettings.count(1f + 2f * p);
            for (int i = 0; i < m; i++) {
                double a0 = random.nextDouble() * Mth.TWO_PI, d0 = 0.6 + random.nextDouble() * 1.2;
                double sx = hx + Math.cos(a0) * d0, sz = hz + Math.sin(a0) * d0;
                grains(random, sx, groundY + 0.1, sz,
                        (hx - sx) * 0.08, 0.16 + 0.1 * p, (hz - sz) * 0.08,
                        tint ).life(0.6f);
            }
            // and dust puffs at the caster's feet
            if (age % 3 == 0) {
                puff(random, x + spread(0.8), groundY + 0.15, z + spread(0.8),
                        spread(0.03), 0.02, spread(0.03), tint ).size(0.6f).alpha(0.6f);
            }
        }
        // fully charged: camera shake and vignette for the local caster
        if (local() && p >= 1f) {
            // Shake every fourth tick, and vignette every tick while held at full charge.
            if (age % 4 == 0) CameraDirector.shake(0.04f, 0.2f, 0.4f, 8f);
            VfxPost.vignette(0.12f);
        }
    }

    @Override
    public void render(VfxFrame f) {
        Entity e = caster();
        if (e != null) {
            Vec3 h = SandGatherEffect.hand(e, f.entityPartial);
            hx = h.x;
            hy = h.y;
            hz = h.z;
        }
        float t = age + f.partial;
        float p = progress(t);
        // Nothing is drawn before progress passes 1%, or once the fade is nearly done.
        if (p <= 0.01f) return;

        boolean fp = firstPersonCaster();
        float k = fp ? 0.55f : 1f;
        // Without a caster, the last hand position is kept and the tint is plain white.
        int tint = e != null ? lit(e.level(), hx, hy, hz) : 0xFFFFFF;

        // the clump at the hand grows with the charge
        float r = (0.07f + 0.2f * p) * k;
        // trembles once fully charged
        float tremble = p >= 1f && stopped < 0 ? 0.012f * Mth.sin(t * 9.1f) : 0f;
        double cx = hx + tremble, cy = hy + tremble * 0.6, cz = hz;
        // outer clump, turning against the inner one
        float spin = t * 0.12f;
        SandDraw.billboard(f, VfxSprites.SAND_CLUMP, t * 0.8f + 8f, cx, cy, cz,
                r * 4.2f, -spin * 0.7f, scale(tint, 0.62f), 0.85f * Math.min(1f, p * 3f));
        // inner clump
        SandDraw.billboard(f, VfxSprites.SAND_CLUMP, t * 0.9f, cx, cy, cz,
                r * 3.4f, spin, scale(tint, 0.86f), Math.min(1f, p * 3f));
        if (fp) return; // first person shows only the clumps

        // several spirals widening down and away from the hand
        for (int s = 0; s < SPIRALS; s++) {
            // The spirals are spaced a quarter turn apart and all rotate together.
            float base = s * (Mth.TWO_PI / SPIRALS) + t * 0.12f;
            for (int i = 0; i < STEPS; i++) {
                float q = i / (float) (STEPS - 1);
                // The radius runs from 0.25 to 1.75 at full charge, and is 80% of that at zero
                // charge.
                float rad = (0.25f + 1.5f * q) * (0.8f + 0.2f * p);
                float ang = base + q * 3.2f;
                px[i] = cx + Mth.cos(ang) * rad;
                py[i] = cy - q * 0.9f + Mth.sin(ang * 1.3f) * 0.15f * q;
                pz[i] = cz + Mth.sin(ang) * rad;
                widths[i] = 0.08f + 0.22f * q;
                // Alpha is zero at both ends and reaches full strength once p reaches 0.5.
                alphas[i] = Math.min(1f, (1f - q) * 2.5f) * Math.min(1f, q * 6f) * 0.6f * Math.min(1f, p * 2f);
            }
            SandDraw.stream(f, STEPS, px, py, pz, widths, alphas, -t * 0.45f + s, -0.16f,
                    tint );
        }
    }

    @Override
    public double x() {
        return hx;
    }

    @Override
    public double y() {
        return hy;
    }

    @Override
    public double z() {
        return hz;
    }
}
