package com.dravozo.client.render.vfx;

import com.dravozo.client.render.VfxRenderTypes;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A flat textured quad laid on the ground, turned by a fixed angle. Optionally the decal grows in
 * over a few ticks with an ease-out curve, optionally an additive {@link #glow glow texture} rides it.
 */
public class GroundDecalEffect extends VfxEffect {
    private final double x, y, z;
    private final ResourceLocation texture;
    private final float size, angle;
    private final int life;
    /**
     * Without growIn the decal still grows from 0.6 to full size over the first 2 ticks.
     */
    private float scaleFrom = 0.6f, scaleTo = 1f;
    private int changeAge, changeTicks = 2;
    private float glowAlpha;
    private ResourceLocation glowTexture;

    public GroundDecalEffect(Vec3 at, ResourceLocation texture, float size, float angle, int life) {
        // Lifted 0.02 above the given point so the quad does not share a plane with the floor
        // face.
        this.x = at.x; this.y = at.y + 0.02; this.z = at.z;
        this.texture = texture; this.size = size; this.angle = angle;
        // At least 10 ticks. Any life under 30 starts partly faded, e.g. 10 gives alpha 10/30.
        this.life = Math.max(10, life);
    }

    /** Bloom from {@code startScale} up to full size over {@code ticks}. */
    public GroundDecalEffect growIn(float startScale, int ticks) {
        this.scaleFrom = startScale; this.scaleTo = 1f;
        // At least 1 tick so currentScale never divides by zero.
        this.changeAge = age; this.changeTicks = Math.max(1, ticks);
        return this;
    }

    /** Ease from the current size toward {@code scale} over 4 ticks. */
    public GroundDecalEffect growTo(float scale) {
        // Starts from the size at the last whole tick so the change does not jump.
        this.scaleFrom = currentScale(0f); this.scaleTo = scale;
        this.changeAge = age; this.changeTicks = 4;
        return this;
    }

    /** An additive glow layer that fades out over the first half of the decal's life. */
    public GroundDecalEffect glow(ResourceLocation glowTexture, float alpha) {
        this.glowTexture = glowTexture; this.glowAlpha = alpha; return this;
    }

    private float currentScale(float partial) {
        float t = Mth.clamp((age - changeAge + partial) / changeTicks, 0f, 1f);
        // Ease-out: t = 0.5 already gives 75% of the change.
        float ease = 1f - (1f - t) * (1f - t);
        return scaleFrom + (scaleTo - scaleFrom) * ease;
    }

    @Override public void tick(ClientLevel level) {
        super.tick(level);
        if (age > life) finish();
    }

    @Override public void renderTextured(VfxContext ctx) {
        // Alpha falls over the final 30 ticks of life.
        float a = Mth.clamp((life - age - ctx.partialTick) / 30f, 0f, 1f);
        if (a <= 0f) return;
        float half = size * 0.5f * currentScale(ctx.partialTick);
        quad(ctx.buffers.getBuffer(VfxRenderTypes.shadeTextured(texture)), ctx, half, a);
        if (glowTexture != null) {
            // The glow reaches zero at half life, e.g. life 40 gives no glow from age 20.
            float ga = glowAlpha * Mth.clamp(1f - (age + ctx.partialTick) / (life * 0.5f), 0f, 1f);
            if (ga > 0.01f) quad(ctx.buffers.getBuffer(VfxRenderTypes.glowTextured(glowTexture)), ctx, half, ga);
        }
    }

    private void quad(VertexConsumer buf, VfxContext ctx, float half, float alpha) {
        Matrix4f m = ctx.matrix;
        float cx = ctx.rx(x), cy = ctx.ry(y), cz = ctx.rz(z);
        // half is the half-edge; the corner offsets are turned by angle in the XZ plane.
        float ca = Mth.cos(angle) * half, sa = Mth.sin(angle) * half;
        int al = Mth.clamp((int) (alpha * 255), 0, 255);
        buf.addVertex(m, cx - ca + sa, cy, cz - sa - ca).setUv(0f, 0f).setColor(255, 255, 255, al);
        buf.addVertex(m, cx - ca - sa, cy, cz - sa + ca).setUv(0f, 1f).setColor(255, 255, 255, al);
        buf.addVertex(m, cx + ca - sa, cy, cz + sa + ca).setUv(1f, 1f).setColor(255, 255, 255, al);
        buf.addVertex(m, cx + ca + sa, cy, cz + sa - ca).setUv(1f, 0f).setColor(255, 255, 255, al);
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
    @Override public double cullDistance() { return 80; }
}
