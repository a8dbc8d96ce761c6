package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.render.MeshTex;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Embudo de arena: ramales en espiral logarítmica que giran sobre el {@link SandFunnelEffect} con el mismo
 * seed, más partículas que caen hacia la garganta y borbotean en el borde mientras el embudo se extiende.
 * Sigue el radio del embudo; al cerrarse colapsa con una polvareda y se desvanece.
 */
public class GirasoleCinematic extends SandCinematic {

    private static final int ARMS = 6, STEPS = 18;
    private static final float TIGHT = 2.2f, SPIN = 0.05f;

    private final Vec3 centre;
    private final float full;

    private float shown, lastShown, throat;
    private final float throatMax;
    private boolean closing;
    private int closedAt = -1;

    private final double[] px = new double[STEPS], py = new double[STEPS], pz = new double[STEPS];
    private final float[] axisX = new float[STEPS], axisY = new float[STEPS], axisZ = new float[STEPS];
    private final float[] width = new float[STEPS], alpha = new float[STEPS], bright = new float[STEPS];

    public GirasoleCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        this.centre = params.pos();
        // Floored at 1 so k = shown / full never divides by zero.
        this.full = Math.max(1f, params.power());
        // The throat radius travels in the y of dir.
        this.throat = this.throatMax = (float) params.dir().y; // el radio de la garganta viaja aquí
    }

    /** El embudo queda fijo en su centro, no sigue al caster. */
    @Override protected boolean followsCaster() { return false; }

    @Nullable private SandFunnelEffect funnel() {
        return VfxManager.find(SandFunnelEffect.class, e -> e.seed == seed);
    }

    /** Cierra la espiral con este seed y lanza el colapso. Solo la primera llamada tiene efecto. */
    public static void close(long seed, ClientLevel level) {
        GirasoleCinematic c = VfxDirector.find(GirasoleCinematic.class, g -> g.seed == seed);
        // Does nothing if no spiral has this seed or it is already closed.
        if (c == null || c.closedAt >= 0) return;
        c.closedAt = c.age;
        c.collapse(level);
    }

    /** El colapso: la arena sale despedida desde la garganta con una polvareda baja. */
    private void collapse(ClientLevel level) {
        int tint = lit(level, centre.x, centre.y + 0.5, centre.z);
        for (int i = 0; i < VfxSettings.count(10); i++) {
            double ang = random.nextDouble() * Mth.TWO_PI;
            // Spread is at least 1 block even when the throat is smaller.
            double d = random.nextDouble() * Math.max(1.0, throat);
            plume(random, centre.x + Math.cos(ang) * d, centre.y + 0.2, centre.z + Math.sin(ang) * d,
                    Math.cos(ang) * 0.08, 0.06 + random.nextDouble() * 0.05, Math.sin(ang) * 0.08, tint).size(1.1f);
        }
        burst(random, centre.add(0, 0.2, 0), new Vec3(0, 1, 0), 0.6f, 0.3f, 20, 4f, tint);
        clouds(random, centre.x, centre.y + 0.5, centre.z, 0, 0.03, 0, 2.2f, 6, tint);
    }

    @Override public void tick(ClientLevel level) {
        super.tick(level);
        SandFunnelEffect funnel = funnel();
        // activo mientras haya embudo y poco después de cerrarse.
        if (funnel == null || (closedAt >= 0 && age - closedAt > 20)) { finish(); return; }
        lastShown = shown;
        shown = funnel.shown();
        // The throat never exceeds the shown radius, so shown - throat stays
        // non-negative.
        throat = Math.min(throatMax, shown);
        closing = funnel.closing();
        // Below 0.5 blocks nothing spawns; this also keeps d / shown away from a near-zero
        // divisor.
        if (shown < 0.5f) return;

        int tint = lit(level, centre.x, centre.y + 0.5, centre.z);
        float k = shown / full;

        // — nubes girando entre la garganta y el borde —
        for (int i = 0, n = VfxSettings.count(closing ? 1f : 2.5f + 3.5f * k); i < n; i++) {
            double ang = random.nextDouble() * Mth.TWO_PI;
            double d = throat + random.nextDouble() * (shown - throat);
            double sx = centre.x + Math.cos(ang) * d, sz = centre.z + Math.sin(ang) * d;
            // Tangential speed goes from 0.22 at the centre to 0.10 at the rim.
            double tang = 0.10 + 0.12 * (1.0 - d / shown);              // más rápido cerca de la garganta
            // Velocity is the tangential swirl plus a 0.05 inward pull.
            plume(random, sx, ground(funnel, sx, sz) + 0.25 + random.nextDouble() * 0.5, sz,
                    -Math.sin(ang) * tang - Math.cos(ang) * 0.05, 0.005,
                    Math.cos(ang) * tang - Math.sin(ang) * 0.05, tint)
                    .size(0.9f + 0.6f * (float) (d / shown)).alpha(0.75f);
        }
        // granos rasantes que bajan hacia la garganta.
        for (int i = 0, n = VfxSettings.count(closing ? 1f : 3f + 3f * k); i < n; i++) {
            double ang = random.nextDouble() * Mth.TWO_PI;
            double d = throat + random.nextDouble() * (shown - throat);
            double sx = centre.x + Math.cos(ang) * d, sz = centre.z + Math.sin(ang) * d;
            grains(random, sx, ground(funnel, sx, sz) + 0.08, sz,
                    -Math.cos(ang) * 0.10 - Math.sin(ang) * 0.08, 0.02,
                    -Math.sin(ang) * 0.10 + Math.cos(ang) * 0.08, tint).life(0.6f);
        }

        // Counts as spreading only when the radius grew more than 0.05 blocks since the last tick.
        boolean spreading = shown > lastShown + 0.05f && !closing;
        // remolino que se hunde en la garganta.
        if (!closing && throat > 0.3f) {
            for (int i = 0; i < VfxSettings.count(2f); i++) {
                double ang = random.nextDouble() * Mth.TWO_PI;
                double d = throat * (0.4 + random.nextDouble() * 0.6);
                puff(random, centre.x + Math.cos(ang) * d, centre.y + 0.15, centre.z + Math.sin(ang) * d,
                        -Math.sin(ang) * 0.15, -0.03, Math.cos(ang) * 0.15, tint).size(0.9f);
            }
        }
        // — el borde: borbotea con fuerza mientras el embudo se extiende. —
        for (int i = 0, n = VfxSettings.count(spreading ? 3f + shown * 0.6f : 0.8f); i < n; i++) {
            double ang = random.nextDouble() * Mth.TWO_PI;
            double sx = centre.x + Math.cos(ang) * shown, sz = centre.z + Math.sin(ang) * shown;
            plume(random, sx, ground(funnel, sx, sz) + 0.2, sz,
                    -Math.cos(ang) * 0.05 - Math.sin(ang) * 0.04, spreading ? 0.06 : 0.02,
                    -Math.sin(ang) * 0.05 + Math.cos(ang) * 0.04, tint).size(spreading ? 1.3f : 1f);
            if (spreading && i % 2 == 0)
                grains(random, sx, ground(funnel, sx, sz) + 0.1, sz,
                        Math.cos(ang) * 0.06, 0.15 + random.nextDouble() * 0.1, Math.sin(ang) * 0.06, tint);
        }
    }

    private double ground(SandFunnelEffect funnel, double wx, double wz) {
        float s = funnel.surfaceAt(wx, wz);
        // Where the funnel has no surface, the centre height is used instead.
        return Float.isNaN(s) ? centre.y : s;
    }

    @Override public void render(VfxFrame f) {
        SandFunnelEffect funnel = funnel();
        if (funnel == null) return;
        float t = age + f.partial;
        // The radius is interpolated between the last two ticks so the arms grow smoothly within a
        // frame.
        float r = Mth.lerp(f.partial, lastShown, shown);
        if (r < 0.6f) return;
        ClientLevel level = Minecraft.getInstance().level;
        int tint = level != null ? lit(level, centre.x, centre.y + 0.5, centre.z) : 0xFFFFFF;
        // aparece rápido y se desvanece al cerrarse.
        float fade = closedAt < 0 ? Math.min(1f, t / 8f) : Math.max(0f, 1f - (age - closedAt + f.partial) / 12f);
        if (fade <= 0.01f) return;

        // — 1. Los ramales: espirales logarítmicas del borde hacia la garganta, pegadas al suelo. —
        float th = Math.max(0.2f, Math.min(throat, r * 0.8f));
        for (int k = 0; k < ARMS; k++) {
            float base = k * Mth.TWO_PI / ARMS + t * 0.05f;
            for (int i = 0; i < STEPS; i++) {
                float q = i / (STEPS - 1f);
                // Runs from the rim (q 0) to 0.6 of the throat (q 1).
                float d = r - (r - th * 0.6f) * q;                     // del borde hacia la garganta
                // Angle grows with the log of the radius ratio. At q 0 it is 0, so each arm starts
                // at its base angle. With r 5 and d 1 it is 2.2·ln(5.6/1.6) ≈ 2.76 rad.
                float spin = TIGHT * (float) Math.log((r + 0.6f) / (d + 0.6f));
                float ang = base + spin;
                double wx = centre.x + Mth.cos(ang) * d;
                double wz = centre.z + Mth.sin(ang) * d;
                px[i] = wx;
                // Each arm sits 0.02 higher than the previous one, keeping overlapping arms at
                // distinct heights.
                py[i] = ground(funnel, wx, wz) + 0.06 + 0.02 * k;
                pz[i] = wz;
                axisX[i] = Mth.cos(ang); axisY[i] = 0f; axisZ[i] = Mth.sin(ang);
                // más ancho en el borde, se estrecha hacia la garganta; aparece y se apaga en los extremos.
                width[i] = (0.35f + 0.95f * (1f - q)) * Math.min(1f, r / 3f);
                alpha[i] = Math.min(1f, q * 8f) * Math.min(1f, (1f - q) * 4f + 0.2f) * 0.95f * fade;
                bright[i] = 1.05f - 0.4f * q * q;
            }
            // desplazamiento de la textura a lo largo del ramal.
            float wind = (-t * 0.35f + k * 0.37f);
            SandDraw.band(f, MeshTex.SAND_STREAM, STEPS, px, py, pz, axisX, axisY, axisZ, width, alpha, bright,
                    wind, r / STEPS * 0.8f, tint, true);
        }
        // — 2. El anillo de la garganta, mientras el embudo sigue abierto. —
        if (closedAt < 0) {
            // Flat ring around the throat, between 1.2 and 1.4 throat radii.
            SandDraw.loop(f, centre.x, centre.y + 0.12, centre.z, 1f, 0f, 0f, 0f, 0f, 1f,
                    th * 1.2f, th * 1.4f, 28, -t * 0.12f, 3f, scale(tint, 0.7f), 0.6f * fade);
        }
    }

    @Override public double x() { return centre.x; }
    @Override public double y() { return centre.y; }
    @Override public double z() { return centre.z; }
    /**
     * The funnel is wide, so it stays drawn out to 128 blocks.
     */
    @Override public double cullDistance() { return 128; }
}
