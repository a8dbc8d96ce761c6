package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3d;

/**
 * Flame-streak trail off an entity's moving anchor point. Records the anchor in world space every
 * tick and draws the recent history as a fading, tapering ribbon of textured beams.
 */
public class AnchorTrailEffect extends VfxEffect {

    private static final ResourceLocation STRIP =
            DravoZo.id("textures/misc/uo_uo_seiryu/breath_beam.png");
    private static final int SAMPLES = 16;

    private final int entityId;
    private final int anchor;
    private final int duration; // stop spawning new samples after this
    private final float width;
    private final double[] px = new double[SAMPLES];
    private final double[] py = new double[SAMPLES];
    private final double[] pz = new double[SAMPLES];
    private int count;
    /** Ring-buffer index of the newest sample ({@code -1} before the first). */
    private int head = -1;
    /** How many recent samples to render (set by {@link #length}). */
    private int length = 10;

    private final Vector3d at = new Vector3d();

    public AnchorTrailEffect(Entity entity, int anchor, int duration, float width) {
        this.entityId = entity.getId();
        this.anchor = anchor;
        this.duration = duration;
        this.width = width;
    }

    /** How many recent samples the ribbon keeps (more = a longer streak). Clamped to the buffer. */
    public AnchorTrailEffect length(int samples) {
        this.length = Mth.clamp(samples, 2, SAMPLES);
        return this;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = level.getEntity(entityId);
        // Sampling stops at duration, but the effect lives `length` more ticks while count drops
        // by one per tick, so the streak pulls in before finishing. With duration 20 and length 10
        // it finishes at age 31.
        if (age > duration + length) {
            finish();
            return;
        }
        // Samples only while the entity is loaded and within duration. Otherwise the tail shrinks
        // instead.
        if (e != null && age <= duration) {
            HybridAnchors.get(e, anchor, 1F, at);
            // Wraps at SAMPLES. Since count never exceeds length, which is at most SAMPLES, the
            // rendered history never reaches a slot being overwritten.
            head = (head + 1) % SAMPLES;
            px[head] = at.x;
            py[head] = at.y;
            pz[head] = at.z;
            // Capped at length, so a shorter length set later takes effect on the next sample.
            count = Math.min(length, count + 1);
            // Embers only start once the trail has three samples, and spawn on about 60% of ticks.
            if (count > 2 && Fx.random().nextFloat() < 0.6F) {
                Fx.spawn(SeiryuParticles.EMBER.get(), at.x + Fx.spread(0.3), at.y + Fx.spread(0.3),
                        at.z + Fx.spread(0.3), Fx.spread(0.05), -0.02, Fx.spread(0.05));
            }
        } else {
            count = Math.max(0, count - 1);
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // One sample gives no segment, and count - 1 below would be zero.
        if (count < 2) {
            return;
        }
        VertexConsumer vc = ctx.buffers.getBuffer(VfxRenderTypes.glowTextured(STRIP));
        float scroll = -(age + ctx.partialTick) * 0.3F;
        // Walk from newest -> oldest; narrower & dimmer towards the tail.
        for (int k = 0; k + 1 < count; k++) {
            // floorMod keeps the index non-negative as it walks back past slot 0. For example,
            // head 1 with k 3 gives 14.
            int i = Math.floorMod(head - k, SAMPLES);
            int j = Math.floorMod(head - k - 1, SAMPLES);
            // t is 0 at the newest sample and 1 at the oldest. Width tapers to 15% and alpha to 0
            // at the tail.
            float t0 = (float) k / (count - 1);
            float t1 = (float) (k + 1) / (count - 1);
            float w0 = width * (1F - t0 * 0.85F);
            float w1 = width * (1F - t1 * 0.85F);
            float ax = ctx.rx(px[i]), ay = ctx.ry(py[i]), az = ctx.rz(pz[i]);
            float bx = ctx.rx(px[j]), by = ctx.ry(py[j]), bz = ctx.rz(pz[j]);
            float a0 = 1F - t0;
            // Outer, middle and (near the head) inner core layers, each scrolling the strip texture.
            SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz, w0, w1,
                    scroll + k * 0.2F, 0.2F, 0xE8321E, 0.55F * a0);
            SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz, w0 * 0.6F, w1 * 0.6F,
                    scroll * 1.4F + k * 0.2F, 0.2F, 0xFF7A1A, 0.8F * a0);
            if (t0 < 0.5F) {
                SeiryuDraw.texturedBeam(vc, ctx.matrix, ax, ay, az, bx, by, bz, w0 * 0.25F, w1 * 0.25F,
                        scroll * 2.0F, 0.2F, 0xFFF4C2, a0);
            }
        }
    }

    @Override
    public double x() {
        // Reports the origin until the first sample is recorded.
        return head < 0 ? 0 : px[head];
    }

    @Override
    public double y() {
        return head < 0 ? 0 : py[head];
    }

    @Override
    public double z() {
        return head < 0 ? 0 : pz[head];
    }
}
