/*
 * Drives one tail-attack cinematic in a mode fixed at construction. In sweep mode each tick
 * resolves the caster's dragon body, samples two points near the tail tip into hx/hy/hz and
 * kx/ky/kz, feeds them to two ribbons and spawns bolts, sparks and ground dust around them.
 * render() draws the ribbons from those same fields, and removed() releases them. In crush mode
 * every visual is spawned as a separate effect around a fixed centre, and render() draws nothing.
 * Both modes call finish() a fixed number of ticks after the active phase of length ticks.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.fruits.uo_uo_seiryu.client.render.DragonRenderer;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Tail attack visuals. In sweep mode the tail tip of the dragon body is
 * sampled each tick and trailed by a flame ribbon and a lightning ribbon,
 * with sparks, dust and an impact at tick 10. In crush mode
 * ({@code dir.x == 2}) lightning arcs around a coil at a fixed centre,
 * ending in a large upward bolt and impact.
 */
public class TailCinematic extends HybridCinematic {

    /** The two chain points we mirror: tip, then just behind it. */
    private static final float[] AT = {0.97f, 0.86f};

    /**
     * Crush mode when the direction's x rounds to 2; otherwise sweep.
     */
    private final boolean crush;
    /**
     * Active phase length, never below 4; sweep lingers 16 ticks after it and crush 20.
     */
    private final int ticks;
    private final Vec3 centre;
    /**
     * Coil radius for crush mode, from the direction's y and never below 2.
     */
    private final float coil;

    @Nullable private final Ribbon fire;
    @Nullable private final Ribbon bolt;

    /**
     * Reused output buffers for body.point, so sampling allocates no arrays each tick.
     */
    private final double[] p = new double[3];
    private final double[] q = new double[3];
    /**
     * Last sampled tip (h) and behind-tip (k), kept after sampling stops so render() and the
     * position accessors still see them.
     */
    private double hx, hy, hz, kx, ky, kz;
    /**
     * Thickness from the body radius at 0.9 with a floor of 1, or 2 when no body is found; it
     * scales ribbon width, particle spread and bolt offsets.
     */
    private float thick = 2f;

    public TailCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        crush = Math.round(params.dir().x) == 2;
        ticks = Math.max(4, params.extra());
        centre = params.pos();
        coil = (float) Math.max(2.0, params.dir().y);
        SerpentBody body = body(level);
        if (body != null) {
            thick = Math.max(1.0f, body.radiusAt(0.9f));
        }
        // Ribbons exist only in sweep mode; the null checks below rely on both being null in crush
        // mode.
        fire = crush ? null : Ribbon.create(22);
        if (fire != null) { // flame ribbon along the tip
            fire.look(thick * 1.3f, 12.0f, 1.35f, 0.45f, 2.0f, 0)
                    .texture(MeshTex.FLAME_RIBBON, 0.22f);
        }
        bolt = crush ? null : Ribbon.create(22);
        if (bolt != null) { // lightning ribbon just behind the tip
            bolt.look(thick * 0.6f, 10.0f, 1.4f, 0.6f, 2.4f, 1)
                    .texture(MeshTex.CRACKLE, 0.3f);
        }
    }

    @Nullable
    private SerpentBody body(ClientLevel level) {
        // Goes from caster entity to dragon shell to body; a miss at any step yields null.
        Entity e = caster(level);
        SeiryuDragonEntity shell = e == null ? null : DragonRenderer.shellOf(e);
        return shell == null ? null : shell.body();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (crush) {
            tickCrush(level);
        } else {
            tickSweep(level);
        }
    }

    /** Sweep: sample the tail points from the body while the whip action runs. */
    private void tickSweep(ClientLevel level) {
        SerpentBody body = body(level);
        // Ends when the body can no longer be resolved or 16 ticks after the active phase.
        if (body == null || age > ticks + 16) {
            finish();
            return;
        }
        // Sampling runs only while the body's action() is 1 and the active phase lasts; otherwise
        // the last positions stay and render() fades the ribbons.
        boolean swinging = body.action() == 1 && age <= ticks;
        if (!swinging) {
            return; // the ribbons are no longer fed and fade out
        }
        float t = VfxClock.time();
        // Tip and behind-tip are taken at 97% and 86% of the body length, measured from neck.
        body.point(body.neck + body.length * AT[0], 1.0f, p);
        body.point(body.neck + body.length * AT[1], 1.0f, q);
        hx = p[0];
        hy = p[1];
        hz = p[2];
        kx = q[0];
        ky = q[1];
        kz = q[2];
        if (fire != null) {
            fire.push(hx, hy, hz, t);
        }
        if (bolt != null) {
            // The lightning ribbon is raised by half the thickness, the same offset render() uses
            // for its head.
            bolt.push(kx, ky + thick * 0.5, kz, t);
        }
        if (random.nextFloat() < 0.7f) {
            // About 70% of ticks spawn a short bolt from above the behind-tip to a jittered point
            // above the tip; seed + age * 37 gives each tick its own seed.
            BoltStrike.between(new Vec3(kx, ky + thick, kz),
                            new Vec3(hx + spread(1), hy + thick * 0.8, hz + spread(1)),
                            seed + age * 37L)
                    .width(0.3f).life(3).forks(2).rough(0.2f).endGlow(1.0f).spawn();
        }
        for (int i = 0; i < VfxSettings.count(4.0f); i++) {
            VfxParticles.emit(i % 2 == 0 ? VfxPresets.SPARK : VfxPresets.THUNDER_SPARK,
                    hx + spread(thick), hy + spread(thick), hz + spread(thick),
                    spread(0.4), random.nextDouble() * 0.3, spread(0.4));
        }
        VfxParticles.emit(VfxPresets.FIRE_PUFF, hx, hy, hz, spread(0.1), 0.05, spread(0.1))
                .size(2.6f * thick / 2.0f);
        // ground() gives NaN when nothing is found in range, so dust and the later ground wave
        // need a hit and the tip less than 12 blocks above it.
        double g = VfxWorld.ground(level, hx, hy, hz, 14); // dust when the tip is near the ground
        if (!Double.isNaN(g) && hy - g < 12) {
            int dust = shade(VfxWorld.groundColour(level, hx, g - 0.5, hz));
            for (int i = 0; i < VfxSettings.count(5.0f); i++) {
                VfxParticles.emit(VfxPresets.DUST, hx + spread(3), g + 0.4, hz + spread(3),
                        spread(0.3), 0.1, spread(0.3)).tint(dust).size(2.2f);
            }
        }
        // Reached only when ticks is at least 10, because non-swinging ticks return earlier.
        if (age == 10) { // the strike point
            Impact.at(level, new Vec3(hx, hy, hz), seed ^ 0x3eL).caster(caster(level))
                    .flash(1.8f).glow(0xFF7A1A).sparks(40, 0.8f).embers(24)
                    .trauma(0.45f, 0.08f, 3.0f).lens(0.3f).play();
            if (!Double.isNaN(g) && hy - g < 12) {
                GroundWave.at(hx, g, hz, 7.0f, 12).strength(1.3f)
                        .dust(20, shade(VfxWorld.groundColour(level, hx, g - 0.5, hz)),
                                0.5f, 0.45f, 1.2f, seed ^ 0x3fL).spawn();
            }
        }
    }

    /** Crush: lightning arcs around the coil, then a final burst. */
    private void tickCrush(ClientLevel level) {
        if (age > ticks + 20) {
            finish();
            return;
        }
        Entity e = caster(level);
        // Floor is searched from one block above the centre; with no hit the centre's own y is
        // used.
        double gy = VfxWorld.ground(level, centre.x, centre.y + 1, centre.z, 6);
        double floor = Double.isNaN(gy) ? centre.y : gy;
        if (age <= ticks) { // arcs around the coil
            // Three tries per tick, each 80% likely, for an arc between two points on a circle of
            // radius coil + 1.2, 0.6 to 1.8 radians apart and 0.5 to 4.5 blocks above the floor.
            for (int k = 0; k < 3; k++) {
                if (random.nextFloat() < 0.8f) {
                    double a = random.nextDouble() * Mth.TWO_PI, b = a + 0.6 + random.nextDouble() * 1.2;
                    double r = coil + 1.2;
                    Vec3 from = new Vec3(centre.x + Math.cos(a) * r, floor + 0.5 + random.nextDouble() * 4,
                            centre.z + Math.sin(a) * r);
                    Vec3 to = new Vec3(centre.x + Math.cos(b) * r, floor + 0.5 + random.nextDouble() * 4,
                            centre.z + Math.sin(b) * r);
                    BoltStrike.between(from, to, seed + age * 97L + k).width(0.42f).life(4).forks(3)
                            .rough(0.2f).endGlow(1.2f).spawn();
                }
            }
            VfxParticles.emit(VfxPresets.GLOW, centre.x, floor + 2, centre.z, 0, 0, 0)
                    .size(coil * 5.0f).tint(0xB66CFF).alpha(0.6f);
            // Arc bursts fire at ages 1, 13, 25 and so on, and impacts with a ground wave fire at
            // ages 5, 15, 25.
            if (age % 12 == 1) {
                ArcBurst.at(new Vec3(centre.x, floor + 1.5, centre.z), seed + age)
                        .arcs(3).radius(coil + 1.5f, coil + 2.2f).life(12).spin(0.6f).arc(4.08407f)
                        .look(MeshTex.CRACKLE, 1, 0.35f, 1.35f, 2.6f).tilt(0, 0.5f).spawn();
            }
            if (age % 10 == 5) {
                Impact.at(level, new Vec3(centre.x, floor + 2, centre.z), seed + age).caster(e)
                        .thunder().flash(1.2f).glow(0xB66CFF).sparks(26, 0.6f).embers(14)
                        .trauma(0.2f, 0.1f, 1.6f).play();
                GroundWave.at(centre.x, floor, centre.z, coil + 3, 10).strength(1.0f)
                        .dust(14, shade(VfxWorld.groundColour(level, centre.x, floor - 0.5, centre.z)),
                                0.6f, 0.35f, 1.0f, seed + age).spawn();
            }
        } else if (age == ticks + 1) { // final release: upward bolt and impact
            Vec3 c = new Vec3(centre.x, floor + 1.0, centre.z);
            BoltStrike.between(c, c.add(spread(2), 16.0, spread(2)), seed ^ 0x71L)
                    .width(0.8f).life(9).forks(4).rough(0.1f).endGlow(0.0f).spawn();
            Impact.at(level, c, seed ^ 0x72L).caster(e).thunder().flash(2.0f).glow(0xB66CFF)
                    .wave(coil + 5, 14, 0xB66CFF).dust(24).sparks(50, 0.8f).embers(30)
                    .smoke(10, 0x1A1030, 1.6f).debris(10, 0.3f).decal(coil + 2)
                    .trauma(0.5f, 0.08f, 3.0f).lens(0.35f).play();
            // The field-of-view punch scales with exposure() and is skipped when that is zero or
            // less.
            float ex = exposure();
            if (ex > 0.0f) {
                CameraDirector.fovPunch(0.06f * ex);
            }
        }
    }

    @Override
    public void render(VfxFrame f) {
        // Crush visuals are separate spawned effects, so this pass has nothing to draw.
        if (crush) {
            return;
        }
        // After the active phase the ribbons fade over 8 ticks: age ticks + 4 at partial 0 gives
        // 0.5, and from ticks + 8 it is 0.
        float fade = age <= ticks ? 1.0f : Math.max(0.0f, 1.0f - (age - ticks + f.partial) / 8f);
        if (fire != null) {
            fire.render(f, hx, hy, hz, fade);
        }
        if (bolt != null) {
            bolt.render(f, kx, ky + thick * 0.5, kz, fade);
        }
    }

    @Override
    public void removed() {
        // Both ribbons are released here; in crush mode neither exists.
        if (fire != null) {
            fire.release();
        }
        if (bolt != null) {
            bolt.release();
        }
    }

    @Override
    public double x() {
        // Crush reports the fixed centre; sweep reports the last sampled tip.
        return crush ? centre.x : hx;
    }

    @Override
    public double y() {
        return crush ? centre.y : hy;
    }

    @Override
    public double z() {
        return crush ? centre.z : hz;
    }

    @Override
    public double cullDistance() {
        return 192;
    }
}
