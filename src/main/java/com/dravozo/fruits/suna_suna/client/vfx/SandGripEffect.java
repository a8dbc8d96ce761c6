/*
 * Draws sand binding a victim entity: spiral ribbons around its body, a sand arm back to the
 * caster's hand, and tumbling lumps. Each tick it tracks the victim's position and, while holding,
 * emits a grain stream toward the hand and flakes off the body. Losing the victim, or a call to
 * release(), starts a 6-tick fade. The effect finishes after that fade, when the caster is
 * removed, or past maxAge. renderTextured uses one close factor to scale every shape, fading it in
 * over the first 6 ticks and out after release. The loop sound runs only while the effect is
 * neither done nor released.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Sands / Encierro — sand ribbons binding the victim, with a sand arm back to the
 * caster's hand. */
public class SandGripEffect extends VfxEffect {
    /** Number of spiral ribbons around the victim. */
    private static final int RIBBONS = 4;
    /**
     * Points per spiral ribbon, which also sizes the scratch arrays. The arm reuses their first
     * ARM slots, so ARM must not exceed this.
     */
    private static final int STEPS = 22;
    /** Points on the arm's sand strip. */
    private static final int ARM = 8;

    public final long seed;
    private final Entity caster;
    private final int victimId;
    private final int maxAge;
    /** Age at which the grip was released, or -1 while holding. */
    private int releasedAt = -1;
    /**
     * Reported through x()/y()/z(). It starts at the caster, then follows the victim each tick
     * while the victim is alive.
     */
    private double x, y, z;

    /**
     * Scratch buffers refilled for every ribbon and the arm, then passed to SandArt.ribbon with a
     * point count, so no arrays are allocated per frame.
     */
    private final Vec3[] path = new Vec3[STEPS];
    private final Vec3[] across = new Vec3[STEPS];
    private final float[] widths = new float[STEPS];
    private final float[] alphas = new float[STEPS];

    public SandGripEffect(Entity caster, int victimId, int maxTicks, long seed) {
        this.caster = caster;
        this.victimId = victimId;
        // Lingers 20 ticks past the given length.
        this.maxAge = maxTicks + 20;
        this.seed = seed;
        this.x = caster.getX();
        this.y = caster.getY();
        this.z = caster.getZ();
        Minecraft.getInstance().getSoundManager().play(
                new LoopSound(SunaSounds.ENCIERRO_DRAIN.get(), caster, caster.position(),
                        0.8F, 0.9F, 0, () -> !isDone() && releasedAt < 0));
    }

    /** Starts the release fade. */
    public void release() {
        // Only the first call records an age, so repeated calls don't restart the fade.
        if (releasedAt < 0) releasedAt = age;
    }

    @Nullable
    private Entity victim(ClientLevel level) {
        Entity e = level.getEntity(victimId);
        // A missing or dead entity counts as no victim.
        return e != null && e.isAlive() ? e : null;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity victim = victim(level);
        // The release fade lasts 6 ticks. Example: releasedAt 30 finishes at age 37.
        if (caster.isRemoved() || age > maxAge
                || releasedAt >= 0 && age - releasedAt > 6) {
            finish();
            return;
        }
        // A lost victim becomes a release, so the effect ends through the same fade path. x/y/z
        // keep the last known position.
        if (victim == null) {
            release();
            return;
        }
        x = victim.getX();
        y = victim.getY();
        z = victim.getZ();
        // During the fade, only the position updates and particle emission stops.
        if (releasedAt >= 0) return;

        RandomSource r = Fx.random();
        // a thin grain stream flowing from the victim to the caster's hand
        Vec3 hand = SandGatherEffect.hand(caster, 1F);
        Vec3 body = victim.getBoundingBox().getCenter();
        // Grains start at random points on the segment from the body centre to the hand. Their
        // velocity, 0.12 of that whole vector, carries them toward the hand.
        int n = Fx.count(4);
        for (int i = 0; i < n; i++) {
            double t = r.nextDouble();
            Vec3 p = body.lerp(hand, t);
            Vec3 v = hand.subtract(body).scale(0.12);
            Fx.spawn(SunaParticles.GRAIN.get(), p.x + Fx.spread(0.12), p.y + Fx.spread(0.12),
                    p.z + Fx.spread(0.12), v.x, v.y + 0.01, v.z);
        }
        // dry flakes crumbling off the victim's body
        int flakes = Fx.count(1.2F);
        for (int i = 0; i < flakes; i++) {
            Fx.spawn(SunaParticles.DRY_FLAKE.get(),
                    victim.getX() + Fx.spread((double) victim.getBbWidth() * 0.6),
                    victim.getY() + r.nextDouble() * victim.getBbHeight(),
                    victim.getZ() + Fx.spread((double) victim.getBbWidth() * 0.6),
                    Fx.spread(0.03), 0.02, Fx.spread(0.03));
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity victim = level == null ? null : victim(level);
        if (victim == null) return;
        float pt = ctx.partialTick;
        float t = age + pt;
        // Ramps from 0 to 1 over the first 6 ticks (t = 3 gives 0.5). After release it falls from
        // 1 to 0 over 6 ticks, including the partial tick.
        float close = releasedAt < 0
                ? Math.min(1F, t / 6F)
                : Math.max(0F, 1F - (age - releasedAt + pt) / 6F);
        // Nearly invisible, so nothing is drawn.
        if (close <= 0.02F) return;

        // Interpolates between the previous and current tick positions so motion stays smooth
        // between ticks.
        double vx = Mth.lerp(pt, victim.xo, victim.getX());
        double vy = Mth.lerp(pt, victim.yo, victim.getY());
        double vz = Mth.lerp(pt, victim.zo, victim.getZ());
        float w = victim.getBbWidth() * 0.5F + 0.3F;
        float h = victim.getBbHeight();
        int light = SandArt.light(vx, vy + h * 0.5, vz);
        Vec3 up = new Vec3(0, 1, 0);

        // the engulfing streams spiralling around the body
        VertexConsumer stream = SandArt.wispy(ctx, SandArt.STREAM);
        for (int k = 0; k < RIBBONS; k++) {
            float offset = k * (float) (Math.PI * 2) / RIBBONS;
            // Even and odd ribbons spin in opposite directions.
            float spin = t * 0.18F * (k % 2 == 0 ? 1 : -1);
            for (int i = 0; i < STEPS; i++) {
                float f = i / (float) (STEPS - 1);
                // Each ribbon winds 1.25 turns from the feet to the head.
                float a = offset + spin + f * (float) (Math.PI * 2) * 1.25F;
                // The radius eases from 1.7w down to w as close rises, so ribbons tighten while
                // fading in and loosen while fading out. The sine wobble scales it by 0.75 to
                // 1.05.
                float r = w * (1.7F - 0.7F * close) * (0.9F + 0.15F * Mth.sin(f * 9F + t * 0.3F + k));
                path[i] = new Vec3(vx + Mth.cos(a) * r, vy + 0.05 + f * h * 0.98,
                        vz + Mth.sin(a) * r);
                across[i] = up;
                widths[i] = 0.3F * close;
                // Alpha tapers at both ends: f·6 reaches 1 at f = 1/6, so the first and last sixth
                // fade.
                alphas[i] = Math.min(1F, Math.min(f, 1F - f) * 6F) * close;
            }
            SandArt.ribbon(ctx, stream, path, across, widths, alphas, STEPS, 0.7F, -t * 0.35F + k,
                    0xFFFFFF, light);
        }

        // the sand arm from the victim to the caster's hand, turned to face the camera
        Vec3 hand = SandGatherEffect.hand(caster, pt);
        Vec3 body = new Vec3(vx, vy + h * 0.55, vz);
        Vec3 along = hand.subtract(body);
        Vec3 look = new Vec3(ctx.camLook.x(), ctx.camLook.y(), ctx.camLook.z());
        // The cross product of the arm direction and the camera look is perpendicular to both, so
        // the strip faces the camera. Looking straight along the arm makes it degenerate, so up is
        // used.
        Vec3 flat = along.cross(look);
        flat = flat.lengthSqr() < 1e-6 ? up : flat.normalize();
        for (int i = 0; i < ARM; i++) {
            float f = i / (float) (ARM - 1);
            // The arm bows upward by up to 0.12 at its midpoint.
            path[i] = body.add(along.scale(f)).add(0, Mth.sin(f * (float) Math.PI) * 0.12F, 0);
            across[i] = flat;
            widths[i] = 0.1F + 0.05F * Mth.sin(f * (float) Math.PI);
            // Endpoints keep a 0.2 alpha floor, and the body of the arm reaches 0.75·close.
            alphas[i] = 0.75F * close * Math.min(1F, Math.min(f, 1F - f) * 5F + 0.2F);
        }
        SandArt.ribbon(ctx, stream, path, across, widths, alphas, ARM, 0.8F, t * 0.6F,
                0xFFFFFF, light);

        // a few lumps tumbling around the body — the sand made solid
        VertexConsumer lumps = SandArt.solid(ctx, SandArt.PACKED);
        // Six lumps orbit at heights from 0.2h to 0.8h in steps of 0.12h. Their sizes cycle
        // through 0.07, 0.10 and 0.13, scaled by close.
        for (int i = 0; i < 6; i++) {
            float a = t * 0.2F + i * (float) (Math.PI * 2) / 6F;
            float ry = h * (0.2F + 0.12F * i);
            // Tightens with close the same way as the ribbon radius.
            float r = w * (1.6F - 0.6F * close);
            float size = (0.07F + 0.03F * (i % 3)) * close;
            Quaternionf rot = new Quaternionf().rotateY(-a).rotateX(t * 0.3F + i);
            SandArt.chunk(ctx, lumps, vx + Mth.cos(a) * r, vy + ry, vz + Mth.sin(a) * r,
                    size, size, size, rot, i * 3, light);
        }
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }
}
