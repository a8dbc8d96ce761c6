/*
 * Draws a storm cloud that trails its caster on the client. Each tick eases a centre toward the
 * caster and, while the cloud is active, scatters swirling particles, sometimes moves the flash
 * point and plays thunder. The two render passes draw a tinted disc and a short flare from that
 * state. Both scale by cover(), which fades in over 16 ticks and out over 40 ticks from the end
 * tick: duration, or the tick stop() recorded.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A dark storm cloud that follows the caster, spawning cloud particles,
 * random lightning flashes and thunder, drawn as a fading disc of rings.
 *
 * <p>{@link #stop()} starts the fade-out early; otherwise the cloud fades
 * after {@code duration} ticks and then calls {@link VfxEffect#finish()}.</p>
 */
public class StormCloudEffect extends VfxEffect {

    private static final int SEGMENTS = 28;
    private static final int RINGS = 4;

    // ---- attach / authored ----
    private final int casterId;
    private final float radius;
    private final int duration;
    /**
     * Height of the cloud above the caster's feet, fixed at construction and kept while following.
     */
    private final double up;

    // ---- scripted lifecycle (caller-owned) ----
    private int stoppedAt = -1;

    // ---- motion (smoothed, previous-tick for lerp) ----
    private double cx, cz, cy;
    /**
     * Centre as of the previous tick, so rendering can interpolate with partialTick.
     */
    private double pcx, pcz, pcy;

    // ---- the caged flicker ----
    private int flashAge = 100;
    /**
     * World x/z of the current flash; flashAge starts at 100 so nothing flares before the first
     * flash.
     */
    private double fx, fz;

    public StormCloudEffect(Entity caster, Vec3 cloud, float radius, int duration) {
        this.casterId = caster.getId();
        this.radius = radius;
        this.duration = duration;
        this.up = cloud.y - caster.getY();
        cx = pcx = cloud.x;
        cz = pcz = cloud.z;
        cy = pcy = cloud.y;
    }

    public int casterId() {
        return casterId;
    }

    /** Begins the fade-out from the current age, unless the scheduled fade-out has already begun. */
    public void stop() {
        // Only the first call counts, and clamping to duration means a late call cannot restart a
        // fade that has already begun.
        if (stoppedAt < 0) {
            stoppedAt = Math.min(age, duration);
        }
    }

    /** Flicker the caged flash at a world point. */
    public void flash(Vec3 at) {
        flashAge = 0;
        fx = at.x;
        fz = at.z;
    }

    private float cover(float t) {
        float in = Math.min(1, t / 16f);
        float end = stoppedAt >= 0 ? stoppedAt : duration;
        // With end 100: at t=8 the fade-in is 0.5, at t=120 the fade-out is 1 - 20/40 = 0.5, and
        // from t=140 the product is 0.
        float out = Mth.clamp(1 - (t - end) / 40f, 0, 1);
        return in * out;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        int end = stoppedAt >= 0 ? stoppedAt : duration;
        if (age > end + 45) { // cover fade already out
            finish();
            return;
        }
        pcx = cx;
        pcz = cz;
        pcy = cy;
        flashAge++;

        Entity caster = level.getEntity(casterId);
        if (caster != null && age <= end) { // follow the caster until the fade starts
            // Each tick closes 8% of the horizontal gap (10% vertically), so the cloud lags a
            // moving caster; if the caster is not found it stays put.
            cx += (caster.getX() - cx) * 0.08;
            cz += (caster.getZ() - cz) * 0.08;
            cy += (caster.getY() + up - cy) * 0.1;
        }
        // Particles, flashes and thunder stop 30 ticks before end, ahead of the 40-tick visual
        // fade.
        if (age <= end - 30) {
            // denser while the cloud is forming
            int n = Fx.count(age < 16 ? 6 : 3);
            for (int i = 0; i < n; i++) {
                float a = Fx.random().nextFloat() * Mth.TWO_PI;
                // The square root spreads points evenly over the disc's area, and the velocity
                // (-sin a, cos a) is tangent to the circle, so particles drift around the centre.
                double r = radius * 1.1 * Math.sqrt(Fx.random().nextFloat());
                double px = cx + Mth.cos(a) * r, pz = cz + Mth.sin(a) * r;
                Fx.spawnFar(SeiryuParticles.STORM_CLOUD.get(), px, cy + Fx.spread(1.6),
                        pz, -Mth.sin(a) * 0.04, 0, Mth.cos(a) * 0.04);
            }
            // About one tick in fourteen moves the flash to a random point near the centre.
            if (Fx.random().nextInt(14) == 0) {
                flashAge = 0;
                fx = cx + Fx.spread(radius);
                fz = cz + Fx.spread(radius);
            }
            // Thunder plays at ages 12, 47, 82 and so on.
            if (age % 35 == 12) {
                SoundDesign.layerOnly(new Vec3(cx, cy, cz), DFSounds.LAYER_THUNDER,
                        0.7f, 0.55f + Fx.random().nextFloat() * 0.2f);
            }
        }
    }

    @Override
    public void renderShell(VfxContext ctx) {
        float t = age + ctx.partialTick;
        float cover = cover(t);
        if (cover <= 0.01f) {
            return;
        }
        // The disc sits 1.4 blocks below the cloud centre.
        float x = ctx.rx(Mth.lerp(ctx.partialTick, pcx, cx));
        float y = ctx.ry(Mth.lerp(ctx.partialTick, pcy, cy) - 1.4);
        float z = ctx.rz(Mth.lerp(ctx.partialTick, pcz, cz));

        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        float turn = t * 0.004f;
        for (int ring = 0; ring < RINGS; ring++) {
            // Four rings each span a quarter of 1.15 × radius; alpha falls from cover × 120 at the
            // centre to 0 at the rim, so at full cover ring 0 runs 120 to 90 and ring 3 runs 30 to
            // 0. Each segment adds one four-vertex quad, slowly turned by turn.
            float r0 = radius * 1.15f * ring / RINGS;
            float r1 = radius * 1.15f * (ring + 1) / RINGS;
            int a0 = (int) (cover * 120 * (1 - ring / (float) RINGS));
            int a1 = (int) (cover * 120 * (1 - (ring + 1) / (float) RINGS));
            for (int i = 0; i < SEGMENTS; i++) {
                float b0 = turn + Mth.TWO_PI * i / SEGMENTS;
                float b1 = turn + Mth.TWO_PI * (i + 1) / SEGMENTS;
                float c0 = Mth.cos(b0), s0 = Mth.sin(b0);
                float c1 = Mth.cos(b1), s1 = Mth.sin(b1);
                vc.addVertex(m, x + c0 * r0, y, z + s0 * r0).setColor(34, 38, 51, a0);
                vc.addVertex(m, x + c0 * r1, y, z + s0 * r1).setColor(34, 38, 51, a1);
                vc.addVertex(m, x + c1 * r1, y, z + s1 * r1).setColor(34, 38, 51, a1);
                vc.addVertex(m, x + c1 * r0, y, z + s1 * r0).setColor(34, 38, 51, a0);
            }
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        if (flashAge > 5) {
            return;
        }
        // The flash lasts six ticks: flashAge 3 at partial 0 gives f = 0.5.
        float f = 1f - (flashAge + ctx.partialTick) / 6f;
        float cover = cover(age + ctx.partialTick);
        if (f <= 0 || cover <= 0.01f) {
            return;
        }
        float y = ctx.ry(Mth.lerp(ctx.partialTick, pcy, cy) - 0.5);
        SeiryuDraw.flare(ctx, ctx.rx(fx), y, ctx.rz(fz), radius * 0.5f,
                0xFFFFFF, 0xB66CFF, 0.5f * f * cover);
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

    @Override
    public double cullDistance() {
        return 256;
    }
}
