/*
 * Plays a forward punch blast along a normalized direction from the fist. The constructor fires
 * all one-shot effects at once: the fist-crack release, glass pane, glow, shock rings and
 * camera/post effects. tick then sheds glints, dust and debris along the newly reached stretch of
 * the cone for the first few ticks. render draws a noise cone and distortion quads that grow over
 * three ticks and fade out by LIFE. All three share fist, dir, charge, length and spread to place
 * their effects.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GlassCrack;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.registry.DFParticles;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Kaishin blast: a forward shockwave cone from the fist, a shattering glass pane in front of it,
 * a train of shock rings marching ahead, glass glints and ground dust/debris along the front, and
 * camera/post effects.
 *
 * <p>{@code power} (clamped to 0..1) is the charge: it widens the cone and scales the rings, particles
 * and effects. {@code extra / 16} is the blast length.
 */
public class KaishinCinematic extends QuakeCinematic {

    /**
     * Lifetime in ticks: tick finishes once age passes it, and render's fade reaches zero at it.
     */
    private static final int LIFE = 14;

    private final Vec3 fist;
    private final Vec3 dir;
    private final float charge;
    private final float length;
    /**
     * Tangent of the cone half-angle, so the cone radius at distance t along dir is t * spread.
     */
    private final float spread;
    /**
     * Scratch position reused by every Fx.groundAt call in tick.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public KaishinCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        this.fist = params.pos();
        // A near-zero direction falls back to +Z, so normalize never runs on a zero vector.
        Vec3 d = params.dir().lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : params.dir().normalize();
        this.dir = d;
        this.charge = Mth.clamp(params.power(), 0.0F, 1.0F);
        // For example, extra 96 gives a 6-block blast; anything under 32 is raised to the 2-block
        // floor.
        this.length = Math.max(2.0F, params.extra() / 16.0F);
        // The half-angle is 28 degrees at zero charge and 37.8 at full charge, giving spread of
        // about 0.53 to 0.78.
        this.spread = (float) Math.tan(Math.toRadians(28.0 * (1.0 + 0.35 * charge)));
        float c = charge;

        // release the caster's fist-crack bubble into the blast direction
        boolean fp = firstPersonCaster();
        Entity e = caster(level);
        // FistCrackCinematic.of is only asked when the caster entity exists; a found bubble is
        // released along the blast direction.
        FistCrackCinematic bubble = e != null ? FistCrackCinematic.of(e) : null;
        if (bubble != null) {
            bubble.release(d);
        }
        // in first person the pane sits further out and smaller, so it stays in front of the view
        Vec3 pane = fist.add(d.scale(fp ? 2.6 : 1.0 + 0.6 * c));
        // The pane's normal points back toward the fist. Its size runs from 0.9 to 2.6 blocks with
        // charge, and 60% of that in first person.
        GlassCrack.at(pane, d.scale(-1), (0.9F + 1.7F * c) * (fp ? 0.6F : 1.0F), seed)
                .pattern(11 + Math.round(4 * c), 3).grow(2).hold(2 + Math.round(2 * c))
                .shatter(d.scale(0.35 + 0.45 * c)).refraction(0.9F).lines(0.02F)
                .tint(0xEAF6FF).spawn();
        VfxParticles.emit(VfxPresets.GLOW, pane.x, pane.y, pane.z, 0, 0, 0)
                .size(1.5F + 1.5F * c).tint(0xEAF6FF).alpha(0.35F).life(1.2F);

        // Three rings at zero charge, five at full charge.
        int rings = 3 + Math.round(2 * c);
        for (int k = 0; k < rings; k++) {
            // Reaches are spaced evenly from 0.55 * length up to length. For example, with 5 rings
            // and k = 2 the reach is 0.775 * length.
            float reach = length * (0.55F + 0.45F * k / Math.max(1, rings - 1));
            // Later rings live longer, and move is reach / life, so each ring covers its reach
            // over its own lifetime.
            int life = 7 + 2 * k;
            ShockRing.at(fist.add(d.scale(0.5)), d)
                    .radius(0.3F + 0.15F * k, 0.8F + reach * spread).life(life)
                    .move(d.scale(reach / life)).strength(1.25F - 0.12F * k)
                    .band(0.32F).rim(0.16F, 0xEAF6FF).spawn();
        }

        // This local is the exposure value, not a coordinate; camera and post effects run only
        // while it is positive.
        float ex = exposure(fist);
        if (ex > 0) {
            float soft = fp ? 0.5F : 1.0F;
            CameraDirector.shake((0.25F + 0.4F * c) * ex, 0.09F, 1.5F + 2.0F * c, 3.2F);
            CameraDirector.fovPunch((0.04F + 0.06F * c) * ex);
            VfxPost.chromatic((0.15F + 0.35F * c) * ex * soft);
            VfxPost.radialBlur(pane, (0.08F + 0.12F * c) * ex * soft);
            // Flash and hit-stop need charge above 0.75; hit-stop also needs exposure above 0.5.
            if (c > 0.75F) {
                VfxPost.flash(0xEAF6FF, 0.18F * c * ex * soft);
                if (ex > 0.5F) {
                    VfxClock.hitStop(2);
                }
            }
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (age > LIFE) {
            finish();
            return;
        }
        // The front sweeps from 0 to length over the first 6 ticks, and back is the previous
        // tick's front. For example, with length 6 at age 3, front is 3 and back is 2, so only the
        // stretch from 2 to 3 spawns particles.
        float front = length * Math.min(1.0F, age / 6.0F);
        float back = length * Math.min(1.0F, (age - 1) / 6.0F);
        // From age 6 on, front equals back, so nothing new is spawned.
        if (front <= back || age > 7) {
            return;
        }
        // glass glints along the new stretch of cone
        for (float t = Math.max(0.8F, back); t < front; t += 0.9F) {
            Vec3 p = fist.add(dir.scale(t));
            // The cone radius at this sample, used as the scatter range for particles.
            double r = t * spread;
            for (int i = 0; i < VfxSettings.count(2.0F + charge * 2); i++) {
                VfxParticles.emit(VfxPresets.GLASS_GLINT,
                        p.x + spread(r), p.y + spread(r), p.z + spread(r),
                        dir.x * 0.35, dir.y * 0.35 + 0.05, dir.z * 0.35).tint(0xd8f2ff);
            }
            // dust and debris from the ground right under the front, if it is close enough
            BlockState ground = Fx.groundAt(level, p.x, p.y - 1.0, p.z, pos);
            // Only ground whose top lies less than 2.5 blocks below the sample kicks up dust and
            // debris.
            if (ground != null && p.y - (pos.getY() + 1) < 2.5) {
                // Dust colour is taken from the ground below the sample.
                int dust = dust(level, p.x, pos.getY(), p.z);
                for (int i = 0; i < VfxSettings.count(1.0F + 2.0F * charge); i++) {
                    VfxParticles.emit(VfxPresets.DUST,
                            p.x + spread(r), pos.getY() + 1.2, p.z + spread(r),
                            dir.x * 0.18 + spread(0.05), 0.04, dir.z * 0.18 + spread(0.05))
                            .tint(dust).size(1.1F + charge);
                }
                // One debris particle at zero charge, up to four at full charge, before Fx.count
                // scales the count.
                for (int i = 0; i < Fx.count(1 + Math.round(3 * charge)); i++) {
                    Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), ground),
                            p.x + spread(r), pos.getY() + 1.05, p.z + spread(r),
                            dir.x * 0.3 + spread(0.1), 0.25 + random.nextDouble() * 0.3 * (1.0F + charge),
                            dir.z * 0.3 + spread(0.1));
                }
            }
        }
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        // The cone reaches full length after 3 ticks and fades linearly to zero at LIFE.
        float grow = Math.min(1.0F, t / 3.0F);
        float fade = Math.max(0.0F, 1.0F - t / (float) LIFE);
        if (fade <= 0.01F) {
            return;
        }
        float len = length * grow;
        // cone base half a block ahead of the fist
        float bx = f.rx(fist.x + dir.x * 0.5);
        float by = f.ry(fist.y + dir.y * 0.5);
        float bz = f.rz(fist.z + dir.z * 0.5);
        float dx = (float) dir.x;
        float dy = (float) dir.y;
        float dz = (float) dir.z;
        if (f.allowMesh()) {
            // The radius widens from 0.25 at the base to 0.3 + len * spread at the tip. The base
            // colour's alpha rises with charge, while the tip colour's stays faint.
            MeshWriter.cone(f.mesh(MeshTex.NOISE), bx, by, bz, dx, dy, dz, len,
                    0.25F, 0.3F + len * spread, 28, t * 0.02F, 2.0F, -t * 0.25F, 1.4F, MeshWriter.argb(0xEAF6FF, 0.11F * fade * (0.6F + 0.4F * charge)), MeshWriter.argb(0xEAF6FF, 0.02F * fade), -1.0F, -1.0F, 0, 0.5F, 0.0F, 0.6F);
        }
        BufferBuilder d = f.distortion();
        if (d != null) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            // Four distortion quads sit at the quarter points of the current cone length, each
            // sized to the cone radius there.
            for (int k = 1; k <= 4; k++) {
                float u = (k / 4.0F) * len;
                MeshWriter.distortQuad(d, bx + dx * u, by + dy * u, bz + dz * u, 0.5F + u * spread, 0.9F * fade, 1, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z, glow.u0(), glow.v0(), glow.u1(), glow.v1(), k * 0.27F + f.time * 0.01F, 0.3F);
            }
        }
    }

    @Override
    public double x() {
        // Reports the midpoint of the full blast length, not of the cone's current grown length.
        return fist.x + dir.x * length * 0.5;
    }

    @Override
    public double y() {
        return fist.y + dir.y * length * 0.5;
    }

    @Override
    public double z() {
        return fist.z + dir.z * length * 0.5;
    }
}
