/*
 * A QuakeCinematic with two phases. When grab is set, construction fires a burst: twisted rings at
 * each fist, a large ring ahead of the chest, a wide ring at the warp point, and shake, chromatic
 * and flash. Until tremor is called, tick only grades colour for a local viewer and finishes after
 * age 60, and render draws nothing. tremor switches to the second phase, where each tick spawns
 * timed ground waves, side rings and dust around the epicentre. Each tick also re-rolls ten haze
 * points that render draws as distortion quads, and the cinematic finishes ten ticks past
 * duration.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ShimaCinematic extends QuakeCinematic {

    /**
     * The centre of the warp ring, whose radius runs to warpRadius·1.4, with warpRadius at least
     * 3.
     */
    private final Vec3 warp;
    /**
     * On a grab this is params.dir normalised and reversed; otherwise, or when dir is near zero,
     * it is +Z.
     */
    private final Vec3 facing;
    private final float warpRadius;

    /**
     * -1 means no tremor yet. tick, render and x/y/z all branch on it.
     */
    private int tremorAge = -1;
    private Vec3 epicentre = Vec3.ZERO;
    private float radius;
    private int duration;
    private int interval = 10;

    /**
     * Haze positions and sizes, rewritten whole on each tremor tick and read by render.
     */
    private static final int HAZE = 10;
    private final double[] hx = new double[HAZE];
    private final double[] hy = new double[HAZE];
    private final double[] hz = new double[HAZE];
    private final float[] hs = new float[HAZE];

    public ShimaCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params, boolean grab) {
        super(level, anchor, params);
        this.warp = params.pos();
        Vec3 d = params.dir();
        this.facing = grab && d.lengthSqr() > 1.0e-6 ? d.normalize().scale(-1) : new Vec3(0, 0, 1);
        this.warpRadius = Math.max(3.0f, params.power());
        if (grab) grab(level);
    }

    /**
     * For side -1 and +1, the fist point is the caster's fist pushed 0.4 along facing. Without a
     * caster it is 0.8 ahead of chest height, which is 60% of height. One ring faces forward and
     * one points outward from the chest, twisting opposite ways per side.
     */
    private void grab(ClientLevel level) {
        Entity e = caster(level);
        Vec3 chest = new Vec3(x, y + height * 0.6, z);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 f = e != null
                ? fist(e, 1.0f, side).add(facing.scale(0.4))
                : chest.add(facing.scale(0.8));
            Vec3 out = f.subtract(chest).normalize();
            ShockRing.at(f, facing).radius(0.30f, 2.2f).life(16).strength(1.5f).band(0.45f)
                .twist(side * 1.3f).rim(0.0f, 0xEAF6FF).spawn();
            ShockRing.at(f, out).radius(0.20f, 1.4f).life(10).strength(1.1f).band(0.50f)
                .twist(-side * 0.9f).rim(0.0f, 0xEAF6FF).spawn();
        }
        // Centred 4.5 ahead of the chest and one block up.
        Vec3 front = chest.add(facing.scale(4.5)).add(0, 1.0, 0);
        ShockRing.at(front, facing).radius(1.0f, 7.0f).life(24).strength(1.4f).band(0.35f)
            .twist(1.25f).rim(0.12f, 0xEAF6FF).spawn();
        ShockRing.at(front, facing).radius(0.6f, 4.5f).life(18).strength(1.1f).band(0.4f)
            .twist(-1.1f).rim(0.0f, 0xEAF6FF).spawn();
        ShockRing.at(warp, facing).radius(2.0f, warpRadius * 1.4f).life(34).strength(1.2f).band(0.4f)
            .twist(0.8f).rim(0.08f, 0xEAF6FF).spawn();

        float ex = exposure(chest);
        if (ex > 0) {
            // A first-person caster gets chromatic and flash at 0.6 strength.
            float soft = firstPersonCaster() ? 0.6f : 1.0f;
            CameraDirector.shake(0.4f * ex, 0.05f, 2.5f, 2.5f);
            VfxPost.chromatic(0.35f * ex * soft);
            VfxPost.flash(0xEAF6FF, 0.12f * ex * soft);
        }
    }

    /**
     * Starts or restarts the tremor with clamped inputs. tremor(at, 2, 5, 1) runs a radius-4
     * tremor for 10 ticks, pulsing every 2.
     */
    public void tremor(Vec3 at, float r, int ticks, int every) {
        this.tremorAge = 0;
        this.epicentre = at;
        this.radius = Math.max(4.0f, r);
        this.duration = Math.max(10, ticks);
        this.interval = Math.max(2, every);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        float ex = exposure(new Vec3(x, y + 1.0, z));
        // Pre-tremor phase.
        if (tremorAge < 0) {
            if (local() && ex > 0) VfxPost.grade(0xC8D8E8, 0.25f * ex);
            if (age > 60) finish();
            return;
        }

        tremorAge++;
        // After duration, pulses and side rings stop but dust and haze continue for 10 more ticks.
        if (tremorAge > duration + 10) {
            finish();
            return;
        }

        double gy = VfxWorld.ground(level, epicentre.x, epicentre.y + 1.0, epicentre.z, 6);
        double fy = Double.isNaN(gy) ? epicentre.y : gy;
        // Holds at 1 until 18 ticks before the end, then drops. With duration 40, tick 22 gives
        // 1.0, tick 40 gives 0.1, and in the tail it goes negative.
        float fade = Math.min(1.0f, (duration - tremorAge) / 20.0f + 0.10f);

        // Pulses fire on ticks 1, 1+interval and so on before duration, so interval 10 gives 1,
        // 11, 21. The seed shifts by tremorAge so each pulse's dust differs.
        if (tremorAge % interval == 1 && tremorAge < duration) {
            int dust = QuakeCinematic.dust(level, epicentre.x, fy - 0.5, epicentre.z);
            GroundWave.at(epicentre.x, fy, epicentre.z, radius, 18).strength(1.2f)
                .ring(0xEAF6FF, 0.18f)
                .dust(26, dust, 0.15f, 0.6f, 1.4f, seed + tremorAge).spawn();
            ShockRing.at(new Vec3(epicentre.x, fy + 1.6, epicentre.z), new Vec3(0, 1, 0))
                .radius(2.0f, radius).life(18).strength(0.9f).band(0.12f).rim(0.08f, 0xEAF6FF).spawn();
        }

        // On ticks 2, 6, 10… a ring appears 3 to 0.8·radius from the epicentre and 1.5–6.5 above
        // the ground, facing outward. Because radius is clamped to at least 4, that range is never
        // empty.
        if (tremorAge % 4 == 2 && tremorAge < duration) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double d = 3.0 + random.nextDouble() * (radius * 0.8 - 3.0);
            Vec3 p = new Vec3(epicentre.x + Math.cos(a) * d, fy + 1.5 + random.nextDouble() * 5.0,
                epicentre.z + Math.sin(a) * d);
            Vec3 n = new Vec3(Math.cos(a), 0, Math.sin(a));
            ShockRing.at(p, n).radius(0.4f, 2.5f + random.nextFloat() * 2.0f).life(12).strength(1.2f)
                .band(0.45f).twist((random.nextFloat() - 0.5f) * 2.0f).rim(0.0f, 0xEAF6FF).spawn();
        }

        // The dust rate scales with fade, so it thins out toward the end.
        for (int i = 0; i < VfxSettings.count(3.0f * fade); i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double d = random.nextDouble() * radius;
            double px = epicentre.x + Math.cos(a) * d;
            double pz = epicentre.z + Math.sin(a) * d;
            VfxParticles.emit(VfxPresets.DUST, px, fy + 0.2, pz,
                spread(0.03), 0.04 + random.nextDouble() * 0.04, spread(0.03))
                .tint(VfxWorld.shade(0x9A9088, VfxWorld.light(level, px, fy + 1.0, pz))).size(1.6f);
        }

        for (int k = 0; k < HAZE; k++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            double d = random.nextDouble() * radius;
            hx[k] = epicentre.x + Math.cos(a) * d;
            hy[k] = fy + 0.8 + random.nextDouble() * 4.0;
            hz[k] = epicentre.z + Math.sin(a) * d;
            hs[k] = 2.5f + random.nextFloat() * 3.0f;
        }
    }

    @Override
    public void render(VfxFrame f) {
        if (tremorAge < 0) return;
        BufferBuilder d = f.distortion();
        if (d == null) return;
        // Fades in over the first 6 ticks and multiplies that by the tick fade, so tick 3 of 40
        // draws at 0.5.
        float fade = Math.min(1.0f, (duration - tremorAge) / 20.0f + 0.10f)
            * Math.min(1.0f, tremorAge / 6.0f);
        VfxSprites.Sprite glow = VfxSprites.GLOW;
        for (int k = 0; k < HAZE; k++) {
            // Each quad's phase is offset by k·0.19 and drifts with frame time.
            MeshWriter.distortQuad(d, f.rx(hx[k]), f.ry(hy[k]), f.rz(hz[k]), hs[k], 0.7f * fade, 1, false,
                f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                glow.u0(), glow.v0(), glow.u1(), glow.v1(), k * 0.19f + f.time * 0.012f, 0.5f);
        }
    }

    @Override
    public double x() {
        // During a tremor the anchor is the epicentre rather than the caster.
        return tremorAge >= 0 ? epicentre.x : x;
    }

    @Override
    public double y() {
        // Two blocks above the epicentre during a tremor, otherwise one block above the caster.
        return tremorAge >= 0 ? epicentre.y + 2.0 : y + 1.0;
    }

    @Override
    public double z() {
        return tremorAge >= 0 ? epicentre.z : z;
    }

    @Override
    public double cullDistance() {
        return 160.0;
    }
}
