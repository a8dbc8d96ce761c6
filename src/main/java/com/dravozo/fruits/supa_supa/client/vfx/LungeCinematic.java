/*
 * Plays a dash effect. Air streaks scattered along the path spawn once in the constructor. render
 * draws a short cut across the path at 85% of reach, which opens over 1.5 ticks and fades over
 * LIFE. The start point sits 0.45 below the eye and never moves; tick only ends the effect.
 */
package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Dash effect: air streaks along the dash path and a brief cut mark near its
 * far end, both fixed at the position the dash started from.
 */
public class LungeCinematic extends Cinematic {

    private static final int LIFE = 9;

    private final Vec3 from, dir, side;
    private final float reach, speed;
    private final RandomSource random;

    public LungeCinematic(@Nullable Entity user, Vec3 eye, Vec3 dir, float reach, float speed, long seed) {
        super(new VfxAnchor(user != null ? user.getId() : -1, eye), VfxParams.NONE);
        // Fixed start point, also reported by x/y/z.
        this.from = eye.add(0, -0.45, 0);
        this.dir = dir.normalize();
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        this.side = new Vec3(-flat.z, 0, flat.x);
        this.reach = reach;
        this.speed = speed;
        this.random = RandomSource.create(seed);

        // Air streaks scattered along the dash path, drifting back against it.
        for (int i = 0; i < VfxSettings.count(8f + speed * 10f); i++) {
            // Faster dashes emit more, count(8 + 10 × speed); each streak lands uniformly along
            // reach, within ±0.45 sideways and ±0.3 vertically.
            double t = random.nextDouble();
            Vec3 p = from.add(this.dir.scale(t * reach))
                .add(side.scale((random.nextDouble() - 0.5) * 0.9))
                .add(0, (random.nextDouble() - 0.5) * 0.6, 0);
            VfxParticles.emit(SupaLook.AIR_SLIT, p.x, p.y, p.z,
                -this.dir.x * 0.4, -this.dir.y * 0.4, -this.dir.z * 0.4).alpha(0.6f);
        }

        // Only the local user's camera gets the FOV punch.
        if (user != null && VfxWorld.local(user.getId())) {
            // Faster dashes punch harder: 0.03 plus 0.04 per unit of speed.
            CameraDirector.fovPunch(0.03f + speed * 0.04f);
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > LIFE) finish();
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        float fade = Math.max(0f, 1f - t / LIFE);
        // The half-length grows to 0.6 + 0.9 × speed by t = 1.5, so speed 1 gives a 3-long cut.
        float open = Math.min(1f, t / 1.5f);
        float half = (0.6f + speed * 0.9f) * open;

        // A short cut near the far end of the dash.
        Vec3 c = from.add(dir.scale(reach * 0.85));
        // The ends sit 0.12 above and below the centre, which tilts the cut slightly.
        Vec3 a = c.add(side.scale(-half)).add(0, 0.12, 0);
        Vec3 b = c.add(side.scale(half)).add(0, -0.12, 0);
        // heat falls from 1.1 to 0.6 with fade.
        Cuts.line(f, a.x, a.y, a.z, b.x, b.y, b.z,
                0.34f, 0.6f + 0.5f * fade, fade, f.time * 0.5f);
    }

    @Override public double x() { return from.x; }
    @Override public double y() { return from.y; }
    @Override public double z() { return from.z; }
}
