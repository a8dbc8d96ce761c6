/*
 * Plays a client-side flame cloud in two modes, and trailAge is the flag that selects the mode for
 * tick, render, riding and the x/y/z accessors. The constructor plays a push-off burst. While
 * riding, each tick emits fire, smoke, small bolts and two ribbon heads around x, y, z, and plays
 * one impact per living entity the cloud touches. Once trail runs, either from outside or on its
 * own after dash + 12 ticks, the cloud becomes a burning strip between two points that fades out
 * and then finishes. heads is written by tickRide and read by render, and removed releases both
 * ribbons.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 火雲の術 — 足元に雲が現れ、火雲が地面を滑る。一人称の術者には尾のリボンは描かれない。
 * 雲が消えると、通った跡に燃える痕が残る。
 */
public class FlameCloudCinematic extends HybridCinematic {

    /**
     * Riding length in ticks, at least 1; tick turns the cloud into its trail by itself once age
     * passes this plus 12.
     */
    private final int dash;
    /**
     * Cloud size, at least 0.8. It scales flame spread, the tail orbit radius, the contact radius,
     * the heat-haze width and the width of the automatic trail.
     */
    private final float cloud;
    private final Vec3 start;
    /**
     * Unit travel direction. Only dirZ has an initializer, so a near-zero params.dir() leaves the
     * direction as (0, 0, 1).
     */
    private float dirX, dirY, dirZ = 1f;

    /**
     * Either ribbon is null when Ribbon.create returns null, and every use checks for that.
     */
    @Nullable private final Ribbon ribbonA, ribbonB;
    /**
     * Current ribbon head positions as x,y,z triples, with 0-2 for ribbonA and 3-5 for ribbonB.
     * They stop updating once the trail starts, so the fading ribbons stay put.
     */
    private final double[] heads = new double[6];

    /**
     * Ids of entities that already got their impact, so each living entity triggers it at most
     * once per cloud.
     */
    private final IntSet struck = new IntOpenHashSet();

    /**
     * trailAge is -1 while riding and counts up from 0 once trail has run; linger is how long the
     * trail stays at full strength.
     */
    private int trailAge = -1, linger;
    private Vec3 trailFrom = Vec3.ZERO, trailTo = Vec3.ZERO;
    private float trailWidth = 1.3f;

    public FlameCloudCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        this.dash = Math.max(1, params.extra());
        this.cloud = Math.max(0.8f, params.power());
        this.start = params.pos();
        Vec3 d = params.dir();
        // The 1e-6 guard avoids normalizing a zero vector.
        if (d.lengthSqr() > 1e-6) { Vec3 n = d.normalize(); dirX = (float) n.x; dirY = (float) n.y; dirZ = (float) n.z; }
        ribbonA = Ribbon.create(18);
        if (ribbonA != null) ribbonA.look(0.42f, 9.0f, 1.3f, 0.45f, 1.8f, 0).texture(MeshTex.FLAME_RIBBON, 0.24f);
        ribbonB = Ribbon.create(18);
        if (ribbonB != null) ribbonB.look(0.30f, 8.0f, 1.4f, 0.5f, 2.2f, 0).texture(MeshTex.FLAME_RIBBON, 0.28f);
        pushOff(level, params.pos());
    }

    /** 術者に追従していて、まだ痕になっていない火雲を探す。 */
    @Nullable
    public static FlameCloudCinematic riding(Entity e) {
        // Clouds already turned into a trail are skipped, so a caller cannot convert the same
        // cloud twice.
        return VfxDirector.find(FlameCloudCinematic.class, c -> c.follows(e) && c.trailAge < 0);
    }

    /** 踏み出しの演出: 足元に炎と煙、地面が近ければ衝撃波と火の弧。 */
    private void pushOff(ClientLevel level, Vec3 feet) {
        // A NaN result is treated below as no ground found.
        double gy = VfxWorld.ground(level, feet.x, feet.y + 0.5, feet.z, 4);
        Vec3 foot = feet.add(0, 0.5, 0);
        VfxParticles.emit(VfxPresets.FLARE, foot.x, foot.y, foot.z, 0, 0, 0).size(0.75f)
                .rotation(random.nextFloat() * Mth.TWO_PI);
        VfxParticles.emit(VfxPresets.GLOW, foot.x, foot.y, foot.z, 0, 0, 0).size(3.0f).tint(0xE8321E).alpha(0.6f).life(1.4f);
        for (int i = 0; i < VfxSettings.count(18); i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            VfxParticles.emit(VfxPresets.FIRE_PUFF, foot.x, foot.y - 0.2, foot.z,
                    Math.cos(a) * 0.22 - dirX * 0.1, 0.03 + random.nextDouble() * 0.08, Math.sin(a) * 0.22 - dirZ * 0.1).size(1.3f);
        }
        for (int i = 0; i < VfxSettings.count(8); i++)
            VfxParticles.emit(VfxPresets.SMOKE, foot.x + spread(0.6), foot.y, foot.z + spread(0.6),
                    spread(0.08) - dirX * 0.06, 0.04, spread(0.08) - dirZ * 0.06).tint(shade(0x3A2A24)).size(1.2f).alpha(0.8f);
        // The ground wave and arcs need ground within 2.5 blocks below the feet. For example, feet
        // at 70 over ground at 68 gives 2.0, so they play.
        if (!Double.isNaN(gy) && feet.y - gy < 2.5) {
            GroundWave.at(feet.x, gy, feet.z, 2.6f, 10).strength(1.0f).ring(0xFFD8A0, 0.6f)
                    .dust(14, shade(VfxWorld.groundColour(level, feet.x, gy - 0.5, feet.z)), 0.6f, 0.32f, 0.6f, seed ^ 0xC1).spawn();
            ArcBurst.at(new Vec3(feet.x, gy + 0.2, feet.z), seed ^ 0xC2).arcs(3).radius(0.4f, 2.4f).life(10).spin(0.5f)
                    .arc(3.4557521f).look(MeshTex.FLAME_RIBBON, 0, 0.35f, 1.3f, 2.0f)
                    .tilt(0, 0.08f).spawn();
        }
        // Camera punch, shake and blur scale with exposure() and are skipped at zero. The blur is
        // halved for a first-person caster and centred 6 blocks ahead, 1 block up.
        float ex = exposure();
        if (ex > 0) {
            float s = firstPersonCaster() ? 0.5f : 1f;
            CameraDirector.fovPunch(0.08f * ex);
            CameraDirector.shake(0.18f * ex, 0.12f, 1.2f, 3f);
            VfxPost.radialBlur(feet.add(dirX * 6, 1.0, dirZ * 6), 0.14f * ex * s);
        }
    }

    // ------------------------------------------------------------------ 追従と痕

    /** 雲を燃える痕に切り替え、軌跡に焦げ目を残す。 */
    public void trail(ClientLevel level, Vec3 from, Vec3 to, float width, int ticks) {
        // Setting trailAge to 0 switches tick, render, riding and the reported position to trail
        // mode.
        trailAge = 0;
        // The ends sit 0.6 below the given points; tick's automatic call passes points raised by
        // 0.6, so that trail lies at start height and the cloud's y.
        trailFrom = from.add(0, -0.6, 0);
        trailTo = to.add(0, -0.6, 0);
        trailWidth = Math.max(0.8f, width);
        linger = Math.max(10, ticks);
        // 噴き上がり点火
        Vec3 b = to.add(0, 0.4, 0);
        for (int i = 0; i < VfxSettings.count(16); i++) {
            double a = random.nextDouble() * Mth.TWO_PI;
            VfxParticles.emit(VfxPresets.FIRE_PUFF, b.x, b.y, b.z,
                    Math.cos(a) * 0.2 + dirX * 0.15, 0.04 + random.nextDouble() * 0.1, Math.sin(a) * 0.2 + dirZ * 0.15).size(1.4f);
        }
        for (int i = 0; i < VfxSettings.count(8); i++)
            VfxParticles.emit(VfxPresets.SMOKE, b.x + spread(0.8), b.y + 0.3, b.z + spread(0.8),
                    spread(0.06) + dirX * 0.05, 0.05, spread(0.06) + dirZ * 0.05).tint(shade(0x3A2A24)).size(1.4f).alpha(0.75f);

        // 軌跡に焦げ目
        double len = from.distanceTo(to);
        // Scorch marks fall roughly every 1.6 blocks with at least 2 intervals. An 8-block path
        // gives 5 intervals, so 6 marks at fractions 0, 0.2, and so on up to 1.
        int marks = Math.max(2, (int) (len / 1.6));
        for (int i = 0; i <= marks; i++) {
            Vec3 p = trailFrom.lerp(trailTo, (double) i / marks);
            double gy = VfxWorld.ground(level, p.x, p.y + 1.2, p.z, 4);
            // Points with no ground below get no mark.
            if (Double.isNaN(gy)) continue;
            float rot = random.nextFloat() * Mth.TWO_PI;
            // Scorch and glow share one rotation so the two decals line up.
            VfxParticles.emit(VfxPresets.SCORCH, p.x, gy + 0.03, p.z, 0, 0, 0).size(trailWidth * 1.6f).rotation(rot).life(1.4f);
            VfxParticles.emit(VfxPresets.SCORCH_GLOW, p.x, gy + 0.035, p.z, 0, 0, 0).size(trailWidth * 1.5f).rotation(rot).life(1.2f);
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = caster(level);

        if (trailAge < 0) {
            // 雲の身: 足元から湧き続ける
            if (caster != null) tickRide(level, caster);
            // With dash 10 this fires at age 23, using cloud as the width and a minimum linger of
            // 20.
            if (age > dash + 12) trail(level, start.add(0, 0.6, 0), new Vec3(x, y + 0.6, z), cloud, 20);
            return;
        }

        trailAge++;
        tickTrail(level);
        // The trail holds for linger ticks, fades over 20 in tickTrail, and lives 10 more before
        // finishing.
        if (trailAge > linger + 30) finish();
    }

    private void tickRide(ClientLevel level, Entity caster) {
        float t = VfxClock.time();
        double mid = y + height * 0.35;
        // 足元の炎
        for (int i = 0; i < VfxSettings.count(7); i++) {
            double px = x + spread(cloud * 0.7), py = y + random.nextDouble() * height * 0.55, pz = z + spread(cloud * 0.7);
            VfxParticles.emit(i % 3 == 0 ? VfxPresets.FIRE_TONGUE : VfxPresets.FIRE_PUFF, px, py, pz,
                    -dirX * 0.18 + spread(0.05), 0.02 + random.nextDouble() * 0.05, -dirZ * 0.18 + spread(0.05))
                    .size(1.2f + random.nextFloat() * 0.7f);
        }
        for (int i = 0; i < VfxSettings.count(6); i++)
            VfxParticles.emit(VfxPresets.SMOKE, x + spread(cloud * 0.6), y + random.nextDouble() * 0.6, z + spread(cloud * 0.6),
                    -dirX * 0.1 + spread(0.04), 0.03, -dirZ * 0.1 + spread(0.04)).tint(shade(0x46302A)).size(1.1f + random.nextFloat() * 0.5f).alpha(0.75f);
        for (int i = 0; i < VfxSettings.count(3); i++)
            VfxParticles.emit(VfxPresets.EMBER, x + spread(0.8), mid + spread(0.5), z + spread(0.8),
                    -dirX * 0.2 + spread(0.1), 0.06, -dirZ * 0.2 + spread(0.1));

        // 雲の中の稲光
        if (random.nextFloat() < 0.6f) {
            Vec3 a = new Vec3(x + spread(0.6), y + 0.3 + random.nextDouble() * 0.6, z + spread(0.6));
            double ma = random.nextDouble() * Mth.TWO_PI;
            // Adding age * 43 gives each tick's bolt its own seed.
            BoltStrike.between(a, a.add(Math.cos(ma) * 1.1, spread(0.5), Math.sin(ma) * 1.1), seed + age * 43L)
                    .width(0.06f).life(2).forks(1).rough(0.33f).endGlow(0.4f).spawn();
        }

        // 尾
        for (int k = 0; k < 2; k++) {
            // The two heads are half a turn apart on the same orbit.
            float ph = t * 0.9f + k * (float) Math.PI;
            // The orbit radius is 0.55 at height 1.8 and cloud 1.3 and scales with both; the heads
            // sit 0.3 behind along the direction.
            double r = 0.55 * height / 1.8 * cloud / 1.3;
            heads[k * 3] = x + Math.cos(ph) * r - dirX * 0.3;
            // Head 0 rides at 25% of height and head 1 at 50%, each bobbing by 0.15.
            heads[k * 3 + 1] = y + height * (0.25 + 0.25 * k) + Mth.sin(ph * 0.7f) * 0.15;
            heads[k * 3 + 2] = z + Math.sin(ph) * r - dirZ * 0.3;
            var rb = k == 0 ? ribbonA : ribbonB;
            if (rb != null) rb.push(heads[k * 3], heads[k * 3 + 1], heads[k * 3 + 2], t);
        }
        // Speed lines appear only when local(); they spawn 3 blocks ahead and move back along the
        // full direction, dirY included.
        if (local()) {
            for (int i = 0; i < VfxSettings.count(4); i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                double px = x + dirX * 3 + Math.cos(a) * 1.6, py = y + 1.0 + spread(1.1), pz = z + dirZ * 3 + Math.sin(a) * 1.6;
                VfxParticles.emit(VfxPresets.SPEED_LINE, px, py, pz, -dirX * 1.2, -dirY * 1.2, -dirZ * 1.2).tint(0xFFE0C0).alpha(0.3f);
            }
        }

        // 雲に触れた生き物ごとに一度だけ着弾演出
        double r = cloud + 0.3;
        // getEntities with the caster as the excluded entity keeps the caster from striking
        // itself. The caster is non-null here because tick only calls this with one.
        for (Entity e : level.getEntities(caster, new AABB(x - r, y - 1, z - r, x + r, y + height + 1, z + r))) {
            // After the box test, an entity must also lie within r + 0.5 of the caster.
            if (!(e instanceof LivingEntity) || struck.contains(e.getId()) || e.distanceToSqr(caster) > (r + 0.5) * (r + 0.5)) continue;
            struck.add(e.getId());
            Vec3 c = e.getBoundingBox().getCenter();
            Impact.at(level, c, seed ^ e.getId()).caster(caster).flash(0.8f).glow(0xFF7A1A)
                    .sparks(24, 0.5f).embers(16).smoke(5, 0x2A2420, 1.0f).trauma(0.32f, 0.11f, 2).hitStop(1).lens(0.2f).play();
            for (int i = 0; i < VfxSettings.count(10); i++)
                VfxParticles.emit(VfxPresets.FIRE_PUFF, c.x + spread(0.4), c.y + spread(0.6), c.z + spread(0.4),
                        dirX * 0.12 + spread(0.08), 0.06, dirZ * 0.12 + spread(0.08)).size(1.1f);
        }
    }

    private void tickTrail(ClientLevel level) {
        // Fade is 1 until linger, then falls to 0 over 20 ticks; with linger 20, trailAge 30 gives
        // 0.5.
        float fade = trailAge < linger ? 1 : Math.max(0, 1 - (trailAge - linger) / 20f);
        if (fade <= 0) return;
        double len = trailFrom.distanceTo(trailTo);
        // The particle count grows with length and fade. A 10-block trail at full fade asks
        // VfxSettings.count for 6.7.
        int n = VfxSettings.count((float) (1.2 + len * 0.55) * fade);
        for (int i = 0; i < n; i++) {
            double u = random.nextDouble();
            double px = Mth.lerp(u, trailFrom.x, trailTo.x) + spread(trailWidth * 0.55);
            double pz = Mth.lerp(u, trailFrom.z, trailTo.z) + spread(trailWidth * 0.55);
            double py = Mth.lerp(u, trailFrom.y, trailTo.y);
            double gy = VfxWorld.ground(level, px, py + 1.2, pz, 4);
            // Without ground, flames sit at the trail's own height.
            double fy = Double.isNaN(gy) ? py : gy;
            VfxParticles.emit(i % 2 == 0 ? VfxPresets.FIRE_TONGUE : VfxPresets.FIRE_PUFF, px, fy + 0.1, pz,
                    spread(0.02), 0.06 + random.nextDouble() * 0.06, spread(0.02)).size((0.8f + random.nextFloat() * 0.6f) * (0.5f + 0.5f * fade));
            if (random.nextFloat() < 0.3f)
                VfxParticles.emit(VfxPresets.EMBER, px, fy + 0.3, pz, spread(0.04), 0.08 + random.nextDouble() * 0.05, spread(0.04));
        }
        // Smoke rises only every third tick.
        if (trailAge % 3 == 0) {
            double u = random.nextDouble();
            Vec3 p = trailFrom.lerp(trailTo, u);
            VfxParticles.emit(VfxPresets.SMOKE, p.x + spread(0.4), p.y + 1.0, p.z + spread(0.4),
                    spread(0.02), 0.05, spread(0.02)).tint(shade(0x2E2622)).size(1.1f).alpha(0.6f * fade);
        }
        // Ground glows fall roughly every 2.5 blocks, with at least 2 intervals.
        int glows = Math.max(2, (int) (len / 2.5));
        for (int i = 0; i <= glows; i++) {
            Vec3 p = trailFrom.lerp(trailTo, (double) i / glows);
            VfxParticles.emit(VfxPresets.GROUND_GLOW, p.x, p.y + 0.08, p.z, 0, 0, 0).size(trailWidth * 2.6f).tint(0xFF7A1A).alpha(0.55f * fade);
        }
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        // The ribbons fade over 8 ticks once the trail starts, drawn at their last heads.
        float fade = trailAge < 0 ? 1 : Math.max(0, 1 - (trailAge + f.partial) / 8f);
        // The caster in first person never sees the ribbons.
        if (fade > 0.01f && !firstPersonCaster()) {
            if (ribbonA != null) ribbonA.render(f, heads[0], heads[1], heads[2], fade);
            if (ribbonB != null) ribbonB.render(f, heads[3], heads[4], heads[5], fade);
        }

        // Without a distortion buffer the heat haze is skipped, but the ribbons above are still
        // drawn.
        BufferBuilder db = f.distortion(); if (db == null) return;
        var g = VfxSprites.GLOW;
        if (trailAge < 0) {
            // 足元の陽炎
            float ff = f.entityPartial;
            // Heat-haze quad at 40% of the cloud's height, cloud * 1.6 wide.
            MeshWriter.distortQuad(db, f.rx(rx(ff)), f.ry(ry(ff) + height * 0.4), f.rz(rz(ff)),
                    cloud * 1.6f, 0.6f, 1, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    g.u0(), g.v0(), g.u1(), g.v1(), f.time * 0.006f, 0.3f);
        } else {
            // 軌跡に沿った陽炎
            float trail = trailAge < linger ? 1 : Math.max(0, 1 - (trailAge - linger) / 20f);
            // Haze quads fall roughly every 2.2 blocks, raised 1 block above the trail.
            int n = Math.max(2, (int) (trailFrom.distanceTo(trailTo) / 2.2));
            for (int i = 0; i <= n && trail > 0.02f; i++) {
                Vec3 p = trailFrom.lerp(trailTo, (double) i / n);
                MeshWriter.distortQuad(db, f.rx(p.x), f.ry(p.y + 1.0), f.rz(p.z),
                        1.3f, 0.5f * trail, 1, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                        g.u0(), g.v0(), g.u1(), g.v1(), i * 0.19f + f.time * 0.005f, 0.4f);
            }
        }
    }

    @Override
    public void removed() {
        if (ribbonA != null) ribbonA.release();
        if (ribbonB != null) ribbonB.release();
    }

    /**
     * While riding, the position is the cloud's own; after that it is the trail midpoint, and y is
     * raised 1 block in both cases.
     */
    @Override public double x() { return trailAge < 0 ? x : (trailFrom.x + trailTo.x) * 0.5; }
    @Override public double y() { return trailAge < 0 ? y + 1 : (trailFrom.y + trailTo.y) * 0.5 + 1; }
    @Override public double z() { return trailAge < 0 ? z : (trailFrom.z + trailTo.z) * 0.5; }
}
