/*
 * Draws a client-side spell effect that follows one entity through three timed phases. During the
 * gather phase, sparks converge on the entity. During the cocoon phase, a dark textured orb with
 * glowing filaments surrounds it. The short burst phase adds a flare, a shockwave, lightning,
 * particles, sound and camera shake. tick re-reads the entity position each tick into shared
 * fields and regenerates the filament paths. renderTextured then draws the orb and filaments from
 * those same fields, so the drawing depends on what tick last wrote.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.VfxRenderTypes;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * VFX de la <b>Prison du Voile</b>. Suit l'entité (son centre) de la tension au
 * burst.
 */
public class VeilCastEffect extends VfxEffect {

    public static final ResourceLocation ORB = DravoZo.id("textures/misc/uo_uo_seiryu/gpo/black_orb.png");

    /**
     * Phase lengths in ticks: the burst fires at age 24 and the effect finishes once age exceeds
     * 28; WISPS is the filament count and WISP_DEPTH sets their path resolution.
     */
    private static final int GATHER = 8, COCOON = 16, BURST = 4, WISPS = 4, WISP_DEPTH = 3;

    private final int entityId;
    private final long seed;
    private double x, y, z;
    /**
     * The constructor's follow call overwrites this; 3.6 is also the reference height used to
     * scale ribbon width.
     */
    private float height = 3.6f;

    /**
     * Each row holds xyz triples for one filament path; regenerateWisps writes them and
     * renderTextured reads them.
     */
    private final float[][] wisps = new float[WISPS][SeiryuDraw.pointCount(WISP_DEPTH) * 3];
    private final float[] wispAngle = new float[WISPS];
    /**
     * Reused every frame for the camera-relative orb centre instead of allocating a new vector.
     */
    private final Vector3f center = new Vector3f();

    public VeilCastEffect(Entity entity, long seed) {
        this.entityId = entity.getId();
        this.seed = seed;
        follow(entity);
    }

    private void follow(Entity entity) {
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        height = entity.getBbHeight();
    }

    /**
     * Scales with the entity: a 3.6-high body gives a radius of about 1.87.
     */
    private float radius() {
        return 0.52f * height;
    }

    @Override
    public void tick(net.minecraft.client.multiplayer.ClientLevel level) {
        super.tick(level);
        Entity entity = level.getEntity(entityId);
        // If the entity is gone, the last known position and height stay in use.
        if (entity != null) follow(entity);

        if (age > GATHER + COCOON + BURST) {
            finish();
            return;
        }

        float r = radius();

        // Opening effects fire once, with a ground shockwave sized to 2.2 times the radius.
        if (age == 1) {
            VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, new Vec3(x, y + 0.08, z), Vec3.ZERO,
                    r * 2.2f, 0, 12, 1, 0.9f)
                    .tint(243, 232, 255).shell(255, 255, 255));
            SoundDesign.play(new Vec3(x, y + 1.0, z), SeiryuSounds.VEIL_CAST, 1.4f, 0.9f,
                    new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_BOOM, 0.9f, 0.55f),
                    SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.3f, 1.5f)});
        }

        // Étincelles qui affluent vers l'axe de l'entité pendant la convergence.
        if (age <= GATHER) {
            int n = Fx.count(5);
            for (int i = 0; i < n; i++) {
                double angle = Fx.random().nextDouble() * Math.PI * 2;
                double rr = r * (0.9 + Fx.random().nextDouble() * 0.6);
                double px = x + Math.cos(angle) * rr;
                double pz = z + Math.sin(angle) * rr;
                double py = y + 0.1 + Fx.random().nextDouble() * 0.5;
                // Speed grows with age, from 0.20 at age 1 to 0.48 at age 8; velocity is also
                // proportional to the horizontal offset, so sparks spawned farther out move faster
                // toward the axis.
                double speed = 0.16 + 0.04 * age;
                Fx.spawn(SeiryuParticles.VIOLET_SPARK.get(), px, py, pz,
                        (x - px) * speed, 0.02, (z - pz) * speed);
            }
        }

        // Only the first-person caster gets the screen flash, on the tick right after gathering
        // ends.
        if (age == GATHER + 1 && entity != null && ClientFxUtil.firstPersonCaster(entity)) {
            CameraEffects.flash(0.75f, 0x0C0818);
        }

        // Régénère les filaments du sceau tous les deux ticks pendant le cocon.
        if (age > GATHER && age <= GATHER + COCOON && age % 2 == 0) {
            regenerateWisps(age);
        }

        // Burst de capture : flash, anneau final, écartement des éclairs.
        if (age == GATHER + COCOON) {
            burst(r);
        }
    }

    private void regenerateWisps(int frame) {
        for (int i = 0; i < WISPS; i++) {
            // The hash mixes seed, frame and index, so a given seed and frame always yield the
            // same filaments.
            long hash = SeiryuDraw.mix(seed + frame * 131L + i * 977L);
            // Base spacing is a quarter turn per filament, plus hashed jitter and a drift of 0.21
            // rad per frame that makes the filaments crawl around the orb.
            wispAngle[i] = (6.2831855f * i / WISPS) + SeiryuDraw.unit(hash) * 1.3f + frame * 0.21f;
            float len = 0.45f + SeiryuDraw.unit(hash >>> 24) * 0.5f;
            float a0 = wispAngle[i];
            float a1 = a0 + len;
            // The target is the chord between two points on a unit circle at a0 and a1;
            // renderTextured later scales it to the orb radius.
            SeiryuDraw.boltPath(wisps[i], net.minecraft.util.Mth.cos(a1) - net.minecraft.util.Mth.cos(a0),
                    net.minecraft.util.Mth.sin(a1) - net.minecraft.util.Mth.sin(a0), 0, WISP_DEPTH, 0.22f, hash);
        }
    }

    private void burst(float r) {
        Vec3 mid = new Vec3(x, y + height * 0.5, z);
        VfxManager.add(new ImpactFlareEffect(mid, r * 2.2f, 7, 0xF3E8FF, 0xB66CFF));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, new Vec3(x, y + 0.1, z), Vec3.ZERO,
                r * 1.8f, 0, 9, 2, 0.8f)
                .tint(182, 108, 255).shell(243, 232, 255));

        // Quelques éclairs violets autour du corps capturé.
        for (int i = 0; i < 5; i++) {
            // Five bolts are spaced 72 degrees apart, rotated by the seed's low four bits times
            // 0.4 rad.
            float angle = 6.2831855f * i / 5 + (seed & 0xF) * 0.4f;
            // Each bolt starts 0.6 r out from the body centre and extends a further 1.2 r outward
            // along the same angle.
            Vec3 from = mid.add(net.minecraft.util.Mth.cos(angle) * r * 0.6, Fx.spread(r * 0.6),
                    net.minecraft.util.Mth.sin(angle) * r * 0.6);
            Vec3 to = from.add(net.minecraft.util.Mth.cos(angle) * r * 1.2, Fx.spread(r),
                    net.minecraft.util.Mth.sin(angle) * r * 1.2);
            VfxManager.add(new LightningEffect(from, to, 6, 0.05f, 1, seed + i).quiet());
        }
        int n = Fx.count(36);
        for (int i = 0; i < n; i++) {
            Fx.spawn(SeiryuParticles.VIOLET_SPARK.get(),
                    mid.x + Fx.spread(r), mid.y + Fx.spread(r), mid.z + Fx.spread(r),
                    Fx.spread(0.6), Fx.spread(0.6), Fx.spread(0.6));
        }
        for (int i = 0; i < Fx.count(10); i++) {
            Fx.spawn(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    mid.x + Fx.spread(r), mid.y + Fx.spread(r), mid.z + Fx.spread(r),
                    Fx.spread(0.12), 0.04, Fx.spread(0.12));
        }
        SoundDesign.play(mid, SeiryuSounds.VEIL_BURST, 1.3f, 1.0f,
                new SoundDesign.Layer[]{SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.7f, 1.3f)});
        CameraEffects.shakeAt(mid, 0.25f, 20);
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // t counts from the end of gathering, including the partial tick; drawing happens only for
        // 0 < t <= 20.
        float t = age + ctx.partialTick - GATHER;
        if (t <= 0 || t > COCOON + BURST) return;

        // Le cocon gonfle sur 2 ticks, reste stable, puis s'élargit légèrement
        // pendant le burst.
        float radius = radius() * (t < 2 ? 0.4f + 0.6f * t / 2f
                : t > COCOON ? 1f + 0.15f * (t - COCOON) / BURST
                : 1f);
        // L'orbe s'efface pendant le BURST.
        float alpha = t > COCOON ? 1f - (t - COCOON) / BURST : 1f;

        center.set(ctx.rx(x), ctx.ry(y + height * 0.5), ctx.rz(z));
        // The length of the context-relative centre is treated as the camera distance.
        float d = center.length();
        // L'orbe est ramené vers la caméra, juste devant le corps, et rétréci en
        // proportion pour garder la même taille apparente ; rien n'est rendu si
        // la caméra est trop près.
        float localRadius = radius;
        // With d=10 and radius=2, pulled is 8.1, the centre scales by 0.81 and the orb's radius
        // becomes 1.62, so the apparent size is unchanged; at d<=2.2 nothing is drawn.
        if (d > radius * 1.1f) {
            float pulled = d - radius * 0.95f;
            center.mul(pulled / d);
            localRadius = radius * pulled / d;
            VertexConsumer vb = ctx.buffers.getBuffer(VfxRenderTypes.shadeTextured(ORB));
            quad(vb, ctx, center, localRadius, 0, 1, (int) (alpha * 255));

            // Filaments lumineux au bord de l'orbe, dans le plan caméra, tant que
            // le cocon tient.
            if (t <= COCOON) {
                VertexConsumer glow = ctx.buffers.getBuffer(VfxRenderTypes.GLOW);
                // SeiryuDraw.ribbons writes through ctx.buffer, so it is pointed at the glow
                // buffer here and cleared afterwards.
                ctx.buffer = glow;
                Vector3f left = ctx.camLeft, up = ctx.camUp;
                int n = SeiryuDraw.pointCount(WISP_DEPTH);
                for (int i = 0; i < WISPS; i++) {
                    float a = wispAngle[i];
                    // Starts each filament slightly inside the orb's edge.
                    float rr = localRadius * 0.86f;
                    float ox = center.x + (left.x * net.minecraft.util.Mth.cos(a) + up.x * net.minecraft.util.Mth.sin(a)) * rr;
                    float oy = center.y + (left.y * net.minecraft.util.Mth.cos(a) + up.y * net.minecraft.util.Mth.sin(a)) * rr;
                    float oz = center.z + (left.z * net.minecraft.util.Mth.cos(a) + up.z * net.minecraft.util.Mth.sin(a)) * rr;
                    // scratchPath is overwritten for every filament, so ribbons must consume it
                    // before the next iteration.
                    toScreenPlane(wisps[i], n, left, up, rr, scratchPath);
                    // Width scales with body height; at 3.6 it is 0.035.
                    SeiryuDraw.ribbons(ctx, scratchPath, n, ox, oy, oz,
                            0.025f * height / 3.6f + 0.01f, 0.5f, 0xF3E8FF, 0xB66CFF, 0x7A3CFF, 0.9f);
                }
                ctx.buffer = null;
            }
        }
    }

    /**
     * Sized like one row of wisps so it can hold one filament mapped into the camera plane.
     */
    private final float[] scratchPath = new float[SeiryuDraw.pointCount(WISP_DEPTH) * 3];

    /** Mappe la version plane (axes X/Y) de l'éclair dans le plan caméra. */
    private static void toScreenPlane(float[] src, int count, Vector3f left, Vector3f up, float scale, float[] out) {
        // Source x maps onto the camera's left axis and y onto its up axis; source z is ignored.
        for (int i = 0; i < count; i++) {
            float px = src[i * 3] * scale, py = src[i * 3 + 1] * scale;
            out[i * 3] = left.x * px + up.x * py;
            out[i * 3 + 1] = left.y * px + up.y * py;
            out[i * 3 + 2] = left.z * px + up.z * py;
        }
    }

    private static void quad(VertexConsumer vb, VfxContext ctx, Vector3f center, float s, float v0, float v1, int a) {
        Vector3f l = ctx.camLeft, u = ctx.camUp;
        Matrix4f m = ctx.matrix;
        // The four corners are centre ± left ± up times s, giving a camera-facing square; u is 0
        // on the +left side and 1 on the opposite side.
        vb.addVertex(m, center.x + (l.x + u.x) * s, center.y + (l.y + u.y) * s, center.z + (l.z + u.z) * s).setUv(0, v0).setColor(255, 255, 255, a);
        vb.addVertex(m, center.x + (l.x - u.x) * s, center.y + (l.y - u.y) * s, center.z + (l.z - u.z) * s).setUv(0, v1).setColor(255, 255, 255, a);
        vb.addVertex(m, center.x + (-l.x - u.x) * s, center.y + (-l.y - u.y) * s, center.z + (-l.z - u.z) * s).setUv(1, v1).setColor(255, 255, 255, a);
        vb.addVertex(m, center.x + (-l.x + u.x) * s, center.y + (-l.y + u.y) * s, center.z + (-l.z + u.z) * s).setUv(1, v0).setColor(255, 255, 255, a);
    }

    /** Entité suivie, ou null si elle n'est plus dans le niveau client. */
    @Nullable
    public Entity entity(net.minecraft.client.multiplayer.ClientLevel level) {
        // Looked up fresh on each call rather than cached.
        return level.getEntity(entityId);
    }

    @Override
    public double x() { return x; }

    /**
     * Reports the body centre, the same point the burst uses as mid.
     */
    @Override
    public double y() { return y + height * 0.5; }

    @Override
    public double z() { return z; }
}
