/*
 * Draws two helical ribbons half a turn apart that climb around an entity, looked up by id each
 * tick. tick() stores the previous position, re-reads the entity's position and, until stop(),
 * throws sparks and shards on a circle around it. renderGlow() interpolates between the previous
 * and current positions with partialTick and draws STEPS segments per strand. Radius, spin and the
 * bright point all follow progress age/duration. The effect finishes when the entity is gone, 6
 * ticks after stop(), or 40 ticks past duration.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * The Hybrid Form's swirling spirals: a {@link VfxEffect} threading two opposed ribbons
 * (an azure one and a gold one) as 3D helices climbing around the body, narrowing towards the top.
 *
 * <p>Follows its entity each tick, spins faster and tightens as the transform progresses, fades in
 * over 5 ticks and fades out over 6 ticks after {@link #stop}.
 */
public class TransformSwirlEffect extends VfxEffect
{
    private static final int STRANDS = 2;
    private static final int STEPS = 22;
    /**
     * Scratch vectors shared by every instance and overwritten for each ribbon segment.
     */
    private static final Vector3f A = new Vector3f();
    private static final Vector3f B = new Vector3f();
    private static final Vector3f W = new Vector3f();

    private final int entityId;
    private final int duration;
    private final boolean dragon;
    private int stoppedAt = -1;

    /**
     * The p-prefixed fields hold last tick's position for interpolation in renderGlow().
     */
    private double x, y, z, px, py, pz;
    private float height;

    public TransformSwirlEffect(Entity entity, int duration, boolean dragon)
    {
        this.entityId = entity.getId();
        // Kept at least 1 so the progress divisions never divide by zero.
        this.duration = Math.max(1, duration);
        this.dragon = dragon;
        place(entity);
        // Starting previous equal to current keeps the first frame from interpolating in from
        // elsewhere.
        this.px = this.x;
        this.py = this.y;
        this.pz = this.z;
    }

    /** The entity the swirl orbits. */
    public int entityId() { return this.entityId; }

    /**
     * Keeps the first stop age; later calls change nothing.
     */
    public void stop() { if (this.stoppedAt < 0) this.stoppedAt = this.age; }

    private void place(Entity entity)
    {
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        // The swirl reaches above the entity's bounding box.
        this.height = entity.getBbHeight() * (this.dragon ? 1.6F : 1.3F);
    }

    @Override
    public void tick(ClientLevel level)
    {
        super.tick(level);
        Entity entity = level.getEntity(this.entityId);
        // The 6-tick limit matches the fade-out length in renderGlow().
        boolean gone = (this.stoppedAt >= 0 && this.age - this.stoppedAt > 6)
            || this.age > this.duration + 40;
        if (entity == null || gone)
        {
            finish();
            return;
        }
        this.px = this.x;
        this.py = this.y;
        this.pz = this.z;
        place(entity);

        if (this.stoppedAt < 0)
        {
            // Radius tightens as the transform progresses.
            float p = Math.min(1F, (float) this.age / this.duration);
            // Non-dragon radius runs from 1.4 * 1.2 = 1.68 at p = 0 down to 1.4 * 0.7 = 0.98 at p
            // = 1.
            float radius = (this.dragon ? 2.2F : 1.4F) * (1.2F - 0.5F * p);
            for (int i = 0, n = Fx.count(this.dragon ? 4 : 3); i < n; i++)
            {
                // Sparks and scale shards thrown tangentially around the swirl.
                float a = Fx.random().nextFloat() * (float) (Math.PI * 2D);
                double hy = Fx.random().nextFloat() * this.height;
                // i % 3 == 0 makes indices 0 and 3 bolt sparks; velocity (-sin a, cos a) is
                // tangent to the circle.
                Fx.spawn(i % 3 == 0 ? SeiryuParticles.BOLT_SPARK.get() : SeiryuParticles.SCALE_SHARD.get(),
                    this.x + Mth.cos(a) * radius,
                    this.y + hy,
                    this.z + Mth.sin(a) * radius,
                    -Mth.sin(a) * 0.15D, 0.05D, Mth.cos(a) * 0.15D);
            }
            // Occasional gold sparks rising inside the swirl.
            if (this.age % 4 == 0)
                Fx.spawn(SeiryuParticles.GOLD_SPARK.get(),
                    this.x + Fx.spread(radius), this.y + Fx.random().nextFloat() * this.height,
                    this.z + Fx.spread(radius), 0D, 0.04D, 0D);
        }
    }

    @Override
    public void renderGlow(VfxContext ctx)
    {
        float t = this.age + ctx.partialTick;
        // Fades in over 5 ticks, then out over 6 ticks from stoppedAt; for example, t = stoppedAt
        // + 3 gives 0.5.
        float fade = this.stoppedAt < 0 ? Math.min(1F, t / 5F) : Math.max(0F, 1F - (t - this.stoppedAt) / 6F);
        if (fade <= 0F) return;
        float p = Math.min(1F, t / this.duration);
        float cx = ctx.rx(Mth.lerp(ctx.partialTick, this.px, this.x));
        float cy = ctx.ry(Mth.lerp(ctx.partialTick, this.py, this.y));
        float cz = ctx.rz(Mth.lerp(ctx.partialTick, this.pz, this.z));
        float baseRadius = (this.dragon ? 2.2F : 1.4F) * (1.2F - 0.5F * p);
        float spin = t * (0.25F + 0.35F * p);

        for (int s = 0; s < STRANDS; s++)
        {
            int core = s == 0 ? 0x7AD6FF : 0xF2D25A; // azure · gold
            // A π offset puts the second strand on the opposite side of the helix.
            float offset = s * (float) Math.PI;
            for (int i = 0; i < STEPS; i++)
            {
                float f0 = i / (float) STEPS, f1 = (i + 1) / (float) STEPS;
                spiral(A, cx, cy, cz, f0, baseRadius, spin + offset);
                spiral(B, cx, cy, cz, f1, baseRadius, spin + offset);
                // Width direction is the cross product of the segment direction with A + B;
                // near-zero results are skipped to avoid normalizing a zero vector.
                W.set(B).sub(A).cross(A.x + B.x, A.y + B.y, A.z + B.z);
                if (W.lengthSquared() < 1.0e-8F) continue;
                W.normalize();
                // Brightest around a point that climbs the helix with progress.
                float head = 1F - Math.abs(f0 - (0.30F + 0.70F * p)) * 1.4F;
                int a = (int) (Mth.clamp(head, 0.15F, 1F) * fade * 200F);
                // A wide ribbon in the strand colour at a third of the alpha, under a narrow white
                // core at full alpha.
                VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, 0.16F,
                    (core >> 16) & 255, (core >> 8) & 255, core & 255, a / 3);
                VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, 0.05F, 255, 255, 255, a);
            }
        }
    }

    private void spiral(Vector3f out, float cx, float cy, float cz, float f, float radius, float spin)
    {
        // The strand makes 2.2 turns over the full height, and its radius shrinks to 65% at the
        // top.
        float angle = spin + f * (float) (Math.PI * 2D) * 2.2F;
        float r = radius * (1F - 0.35F * f);
        out.set(cx + Mth.cos(angle) * r, cy + f * this.height, cz + Mth.sin(angle) * r);
    }

    @Override public double x() { return this.x; }
    @Override public double y() { return this.y; }
    @Override public double z() { return this.z; }
}
