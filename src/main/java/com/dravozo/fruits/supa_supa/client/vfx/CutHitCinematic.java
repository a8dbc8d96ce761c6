/*
 * Marks one hit with a glint, filings and sparks spawned once in the constructor. It then draws a
 * short cut stroke across the target's centre that grows over 1.2 ticks and fades out over LIFE.
 * The stroke's direction gets a random tilt from the seed, and its length scales with damage and
 * the target's height. tick keeps the position on the target while it remains.
 */
package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.core.config.CoreClientConfig;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The cut itself: a thin short-lived stroke across the victim, following the
 * target's centre while it is alive.
 */
public class CutHitCinematic extends Cinematic {

    private static final int LIFE = 8;

    private final Entity target;
    private final Vec3 dir, across;
    private final float size;
    private Vec3 at;

    public CutHitCinematic(@Nullable Entity target, Vec3 at, Vec3 dir, float damage, long seed) {
        super(new VfxAnchor(target != null ? target.getId() : -1, at), VfxParams.NONE);
        this.target = target;
        this.at = at;
        this.dir = dir.normalize();

        RandomSource random = RandomSource.create(seed ^ 0x5D1AL);
        // The mark slashes across the swing, tilted randomly per hit.
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        // A tilt in [-0.8, 0.8) radians lifts the horizontal side vector toward vertical; side is
        // unit, so the result is already unit length.
        float tilt = (random.nextFloat() - 0.5f) * 1.6f;
        this.across = side.scale(Math.cos(tilt)).add(0, Math.sin(tilt), 0).normalize();

        // The damage term caps at 1.5 before the height factor: damage 10 gives 1.0, times
        // max(0.7, 1.8 × 0.55) = 0.99 for a 1.8-tall target.
        this.size = Math.min(1.5f, 0.6f + damage * 0.04f)
                * (target != null ? Math.max(0.7f, target.getBbHeight() * 0.55f) : 1f);

        // The one-time burst is skipped entirely on the LOW tier; the stroke still draws.
        if (VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW) {
            VfxParticles.emit(SupaLook.GLINT, at.x, at.y, at.z, 0, 0, 0).size(0.9f + size * 0.4f);
            for (int i = 0; i < VfxSettings.count(6f); i++) {
                VfxParticles.emit(SupaLook.FILING, at.x, at.y, at.z,
                    this.dir.x * 0.25 + (random.nextFloat() - 0.5f) * 0.25, 0.06 + random.nextFloat() * 0.12,
                    this.dir.z * 0.25 + (random.nextFloat() - 0.5f) * 0.25);
            }
            for (int i = 0; i < VfxSettings.count(2f); i++) {
                VfxParticles.emit(SupaLook.SPARK, at.x, at.y, at.z,
                        this.dir.x * 0.3 + (random.nextFloat() - 0.5f) * 0.2, 0.1 + random.nextFloat() * 0.1,
                        this.dir.z * 0.3 + (random.nextFloat() - 0.5f) * 0.2);
            }
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Keeps the last centre once the target is gone or removed.
        if (target != null && !target.isRemoved()) this.at = target.getBoundingBox().getCenter();
        if (age > LIFE) finish();
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        float fade = Math.max(0f, 1f - t / LIFE);
        // The stroke reaches full length at t = 1.2, while fade falls linearly to 0 at LIFE.
        float grow = Math.min(1f, t / 1.2f);

        // The ends shift 0.1 back and forward along dir, so the stroke leans through the swing.
        Vec3 a = at.add(across.scale(-size * grow)).add(dir.scale(-0.1));
        Vec3 b = at.add(across.scale(size * grow)).add(dir.scale(0.1));
        Cuts.line(f, a.x, a.y, a.z, b.x, b.y, b.z,
                0.40f, 0.6f + 0.5f * fade, fade, f.time * 0.6f);
    }

    @Override public double x() { return at.x; }
    @Override public double y() { return at.y; }
    @Override public double z() { return at.z; }
}
