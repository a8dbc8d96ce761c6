package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Encierro — cárcel de arena sobre una víctima: una masa envolvente, cuatro bandas girando en espiral a su
 * alrededor (alternando el sentido), el hilo de arena desde la mano del caster hasta su pecho, y el estallido
 * hacia fuera al soltarla. Puramente cosmético; se busca por seed.
 */
public class EncierroCinematic extends SandCinematic {

    /**
     * The band arrays are sized by STEPS and reused for the ARM points of the thread, so ARM must
     * not exceed STEPS.
     */
    private static final int BANDS = 4, STEPS = 24, ARM = 12;

    private final int victimId;
    private final int maxAge;
    private int releasedAt = -1;

    /** Última pose conocida de la víctima (para soltar donde estaba la arena). */
    private double vx, vy, vz;
    /**
     * These defaults stay in use if the victim is not loaded at construction.
     */
    private float vw = 0.6f, vh = 1.8f;

    private final double[] px = new double[STEPS], py = new double[STEPS], pz = new double[STEPS];
    private final float[] axisX = new float[STEPS], axisY = new float[STEPS], axisZ = new float[STEPS];
    private final float[] width = new float[STEPS], alpha = new float[STEPS];

    public EncierroCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // The victim's entity id travels in extra.
        this.victimId = params.extra();
        // La duración viaja en power, más un margen.
        this.maxAge = Math.round(params.power()) + 30;
        Entity v = level.getEntity(victimId);
        if (v != null) {
            vx = v.getX(); vy = v.getY(); vz = v.getZ(); vw = v.getBbWidth(); vh = v.getBbHeight();
            int tint = lit(level, vx, vy + 1.0, vz);
            burst(random, v.getBoundingBox().getCenter(), new Vec3(0, 0.3, 0), 1f, 0.25f, 14f, 6f, tint);
        }
    }

    /** El cinemático con este seed, o {@code null}. */
    @Nullable
    public static EncierroCinematic of(long seed) {
        return VfxDirector.find(EncierroCinematic.class, c -> c.seed == seed);
    }

    /** Suelta a la víctima con el estallido de arena. Idempotente. */
    public void release() {
        // releasedAt is set before the level check, so a later call stays a no-op even if no burst
        // was spawned.
        if (releasedAt >= 0) return;
        releasedAt = age;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        int tint = lit(level, vx, vy + 1.0, vz);
        // una explosión centrífuga que escupe la masa hacia fuera.
        for (int i = 0; i < VfxSettings.count(18); i++) {
            double ang = random.nextDouble() * Mth.TWO_PI, h = random.nextDouble() * vh;
            double r = vw * 0.5 + 0.35;
            grains(random, vx + Math.cos(ang) * r, vy + h, vz + Math.sin(ang) * r,
                    Math.cos(ang) * 0.06, -0.05, Math.sin(ang) * 0.06, tint);
            if (i % 3 == 0) puff(random, vx + Math.cos(ang) * r, vy + h, vz + Math.sin(ang) * r,
                    Math.cos(ang) * 0.05, -0.02, Math.sin(ang) * 0.05, tint).size(1.1f);
        }
        decal(random, vx, vy, vz, 2.2f, tint);
    }

    @Nullable private Entity victim(ClientLevel level) {
        Entity e = level.getEntity(victimId);
        // A dead victim counts as gone, so the next tick releases the sand.
        return (e != null && e.isAlive()) ? e : null;
    }

    @Override public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = caster(level), victim = victim(level);
        // These exits come first. A missing caster or timeout ends the effect without a release
        // burst. After a release it lingers 8 ticks and then finishes.
        if (caster == null || age > maxAge || (releasedAt >= 0 && age - releasedAt > 8)) { finish(); return; }
        // This uses the pose cached on earlier ticks, because the victim can no longer be read.
        if (victim == null) { release(); return; } // la víctima murió/desapareció: cae la arena

        vx = victim.getX(); vy = victim.getY(); vz = victim.getZ();
        vw = victim.getBbWidth(); vh = victim.getBbHeight();
        // The pose is still tracked after release so render and x/y/z follow the victim while it
        // fades.
        if (releasedAt >= 0) return; // suelta: solo se apaga
        int tint = lit(level, vx, vy + 1.0, vz);

        // — Destellos que fluyen del cuerpo hacia la mano —
        Vec3 hand = SandGatherEffect.hand(caster, 1f);
        Vec3 body = victim.getBoundingBox().getCenter();
        for (int i = 0, n = VfxSettings.count(3); i < n; i++) {
            // k stays below 0.3, so glints start on the body-side 30% of the line to the hand.
            double k = random.nextDouble() * 0.3;
            Vec3 p = body.lerp(hand, k).add(spread(vw * 0.4), spread(vh * 0.3), spread(vw * 0.4));
            // Velocity is 11% of the remaining distance per tick, so glints slow as they near the
            // hand.
            Vec3 v = hand.subtract(p).scale(0.11);
            VfxParticles.emit(VfxPresets.GLASS_GLINT, p.x, p.y, p.z, v.x, v.y + 0.02, v.z)
                    .tint(0xCFE8FF).alpha(0.9f).life(0.9f);
            if (i == 0) VfxParticles.emit(VfxPresets.SMOKE, p.x, p.y, p.z, v.x * 0.8, v.y * 0.8 + 0.01, v.z * 0.8)
                    .tint(0xE8F0F4).alpha(0.14f).size(0.4f).life(0.35f);
        }
        // — Nubes girando alrededor de la víctima —
        for (int i = 0; i < VfxSettings.count(3); i++) {
            double ang = random.nextDouble() * Mth.TWO_PI, h = random.nextDouble() * vh;
            double r = vw * 0.5 + 0.45;
            puff(random, vx + Math.cos(ang) * r, vy + h, vz + Math.sin(ang) * r,
                    -Math.sin(ang) * 0.14, 0.02, Math.cos(ang) * 0.14, tint).size(1.0f);
        }
        if (age % 3 == 0) grains(random, vx + spread(vw * 0.5), vy + random.nextDouble() * vh,
                vz + spread(vw * 0.5), spread(0.03), 0.01, spread(0.03), scale(tint, 0.8f));
    }

    @Override public void render(VfxFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity caster = caster(), victim = level == null ? null : victim(level);
        if (level == null || caster == null || victim == null) return;
        float pt = f.entityPartial;
        float t = age + f.partial;
        // Aparece rápido, se desvanece al soltar.
        float close = releasedAt < 0 ? Math.min(1f, t / 6f)
                : Math.max(0f, 1f - (age - releasedAt + f.partial) / 6f);
        if (close <= 0.02f) return;

        // — posición interpolada de la víctima en este frame —
        double cx = Mth.lerp(pt, victim.xo, victim.getX());
        double cy = Mth.lerp(pt, victim.yo, victim.getY());
        double cz = Mth.lerp(pt, victim.zo, victim.getZ());
        float rw = victim.getBbWidth() * 0.5f + 0.32f, h = victim.getBbHeight();
        int tint = lit(level, cx, cy + h * 0.5, cz);

        // — 1. El cuerpo: una masa envolvente + las bandas en espiral —
        float squeeze = 1.7f - 0.7f * close; // se contrae sobre la víctima al aparecer
        SandDraw.sphere(f, MeshTex.SAND_STREAM, cx, cy + h * 0.5, cz,
                rw * 1.15f * squeeze, 0f, 1f, 0f, (h * 0.62f) / (rw * 1.15f * squeeze), t * 0.09f, 3f, -t * 0.02f, 2f,
                scale(tint, 1.12f), 0.62f * close, 7, 18);
        for (int k = 0; k < BANDS; k++) {
            // Even bands spin one way and odd bands the other.
            float off = k * Mth.TWO_PI / BANDS, spin = t * 0.2f * (k % 2 == 0 ? 1 : -1);
            for (int i = 0; i < STEPS; i++) {
                float q = i / (STEPS - 1f);
                // Each band winds 1.3 turns from feet to top.
                float ang = off + spin + q * Mth.TWO_PI * 1.3f * (k % 2 == 0 ? 1 : -1);
                float r = rw * squeeze * (0.92f + 0.12f * Mth.sin(q * 9f + t * 0.3f + k));
                px[i] = cx + Mth.cos(ang) * r;
                py[i] = cy + 0.05 + q * h * 0.98;
                pz[i] = cz + Mth.sin(ang) * r;
                axisX[i] = 0f; axisY[i] = 1f; axisZ[i] = 0f;
                width[i] = 0.26f * close;
                // Alpha fades in over the first sixth of the band and out over the last sixth.
                alpha[i] = Math.min(1f, Math.min(q, 1f - q) * 6f) * close;
            }
            SandDraw.band(f, MeshTex.SAND_STREAM, STEPS, px, py, pz, axisX, axisY, axisZ, width, alpha,
                    -t * 0.4f + k, 0.22f, tint, true);
        }
        // — 2. El hilo a la mano —
        Vec3 hand = SandGatherEffect.hand(caster, pt);
        Vec3 body = new Vec3(cx, cy + h * 0.55, cz);
        Vec3 along = body.subtract(hand);
        for (int i = 0; i < ARM; i++) {
            float q = i / (ARM - 1f);
            float wob = Mth.sin(q * 7f - t * 0.5f) * 0.06f * Mth.sin(q * Mth.PI);
            px[i] = hand.x + along.x * q;
            py[i] = hand.y + along.y * q + wob + Mth.sin(q * Mth.PI) * 0.1f;
            pz[i] = hand.z + along.z * q;
            width[i] = (0.1f + 0.12f * q) * close;
            // The hand end starts at 0.3 alpha and reaches full alpha by about 9% of the way.
            alpha[i] = 0.85f * close * Math.min(1f, q * 8f + 0.3f);
        }
        SandDraw.stream(f, ARM, px, py, pz, width, alpha, -t * 0.7f, 0.3f, tint);
        // — 3. Un núcleo más fino y claro sobre el mismo hilo —
        for (int i = 0; i < ARM; i++) { width[i] *= 0.45f; alpha[i] *= 0.45f; }
        SandDraw.stream(f, MeshTex.LANCE, ARM, px, py, pz, width, alpha, t * 0.9f, 0.3f, 0xC6E2FF);
    }

    /**
     * The effect is positioned at the victim's last known pose, not at the caster.
     */
    @Override public double x() { return vx; }
    @Override public double y() { return vy + 1.0; }
    @Override public double z() { return vz; }
}
