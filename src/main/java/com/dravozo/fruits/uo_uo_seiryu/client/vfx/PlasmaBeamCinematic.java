package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.uo_uo_seiryu.DragonHead;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Azure Dragon's directed plasma beam: emitted at the mouth, aimed through
 * {@link DragonHead#aim}, clipped to the first block in its path, and drawn as a lance of
 * cones, strips and rings that stretches with {@code scale}. Client-side visuals only.
 */
public class PlasmaBeamCinematic extends HybridCinematic {

    static final int WHITE = 0xFFF4C2;   // hot core
    static final int YELLOW = 0xFFD23F;
    static final int ORANGE = 0xFF7A1A;  // outer flame / impact

    private static final int WARM_GRADE = 0xFFDCB0;

    private static final int GROW = 3;   // ticks to reach full length
    private static final int FADE = 6;   // ticks to retract on release
    private static final int N = 64;     // max strip samples

    private final int duration;
    private final float maxLength;
    private final float scale;

    private double originX, originY, originZ;
    private float dirX, dirY, dirZ = 1f;
    private float prevDirX, prevDirY, prevDirZ = 1f;

    private float length, prevLength;           // blocks of beam currently drawn
    private boolean hitting;                    // the beam tip is ON something
    private double hitX, hitY, hitZ;
    private @Nullable Direction face;

    // Reused strip buffers: positions, widths, heights, alphas.
    private final float[] sx = new float[N], sy = new float[N], sz = new float[N], wd = new float[N],
            ht = new float[N], al = new float[N];

    public PlasmaBeamCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params, float scale) {
        super(level, anchor, params);
        // duration is at least 1 tick and maxLength at least 2 blocks.
        this.duration = Math.max(1, params.extra());
        this.maxLength = Math.max(2f, params.power());
        this.scale = scale;

        Vec3 p = params.pos();
        originX = p.x; originY = p.y; originZ = p.z;
        // A zero-length direction falls back to +Z, avoiding normalisation of a zero vector.
        Vec3 d = params.dir().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : params.dir().normalize();
        prevDirX = dirX = (float) d.x; prevDirY = dirY = (float) d.y; prevDirZ = dirZ = (float) d.z;

        // Firing: a flare blooms at the emitter with a wide glow around it.
        VfxParticles.emit(VfxPresets.FLARE, originX, originY, originZ, 0, 0, 0)
                .size(1.3f * scale).rotation(random.nextFloat() * Mth.TWO_PI);
        VfxParticles.emit(VfxPresets.GLOW, originX, originY, originZ, 0, 0, 0)
                .size(5f * scale).tint(YELLOW).alpha(0.8f).life(1.6f);
        float exp = exposure();
        if (exp > 0) {
            // Camera kick and screen effects, softened for the caster in first person.
            float fp = firstPersonCaster() ? 0.5f : 1f;
            CameraDirector.shake(0.35f * exp, 0.09f, 2f, 3f);
            CameraDirector.fovPunch(0.07f * exp);
            VfxPost.radialBlur(p.add(d.scale(maxLength * 0.5)), 0.16f * exp * fp);
            VfxPost.flash(WHITE, 0.18f * exp * fp);
        }
    }

    /** This dragon's firing lance, or {@code null}. */
    public static @Nullable PlasmaBeamCinematic of(Entity caster) {
        return VfxDirector.find(PlasmaBeamCinematic.class, c -> c.follows(caster));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = caster(level);
        if (caster == null || !caster.isAlive()) {
            finish();
            return;
        }

        // The origin follows the caster's mouth every tick, so the beam moves with the dragon.
        Vec3 eye = BreathEffect.mouth(caster, 1f);
        Vec3 dir = DragonHead.aim(level, caster, eye, maxLength, 1f);

        // Previous values are saved before overwriting so render can interpolate between ticks.
        prevDirX = dirX; prevDirY = dirY; prevDirZ = dirZ;
        prevLength = length;
        originX = eye.x; originY = eye.y; originZ = eye.z;
        dirX = (float) dir.x; dirY = (float) dir.y; dirZ = (float) dir.z;

        // Ages up to duration are the hold phase; later ages retract.
        if (age <= duration) {
            // Lance out: snap to the aim, clip at the first real block.
            Vec3 to = eye.add(dir.scale(maxLength));
            BlockHitResult hit = PhysicsWorld.clip(level,
                    new ClipContext(eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, caster));
            boolean miss = hit.getType() == HitResult.Type.MISS;
            float cap = miss ? maxLength : (float) eye.distanceTo(hit.getLocation());
            // The lance grows by maxLength / GROW each tick, capped at the clip distance. For
            // example, maxLength 30 grows 10 blocks a tick and is full after 3 ticks. A nearer
            // block shortens it at once.
            length = Math.min(cap, length + maxLength / GROW); // visibly shoots out, not appears
            // The tip counts as hitting only once the grown length reaches the clip distance,
            // within 0.01. Splash and impact effects therefore wait until the lance actually
            // arrives.
            hitting = !miss && length >= cap - 0.01f;
            if (hitting) {
                hitX = hit.getLocation().x; hitY = hit.getLocation().y; hitZ = hit.getLocation().z;
                face = hit.getDirection();
                splash(level, caster);
            }
            tickBeam(level, caster, eye);
        } else {
            // Held → released: retract and die out.
            length = Math.max(0f, length - maxLength / FADE);
            hitting = false;
            // This runs exactly once, on the first released tick. prevLength still holds the last
            // length drawn while firing, because retraction only changed length.
            if (age == duration + 1) {
                // The snap at the source, and embers left along the last drawn beam.
                VfxParticles.emit(VfxPresets.FLARE, originX, originY, originZ, 0, 0, 0)
                        .size(0.9f * scale).rotation(random.nextFloat() * Mth.TWO_PI);
                for (int i = 0; i < VfxSettings.count(12f * scale); i++) {
                    double t = random.nextDouble() * prevLength;
                    VfxParticles.emit(VfxPresets.EMBER,
                            originX + dirX * t, originY + dirY * t, originZ + dirZ * t,
                            spread(0.08), 0.04 + random.nextDouble() * 0.06, spread(0.08));
                }
            }
        }

        // For example, duration 40 finishes at age 77: 6 retract ticks plus 30 more.
        if (age > duration + FADE + 30) finish();
    }

    // Per-tick particles and screen effects while the beam is firing.
    private void tickBeam(ClientLevel level, Entity caster, Vec3 eye) {
        float len = length;
        VfxParticles.emit(VfxPresets.GLOW, originX, originY, originZ, 0, 0, 0)
                .size(2.8f * scale).tint(YELLOW).alpha(0.75f);
        if (age % 2 == 0) {
            VfxParticles.emit(VfxPresets.FLARE, originX, originY, originZ, 0, 0, 0)
                    .size(0.55f * scale).rotation(random.nextFloat() * Mth.TWO_PI).life(0.6f);
        }
        for (int i = 0; i < VfxSettings.count(4f * Math.min(scale, 2f)); i++) {
            // Sparks start 0.6 blocks out from the mouth. The max keeps the random range positive
            // on very short lances.
            double t = 0.6 + random.nextDouble() * Math.max(0.1, len - 0.6);
            double ox = spread(0.3 * scale);
            double oy = spread(0.3 * scale);
            double oz = spread(0.3 * scale);
            VfxParticles.emit(i % 2 == 0 ? VfxPresets.SPARK : VfxPresets.EMBER,
                    originX + dirX * t + ox, originY + dirY * t + oy, originZ + dirZ * t + oz,
                    ox * 0.3 + dirX * 0.15, oy * 0.3 + 0.03, oz * 0.3 + dirZ * 0.15);
        }
        for (int i = 0; i < VfxSettings.count(2f * Math.min(scale, 2f)); i++) {
            double t = random.nextDouble() * len;
            VfxParticles.emit(VfxPresets.FIRE_TONGUE,
                    originX + dirX * t + spread(0.35 * scale), originY + dirY * t + spread(0.35 * scale),
                    originZ + dirZ * t + spread(0.35 * scale), dirX * 0.2, dirY * 0.2 + 0.03, dirZ * 0.2)
                    .size(0.9f * scale).life(0.7f);
        }
        // Glow on the ground under the beam where it runs low.
        for (int k = 1; k <= 4; k++) {
            double t = len * k / 5.0;
            double px = originX + dirX * t;
            double py = originY + dirY * t;
            double pz = originZ + dirZ * t;
            double gy = VfxWorld.ground(level, px, py, pz, (int) (6f * scale));
            // Ground glow appears only within 6 * scale blocks below the beam. The near factor
            // goes from 1 at the ground to 0 at that height.
            if (!Double.isNaN(gy) && py - gy < 6f * scale) {
                float near = 1f - (float) ((py - gy) / (6f * scale));
                VfxParticles.emit(VfxPresets.GROUND_GLOW, px, gy + 0.05, pz, 0, 0, 0)
                        .size(3.2f * scale).tint(ORANGE).alpha(0.55f * near);
            }
        }
        float exp = exposure();
        if (exp > 0 && local()) {
            VfxPost.grade(WARM_GRADE, 0.3f * exp);
            VfxPost.chromatic(0.05f * exp * (firstPersonCaster() ? 0.5f : 1f));
            if (age % 3 == 0) {
                CameraDirector.shake(0.1f * exp, 0.18f, 0.8f, 6f);
            }
        }
        // A burst fires every fourth tick while on target.
        if (hitting && age % 4 == 2) {
            pop(level, caster);
        }
    }

    @Override
    public void render(VfxFrame frame) {
        float pt = frame.partial;
        float len = Mth.lerp(pt, prevLength, length);
        if (len < 0.05f || !frame.allowMesh()) return;

        float t = age + pt;
        Entity caster = caster();
        // Without a caster, the last ticked origin is used.
        Vec3 eye = caster != null ? BreathEffect.mouth(caster, frame.entityPartial)
                : new Vec3(originX, originY, originZ);
        float dx = Mth.lerp(pt, prevDirX, dirX), dy = Mth.lerp(pt, prevDirY, dirY),
                dz = Mth.lerp(pt, prevDirZ, dirZ);
        // Lerping two unit directions gives a shorter vector, so it is renormalised here. The 1e-5
        // keeps the divide finite if the lerp passes through zero, such as when the aim flips
        // between ticks.
        float dl = Mth.sqrt(dx * dx + dy * dy + dz * dz) + 1e-5f;
        dx /= dl; dy /= dl; dz /= dl;
        // In first person the lance starts a clearance ahead of the mouth.
        float clear = firstPersonCaster() ? (1.4f + 0.4f * scale) : 0f;
        len -= clear;
        if (len < 0.1f) return;

        // Charge-up swell in, retraction out.
        float alive = t <= duration + 1 ? Math.min(1f, t / GROW + 0.3f)
                : Math.max(0f, 1f - (t - duration - 1f) / FADE);
        // The brightness wobble stays between roughly 0.82 and 1.04.
        float flicker = 0.93f + 0.07f * Mth.sin(t * 2.7f) + 0.04f * Mth.sin(t * 7.3f);
        // Large casts swell over the first sixty ticks of the hold.
        float charge = scale > 3f ? (1f + 0.35f * Math.min(1f, t / 60f)) : 1f;
        float w = scale * alive * flicker * charge;

        // Frame of the lance. On a vertical cast the reference "up" degenerates, so fall back.
        float bx, by, bz;
        // The sideways axis is the horizontal perpendicular (-dz, 0, dx). It shrinks toward zero
        // as the beam turns vertical, so past |dy| 0.95 the perpendicular d x X = (0, dz, -dy) is
        // used instead.
        if (Math.abs(dy) > 0.95f) {
            bx = 0f; by = dz; bz = -dy;
            float bl = Mth.sqrt(by * by + bz * bz);
            by /= bl; bz /= bl;
        }
        else {
            bx = -dz; by = 0f; bz = dx;
            float bl = Mth.sqrt(bx * bx + bz * bz);
            bx /= bl; bz /= bl;
        }
        // c = b × d is the third axis of the lance frame. Helices and rings are laid out in the
        // b/c plane around the axis.
        float cx = by * dz - bz * dy, cy = bz * dx - bx * dz, cz = bx * dy - by * dx;

        float ox = frame.rx(eye.x) + dx * clear, oy = frame.ry(eye.y) + dy * clear,
                oz = frame.rz(eye.z) + dz * clear;

        // ---- The body: two nested noise cones along the axis.
        MeshWriter.cone(frame.mesh(MeshTex.NOISE), ox, oy, oz, dx, dy, dz, len,
                0.32f * w, 0.66f * w, 32, t * 0.02f, 3.0f, -t * 0.55f,
                Math.max(1f, len / 2.5f), MeshWriter.argb(0xFFFFFF, 0.75f),
                MeshWriter.argb(0xFFFFFF, 0.45f), 1.2f, 0.95f, 0, 1.5f, 0f, 0.55f);
        MeshWriter.cone(frame.mesh(MeshTex.NOISE), ox, oy, oz, dx, dy, dz, len,
                0.18f * w, 0.27f * w, 28, -t * 0.03f, 2.0f, -t * 0.9f, Math.max(1f, len / 2f),
                MeshWriter.argb(0xFFFFFF, 0.92f), MeshWriter.argb(0xFFFFFF, 0.7f), 1.5f, 1.38f,
                0, 2.6f, 0f, 0.3f);

        // Spine and halo strips.
        int n = Math.max(8, Math.min(N, (int) (len * 3f)));
        for (int i = 0; i < n; i++) {
            float p = (float) i / (n - 1);
            float d = p * len;
            sx[i] = ox + dx * d; sy[i] = oy + dy * d; sz[i] = oz + dz * d;
            wd[i] = 0.24f * w; ht[i] = 1.4f;
            al[i] = 0.75f * VfxWorld.nearFade(sx[i], sy[i], sz[i]);
        }
        BufferBuilder lance = frame.mesh(MeshTex.LANCE);
        MeshWriter.strip(lance, n, sx, sy, sz, wd, ht, al, -t * 0.7f, 0.18f, 0xFFFFFF, 0, 2.6f);
        // The halo reuses the spine positions still in the buffers. Only widths, heights and
        // alphas are rewritten.
        for (int i = 0; i < n; i++) { wd[i] = 0.1f * w; ht[i] = 1.8f; al[i] = VfxWorld.nearFade(sx[i], sy[i], sz[i]); }
        MeshWriter.strip(lance, n, sx, sy, sz, wd, ht, al, -t * 1.1f, 0.18f, 0xFFFFFF, 0, 5f);

        // Plasma lacing corkscrewing around the axis — two helices half a turn apart.
        for (int h = 0; h < 2; h++) {
            for (int i = 0; i < n; i++) {
                float p = (float) i / (n - 1);
                float d = p * len;
                // Dividing by scale stretches the twist on bigger casts. At scale 1 the angle
                // advances 2.4 rad per block, about one turn every 2.6 blocks. h * PI puts the
                // second helix half a turn away.
                float a = d * 2.4f / scale - t * 0.85f + h * Mth.PI;
                float rad = 0.36f * w * (1f + 0.3f * p);
                float lx = Mth.cos(a) * rad, lz = Mth.sin(a) * rad;
                sx[i] = ox + dx * d + bx * lx + cx * lz;
                sy[i] = oy + dy * d + by * lx + cy * lz;
                sz[i] = oz + dz * d + bz * lx + cz * lz;
                wd[i] = 0.05f * w; ht[i] = h == 0 ? 1.55f : 1.4f;
                // The alpha ramps in over the first sixth of the length, so the lacing does not
                // start hard at the mouth.
                al[i] = 0.85f * Math.min(1f, p * 6f) * VfxWorld.nearFade(sx[i], sy[i], sz[i]);
            }
            MeshWriter.strip(lance, n, sx, sy, sz, wd, ht, al, -t * 0.8f + h, 0.2f,
                    0xFFFFFF, h == 0 ? 0 : 1, 3.2f);
        }

        // ---- Energy rings marching up the lance.
        BufferBuilder plasmaMesh = frame.mesh(MeshTex.NOISE);
        for (int i = 0; i < 4; i++) {
            // Each ring advances 0.085 of the length per tick, so it travels the full lance in
            // about 11.8 ticks. The four rings are spaced a quarter apart and wrap back to the
            // mouth.
            float p = (t * 0.085f + i / 4f) % 1f;
            float d = p * len;
            // The sine bell is zero at both ends of the lance, so rings fade in and out instead of
            // popping. Near-invisible rings are skipped.
            float ra = Mth.sin(p * Mth.PI) * 0.75f * alive;
            if (ra > 0.03f) {
                MeshWriter.ring(plasmaMesh, ox + dx * d, oy + dy * d, oz + dz * d, bx, by, bz, cx, cy, cz,
                        0.42f * w * (1f + p * 0.6f), 0.12f * w, 24, t * 0.05f + i,
                        2f, MeshWriter.argb(0xFFFFFF, ra), 1.45f, 0, 2.2f, 0f);
            }
        }

        // ---- Muzzle: a white plasma mouth swallowing the emitter (not drawn in first person).
        if (!firstPersonCaster()) {
            MeshWriter.sphere(plasmaMesh, ox, oy, oz, 0.55f * w, 8, 12, t * 0.04f, -t * 0.08f,
                    2f, MeshWriter.argb(0xFFFFFF, 0.95f), 1.6f, 0, 3f, 0f, 0.5f);
        }

        // ---- Impact: fireball ON the hit face, breathing with turbulence. The clip already
        // stopped the lance at contact.
        float tx = ox + dx * len, ty = oy + dy * len, tz = oz + dz * len;
        if (hitting) {
            MeshWriter.sphere(plasmaMesh, tx, ty, tz, 0.62f * w * (0.9f + 0.1f * Mth.sin(t * 3.1f)),
                    8, 12, -t * 0.05f, t * 0.07f, 2f, MeshWriter.argb(0xFFFFFF, 0.9f), 1.55f, 0, 2.6f, 0f, 0.6f);
        }

        // ---- Heat shimmer down the beam + at the tip.
        var ds = frame.distortion();
        if (ds != null) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            // About one band per 1.3 * scale blocks, clamped to 2..10. The loop is inclusive, so
            // one more quad than bands is drawn, covering both ends.
            int bands = Math.max(2, Math.min(10, (int) (len / (1.3f * scale))));
            for (int i = 0; i <= bands; i++) {
                float d = (float) i / bands * len;
                MeshWriter.distortQuad(ds, ox + dx * d, oy + dy * d, oz + dz * d,
                        1.5f * w, 1.0f * alive, 1, false,
                        frame.left.x, frame.left.y, frame.left.z, frame.up.x, frame.up.y, frame.up.z,
                        glow.u0(), glow.v0(), glow.u1(), glow.v1(), i * 0.23f + frame.time * 0.008f, 0.4f);
            }
            if (hitting) {
                VfxSprites.Sprite tip = VfxSprites.RING_NORMAL;
                // The tip ripple restarts every 5 ticks. Each cycle it grows from 1x to 3x scale
                // while its strength falls to zero.
                float phase = (t * 0.2f) % 1f;
                MeshWriter.distortQuad(ds, tx, ty, tz, scale * (1f + phase * 2f), 0.8f * (1f - phase),
                        0, false, frame.left.x, frame.left.y, frame.left.z, frame.up.x, frame.up.y, frame.up.z,
                        tip.u0(), tip.v0(), tip.u1(), tip.v1(), 0f, 0f);
            }
        }
    }

    // Flame, sparks and smoke at the hit point; runs every tick the tip is on something.
    private void splash(ClientLevel level, Entity caster) {
        // With no hit face the splash normal falls back to the reversed beam direction. Spawn
        // points are pushed 0.2 off the surface along it.
        double nx = face != null ? face.getStepX() : -dirX;
        double ny = face != null ? face.getStepY() : -dirY;
        double nz = face != null ? face.getStepZ() : -dirZ;
        double px = hitX + nx * 0.2, py = hitY + ny * 0.2, pz = hitZ + nz * 0.2;

        VfxParticles.emit(VfxPresets.GLOW, px, py, pz, 0, 0, 0).size(3.2f * scale).tint(WHITE).alpha(0.85f);
        float impactScale = Math.min(scale, 1.8f);
        for (int i = 0; i < VfxSettings.count(5f * impactScale); i++) {
            VfxParticles.emit(VfxPresets.SPARK, hitX + nx * 0.1, hitY + ny * 0.1, hitZ + nz * 0.1,
                    nx * 0.25 + spread(0.3), ny * 0.25 + 0.12 + random.nextDouble() * 0.2, nz * 0.25 + spread(0.3));
        }
        for (int i = 0; i < VfxSettings.count(2f * impactScale); i++) {
            VfxParticles.emit(VfxPresets.FIRE_TONGUE, hitX + spread(0.4 * scale), hitY + ny * 0.2 + 0.1, hitZ + spread(0.4 * scale),
                    spread(0.05), 0.08, spread(0.05)).size(1.1f * scale);
        }
        if (age % 3 == 0) {
            VfxParticles.emit(VfxPresets.SMOKE, hitX + spread(0.5), hitY + 0.6, hitZ + spread(0.5),
                    spread(0.04), 0.07, spread(0.04)).tint(shade(0x2A2420)).size(1.2f * scale).alpha(0.7f);
        }

        // Glow on the ground where it cooks an upward face.
        if (face == Direction.UP) {
            VfxParticles.emit(VfxPresets.GROUND_GLOW, hitX, hitY + 0.04, hitZ, 0, 0, 0)
                    .size(2.6f * scale).tint(0xFFB050).alpha(0.9f);
        }
    }

    /** Periodic burst at the hit point while the beam is on something. */
    private void pop(ClientLevel level, Entity caster) {
        // The burst centre is lifted 0.25 and drawn back 0.3 toward the caster horizontally,
        // keeping it off the surface.
        Vec3 at = new Vec3(hitX - dirX * 0.3, hitY + 0.25, hitZ - dirZ * 0.3);
        float pop = Math.min(scale, 2.5f);
        // The seed changes with age, so each periodic burst differs from the last.
        Impact.at(level, at, seed + age * 131L)
                .caster(caster)
                .flash(0.55f * pop)
                .glow(ORANGE)
                .sparks(Math.round(12f * Math.min(pop, 1.8f)), 0.45f)
                .embers(Math.round(8f * Math.min(pop, 1.8f)))
                .play();
        VfxParticles.emit(VfxPresets.FIREBALL, at.x, at.y, at.z, 0, 0.03, 0)
                .size(0.28f * pop);
    }

    /**
     * Detonation at {@code at}, sized by {@code size} and the beam's own scale. Over fluid it only
     * throws up steam.
     */
    public void explode(ClientLevel level, Vec3 at, float size) {
        Entity caster = caster(level);
        // For example, size 2.8 at scale 1 gives n = 2 and env = 1.8. Particle counts follow env,
        // while spark speed 0.6 * n / env keeps scaling with n.
        float n = Mth.clamp(size / 1.4f, 0.7f, 4f) * Math.min(this.scale, 1.7f);
        float env = Math.min(n, 1.8f); // sparks/embers thicken more slowly
        // The block just below the point decides it. Any fluid there gives steam only and skips
        // the explosion.
        if (!level.getFluidState(BlockPos.containing(at.x, at.y - 0.05, at.z)).isEmpty()) {
            for (int i = 0; i < VfxSettings.count(10f * n); i++) {
                VfxParticles.emit(VfxPresets.SMOKE, at.x + spread(0.8 * n), at.y + 0.2, at.z + spread(0.8 * n),
                        spread(0.05), 0.1 + random.nextDouble() * 0.06, spread(0.05)).tint(0xD8D4D0).size(1.2f * n).alpha(0.55f);
            }
            return;
        }
        // Centre lifted off the surface and pulled back along the beam.
        Vec3 lift = at.add(-dirX * 0.4, 0.3, -dirZ * 0.4);
        // Multiplication binds before XOR, so this is seed ^ (age * 7919).
        Impact.at(level, lift, seed ^ age * 7919L)
                .caster(caster)
                .flash(1.05f * n)
                .glow(ORANGE)
                .wave(2.2f * n, 10, YELLOW) // flat ground ring
                .dust(Math.round(8f * env))
                .sparks(Math.round(30f * env), 0.6f * n / env)
                .embers(Math.round(18f * env))
                .smoke(Math.round(5f * env), 0x2A2420, 1.2f * n)
                .debris(Math.round(4f * env), 0.26f)
                .decal(2.2f * n)
                .trauma(0.14f * n, 0.12f, 1.2f)
                .lens(0.12f)
                .play();
        VfxParticles.emit(VfxPresets.FIREBALL, lift.x, lift.y + 0.2, lift.z, 0, 0.04, 0).size(0.5f * n);
        // Fire puffs and short arcs thrown out in random directions.
        for (int i = 0; i < VfxSettings.count(10f * env); i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            VfxParticles.emit(VfxPresets.FIRE_PUFF, lift.x, lift.y, lift.z,
                    Math.cos(a) * 0.3 * n, 0.05 + random.nextDouble() * 0.14, Math.sin(a) * 0.3 * n)
                    .size(1.0f * n);
        }
        for (int i = 0; i < 2; i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            BoltStrike.between(lift, lift.add(Math.cos(a) * 1.6 * n, 0.4 + random.nextDouble() * 1.2 * n, Math.sin(a) * 1.6 * n), seed + age * 31L + i)
                    .width(0.07f * n).life(3).forks(1).rough(0.3f).endGlow(0.5f).spawn();
        }
    }

    @Override
    public double x() {
        // The reported position is the midpoint of the current lance, so it shifts as the lance
        // grows and retracts.
        return originX + dirX * length * 0.5;
    }

    @Override
    public double y() {
        return originY + dirY * length * 0.5;
    }

    @Override
    public double z() {
        return originZ + dirZ * length * 0.5;
    }

    @Override
    public double cullDistance() {
        // The reach is widened by the beam length; for example, a 40-block beam uses 136.
        return 96f + maxLength;
    }

}
