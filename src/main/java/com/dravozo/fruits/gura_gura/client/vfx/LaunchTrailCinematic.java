package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.GlassCrack;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A trail behind the launched caster: the caster's center is recorded each tick into a short
 * position history, drawn as distortion quads, with small glass cracks and glass particles shed
 * behind it.
 *
 * <p>Intensity scales with the current speed; below a small threshold nothing is shed.
 * {@code extra} is the launch duration in ticks (at least 5). The cinematic ends once the caster
 * is gone or the duration has passed.
 */
public class LaunchTrailCinematic extends QuakeCinematic {

    /** Number of recorded trail positions. */
    private static final int TRAIL = 8;
    private final int duration;
    private final double[] px = new double[TRAIL];
    private final double[] py = new double[TRAIL];
    private final double[] pz = new double[TRAIL];
    /**
     * count is the number of filled history slots, capped at TRAIL. Render reads only that many.
     */
    private int count;

    public LaunchTrailCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        this.duration = Math.max(5, params.extra());
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        // The trail ends as soon as the caster can't be found or the launch duration has passed.
        if (e == null || age > duration) {
            finish();
            return;
        }
        Vec3 c = e.getBoundingBox().getCenter();
        // This shifts the history one slot older, with the newest at index 0 and the oldest
        // dropped. System.arraycopy handles the overlapping ranges.
        System.arraycopy(px, 0, px, 1, TRAIL - 1);
        System.arraycopy(py, 0, py, 1, TRAIL - 1);
        System.arraycopy(pz, 0, pz, 1, TRAIL - 1);
        px[0] = c.x;
        py[0] = c.y;
        pz[0] = c.z;
        count = Math.min(TRAIL, count + 1);
        // intensity is the current speed - streak fast, drift slow
        Vec3 v = count > 1 ? new Vec3(px[0] - px[1], py[0] - py[1], pz[0] - pz[1]) : Vec3.ZERO;
        double speed = v.length();
        // Intensity reaches 1 at 1.2 blocks per tick. The 0.08 cutoff is about 0.1 blocks per
        // tick.
        float k = (float) Math.min(1.0, speed / 1.2);
        if (k < 0.08F) {
            return; // barely moving: leave nothing behind
        }
        // A crack spawns every third tick (ages 1, 4, 7 and so on), 0.6 ticks of travel behind the
        // caster and facing backward. Its seed changes with age.
        if (age % 3 == 1) {
            GlassCrack.at(c.subtract(v.scale(0.6)), v.scale(-1), 0.5F + 0.5F * k,
                    seed + age * 31L)
                    .pattern(8, 2).grow(1).hold(1).shatter(v.scale(-0.08))
                    .refraction(0.8F).lines(0.03F).tint(0xEAF6FF).spawn();
        }
        for (int i = 0; i < VfxSettings.count(3.0F * k); i++) {
            VfxParticles.emit(i % 2 == 0 ? VfxPresets.GLASS_GLINT : VfxPresets.GLASS_DUST,
                    c.x + spread(0.4), c.y + spread(0.5), c.z + spread(0.4),
                    -v.x * 0.15 + spread(0.08), -v.y * 0.15 + spread(0.08),
                    -v.z * 0.15 + spread(0.08)).tint(0xd8f2ff);
        }
    }

    /** Distortion quads along the recorded positions, shrinking toward the oldest. */
    @Override
    public void render(VfxFrame f) {
        BufferBuilder d = f.distortion();
        if (d == null || count < 2) {
            return;
        }
        // the trail fades as the launch winds down
        float fade = Math.max(0.0F, 1.0F - age / (float) duration);
        VfxSprites.Sprite glow = VfxSprites.GLOW;
        for (int i = 0; i < count; i++) {
            // Size runs from 1.2 at the newest point down to about 0.41 at the oldest (s = 1/8).
            float s = 1.0F - i / (float) TRAIL;
            MeshWriter.distortQuad(d, f.rx(px[i]), f.ry(py[i]), f.rz(pz[i]), 0.9F * s + 0.3F,
                    0.8F * s * fade, 1, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    glow.u0(), glow.v0(), glow.u1(), glow.v1(), i * 0.17F + f.time * 0.01F, 0.2F);
        }
    }
}
