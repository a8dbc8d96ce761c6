package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Embers (and, with flash, flames) drifting up off an entity's body for a set
 * duration. Positions follow the entity every tick, and the flash variant adds
 * a growing flare at the body's centre.
 */
public class EmberDriftEffect extends VfxEffect {

    private final int entityId;
    private final int duration;
    private final boolean flash;

    private double x, y, z;
    private float height = 3.6f;
    private boolean stopped;

    public EmberDriftEffect(Entity entity, int duration, boolean flash) {
        this.entityId = entity.getId();
        // At least 1, so the divisions by duration in tick() and renderTextured() are never by
        // zero.
        this.duration = Math.max(1, duration);
        this.flash = flash;
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    /** Id of the entity this drift clings to. */
    public int entityId() { return entityId; }

    /** End the drift at once. */
    public void stop() { stopped = true; finish(); }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity entity = level.getEntity(entityId);
        // Ends when the entity is no longer in the level, its time is up, or stop() was called.
        if (entity == null || age > duration || stopped) {
            finish();
            return;
        }
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        // Taken from the bounding box each tick; the 3.6 default applies only until the first
        // tick.
        height = entity.getBbHeight();

        /* Without flash the emission fades over the duration; with flash it
         * stays constant. */
        float left = 1f - (float) age / duration;
        // The plain drift starts at 2.5 particles a tick and tapers to 0; flash keeps a steady 4.
        int n = Fx.count(flash ? 4 : 2.5f * left);
        for (int i = 0; i < n; ++i) {
            double a = Fx.random().nextDouble() * Math.PI * 2.0;
            // Ring radius is 15–45% of the body height, for example 0.3–0.9 blocks for a height of
            // 2.
            double d = height * (0.15 + Fx.random().nextDouble() * 0.3);
            double px = x + Math.cos(a) * d;
            double py = y + Fx.random().nextDouble() * height;
            double pz = z + Math.sin(a) * d;
            if (flash) Fx.spawn(SeiryuParticles.FLAME.get(), px, py, pz, Fx.spread(0.04), 0.06, Fx.spread(0.04));
            Fx.spawn(SeiryuParticles.EMBER.get(), px, py, pz, Fx.spread(0.05), 0.04 + Fx.random().nextDouble() * 0.05, Fx.spread(0.05));
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // t includes the partial tick and is clamped, so the flare's growth stops once the
        // duration is reached.
        float t = Mth.clamp((age + ctx.partialTick) / duration, 0f, 1f);
        /* A growing flare at the body's centre, only for the flash variant. */
        if (flash) {
            float near = ctx.proximity(x, y + height * 0.55, z, 2f, 6f, 0.25f);
            SeiryuDraw.flare(ctx, ctx.rx(x), ctx.ry(y + height * 0.55), ctx.rz(z),
                    height * (0.35f + 0.45f * t), 0xFFFFFF, 0xFF7A1A, (0.25f + 0.65f * t) * near);
        }
    }

    @Override public double x() { return x; }
    /**
     * Reports the body's mid-height rather than its feet.
     */
    @Override public double y() { return y + height * 0.5; }
    @Override public double z() { return z; }
}
