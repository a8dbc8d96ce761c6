package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3d;

/**
 * Flame flares at a set of an entity's hybrid anchors (anchors 0, 1 and 2 by default). Follows the
 * entity while it is loaded, and finishes once the entity is gone or the duration has passed.
 *
 * <p>Each anchor is resolved through {@link HybridAnchors} every tick, sheds flame particles and is
 * drawn as a pulsing flare that grows as the effect plays.
 */
public class AnchorFlamesEffect extends VfxEffect {

    private final int entityId;
    private final int duration;
    private final int[] anchors;
    /** World anchor positions (flattened x,y,z), refreshed each tick. */
    private final double[] pos;

    private final Vector3d at = new Vector3d();
    private double x;
    private double y;
    private double z;

    public AnchorFlamesEffect(Entity entity, int durationTicks, int... anchorIds) {
        this.entityId = entity.getId();
        // Clamped to at least 1 so the grow ratio age / duration never divides by zero.
        this.duration = Math.max(1, durationTicks);
        // With no anchor ids given, anchors 0, 1 and 2 are used; otherwise the passed array is
        // used as is.
        this.anchors = anchorIds.length == 0 ? new int[] {0, 1, 2} : anchorIds;
        // Three doubles per anchor: anchor k fills slots 3k, 3k+1 and 3k+2.
        this.pos = new double[this.anchors.length * 3];
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = level.getEntity(entityId);
        // Stops once the entity is unloaded or age passes duration. With duration 20, flames still
        // spawn at age 20 and the effect finishes at age 21.
        if (e == null || age > duration) {
            finish();
            return;
        }
        x = e.getX();
        y = e.getY();
        z = e.getZ();

        // Runs from 0 to 1 over the effect, so the value given to Fx.count rises from 1.5 to 3.5.
        float grow = (float) age / duration;
        for (int k = 0; k < anchors.length; k++) {
            HybridAnchors.get(e, anchors[k], 1F, at);
            pos[k * 3] = at.x;
            pos[k * 3 + 1] = at.y;
            pos[k * 3 + 2] = at.z;
            int n = Fx.count(1.5F + grow * 2F);
            for (int i = 0; i < n; i++) {
                double ox = Fx.spread(0.7);
                double oy = Fx.spread(0.7);
                double oz = Fx.spread(0.7);
                // Flames drift back in toward the anchor and slightly upward.
                Fx.spawn(SeiryuParticles.FLAME.get(), at.x + ox, at.y + oy, at.z + oz,
                        -ox * 0.18, -oy * 0.18 + 0.02, -oz * 0.18);
            }
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // Clamped because age plus partialTick can pass duration on the last frames before the
        // tick that finishes the effect.
        float grow = Math.min(1F, (age + ctx.partialTick) / duration);
        // Swings between 0.7 and 1.0, one cycle about every 4.8 ticks (2π / 1.3).
        float pulse = 0.85F + 0.15F * Mth.sin((age + ctx.partialTick) * 1.3F);
        for (int k = 0; k < anchors.length; k++) {
            SeiryuDraw.flare(ctx,
                    ctx.rx(pos[k * 3]), ctx.ry(pos[k * 3 + 1]), ctx.rz(pos[k * 3 + 2]),
                    (0.30F + 0.6F * grow) * pulse,
                    0xFFF4C2, 0xFF7A1A, 0.4F + 0.5F * grow);
        }
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        // The effect's own position sits one block above the entity's feet. Flares are drawn at
        // the anchor positions, not here.
        return y + 1.0;
    }

    @Override
    public double z() {
        return z;
    }
}
