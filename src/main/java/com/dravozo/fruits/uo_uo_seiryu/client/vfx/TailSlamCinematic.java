/*
 * Plays a tail-sweep cinematic around a fixed centre. The constructor reads the sweep frames from
 * the animation clip's markers, sets the sector from the params' direction and angle, and starts
 * the sound. Each tick advances a sweep phase that drives the fire and dust along the moving
 * front, and it hits each living entity inside the swept part of the sector once, recording its id
 * in `struck`. Render draws arcs from the same phase, the tail ribbon at the tail anchor, and a
 * distortion ring that runs while tick keeps `waveAge` at zero or above. `removed` releases the
 * ribbon.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcStrip;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Хвостовой свип: огненная дуга, огненный язык, кольцо пыли по траектории, импакт с каждой
 * сбитой целью, волна-оболочка.
 */
public class TailSlamCinematic extends HybridCinematic {

    private final int sweepStart;
    private final int sweepEnd;
    private final float radius;
    private final double base;
    private final double half;
    private final double cx;
    private final double cz;
    @Nullable
    private final Ribbon tail;
    private final IntSet struck = new IntOpenHashSet();
    private int waveAge = -1;

    public TailSlamCinematic(ClientLevel level, VfxAnchor anchor, VfxParams p) {
        super(level, anchor, p);
        GeoAnimation clip = GeoResources.animation(UoUoSeiryu.anim("hybrid/draconic_tail_slam"));
        sweepStart = Math.round(clip != null ? clip.marker("sweep_start", 3f) : 3f);
        // Forcing sweepEnd to be at least sweepStart + 1 keeps the divisor in `sweep` at 2 or
        // more, so the phase always ramps over at least two frames.
        sweepEnd = Math.max(sweepStart + 1, Math.round(clip != null ? clip.marker("sweep_end", 8f) : 8f));
        // The radius never drops below 2 blocks, whatever power is passed.
        radius = Math.max(2f, p.power());
        Vec3 dir = p.dir();
        base = Math.atan2(dir.z, dir.x);
        // `half` is half the sector angle in radians, and the full angle is clamped to at least 30
        // degrees; for example, extra 120 gives half = 60 degrees ≈ 1.047 rad.
        half = Math.toRadians(Math.max(30, p.extra()) * 0.5);
        // All arc, particle, hit and render maths centre on these two coordinates taken at
        // construction.
        cx = x;
        cz = z;

        // `Ribbon.create` may return null, so every use of `tail` checks for null first.
        tail = Ribbon.create(16);
        if (tail != null) {
            tail.look(0.5f, 8f, 1.35f, 0.45f, 1.9f, 0)
                .texture(MeshTex.FLAME_RIBBON, 0.25f);
        }
        SoundDesign.play(new Vec3(x, y + 1, z), SeiryuSounds.TAIL_SLAM, 1.4f, 1f,
            new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_WIND, 1f, 0.9f),
                SoundDesign.layer(SeiryuSounds.LAYER_FLAME, 0.8f, 1f)});
    }

    /** Фаза свипа 0..1 по кадру. */
    private float sweep(float frame) {
        // The phase is already above zero on the first sweep frame. With sweepStart 3 and sweepEnd
        // 8 the divisor is 6: frame 2 gives 0, frame 3 gives 1/6, and frame 8 gives 1.
        return Mth.clamp((frame - sweepStart + 1) / (float) (sweepEnd - sweepStart + 1), 0f, 1f);
    }

    private double bearing(float s) {
        // Phase 0 maps to base − half and phase 1 maps to base + half, so the front moves toward
        // increasing angle.
        return base - half + 2 * half * s;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        float partial = VfxClock.time();
        if (e != null) {
            HybridAnchors.get(e, 2, 1f, anchor3); // кончик хвоста

            // Points are pushed until two ticks after sweepEnd, which is where render starts
            // fading the ribbon.
            if (tail != null && age <= sweepEnd + 2) tail.push(anchor3.x, anchor3.y, anchor3.z, partial);

            // подготовка: тлеет жар у кончика хвоста
            if (age < sweepStart) {
                for (int i = 0; i < VfxSettings.count(3); i++) {
                    VfxParticles.emit(VfxPresets.FIRE_TONGUE,
                        anchor3.x + spread(0.15), anchor3.y + spread(0.15), anchor3.z + spread(0.15),
                        spread(0.03), 0.05, spread(0.03)).size(1.2f);
                }
                VfxParticles.emit(VfxPresets.GLOW, anchor3.x, anchor3.y, anchor3.z, 0, 0, 0)
                    .size(1.6f).tint(0xFF7A1A).alpha(0.7f);
            }
        }

        // свип
        if (age >= sweepStart && age <= sweepEnd + 1) {
            // The wave and the camera shake start only on the first sweep tick, and the shake is
            // skipped when exposure is not positive.
            if (age == sweepStart) {
                waveAge = 0; // волна стартует с началом свипа
                float exposure = exposure();
                if (exposure > 0) {
                    CameraDirector.shake(0.3f * exposure, 0.1f, 1.8f, 3);
                    CameraDirector.fovPunch(0.04f * exposure);
                }
            }
            // The sweep branch runs one tick past sweepEnd, where the phase is clamped to 1, so
            // that tick checks hits over the whole sector.
            float s = sweep(age);
            double a = bearing(s);
            double floor = onFloor(2.5) ? groundY : y;

            // кольцо пыли и искр по дуге-фронту
            int ground = VfxWorld.groundColour(level, x, floor - 0.5, z);
            int col = shade(ground);
            for (int i = 0; i < VfxSettings.count(4); i++) {
                // `half` is at least 15 degrees, so the signum is 1 and dust lands up to 0.5 rad
                // behind the front.
                double ab = a - random.nextDouble() * 0.5 * Math.signum(half);
                double r = radius * (0.6 + random.nextDouble() * 0.5);
                double px = cx + Math.cos(ab) * r;
                double pz = cz + Math.sin(ab) * r;
                // The velocity is 0.2 outward along the radius plus 0.12 along the tangent toward
                // increasing angle.
                VfxParticles.emit(VfxPresets.DUST, px, floor + 0.25, pz,
                    Math.cos(ab) * 0.2 - Math.sin(ab) * 0.12, 0.03,
                    Math.sin(ab) * 0.2 + Math.cos(ab) * 0.12).tint(col).size(0.5f);
            }
            for (int i = 0; i < VfxSettings.count(3); i++) {
                double r = radius * (0.5 + random.nextDouble() * 0.45);
                VfxParticles.emit(VfxPresets.FIRE_TONGUE,
                    cx + Math.cos(a) * r, y + 0.8 + spread(0.3), cz + Math.sin(a) * r,
                    -Math.sin(a) * 0.2, 0.04, Math.cos(a) * 0.2).size(1.4f);
            }

            // удар фронтом дуги — конус попадания тянется за фронтом
            for (Entity hit : level.getEntities(caster(level),
                new AABB(cx - radius, y - 1, cz - radius, cx + radius, y + 4, cz + radius))) {
                // The `struck` id set limits each entity to one impact per cinematic, even though
                // it stays in range over several ticks.
                if (!(hit instanceof LivingEntity) || struck.contains(hit.getId())) continue;
                double dx = hit.getX() - cx, dz = hit.getZ() - cz;
                if (dx * dx + dz * dz > radius * radius) continue;
                // `off` is the entity's angle from the sector's centre line, wrapped to the range
                // −180..180 degrees.
                double off = Mth.wrapDegrees(Math.toDegrees(Math.atan2(dz, dx) - base));
                double halfDeg = Math.toDegrees(half);
                // `off + halfDeg` is the angle measured from the sector's start edge, and it must
                // lie inside the span swept so far. With half 60 degrees and s 0.5 the span is 60
                // degrees: off −20 gives 40, which hits, while off +10 gives 70 and waits for a
                // later tick.
                if (Math.abs(off) <= halfDeg && off + halfDeg <= 2 * halfDeg * s + 1e-3) {
                    struck.add(hit.getId());
                    Vec3 h = hit.getBoundingBox().getCenter();
                    // XOR-ing the seed with the entity id gives each target its own impact seed.
                    Impact.at(level, h, seed ^ hit.getId()).caster(caster(level))
                        .flash(0.65f).glow(0xFF7A1A).sparks(24, 0.6f).embers(10)
                        .trauma(0.3f, 0.12f, 1.6f).play();
                    VeilAuraCinematic.pulseOf(caster(level));
                    SoundDesign.layerOnly(h, DFSounds.LAYER_IMPACT, 0.9f, 1.1f);
                }
            }
        }

        // оболочка-ударная волна
        if (waveAge >= 0) {
            // `waveAge` counts 1 to 16 after the start and then returns to −1. Render divides it
            // by 16 to get the wave's progress.
            waveAge++;
            if (waveAge > 16) waveAge = -1;
        }
        // The effect ends 30 ticks after the sweep finishes.
        if (age > sweepEnd + 30) finish();
    }

    @Override
    public void render(VfxFrame f) {
        float frame = age + f.partial;
        float s = sweep(frame);
        float rx = f.rx(cx), rz = f.rz(cz);
        double floor = onFloor(2.5) ? groundY : y;

        // огненная дуга — тот же сектор, что при проверке попаданий, с ростом фазы
        float alpha = frame < sweepStart ? 0f
            : frame <= sweepEnd + 1 ? 1f : Math.max(0f, 1f - (frame - sweepEnd - 1) / 6f);
        // Alpha is 0 before sweepStart and 1 through sweepEnd + 1, then fades over 6 frames; with
        // sweepEnd 8, frame 12 gives 1 − 3/6 = 0.5.
        if (alpha > 0.01f && s > 0.02f) {
            float a0 = (float) bearing(s);
            // This is the same span, 2·half·s, that the hit test uses, so the drawn arc matches
            // where entities are struck.
            float sweepAngle = (float) (2 * half * s);
            ArcStrip.draw(f, MeshTex.FLAME_RIBBON,
                rx, f.ry(y + 0.9), rz, 1, 0, 0, 0, 0, 1,
                radius * 0.82f, a0, sweepAngle,
                1.1f, 1.3f, alpha, 0, 2f,
                0xFFFFFF, -frame * 0.2f, 40);
            // ослепительная кромка фронта
            ArcStrip.draw(f, MeshTex.FLAME_RIBBON,
                rx, f.ry(y + 0.9), rz, 1, 0, 0, 0, 0, 1,
                radius * 0.82f, a0, sweepAngle * 0.6f,
                0.16f, 1.5f, alpha, 0, 3.2f,
                0xFFFFFF, -frame * 0.3f, 30);
            // расходящаяся по земле волна
            float w = waveAge >= 0 ? Mth.clamp((waveAge + f.partial) / 16f, 0f, 1f) : 1f;
            // When no wave is running, w is 1, so the ground arc sits at 1.35 × radius with its
            // alpha cut to 0.4 of the base.
            ArcStrip.draw(f, MeshTex.FLAME_RIBBON,
                rx, f.ry(floor + 0.15), rz, 1, 0, 0, 0, 0, 1,
                radius * (0.8f + 0.55f * w), a0, sweepAngle,
                0.6f, -1f, 0.75f * alpha * (1f - w * 0.6f), 0, 0.4f,
                shade(0xE8E2DA), -frame * 0.15f, 36);
        }

        // хвостовая лента
        Entity e = caster();
        // The ribbon appears one frame before the sweep and fades to nothing over the 6 frames
        // after sweepEnd + 2.
        if (tail != null && e != null && frame >= sweepStart - 1) {
            HybridAnchors.get(e, 2, f.entityPartial, anchor3);
            tail.render(f, anchor3.x, anchor3.y, anchor3.z,
                Math.max(0f, 1f - Math.max(0f, frame - sweepEnd - 2) / 6f));
        }

        // жар-оболочка
        BufferBuilder d = f.distortion();
        // Distortion needs both a buffer from the frame and a running wave.
        if (d != null && waveAge >= 0) {
            float p = Mth.clamp((waveAge + f.partial) / 16f, 0, 1);
            VfxSprites.Sprite ring = VfxSprites.RING_NORMAL;
            float r = radius * (0.85f + 0.6f * p);
            // Seven quads sit at evenly spaced phases from 0 to s, so they cover only the part of
            // the arc swept so far.
            for (int k = 0; k <= 6; k++) {
                double a = bearing(k / 6f * s);
                MeshWriter.distortQuad(d, rx + (float) Math.cos(a) * r, f.ry(floor + 0.05), rz + (float) Math.sin(a) * r,
                    1.6f, 1.1f * (1f - p), 0, true, 0, 0, 0, 0, 0, 0,
                    ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0, 0);
            }
        }
    }

    @Override
    public void removed() {
        if (tail != null) tail.release();
    }
}
