/*
 * Draws a fixed flame pillar as three nested textured beams that share one base and top. Its top
 * rises over the first 4 ticks, its base climbs in the second half of its life, and it fades over
 * the last 30% with a flicker. tick drops flame particles near the top and finishes once age
 * passes duration.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 火の柱 — 地から噴き上がる炎の柱。縦にスクロールするテクスチャを根元から先まで貼る。
 */
public class FlamePillarEffect extends VfxEffect {
    private final double x, y, z;
    private final float height, width;
    private final int duration;

    public FlamePillarEffect(Vec3 base, float height, float width, int duration) {
        x = base.x; y = base.y; z = base.z;
        this.height = height;
        this.width = width;
        // The minimum of 4 also keeps the divide by duration in renderTextured away from zero.
        this.duration = Math.max(4, duration);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > duration) { finish(); return; }
        // rise reaches 1 at tick 4, so flames spawn at the current top while the pillar is still
        // growing.
        float rise = Math.min(1f, age / 4f);
        // 柱の先で炎を撒く
        if (Fx.random().nextFloat() < 0.7f) {
            Fx.spawn(SeiryuParticles.FLAME.get(), x + Fx.spread(width), y + height * rise, z + Fx.spread(width),
                    Fx.spread(0.04), 0.08, Fx.spread(0.04));
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // t is normalized life from 0 to 1, and nothing is drawn from 1 on.
        float t = (age + ctx.partialTick) / duration;
        if (t >= 1) return;
        float rise = Math.min(1f, (age + ctx.partialTick) / 4f);
        // With height 6 at t 0.75 the base sits 3 blocks up, and near the end it reaches the top.
        float sink = t > 0.5f ? (t - 0.5f) * 2f * height : 0f; // 後半は根元が上がっていく
        // Alpha is full until t 0.7 and then falls linearly to 0; the sine flicker varies it
        // between 0.7 and 1.0 of that.
        float alpha = (t < 0.7f ? 1f : (1f - t) / 0.3f) * (0.85f + 0.15f * Mth.sin((age + ctx.partialTick) * 1.7f));

        float ax = ctx.rx(x), ay = ctx.ry(y + sink), az = ctx.rz(z);
        float by = ctx.ry(y + height * rise);
        float scroll = (age + ctx.partialTick) * 0.35f;

        // The beams go from outer to inner, each narrower and scrolling faster (1x, 1.5x, 2x).
        VertexConsumer vc = ctx.buffers.getBuffer(VfxRenderTypes.glowTextured(STRIP));
        // 外の炎、芯、白熱の核 — 三重構造にして奥行きを作る
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, ax, by, az, width, width * 0.35f,
                scroll, 1f, 0xE8321E, 0.6f * alpha);
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, ax, by, az, width * 0.55f, width * 0.18f,
                scroll * 1.5f, 1f, 0xFF7A1A, 0.85f * alpha);
        SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, ax, by, az, width * 0.2f, width * 0.06f,
                scroll * 2f, 1f, 0xFFF4C2, alpha);
    }

    private static final ResourceLocation STRIP = DravoZo.id(
            "textures/misc/uo_uo_seiryu/breath_beam.png");

    @Override public double x() { return x; }
    /**
     * The centre is half the full height and ignores rise and sink.
     */
    @Override public double y() { return y + height * 0.5; }
    @Override public double z() { return z; }
}
