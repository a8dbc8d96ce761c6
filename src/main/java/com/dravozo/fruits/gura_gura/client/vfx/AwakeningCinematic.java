/*
 * Runs a client-side glass-dome cinematic: a dome gathers around the caster, strains while crack
 * marks and pressure effects build, then bursts into rings, particles, floor effects and a timed
 * series of glass panes. tick is the state machine. Before the burst it recentres, updates the
 * radius, spawns the main crack at GATHER and the marks at markAt(k), then runs follow and
 * pressure, calling burst once age reaches burstAt. After the burst it releases queued panes as
 * they fall due and finishes AFTER ticks later. render repeats the centring and radius work at
 * fractional time for smooth drawing, and tick, render and the helpers share cx/cy/cz and r.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.GlassCrack;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.gura_gura.GuraSounds;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Awakening cinematic: a glass dome gathers around the caster, cracks under
 * growing strain and bursts, after which panes of glass appear and break
 * outward in order of their distance from the caster.
 */
public class AwakeningCinematic extends QuakeCinematic {
    /**
     * GATHER is the length in ticks of the grow phase; strain stays at zero until it ends.
     */
    private static final int GATHER = 7;
    /**
     * Ticks after the burst before finish is called; finish runs once s exceeds this, so at s =
     * 61.
     */
    private static final int AFTER = 60;
    /** Crack marks that appear on the dome while it gathers. */
    private static final int MARKS = 3;

    /**
     * Passed as the first argument of the repeated strain shake in pressure; the other shakes in
     * this class take no such value.
     */
    private static final int TAG_STRAIN = 0x6A21;
    /**
     * Colour handed to VfxPost.grade in pressure, applied with a weight that grows with strain.
     */
    private static final int DRAIN = 0xD9E6F2;

    /**
     * Set when params.extra() is 1; it lengthens the build-up, enlarges the dome and raises the
     * counts of particles, panes and rings.
     */
    private final boolean death;
    /**
     * Tick at which the dome bursts: 24 normally, 32 for the death variant.
     */
    private final int burstAt;
    /**
     * Base dome size scaled by caster height; for example a 1.8-tall caster gives 1.4, or 1.75 in
     * the death variant.
     */
    private final float big;

    /**
     * Main dome crack, null until age reaches GATHER.
     */
    @Nullable
    private GlassCrack crack;
    /**
     * One crack per mark slot, each null until its markAt tick.
     */
    private final GlassCrack[] marks = new GlassCrack[MARKS];
    /**
     * Each mark's offset from the dome centre as three doubles in units of r, so follow and burst
     * can rescale it as the radius changes.
     */
    private final double[] markOff = new double[MARKS * 3];
    /**
     * Panes waiting to appear after the burst; each is removed once spawned.
     */
    private final List<Pane> panes = new ArrayList<>();

    /**
     * Stays -1 until the burst, then holds the age at which it happened; tick and render switch
     * phase on its sign.
     */
    private int burst = -1;

    /**
     * Reused every frame to draw the band, both around the dome and after the burst.
     */
    private final ShockRing.Band band = new ShockRing.Band();
    /**
     * Dome centre, recomputed by centre on each tick and each render frame.
     */
    private double cx;
    private double cy;
    private double cz;
    private float r;
    /**
     * Scratch position filled by Fx.groundAt; its Y is read back to place debris.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public AwakeningCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // extra() is compared with 1 exactly, so any other value gives the normal variant.
        death = params.extra() == 1;
        burstAt = death ? 32 : 24;
        big = (death ? 1.75F : 1.4F) * height / 1.8F;
        // At t = 0 the eased growth term is zero, so r starts at a quarter of the dome size.
        centre(1.0F);
        r = radius(0);

        if (onFloor()) {
            GroundWave.at(x, groundY, z, 2.8F, 10).strength(0.7F).spawn();
        }

        SoundDesign.play(new Vec3(cx, cy, cz), GuraSounds.KAISHIN_CHARGE, 1.2F, death ? 0.5F : 0.65F,
            SoundDesign.layer(DFSounds.LAYER_RUMBLE, 1.1F, 0.6F));
    }

    /**
     * False when groundY is NaN or the caster stands 2.5 or more above it; floor effects depend on
     * this check.
     */
    private boolean onFloor() {
        return !Double.isNaN(groundY) && (y - groundY) < 2.5;
    }

    /**
     * Three cases: a first-person caster gets a centre 1.6 ahead of the camera along its look
     * vector, a visible caster gets its interpolated position at 0.52 of its box height, and
     * otherwise the stored anchor is used.
     */
    private void centre(float partial) {
        Entity e = caster();
        if (e != null && firstPersonCaster()) {
            Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 c = cam.getPosition();
            Vector3f look = cam.getLookVector();
            cx = c.x + look.x * 1.6;
            cy = c.y + look.y * 1.6;
            cz = c.z + look.z * 1.6;
        } else if (e != null) {
            cx = Mth.lerp(partial, e.xo, e.getX());
            cy = Mth.lerp(partial, e.yo, e.getY()) + e.getBbHeight() * 0.52;
            cz = Mth.lerp(partial, e.zo, e.getZ());
        } else {
            cx = x;
            cy = y + height * 0.52;
            cz = z;
        }
    }

    private float strain(float t) {
        // The division is in floats because t is a float; with burstAt 24, t = 15.5 gives 8.5 / 17
        // = 0.5.
        return Mth.clamp((t - GATHER) / (burstAt - GATHER), 0.0F, 1.0F);
    }

    /**
     * The dome's radius at time t. Grows with an overshooting ease during the
     * gather, then swells slightly and trembles as the strain builds.
     */
    private float radius(float t) {
        // A first-person caster sees a dome 0.8 times the size.
        float s = big * (firstPersonCaster() ? 0.8F : 1.0F);
        if (t < GATHER) {
            // k runs from -1 to 0 across the gather. The overshooting ease is 0 at k = -1 and 1 at
            // k = 0, and peaks above 1 in between; at k = -0.3 it is about 1.08.
            float k = t / GATHER - 1.0F;
            float grown = 1.0F + 2.70158F * k * k * k + 1.70158F * k * k;
            return s * (0.25F + 0.75F * grown);
        }
        float p = strain(t);
        // The tremble amplitude rises from 0.012 to 0.047 of the radius as strain goes from 0 to
        // 1, modulated by two sines of different rates.
        float quake = (0.012F + 0.035F * p) * Mth.sin(t * 5.3F) * Mth.sin(t * 2.1F + 1.0F);
        return s * (1.0F + 0.04F * p + quake);
    }

    /** Crack marks land partway into the strain, spaced through the rest of it. */
    private int markAt(int k) {
        // Integer division. With burstAt 24 the marks land at ticks 10, 14 and 18; with 32 at 10,
        // 17 and 24. tick compares these with ==, so each mark fires once.
        return 10 + k * (burstAt - GATHER - 4) / MARKS;
    }

    /**
     * A uniform height in [-1, 1] with a uniform angle gives points spread evenly over the unit
     * sphere.
     */
    private Vec3 randomUnit() {
        double a = random.nextDouble() * Mth.TWO_PI;
        double h = random.nextDouble() * 2 - 1;
        double c = Math.sqrt(1 - h * h);
        return new Vec3(Math.cos(a) * c, h, Math.sin(a) * c);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Uses the current entity position; render recentres with its own partial tick.
        centre(1.0F);

        if (burst < 0) {
            r = radius(age);

            if (age == GATHER) {
                // The crack grows over burstAt - GATHER - 3 ticks, so it is fully drawn a few
                // ticks before the burst.
                crack = GlassCrack.at(new Vec3(cx, cy, cz), new Vec3(0, 0, 1), r, seed)
                    .billboard().pattern(death ? 16 : 14, 4)
                    .grow(burstAt - GATHER - 3).hold(600).refraction(0.8F)
                    .lines(0.016F).sheen(1.5F).tint(0xEAF6FF)
                    .burst(3.4F).spawn();

                SoundDesign.layerOnly(new Vec3(cx, cy, cz), GuraSounds.LAYER_CRACK, 1.0F, 0.6F);
            }
            for (int k = 0; k < MARKS; k++) {
                if (age == markAt(k)) mark(k);
            }

            // follow runs before pressure so both use the radius just computed.
            follow();
            pressure(level);

            // burst sets burst to age, so this branch is never entered again; the return keeps the
            // burst tick itself from releasing panes.
            if (age >= burstAt) burst(level);
            return;
        }

        int s = age - burst;

        // Walks the list backwards so removing an entry does not skip the next one. The index
        // passed to pane is the entry's current list position, which picks its seed, pattern and
        // sound.
        for (int i = panes.size() - 1; i >= 0; i--) {
            Pane p = panes.get(i);
            if (s < p.due()) continue;
            pane(p, i);
            panes.remove(i);
        }

        // Fires at s = 3, 9, 15 and 21, with strength falling linearly toward zero by s = 26.
        if (s < 26 && s % 6 == 3 && !firstPersonCaster()) {
            double a = random.nextDouble() * Mth.TWO_PI;
            Vec3 d = new Vec3(Math.cos(a), spread(0.3), Math.sin(a)).normalize();
            ShockRing.at(new Vec3(x + d.x * big * 0.75, y + height * (0.3 + random.nextDouble() * 0.5),
                z + d.z * big * 0.75), d)
                .radius(0.15F, 0.8F * big).life(9)
                .strength(1.1F * (1.0F - s / 26.0F))
                .band(0.5F).twist((random.nextFloat() - 0.5F) * 2.0F)
                .rim(0.0F, 0xEAF6FF).spawn();
        }

        if (s > AFTER) finish();
    }

    /**
     * Marks are only moved, never resized; the main crack gets both the new centre and the new
     * radius.
     */
    private void follow() {
        if (crack != null) {
            crack.moveTo(cx, cy, cz);
            crack.radius(r);
        }
        for (int k = 0; k < MARKS; k++) {
            if (marks[k] == null) continue;
            marks[k].moveTo(cx + markOff[k * 3] * r, cy + markOff[k * 3 + 1] * r, cz + markOff[k * 3 + 2] * r);
        }
    }

    private void mark(int k) {
        // Mark placement depends on where the camera is when the mark spawns.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f look = cam.getLookVector();
        Vector3f left = cam.getLeftVector();
        Vector3f up = cam.getUpVector();

        Vec3 n;
        // For a first-person caster the mark sits in the camera's left/up plane and faces back
        // toward the camera. Otherwise it sits at 0.93 r on the side roughly facing the camera,
        // with random scatter.
        if (firstPersonCaster()) {
            double a = spread(0.6), b = spread(0.42);
            markOff[k * 3] = left.x * a + up.x * b;
            markOff[k * 3 + 1] = left.y * a + up.y * b;
            markOff[k * 3 + 2] = left.z * a + up.z * b;
            n = new Vec3(-look.x, -look.y, -look.z);
        } else {
            Vec3 to = cam.getPosition().subtract(cx, cy, cz).normalize();
            n = to.scale(0.85).add(spread(0.75), spread(0.6), spread(0.75)).normalize();
            markOff[k * 3] = n.x * 0.93;
            markOff[k * 3 + 1] = n.y * 0.93;
            markOff[k * 3 + 2] = n.z * 0.93;
        }

        Vec3 at = new Vec3(cx + markOff[k * 3] * r, cy + markOff[k * 3 + 1] * r, cz + markOff[k * 3 + 2] * r);
        // Each mark is larger than the one before (0.42, 0.52, 0.62 of r) and gets its own seed
        // offset.
        marks[k] = GlassCrack.at(at, n, r * (0.42F + 0.1F * k), seed + 31L * (k + 1))
            .pattern(8 + k, 2).grow(2).hold(600).refraction(0.7F)
            .lines(0.026F).sheen(1.3F).tint(0xEAF6FF).spawn();

        for (int i = 0; i < VfxSettings.count(6.0F); i++) {
            VfxParticles.emit(VfxPresets.GLASS_GLINT, at.x, at.y, at.z,
                n.x * 0.15 + spread(0.12), n.y * 0.15 + spread(0.12) + 0.05, n.z * 0.15 + spread(0.12))
                .tint(0xD8F2FF);
        }

        // Camera and post effects are scaled by exposure at the mark and skipped when exposure is
        // zero or less.
        float ex = exposure(at);
        if (ex > 0) {
            VfxPost.chromatic(0.22F * ex);
            CameraDirector.shake(0.2F * ex, 0.12F, 1.6F, 4.0F);
        }
        SoundDesign.layerOnly(at, GuraSounds.LAYER_CRACK, 0.9F, 0.8F + 0.18F * k);
    }

    /**
     * Build-up while the dome gathers: glass dust drawn inward, debris and dust
     * off the floor, pressure rings on the dome, and camera and post effects
     * that scale with the strain.
     */
    private void pressure(ClientLevel level) {
        // Every effect below scales with this 0 to 1 strain value.
        float p = strain(age);

        for (int i = 0; i < VfxSettings.count(1.5F + 3.0F * p); i++) {
            Vec3 d = randomUnit();
            // Particles start 1.8 to 2.8 radii out, with a velocity toward the centre that is
            // proportional to that distance, so farther ones move faster.
            double from = r * (1.8 + random.nextDouble());
            VfxParticles.emit(i % 2 == 0 ? VfxPresets.GLASS_DUST : VfxPresets.GLASS_GLINT,
                cx + d.x * from, cy + d.y * from, cz + d.z * from,
                -d.x * from * 0.08, -d.y * from * 0.08, -d.z * from * 0.08)
                .tint(0xD8F2FF).life(0.5F);
        }

        // Floor debris and dust run only every other tick.
        if (onFloor() && age % 2 == 0) {
            for (int i = 0; i < Fx.count(1 + Math.round(3.0F * p)); i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                double d = big * (0.8 + random.nextDouble() * 1.6);
                double px = x + Math.cos(a) * d, pz = z + Math.sin(a) * d;
                BlockState ground = Fx.groundAt(level, px, groundY - 0.5, pz, pos);
                // Positions with no ground block found are skipped.
                if (ground == null) continue;
                Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), ground),
                    px, pos.getY() + 1.02, pz,
                    spread(0.03), 0.08 + random.nextDouble() * 0.12 * (0.4 + p), spread(0.03));
            }
            // Dust colour is sampled from the ground under the caster.
            int dust = QuakeCinematic.dust(level, x, groundY - 0.5, z);
            for (int i = 0; i < VfxSettings.count(1.0F + 2.0F * p); i++) {
                double a = random.nextDouble() * Mth.TWO_PI;
                double d = big * (1.0 + random.nextDouble() * 0.8);
                VfxParticles.emit(VfxPresets.DUST, x + Math.cos(a) * d, groundY + 0.15, z + Math.sin(a) * d,
                    Math.cos(a) * 0.03, 0.015 + 0.02 * p, Math.sin(a) * 0.03)
                    .tint(dust).size(0.7F + 0.5F * p).alpha(0.55F);
            }
        }

        /*
         * Pressure bumps on the dome surface, skipped for the first-person
         * caster.
         */
        if (age > GATHER && age % 5 == 0 && !firstPersonCaster()) {
            // A pressure ring every fifth tick once the gather has ended, placed on the dome
            // surface at a random bearing.
            double a = random.nextDouble() * Mth.TWO_PI;
            Vec3 d = new Vec3(Math.cos(a), spread(0.5), Math.sin(a)).normalize();
            ShockRing.at(new Vec3(cx + d.x * r, cy + d.y * r, cz + d.z * r), d)
                .radius(0.1F, 0.6F * big).life(7).strength(1.1F)
                .band(0.5F).twist((random.nextFloat() - 0.5F) * 2.0F)
                .rim(0.0F, 0xEAF6FF).spawn();
        }

        float ex = exposure(new Vec3(cx, cy, cz));
        if (ex > 0) {
            if (age % 3 == 0) {
                // Strain shake every third tick; intensity and frequency grow with strain.
                CameraDirector.shake(TAG_STRAIN, (0.06F + 0.3F * p) * ex, 0.05F, 0.8F + 2.2F * p, 3.5F);
            }
            VfxPost.chromatic((0.03F + 0.22F * p * p) * ex);
            VfxPost.vignette(0.3F * p * ex);
            VfxPost.grade(DRAIN, 0.18F * p * ex);
        }
    }

    private void burst(ClientLevel level) {
        // Recorded before anything else, so tick and render switch to the after-phase from the
        // next call.
        burst = age;
        boolean fp = firstPersonCaster();
        Vec3 c = new Vec3(cx, cy, cz);
        Vector3f lv = Minecraft.getInstance().gameRenderer.getMainCamera().getLookVector();
        Vec3 look = new Vec3(lv.x, lv.y, lv.z);

        // A first-person caster's shards are pushed along the look direction; otherwise they get a
        // slight upward push.
        if (crack != null) crack.shatterNow(fp ? look.scale(0.08) : new Vec3(0, 0.03, 0));

        for (int k = 0; k < MARKS; k++) {
            if (marks[k] == null) continue;
            Vec3 n = new Vec3(markOff[k * 3], markOff[k * 3 + 1], markOff[k * 3 + 2]);
            // Each mark shatters outward along its stored offset direction, or along the look
            // direction for a first-person caster.
            marks[k].shatterNow(fp ? look.scale(0.1) : n.normalize().scale(0.32));
        }

        VfxParticles.emit(VfxPresets.GLOW, cx, cy, cz, 0, 0, 0).size(big * 4.5F).tint(0xEAF6FF).alpha(0.75F).life(0.7F);
        VfxParticles.emit(VfxPresets.GLOW, cx, cy, cz, 0, 0, 0).size(big * 1.6F).tint(0xFFFFFF).alpha(0.9F).life(0.35F);

        Vec3 body = new Vec3(x, y + height * 0.5, z);
        float reach = death ? 11.0F : 9.0F;

        ShockRing.at(body, new Vec3(0, 1, 0)).radius(big, reach).life(13)
            .strength(1.5F).band(0.3F).rim(0.22F, 0xEAF6FF).spawn();

        // For a first-person caster this ring is centred on the dome in front of the camera and
        // kept smaller and weaker.
        ShockRing.at(fp ? c : body, look).radius(big * 0.9F, fp ? 4.0F : 7.0F).life(10)
            .strength(fp ? 0.9F : 1.6F).band(0.4F).rim(0.2F, 0xEAF6FF).spawn();

        // Two tilted rings a quarter turn apart in bearing, one tipped up and one down, twisting
        // in opposite directions.
        double tilt = random.nextDouble() * Mth.TWO_PI;
        for (int k = 0; k < 2; k++) {
            double a = tilt + k * Math.PI * 0.5;
            Vec3 n = new Vec3(Math.cos(a), k == 0 ? 0.9 : -0.9, Math.sin(a)).normalize();
            ShockRing.at(body, n).radius(big, 6.0F).life(11).strength(1.1F)
                .band(0.35F).twist(k == 0 ? 0.6F : -0.6F).rim(0.12F, 0xEAF6FF).spawn();
        }

        for (int i = 0; i < VfxSettings.count(death ? 56.0F : 40.0F); i++) {
            Vec3 d = randomUnit();
            double sp = 0.45 + random.nextDouble() * 0.5;
            // Shards start on the dome surface and fly outward with a small upward bias.
            VfxParticles.emit(i % 3 == 0 ? VfxPresets.GLASS_DUST : VfxPresets.GLASS_GLINT,
                cx + d.x * r, cy + d.y * r, cz + d.z * r,
                d.x * sp, d.y * sp * 0.7 + 0.1, d.z * sp)
                .tint(0xD8F2FF).size(1.2F);
        }

        if (onFloor()) {
            int dust = QuakeCinematic.dust(level, x, groundY - 0.5, z);
            GroundWave.at(x, groundY, z, reach, 16).strength(1.5F).ring(0xEAF6FF, 0.5F)
                .air(body.y, 5.5F).dust(18, dust, 0.9F, 0.42F, 0.75F, seed ^ 0x1DL).spawn();
            GlassCrack.at(new Vec3(x, groundY + 0.03, z), new Vec3(0, 1, 0),
                    death ? 4.4F : 3.6F, seed ^ 0x77L)
                .pattern(16, 4).grow(3).hold(38).fade(20)
                .refraction(0.9F).lines(0.014F).tint(0xEAF6FF).spawn();
            // Floor debris is left out for a first-person caster.
            if (!fp) {
                VfxManager.add(new FloorDebrisEffect(level, new Vec3(x, groundY, z),
                    death ? 10 : 7, 0.16F, 0.36F, 80, seed ^ 0x2FL));
            }
        }

        /*
         * Panes placed around the caster, facing roughly towards the camera;
         * each one appears once the wave has travelled its distance. Panes too
         * close to the camera are skipped.
         */
        int n = death ? 7 : 5;
        // Panes are spaced evenly by angle with jitter. Each one's due step is its distance
        // divided by 1.1, rounded; for example d = 3.08 gives step 3. Even-indexed panes break and
        // the rest fade.
        double base = random.nextDouble() * Mth.TWO_PI;
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        for (int k = 0; k < n; k++) {
            double a = base + k * Mth.TWO_PI / n + spread(0.35);
            double d = big * (1.7 + random.nextDouble() * 0.9);
            Vec3 at = new Vec3(x + Math.cos(a) * d, y + height * (0.3 + random.nextDouble() * 0.9),
                z + Math.sin(a) * d);
            // Keeps panes from appearing within 2.6 of the camera.
            if (at.distanceTo(eye) < 2.6) continue;

            // Facing blends mostly toward the camera with a smaller outward component.
            Vec3 dir = new Vec3(Math.cos(a), spread(0.25), Math.sin(a)).scale(0.45)
                .add(eye.subtract(at).normalize()).normalize();
            panes.add(new Pane(at, dir, (float) (0.35 + random.nextDouble() * 0.3) * big,
                (int) Math.round(d / 1.1), k % 2 == 0));
        }

        /*
         * The first-person caster gets one extra pane right in front of the
         * camera, which fades without breaking.
         */
        if (fp) {
            Vec3 ahead = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().add(look.scale(3.4));
            // Due two steps after the burst, placed 3.4 ahead of the camera and facing it.
            panes.add(new Pane(ahead, look.scale(-1.0), 0.9F, 2, false));
        }

        float ex = exposure(c);
        if (ex > 0) {
            // Post effects are softened to 60% for a first-person caster.
            float soft = fp ? 0.6F : 1.0F;
            CameraDirector.shake((death ? 0.9F : 0.75F) * ex, 0.06F, 4.5F, 3.2F);
            CameraDirector.fovPunch(0.14F * ex);
            VfxPost.chromatic(ex * soft);
            VfxPost.radialBlur(c, 0.28F * ex * soft);
            VfxPost.flash(0xEAF6FF, 0.3F * ex * soft);
            // Hit-stop only when exposure exceeds half.
            if (ex > 0.5F) VfxClock.hitStop(3);
        }
        SoundDesign.play(c, DFSounds.FRUIT_AWAKEN, 1.4F, death ? 0.6F : 0.85F,
            SoundDesign.layer(GuraSounds.LAYER_SHATTER, 1.3F, 0.6F),
            SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.8F, 0.9F),
            SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.6F, 0.9F),
            SoundDesign.layer(DFSounds.LAYER_BOOM, death ? 1.5F : 1.0F, 0.65F));
    }

    private void pane(Pane p, int k) {
        GlassCrack g = GlassCrack.at(p.at(), p.normal(), p.radius(), seed + 101L * (k + 1))
            .pattern(9 + k % 4, 3).grow(2).hold(p.breaks() ? 10 + random.nextInt(8) : 18 + random.nextInt(12))
            .fade(14).refraction(0.85F).lines(0.014F).sheen(1.2F).alpha(0.8F).tint(0xEAF6FF);
        if (p.breaks()) g.shatter(p.normal().scale(0.1));
        g.spawn();

        for (int i = 0; i < VfxSettings.count(4.0F); i++) {
            VfxParticles.emit(VfxPresets.GLASS_GLINT,
                p.at().x + spread(0.3), p.at().y + spread(0.3), p.at().z + spread(0.3),
                p.normal().x * 0.12 + spread(0.08), 0.05 + spread(0.08), p.normal().z * 0.12 + spread(0.08))
                .tint(0xD8F2FF);
        }
        // Only even indices play a sound, which caps the number of overlapping shatter sounds.
        if (k % 2 == 0) {
            SoundDesign.layerOnly(p.at(), GuraSounds.LAYER_SHATTER_HIGH,
                0.5F, 1.1F + random.nextFloat() * 0.3F);
        }
    }

    @Override
    public void render(VfxFrame f) {
        // Fractional time lets the radius, strain and rotations move smoothly between ticks.
        float t = age + f.partial;
        boolean fp = firstPersonCaster();

        if (burst < 0) {
            centre(f.entityPartial);
            float rr = radius(t);
            // Writing r here makes follow place the marks at the per-frame radius rather than the
            // last tick's.
            r = rr; // the crack marks follow this radius
            follow();

            float p = strain(t);
            // Fades the dome in over its first three ticks.
            float in = Math.min(1.0F, t / 3.0F);
            float fcx = f.rx(cx), fcy = f.ry(cy), fcz = f.rz(cz);

            BufferBuilder d = f.distortion();
            // No distortion buffer may be available, in which case the distortion quad is skipped.
            if (d != null) {
                VfxSprites.Sprite ring = VfxSprites.RING_NORMAL;
                MeshWriter.distortQuad(d, fcx, fcy, fcz, rr * 1.32F, (0.45F + 0.6F * p) * in * (fp ? 0.6F : 1.0F),
                    0, false, f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    ring.u0(), ring.v0(), ring.u1(), ring.v1(), 0, 0);
            }

            band.draw(f, fcx, fcy, fcz, -f.left.x, -f.left.y, -f.left.z, f.up.x, f.up.y, f.up.z,
                rr, rr * 0.2F, (0.3F + 0.45F * p) * in, t * 0.04F);

            if (f.allowMesh()) {
                // The noise-textured sphere shell is drawn only for casters not seen in first
                // person.
                if (!fp) {
                    MeshWriter.sphere(f.mesh(MeshTex.NOISE), fcx, fcy, fcz, rr, 12, 24,
                        t * 0.01F, t * 0.004F, 2.0F, MeshWriter.argb(0xEAF6FF, (0.11F + 0.08F * p) * in), -1, 0, 0.6F, 0, 1);
                }
                BufferBuilder b = f.mesh(MeshTex.LANCE);
                // The same jitter pushes the outer ring out and pulls the inner ring in, so the
                // pair shimmers apart.
                float jit = (0.01F + 0.02F * p) * Mth.sin(t * 9.1F);
                MeshWriter.ring(b, fcx, fcy, fcz, -f.left.x, -f.left.y, -f.left.z, f.up.x, f.up.y, f.up.z,
                    rr * (1.0F + jit), Math.max(0.012F, rr * 0.018F), 48,
                    t * 0.03F, 1.0F, MeshWriter.argb(0xEAF6FF, (0.3F + 0.2F * p) * in), -1, 0, 1.4F, 0);
                MeshWriter.ring(b, fcx, fcy, fcz, -f.left.x, -f.left.y, -f.left.z, f.up.x, f.up.y, f.up.z,
                    rr * (0.975F - jit), Math.max(0.008F, rr * 0.01F), 48,
                    -t * 0.02F, 1.0F, MeshWriter.argb(0xD8F2FF, (0.06F + 0.12F * p) * in), -1, 0, 1.0F, 0);
            }
            return;
        }

        // Fades from 1 to 0 over the 22 ticks after the burst.
        float a = Math.max(0.0F, 1.0F - (t - burst) / 22.0F);
        /*
         * After the burst, a fading band around the caster; not drawn for the
         * first-person caster.
         */
        if (a > 0.01F && !fp) {
            Entity e = caster();
            // Follows the interpolated caster if it exists, otherwise the stored anchor.
            double ex = e != null ? Mth.lerp(f.entityPartial, e.xo, e.getX()) : x;
            double ey = e != null ? Mth.lerp(f.entityPartial, e.yo, e.getY()) : y;
            double ez = e != null ? Mth.lerp(f.entityPartial, e.zo, e.getZ()) : z;
            band.draw(f, f.rx(ex), f.ry(ey + height * 0.52), f.rz(ez),
                -f.left.x, -f.left.y, -f.left.z, f.up.x, f.up.y, f.up.z,
                height * 0.62F, height * 0.18F, 0.45F * a, t * 0.05F);
        }
    }

    @Override
    public double x() {
        return cx;
    }

    @Override
    public double y() {
        return cy;
    }

    @Override
    public double z() {
        return cz;
    }

    /**
     * A queued pane: position, facing, size, the step after the burst at which it appears, and
     * whether it shatters or just fades.
     */
    private record Pane(Vec3 at, Vec3 normal, float radius, int due, boolean breaks) {}
}
