package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.render.vfx.SpinRingsEffect;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hellfire around the caster: three counter-rotating spin rings ({@link SpinRingsEffect}), a
 * curtain of flame particles with embers, and a lance of fire reaching toward the nearest living
 * target. Position is refreshed from the caster every tick; the effect collapses once the caster
 * is gone or it outlives `maxTicks` by 20 ticks.
 */
public class HellfireEffect extends VfxEffect {

    private static final ResourceLocation LANCE = DravoZo.id("textures/misc/uo_uo_seiryu/breath_beam.png");

    private final int entityId;
    private final int maxTicks;
    private final float radius;
    private final SpinRingsEffect[] rings = new SpinRingsEffect[3];
    private double x, y, z;
    private float height = 3.6f;

    /** Lance aim direction (smoothed so the tip glides) and length. */
    private float lx, ly = -0.7f, lz = 0.7f;
    private float lanceLength = 4.0f;
    private boolean firstPerson;

    public HellfireEffect(Entity caster, float radius, int maxTicks, long seed) {
        this.entityId = caster.getId();
        this.radius = radius;
        // maxTicks is used as given. The rings and the collapse check both allow 20 extra ticks.
        this.maxTicks = maxTicks;
        // Seeds position and height so a render before the first tick draws at the caster.
        follow(caster);
        // [inner, outer] ring palettes.
        int[][] pal = {{0xFFF4C2, 0xFF7A1A}, {0xFFD23F, 0xE8321E}, {0xFFF4C2, 0xFF7A1A}};
        float[] size = {0.7f, 1.0f, 0.85f};
        // Rings get seed offsets i × 7919 so they differ. Even rings spin positive and odd rings
        // spin negative. They live maxTicks + 20, matching the collapse bound.
        for (int i = 0; i < rings.length; i++)
            rings[i] = VfxManager.add(new SpinRingsEffect(caster.position(), radius * size[i], 1,
                    maxTicks + 20, seed + i * 7919L)
                    .tilt(20f + i * 22f, 30f + i * 22f)
                    .spin(i % 2 == 0 ? 2.2f : -2.6f)
                    .colors(pal[i][0], pal[i][1], 0.17f + i * 0.03f)
                    .follow(caster, 0.5f));
    }

    public int entityId() { return entityId; }

    private void follow(Entity caster) {
        x = caster.getX(); y = caster.getY(); z = caster.getZ();
        height = caster.getBbHeight();
    }

    /** Tears the effect and its rings down immediately. */
    public void collapse() {
        // Rings are registered in VfxManager on their own, so they must be finished here or they
        // outlive this effect.
        for (SpinRingsEffect r : rings) r.finish();
        finish();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = level.getEntity(entityId);
        // Collapses when the caster is no longer in the level or age passes maxTicks + 20.
        if (caster == null || age > maxTicks + 20) { collapse(); return; }

        follow(caster);
        firstPerson = ClientFxUtil.firstPersonCaster(caster);
        double cy = y + height * 0.5;

        // The lance reaches for the nearest living target in range, never past it; with nothing
        // near it points forward and down along the caster's look direction.
        Vec3 look = caster.getLookAngle();
        // Fallback is 45° down from the horizontal look. Looking straight up or down leaves a zero
        // horizontal part, which Vec3.normalize turns into zero, so the lance points straight
        // down.
        Vec3 dir = new Vec3(look.x, 0, look.z).normalize().add(0, -1.0, 0).normalize();
        // 49 = 7², so only targets within 7 blocks of the body center count. The box spans 6 below
        // but only 2 above cy.
        double best = 49.0;
        // The caster itself is excluded by getEntities.
        for (Entity e : (List<Entity>) (List) level.getEntities(caster, new AABB(x - 6, cy - 6, z - 6, x + 6, cy + 2, z + 6))) {
            if (!(e instanceof LivingEntity) || !e.isAlive()) continue;
            Vec3 to = e.getBoundingBox().getCenter().subtract(x, cy, z);
            double d = to.lengthSqr();
            if (d < best) { best = d; dir = to.normalize(); }
        }
        // Moves 40% of the remaining gap each tick. The result isn't renormalized, so mid-turn the
        // vector can be shorter than 1 and the drawn lance briefly shorter.
        lx += ((float) dir.x - lx) * 0.4f;
        ly += ((float) dir.y - ly) * 0.4f;
        lz += ((float) dir.z - lz) * 0.4f;
        // Target distance + 1.5, clamped to 2.5–6. Example: a target 2 blocks away gives 3.5. With
        // no target, sqrt(49) + 1.5 = 8.5 clamps to 6.
        lanceLength = (float) Math.max(2.5, Math.min(6.0, Math.sqrt(best) + 1.5));

        // Swirling flame curtain + embers around the ring.
        int curtain = Fx.count(5);
        for (int i = 0; i < curtain; i++) {
            double a = Fx.random().nextDouble() * Math.PI * 2;
            // Spawn radius is 0.7–1.05 × radius. The (−sin, cos) velocity is tangent, so flames
            // swirl around the vertical axis.
            double r = radius * (0.7 + Fx.random().nextDouble() * 0.35);
            double px = x + Math.cos(a) * r;
            double pz = z + Math.sin(a) * r;
            double py = cy + Fx.spread(radius * 0.6);
            Fx.spawn(SeiryuParticles.FLAME.get(), px, py, pz,
                    -Math.sin(a) * 0.12, 0.02, Math.cos(a) * 0.12);
        }
        int embers = Fx.count(3);
        for (int i = 0; i < embers; i++) {
            double a = Fx.random().nextDouble() * Math.PI * 2;
            // Embers fly radially outward at 0.3 with a slight upward bias.
            Fx.spawn(SeiryuParticles.EMBER.get(), x + Math.cos(a) * radius * 0.6,
                    cy + Fx.spread(1.0), z + Math.sin(a) * radius * 0.6,
                    Math.cos(a) * 0.3, Fx.spread(0.15) + 0.05, Math.sin(a) * 0.3);
        }
    }

    /**
     * Three nested textured beams (shell, shaft, core) with scrolling texture, drawn with the
     * shared {@link SeiryuDraw#texturedBeam} primitive, plus flares at the origin and the tip.
     */
    @Override
    public void renderTextured(VfxContext ctx) {
        // Ramps 0→1 over the first 4 ticks. Lance length and tip flare grow in with it.
        float in = Math.min(1f, (age + ctx.partialTick) / 4f);
        // A first-person caster gets a fixed 0.35 dimming.
        float near = firstPerson ? 0.35f
                : ctx.proximity(x, y + height * 0.5, z, 2f, 5f, 0.3f);

        float ax = ctx.rx(x), ay = ctx.ry(y + height * 0.5), az = ctx.rz(z);
        float len = lanceLength * in;
        float bx = ax + lx * len;
        float by = ay + ly * len;
        float bz = az + lz * len;
        // The three beams scroll at 0.6×, 1× and 1.6× this rate, so the layers slide against each
        // other.
        float scroll = -(age + ctx.partialTick) * 0.25f;

        VertexConsumer vc = ctx.buffers.getBuffer(VfxRenderTypes.glowTextured(LANCE));
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz, 0.55f, 0.20f, scroll * 0.6f, 1f, 0xFF7A1A, 0.55f * near);
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz, 0.30f, 0.08f, scroll, 1f, 0xFFD23F, 0.85f * near);
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz, 0.12f, 0.03f, scroll * 1.6f, 1f, 0xFFFFFF, 1.0f * near);

        // Origin glow + tip bloom.
        float pulse = 0.85f + 0.15f * Mth.sin(ctx.time * 0.9f);
        SeiryuDraw.flare(ctx, ax, ay, az, radius * 0.9f * pulse, 0xFFD23F, 0xFF7A1A, 0.5f * near);
        SeiryuDraw.flare(ctx, bx, by, bz, 0.9f, 0xFFF4C2, 0xFFD23F, 0.7f * near * in);
    }

    @Override public double x() { return x; }
    /**
     * Reports the body center, not the feet.
     */
    @Override public double y() { return y + height * 0.5; }
    @Override public double z() { return z; }
}
