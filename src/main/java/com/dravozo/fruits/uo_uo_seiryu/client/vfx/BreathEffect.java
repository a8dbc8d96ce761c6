/*
 * Client-side fire breath that is either a beam or a short puff: a positive duration selects the
 * beam, which tracks a living caster, grows until blocks stop it and then retracts. Otherwise a
 * fixed-length puff is revealed over four ticks and fades out. The constructor fixes the mode,
 * width and initial origin and unit direction. Each tick, beam mode re-aims from the caster's
 * mouth, updates length and prevLength, and scatters flame and ember particles along the visible
 * part. renderTextured draws layered textured beams and end flares from that same shared state,
 * interpolating length by partial tick.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.uo_uo_seiryu.DragonHead;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class BreathEffect extends VfxEffect {
    private static final ResourceLocation BEAM = DravoZo.id("textures/misc/uo_uo_seiryu/breath_beam.png");
    private final int casterId;
    private final int duration;
    private final boolean beam;
    private final boolean dragon;
    private final float maxLength;
    private final float width;
    private final long seed;
    /**
     * Origin and unit direction; in beam mode both are overwritten every tick from the caster.
     */
    private double ox, oy, oz;
    private float dx, dy, dz;
    private float length;
    /**
     * Length before the latest tick, so front() can interpolate smoothly between ticks.
     */
    private float prevLength;

    public BreathEffect(@Nullable Entity caster, Vec3 mouth, Vec3 dir, float length, int duration, long seed) {
        this.casterId = caster == null ? -1 : caster.getId();
        this.duration = duration;
        // A duration of zero or less gives the puff, whose lifetime is fixed at 12 ticks.
        this.beam = duration > 0;
        this.dragon = caster instanceof Player pl && UoUoSeiryu.isIn(pl, "dragon");
        this.maxLength = length;
        // A puff widens with its length; for example, length 10 gives 0.45 + 0.3 = 0.75.
        this.width = beam ? (dragon ? 1.5f : 0.7f) : 0.45f + length * 0.03f;
        this.seed = seed;
        this.ox = mouth.x;
        this.oy = mouth.y;
        this.oz = mouth.z;
        Vec3 d = dir.normalize();
        this.dx = (float) d.x;
        this.dy = (float) d.y;
        this.dz = (float) d.z;
        // A beam starts at zero and grows in tick. A puff stores its full length at once, but
        // front() still reveals it over four ticks.
        this.length = beam ? 0f : length;
        this.prevLength = this.length;
    }

    /**
     * Outside dragon form the mouth sits 0.45 × scale ahead of the eyes along the view and 0.12 ×
     * scale below them.
     */
    public static Vec3 mouth(Entity e, float partialTick) {
        if (e instanceof Player pl && UoUoSeiryu.isIn(pl, "dragon")) {
            return DragonHead.mouth(e, partialTick);
        }
        double fwd = 0.45 * (e instanceof Player pl ? pl.getScale() : 1.0f);
        Vec3 look = e.getViewVector(partialTick);
        float s = e instanceof Player pl ? pl.getScale() : 1.0f;
        return e.getEyePosition(partialTick).add(look.scale(fwd)).add(0, -0.12 * s, 0);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The six extra beam ticks cover retraction and match alpha's six-tick fade; the puff's 12
        // ticks match its 5 + 7 tick fade.
        int life = beam ? duration + 6 : 12;
        if (age > life) { finish(); return; }
        prevLength = length;
        if (beam) {
            Entity ent = level.getEntity(casterId);
            // A beam depends on its caster, so a missing or dead caster ends the effect.
            if (ent == null || !ent.isAlive()) { finish(); return; }
            Vec3 m = mouth(ent, 1f);
            Vec3 look = DragonHead.aim(level, ent, m, maxLength, 1f);
            ox = m.x; oy = m.y; oz = m.z;
            dx = (float) look.x; dy = (float) look.y; dz = (float) look.z;
            if (age <= duration) {
                Vec3 to = m.add(look.scale(maxLength));
                BlockHitResult hit = PhysicsWorld.clip(level, new ClipContext(m, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, ent));
                float target = hit.getType() == HitResult.Type.MISS
                        ? maxLength : (float) m.distanceTo(hit.getLocation());
                // Growth is capped at a third of maxLength per tick and never passes the clip
                // distance. For example, with maxLength 12 and no hit, the length goes 4, 8, 12.
                length = Math.min(target, length + maxLength / 3f);
                // Impact particles only appear once the front has actually reached the hit point.
                if (hit.getType() != HitResult.Type.MISS && length >= target - 0.01f) {
                    impactParticles(level, hit.getLocation());
                }
            } else {
                // Past its duration the beam shrinks a fifth of maxLength per tick, so it reaches
                // zero within five of the six tail ticks.
                length = Math.max(0, length - maxLength / 5f);
            }
        }
        int n = Fx.count(beam ? (dragon ? 10 : 6) : 8);
        float front = beam ? length : maxLength * Math.min(1f, age / 4f);
        // In first person, particles skip the first 2.5 blocks (or the whole front if it is
        // shorter), keeping them out of the camera.
        float skip = firstPerson(level) ? Math.min(front, 2.5f) : 0f;
        for (int i = 0; i < n; i++) {
            float t = skip + Fx.random().nextFloat() * (front - skip);
            // A puff widens along its length, from 0.35 × width at the mouth to full width at
            // maxLength. Math.max keeps very short lengths from inflating the ratio.
            double w = width * (beam ? 0.8 : 0.35 + 0.65 * t / Math.max(1f, maxLength));
            Fx.spawn(i % 3 == 0 ? SeiryuParticles.EMBER.get() : SeiryuParticles.FLAME.get(),
                    ox + dx * t + Fx.spread(w), oy + dy * t + Fx.spread(w), oz + dz * t + Fx.spread(w),
                    dx * 0.08 + Fx.spread(0.04), dy * 0.08 + 0.03, dz * 0.08 + Fx.spread(0.04));
        }
    }

    private boolean firstPerson(ClientLevel level) {
        return ClientFxUtil.firstPersonCaster(level.getEntity(casterId));
    }

    private void impactParticles(ClientLevel level, Vec3 at) {
        // Sampling just below the hit point lets a hit on a fluid surface find the fluid block.
        BlockPos bp = BlockPos.containing(at.x, at.y - 0.05, at.z);
        // On fluid, cloud particles replace the flames and smoke, and the method returns early.
        if (!level.getFluidState(bp).isEmpty()) {
            for (int i = 0; i < Fx.count(dragon ? 5 : 2); i++) {
                Fx.spawn(SeiryuParticles.CLOUD.get(),
                        at.x + Fx.spread(width), at.y + 0.2, at.z + Fx.spread(width),
                        Fx.spread(0.05), 0.12, Fx.spread(0.05));
            }
            return;
        }
        int n = Fx.count(dragon ? 6 : 3);
        for (int i = 0; i < n; i++) {
            Fx.spawn(SeiryuParticles.FLAME.get(),
                    at.x + Fx.spread(0.6), at.y + 0.1, at.z + Fx.spread(0.6),
                    Fx.spread(0.12), 0.08, Fx.spread(0.12));
        }
        if (Fx.random().nextFloat() < 0.4f) {
            Fx.spawn(ParticleTypes.LARGE_SMOKE,
                    at.x + Fx.spread(0.5), at.y + 0.2, at.z + Fx.spread(0.5),
                    0.0, 0.05, 0.0);
        }
    }

    private float alpha(float pt) {
        float t = age + pt;
        // A beam stays opaque until its duration, then fades linearly over six ticks. A puff stays
        // opaque for five ticks, then fades over seven.
        if (beam) return t < duration ? 1f : Math.max(0f, 1f - (t - duration) / 6f);
        return t < 5f ? 1f : Math.max(0f, 1f - (t - 5f) / 7f);
    }

    private float front(float pt) {
        if (beam) return Mth.lerp(pt, prevLength, length);
        return maxLength * Math.min(1f, (age + pt) / 4f);
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        float alpha = alpha(ctx.partialTick);
        float len = front(ctx.partialTick);
        // Nothing is drawn when it is nearly invisible or shorter than 0.05.
        if (alpha <= 0.01f || len < 0.05f) return;

        float ax = ctx.rx(ox), ay = ctx.ry(oy), az = ctx.rz(oz);
        float bx = ax + dx * len, by = ay + dy * len, bz = az + dz * len;
        // Java's % keeps the sign, so scroll stays within (-1, 0] as time grows.
        float scroll = -(ctx.time * (beam ? 0.35f : 0.25f)) % 1f;
        // The texture repeats once per four widths of length, so the tile size stays constant as
        // the beam grows.
        float repeat = len / (width * 4f);
        float pulse = dragon ? 1f + 0.25f * Mth.sin(ctx.time * 0.9f) : 1f;
        // In dragon form the width ramps from 1× to 1.7× over the first 20 ticks of age.
        float ramp = dragon ? 1f + 0.7f * Mth.clamp((age + ctx.partialTick) / 20f, 0f, 1f) : 1f;
        float startW = (beam ? width * 0.45f : 0.12f) * ramp;
        float endW = (beam ? width * pulse : width) * ramp;
        float near = ctx.proximity(ox, oy, oz, 1.2f, 4.0f, 0.15f);

        VertexConsumer vc = ctx.buffers.getBuffer(VfxRenderTypes.glowTextured(BEAM));
        // Layers go from outside in: an optional wide, dim dragon layer, then an orange middle,
        // then a narrow white core, each scrolling at its own rate.
        if (dragon) {
            SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz,
                    startW * 2.6f, endW * 2.8f, scroll * 0.6f, repeat * 0.5f, 0xD6431A, alpha * 0.35f * near);
        }
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz,
                startW * 1.6f, endW * 1.6f, scroll, repeat, 0xFF8A3A, alpha * 0.7f * near);
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz,
                startW * 0.6f, endW * 0.55f, scroll * 1.7f, repeat, 0xFFFFFF, alpha * near);

        SeiryuDraw.flare(ctx, ax, ay, az, width * (beam ? 1.2f : 0.8f), 0xFFFBE0, 0xFFB72E, alpha * near);
        if (len > 0.5f) {
            // The low 16 bits of seed map to a phase from 0 to 2π, so separate effects flicker out
            // of step; flicker ranges from 0.7 to 1.0.
            float flicker = 0.85f + 0.15f * Mth.sin(ctx.time * 3.1f + (seed & 0xFFFF) * ((float) Math.PI * 2f / 65536f));
            float fnear = ctx.proximity(ox + dx * len, oy + dy * len, oz + dz * len, 1.5f, 5.0f, 0.2f);
            SeiryuDraw.flare(ctx, bx, by, bz, width * (beam ? 2.2f : 1.4f) * flicker, 0xFFFBE0, 0xD6431A, alpha * 0.9f * fnear);
        }

    }

    /**
     * The reported position is the beam midpoint, using the un-interpolated length.
     */
    @Override public double x() { return ox + dx * length * 0.5; }
    @Override public double y() { return oy + dy * length * 0.5; }
    @Override public double z() { return oz + dz * length * 0.5; }
    @Override public double cullDistance() { return 160.0; }
}
