/*
 * Client-side aura that follows one caster entity by id. The constructor adds orbiting floor
 * debris, a ground scorch decal and spin rings through VfxManager at the caster's feet. Each tick
 * re-reads the entity's position and height, emits violet sparks up the body and, for the local
 * player, sustains a camera effect. strike raises the spark rate and grows the decal, while end
 * drops the debris and finishes the rings and this effect; tick also calls end once the entity is
 * gone or the time cap passes.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.GroundDecalEffect;
import com.dravozo.client.render.vfx.SpinRingsEffect;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Thunderfall aura that follows the caster.
 *
 * <p>Orbiting debris, a growing scorch decal underfoot, spin rings, sparks climbing the body and a
 * pulsing flare near the head. Position tracks the caster entity each tick.
 */
public class ThunderfallEffect extends VfxEffect {

    public static final ResourceLocation CRATER = DravoZo.id("textures/misc/uo_uo_seiryu/gpo/scorch_ring.png");

    private final int entityId;
    private final int maxTicks;
    private double x, y, z;
    private float height = 3.6f;
    private int strikes;

    private final FloorDebrisEffect debris;
    private final GroundDecalEffect crater;
    private final SpinRingsEffect wind;
    private boolean ended;

    public ThunderfallEffect(ClientLevel level, Entity caster, float range, int maxTicks, long seed) {
        this.entityId = caster.getId();
        this.maxTicks = maxTicks;
        this.x = caster.getX();
        this.y = caster.getY();
        this.z = caster.getZ();
        this.height = caster.getBbHeight();
        Vec3 feet = caster.position();

        debris = VfxManager.add(new FloorDebrisEffect(level, feet, 18, 0.12f, 0.35f, 90, seed)
                .orbit(range * 0.42f, 0.32f));
        // The decal outlives the tick cap of maxTicks + 60 and end does not finish it, so it stays
        // until its own lifetime runs out. Its rotation (seed & 31) * 0.2 is one of 32 angles from
        // 0 to 6.2.
        crater = VfxManager.add(new GroundDecalEffect(feet, CRATER, 4f, (seed & 31) * 0.2f, maxTicks + 220)
                .growIn(0.3f, 6));
        // The rings are centred at 35% of the body height, with a radius of 45% of the range.
        wind = VfxManager.add(new SpinRingsEffect(feet.add(0, height * 0.35, 0), range * 0.45f, 3, maxTicks + 40, seed ^ 0x51)
                .tilt(4f, 16f)
                .spin(1.6f)
                .colors(0xFFFFFF, 0xC8C8D8, 0.035f));
    }

    public int entityId() {
        return entityId;
    }

    /** A strike landed: records the count and grows the scorch decal. */
    public void strike(int number) {
        // The count is overwritten, not maxed, and drives the spark rate in tick. The decal scale
        // is 1 + 0.12 per strike: number 10 gives 2.2, and it caps at 3.2 from strike 19 on.
        this.strikes = number;
        crater.growTo(1f + Math.min(2.2f, number * 0.12f));
    }

    /** Drops the debris, stops the rings and finishes this effect; only runs once. */
    public void end() {
        // This guard makes repeat calls, such as from later ticks, do nothing.
        if (ended) return;
        ended = true;
        debris.drop();
        wind.finish();
        finish();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = level.getEntity(entityId);
        // A null entity covers a caster that is removed or not loaded on this client.
        if (e == null || age > maxTicks + 60) {
            end();
            return;
        }
        x = e.getX();
        y = e.getY();
        z = e.getZ();
        this.height = e.getBbHeight();

        // Sparks climb the body all the time, more as strikes add up.
        int n = Fx.count(2.5f + strikes * 0.25f);
        for (int i = 0; i < n; i++) {
            double a = Fx.random().nextDouble() * Math.PI * 2;
            double d = height * (0.2 + Fx.random().nextDouble() * 0.5);
            Fx.spawn(SeiryuParticles.VIOLET_SPARK.get(), x + Math.cos(a) * d,
                    y + Fx.random().nextDouble() * height, z + Math.sin(a) * d,
                    Fx.spread(0.05), 0.08 + Fx.random().nextDouble() * 0.1, Fx.spread(0.05));
        }
        // Strikes count up to 18 here, so the strength peaks at 0.276.
        if (ClientFxUtil.isLocal(e)) CameraEffects.sustain(0.06f + 0.012f * Math.min(strikes, 18), 3);
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // The pulse swings between 0.5 and 1.0, so the flare size varies by half.
        float pulse = 0.75f + 0.25f * Mth.sin(ctx.time * 0.6f);
        float near = ctx.proximity(x, y + height * 0.6, z, 2f, 6f, 0.3f);
        SeiryuDraw.flare(ctx, ctx.rx(x), ctx.ry(y + height * 0.95), ctx.rz(z),
                height * 0.45f * pulse, 0xB66CFF, 0x7A3CFF, 0.45f * near);
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        // Unlike x() and z(), this reports the middle of the body rather than the feet.
        return y + height * 0.5;
    }

    @Override
    public double z() {
        return z;
    }
}
