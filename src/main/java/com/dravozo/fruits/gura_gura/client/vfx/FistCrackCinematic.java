/*
 * Drives the charging-fist visual. Construction places a billboarded glass crack at the caster's
 * fist. Each tick tracks the fist, grows the radius with charge progress and pulls sparkles
 * inward. Each frame redraws a distortion quad and a bright ring around the fist. Progress is age
 * over the charge tick count, capped at one, and it sets the radius, the particle rate and the
 * ring opacity. The effect ends through release, which shatters the crack along a direction, or
 * through stop, which lets it go without a burst; both mark it ended, so of no longer returns it.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GlassCrack;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The glass crack forming at the caster's fist while charging, plus its distortion shell and a ring. */
public class FistCrackCinematic extends QuakeCinematic {

    private final float scale;
    private final int charge;

    @Nullable
    private GlassCrack crack;
    private double fx, fy, fz;
    private float r;
    private boolean ended;

    public FistCrackCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Power below 0.2 is raised to 0.2 so the radius and particle spread keep a visible size;
        // charge is at least one tick so progress divides by a positive count.
        this.scale = Math.max(0.2F, params.power());
        this.charge = Math.max(1, params.extra());

        Entity e = caster(level);
        // Without a caster in the level, the fist falls back to 1.3 above the anchor point.
        Vec3 f = e != null ? fist(e, 1.0F, 1.0F) : new Vec3(x, y + 1.3, z);
        this.fx = f.x; this.fy = f.y; this.fz = f.z;

        this.crack = GlassCrack.at(f, new Vec3(0, 0, 1), 0.10F, seed)
                .billboard()       // faces the viewer
                .pattern(10, 3)
                .grow(charge)      // the cracks race outward as charge builds
                .hold(600)         // never timeout-fades mid-cast
                .refraction(0.75F)
                .lines(0.03F)
                .sheen(1.4F)
                .tint(0xEAF6FF)
                .spawn();
    }

    @Nullable
    public static FistCrackCinematic of(Entity e) {
        // Ended cinematics are skipped, so after release or stop this lookup no longer yields that
        // instance.
        return VfxDirector.find(FistCrackCinematic.class, c -> c.follows(e) && !c.ended);
    }

    private float progress(float t) {
        // For example, with charge 20, age 10 gives 0.5, and from age 20 on it stays at 1.
        return Math.min(1.0F, t / charge);
    }

    // ── lifecycle ──────────────────────────────────────────────────

    public void release(Vec3 dir) {
        if (crack != null) {
            // The crack is snapped to the last known fist before bursting, and the impulse is half
            // of dir.
            crack.moveTo(fx, fy, fz);
            crack.shatterNow(dir.scale(0.5));
        }
        ended = true;
        finish();
    }

    public void stop() {
        if (crack != null) crack.release();
        ended = true;
        finish();
    }

    // ── tick ───────────────────────────────────────────────────────

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        // A vanished caster, or a charge held 400 ticks past full, ends the effect the same way as
        // a fizzle.
        if (e == null || age > charge + 400) { stop(); return; }

        Vec3 f = fist(e, 1.0F, 1.0F);
        fx = f.x; fy = f.y; fz = f.z;

        float p = progress(age);
        // Example: p 0.5 and scale 1 in third person give 0.14 + 0.23 = 0.37; in first person that
        // shrinks to about 0.155.
        r = (0.14F + 0.46F * p) * scale * (firstPersonCaster() ? 0.42F : 1.0F);

        if (crack != null) {
            crack.moveTo(fx, fy, fz);
            crack.radius(r);
        }

        // sparkle gathering at the fist: alternating glass dust and glints
        // drawn inward
        for (int i = 0; i < VfxSettings.count(1.0F + 3.0F * p); i++) {
            // Each velocity is the offset scaled by -0.14, so particles drift back toward the
            // fist; even indices emit dust and odd ones emit glints.
            double ox = spread(1.4 * scale);
            double oy = spread(1.2 * scale);
            double oz = spread(1.4 * scale);
            VfxParticles.emit(i % 2 == 0 ? VfxPresets.GLASS_DUST : VfxPresets.GLASS_GLINT,
                    fx + ox, fy + oy, fz + oz, -ox * 0.14, -oy * 0.14, -oz * 0.14)
                    .tint(0xD8F2FF).life(0.5F);
        }

        // Only for the local viewer at full charge: a camera shake every fourth tick and chromatic
        // aberration on each tick.
        if (local() && p >= 1.0F) {
            if (age % 4 == 0) CameraDirector.shake(0.05F, 0.2F, 0.5F, 7.0F);
            VfxPost.chromatic(0.04F);
        }
    }

    // ── render ─────────────────────────────────────────────────────

    @Override
    public void render(VfxFrame f) {
        Entity e = caster();
        if (e != null) {
            // The fist is re-resolved with the frame's partial tick so the crack and rings follow
            // smoothly between ticks, while r still comes from the last tick.
            Vec3 p = fist(e, f.entityPartial, 1.0F);
            fx = p.x; fy = p.y; fz = p.z;
            if (crack != null) crack.moveTo(fx, fy, fz);
        }
        float p = progress(age + f.partial);
        float cx = f.rx(fx), cy = f.ry(fy), cz = f.rz(fz);

        BufferBuilder d = f.distortion();
        if (d != null) {
            VfxSprites.Sprite ring = VfxSprites.RING_NORMAL;
            float fp = firstPersonCaster() ? 0.4F : 1.0F;
            // First person uses a smaller quad (1.1 times r instead of 1.35) and 0.4 of the
            // strength, which grows from 0.5 to 1.1 with progress.
            MeshWriter.distortQuad(d, cx, cy, cz, r * (fp < 1.0F ? 1.1F : 1.35F),
                    (0.5F + 0.6F * p) * fp, 0, false,
                    f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0.0F, 0.0F);
        }

        // Ring opacity rises from 0.25 to 0.6 as progress reaches one.
        if (f.allowMesh()) {
            // a thin bright ring flaring at the fist as power gathers
            MeshWriter.ring(f.mesh(MeshTex.LANCE), cx, cy, cz,
                    -f.left.x, -f.left.y, -f.left.z, f.up.x, f.up.y, f.up.z,
                    r, Math.max(0.015F, r * 0.05F), 32, 0.0F, 1.0F,
                    MeshWriter.argb(0xEAF6FF, 0.25F + 0.35F * p), -1.0F, 0, 1.6F, 0.0F);
        }
    }

    /**
     * The reported position is the fist, not the anchor.
     */
    @Override
    public double x() { return fx; }

    @Override
    public double y() { return fy; }

    @Override
    public double z() { return fz; }

}
