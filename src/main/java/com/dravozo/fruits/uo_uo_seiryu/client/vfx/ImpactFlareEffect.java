/*
 * Shows a single flare at a fixed point. tick ends the effect after duration, and renderTextured
 * derives size and opacity from the clamped life fraction, then further scales the opacity by
 * ctx.proximity.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * An expanding, fading flare at a fixed point. It swells on a square-root curve while its alpha
 * falls off quadratically over `duration`.
 */
public class ImpactFlareEffect extends VfxEffect {

    private final double x, y, z;
    private final float size;
    private final int duration;
    private final int inner, outer;

    public ImpactFlareEffect(Vec3 at, float size, int duration, int inner, int outer) {
        this.x = at.x; this.y = at.y; this.z = at.z;
        this.size = size;
        // A floor of 2 ticks keeps duration positive for the division in renderTextured.
        this.duration = Math.max(2, duration);
        this.inner = inner;
        this.outer = outer;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > duration) finish();
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // The clamp matters because age plus partialTick can pass duration on frames before tick
        // calls finish.
        float t = Mth.clamp((age + ctx.partialTick) / duration, 0f, 1f);
        // Scale rises from 0.6 to 1.0, reaching 0.8 at t = 0.25.
        float scale = 0.6f + 0.4f * Mth.sqrt(t);
        // At t = 0.5 alpha is 0.25 before the proximity factor.
        float alpha = (1f - t) * (1f - t) * ctx.proximity(x, y, z, 1.5f, 5f, 0.25f);
        SeiryuDraw.flare(ctx, ctx.rx(x), ctx.ry(y), ctx.rz(z), size * scale, inner, outer, alpha);
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
}
