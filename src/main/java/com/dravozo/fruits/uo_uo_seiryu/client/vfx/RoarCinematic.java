/*
 * Plays a thunder-roar effect on the client. The constructor fixes the cast point, a normalized
 * forward direction and two unit axes perpendicular to it, then fires one-time flare, glow, camera
 * and screen effects. Each tick moves six waves outward along the direction, each starting two
 * ticks after the previous one. Each tick also throws muzzle bolts and raises tinted ground dust
 * under every live wave, and ends the effect after age 26. Render draws each live wave as stacked
 * rings built on the same axes, placed at the same age-based distance.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Thunder Roar — a cone of rolling thunder-waves that races forward from the
 * caster, each ring lagging the last, blasting ground up as it passes.
 */
public class RoarCinematic extends HybridCinematic {

    /**
     * Wave w leaves the origin w * GAP ticks after wave 0.
     */
    private static final int WAVES = 6;
    private static final int GAP = 2;

    private final float reach;
    private final float spread;
    private final double mx, my, mz;
    private final float dx, dy, dz;
    private final float ax, ay, az, bx, by, bz; // basis perpendicular to dir
    private final float speed;

    public RoarCinematic(ClientLevel level, VfxAnchor anchor, VfxParams p) {
        super(level, anchor, p);
        reach = Math.max(6, p.power());
        // Half the cone angle, clamped to 10..160 degrees, is turned into growth in ring radius
        // per block of travel; for example, extra 90 gives tan(45°) * 0.55 = 0.55.
        spread = (float) Math.tan(Math.toRadians(Mth.clamp(p.extra(), 10, 160) * 0.5))
                * 0.55f;

        Vec3 m = p.pos();
        mx = m.x;
        my = m.y;
        mz = m.z;
        // A zero-length direction falls back to +Z so normalize never divides by zero.
        Vec3 d = p.dir().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.dir().normalize();
        dx = (float) d.x;
        dy = (float) d.y;
        dz = (float) d.z;
        // Near vertical, the cross product with world up shrinks toward zero, so the cross
        // product with the X axis is used instead.
        Vec3 a = Math.abs(d.y) > 0.95 ? d.cross(new Vec3(1, 0, 0)).normalize()
                : d.cross(new Vec3(0, 1, 0)).normalize();
        // a × d gives a second axis, so a, b and d are mutually perpendicular.
        Vec3 b = a.cross(d).normalize();
        ax = (float) a.x;
        ay = (float) a.y;
        az = (float) a.z;
        bx = (float) b.x;
        by = (float) b.y;
        bz = (float) b.z;
        // Every wave covers reach in 12 ticks; with reach 12 this is one block per tick.
        speed = reach / 12f;

        // --- runs client-side at cast time ---
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, mx, my, mz, 0, 0, 0)
                .size(3.0f).rotation(random.nextFloat() * (float) Math.PI * 2);
        VfxParticles.emit(VfxPresets.GLOW, mx, my, mz, 0, 0, 0)
                .size(12.0f).tint(0xB66CFF).alpha(0.7f).life(2f);

        // client post-FX — a first-person caster gets softer screen effects
        // so the roar itself stays readable.
        float ex = exposure();
        // The camera and post effects are skipped entirely when exposure is zero or below.
        if (ex > 0f) {
            float soft = firstPersonCaster() ? 0.5f : 1.0f;
            com.dravozo.client.vfx.camera.CameraDirector.shake(0.75f * ex, 0.05f, 3.5f, 5f);
            com.dravozo.client.vfx.camera.CameraDirector.fovPunch(0.1f * ex);
            com.dravozo.client.vfx.post.VfxPost.chromatic(0.45f * ex * soft);
            // A short forward radial blur smearing toward the roar's length.
            com.dravozo.client.vfx.post.VfxPost.radialBlur(
                    m.add(d.scale(reach * 0.3)), 0.22f * ex * soft);
            com.dravozo.client.vfx.post.VfxPost.flash(0xB66CFF, 0.08f * ex * soft);
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Vec3 m = new Vec3(mx, my, mz);

        // The muzzle bolts run only for the first 14 ticks. Each ends on a radius-3 circle centred
        // 2 blocks ahead along the direction.
        if (age < 14 && random.nextFloat() < 0.8f) {
            double a = random.nextDouble() * (float) (Math.PI * 2);
            float r = 3.0f;
            Vec3 end = m.add((ax * Math.cos(a) + bx * Math.sin(a)) * r + dx * 2f,
                    (ay * Math.cos(a) + by * Math.sin(a)) * r + dy * 2f,
                    (az * Math.cos(a) + bz * Math.sin(a)) * r + dz * 2f);
            // The seed is offset per tick so each tick's bolt takes a different shape.
            BoltStrike.between(m, end, seed + age * 71L).width(0.18f).life(3).forks(2)
                    .rough(0.25f).endGlow(0.8f).spawn();
        }

        for (int w = 0; w < WAVES; w++) {
            // With reach 12 (speed 1), wave 2 at age 5 sits at (5 - 4) * 1 = 1 block.
            float d = (age - w * GAP) * speed;
            if (d <= 0 || d > reach) {
                continue;
            }
            double px = mx + dx * d, py = my + dy * d, pz = mz + dz * d;
            double g = VfxWorld.ground(level, px, py, pz, 20);
            // No dust is raised where no ground was found or where the wave passes more than 18
            // blocks above it.
            if (Double.isNaN(g) || py - g > 18) {
                continue;
            }
            float r = 1.0f + d * spread;
            int c = VfxWorld.groundColour(level, px, g - 0.5, pz);
            // Each channel is (ground + constant) / 3, so a red of 90 becomes 132. Even 255 gives
            // at most 187, so no channel spills into its neighbour.
            int dust = shade(((((c >> 16) & 255) + 308) / 3) << 16
                    | ((((c >> 8) & 255) + 296) / 3) << 8
                    | (((c & 255) + 280) / 3));
            for (int i = 0; i < VfxSettings.count(4f); i++) {
                double s = spread(r);
                // Dust is offset only along the horizontal parts of the first perpendicular axis,
                // 0.3 above the ground, and drifts forward.
                VfxParticles.emit(VfxPresets.DUST, px + ax * s, g + 0.3, pz + az * s,
                        dx * 0.5 + spread(0.1), 0.08, dz * 0.5 + spread(0.1))
                        .tint(dust).size(1.8f);
            }
        }

        // Wave 5 passes reach once age exceeds 22, so every wave is already gone when the effect
        // finishes.
        if (age > 26) {
            finish();
        }
    }

    @Override
    public void render(VfxFrame f) {
        if (!f.allowMesh()) {
            return;
        }
        // Adding the partial tick lets the rings move smoothly between ticks.
        float t = age + f.partial;
        var ribbon = f.mesh(MeshTex.FLAME_RIBBON);
        var crackle = f.mesh(MeshTex.CRACKLE);

        var dist = f.distortion();
        VfxSprites.Sprite ring = VfxSprites.RING_NORMAL;
        for (int w = 0; w < WAVES; w++) {
            float d = (t - w * GAP) * speed;
            if (d <= 0.3f || d > reach) {
                continue;
            }
            float k = d / reach;
            float r = 1.0f + d * spread;
            // Alpha ramps up over the first 2 blocks and falls linearly to zero at reach; for
            // example, d = 6 with reach 12 gives 0.5.
            float alpha = (1f - k) * Math.min(1f, d / 2f);
            float cx = f.rx(mx + dx * d), cy = f.ry(my + dy * d), cz = f.rz(mz + dz * d);

            MeshWriter.ring(ribbon, cx, cy, cz, ax, ay, az, bx, by, bz,
                    r, Math.max(0.6f, r * 0.18f), 40, t * 0.05f, 3.0f,
                    MeshWriter.argb(shade(0xEDE8F4), 0.4f * alpha),
                    -1f, 0, 0.3f, 0f);
            // The crackle ring sits 4% outside the ribbon and spins the other way.
            MeshWriter.ring(crackle, cx, cy, cz, ax, ay, az, bx, by, bz,
                    r * 1.04f, Math.max(0.35f, r * 0.08f), 40, -t * 0.08f, 4.0f,
                    MeshWriter.argb(0xFFFFFF, alpha),
                    1.45f, 1, 3.0f, 0f);

            // Each roar wave bends the air as it rolls forward.
            if (dist != null) {
                // The distortion card faces the camera through the frame's left and up vectors and
                // spans 2.3 times the ring radius.
                MeshWriter.distortQuad(dist, cx, cy, cz, r * 2.3f, 1.4f * alpha, 0,
                        false, f.left.x, f.left.y, f.left.z,
                        f.up.x, f.up.y, f.up.z,
                        ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0f, 0f);
            }
        }
    }

    @Override
    public double x() {
        // The reported position is the midpoint of the roar's path.
        return mx + dx * reach * 0.5;
    }

    @Override
    public double y() {
        return my + dy * reach * 0.5;
    }

    @Override
    public double z() {
        return mz + dz * reach * 0.5;
    }

    @Override
    public double cullDistance() {
        // The cull range grows with reach, so the far end of a long roar stays within it.
        return 96 + reach;
    }
}
