package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Seiryū Thunderfall cinematic.
 *
 * <p>A storm builds around the caster: charge motes, a colour grade and a periodic shake that
 * grows with the strike count. Each strike is telegraphed with {@link #mark}, then lands with
 * {@link #strike}; {@link #end} releases the storm, optionally with a final burst. Purely visual
 * and audio – nothing here deals damage.
 */
public class ThunderfallCinematic extends HybridCinematic {

    /** Colour grade applied while the storm is active. */
    private static final int STORM_GRADE = 0x9A8CC8;
    /**
     * Tag passed with the periodic storm shake in tick; the burst shake in end goes without it.
     */
    private static final int TAG_STORM = 0x7F21;
    /** Ticks the storm fades for after release before the cinematic finishes. */
    private static final int AFTER = 60;
    private static final int STREAKS = 6;

    private final float range;
    private final int maxTicks;
    private int strikes;
    private boolean released;
    /**
     * Stays -1 until end() sets it to the age at release; the fade and finish checks only read it
     * once released is true.
     */
    private int releasedAt = -1;
    /**
     * -1 means no burst. end(…, true) sets 0, tick counts it up, and render draws the lance only
     * while it is 0 to 8.
     */
    private int burstAge = -1;
    /** Cast centre, fixed at spawn; escort bolts land on a ring around it. */
    private final double cx, cz;

    @Nullable
    private final FloorDebrisEffect whirl;
    private final Ribbon[] streaks = new Ribbon[STREAKS];
    private final double[] chunk = new double[3];

    public ThunderfallCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // Power below 3 still gives range 3, and extra below 20 gives a 20 tick cap, so ring and
        // orbit radii never collapse.
        this.range = Math.max(3f, params.power());
        this.maxTicks = Math.max(20, params.extra());
        this.cx = x;
        this.cz = z;
        // Debris sits on groundY only when onFloor(3) holds; otherwise it starts at the caster's
        // own y.
        Vec3 feet = new Vec3(x, onFloor(3) ? groundY : y, z);
        // Skipped in first person so the orbiting debris doesn't fill the caster's view.
        this.whirl = firstPersonCaster() ? null
                : VfxManager.add(new FloorDebrisEffect(level, feet, 18, 0.12f, 0.35f, 110, seed)
                        .orbit(range * 0.42f, 0.32f));
        for (int i = 0; i < STREAKS; i++) {
            streaks[i] = Ribbon.create(12);
            // create can return null, so every later use of a slot skips null entries.
            if (streaks[i] != null) {
                streaks[i].look(0.08f, 8f, -1, -1, 0.5f, 0)
                        .texture(MeshTex.FLAME_RIBBON, 0.30f).tint(0xF0ECF8);
            }
        }
    }

    /** Whether {@link #end} has been called. */
    public boolean released() {
        return released;
    }

    /** The telegraph for one incoming bolt. */
    public void mark(Vec3 at, int lead) {
        // A lead of 0 or less counts as 1, so the telegraph always shows; lead 9 gives life 9 / 3
        // + 0.34 = 3.34.
        VfxParticles.emit(VfxPresets.TELEGRAPH, at.x, at.y + 0.05, at.z, 0, 0, 0)
                .size(4.6f).tint(0xB66CFF).life(Math.max(1, lead) / 3.0f + 0.34f);
        VfxParticles.emit(VfxPresets.GROUND_GLOW, at.x, at.y + 0.04, at.z, 0, 0, 0)
                .size(3.2f).tint(0x7A3CFF).alpha(0.7f).life(Math.max(1, lead) / 3.0f + 0.4f);
        for (int i = 0; i < VfxSettings.count(4); i++) {
            VfxParticles.emit(VfxPresets.THUNDER_MOTE,
                    at.x + spread(0.9), at.y + 0.1, at.z + spread(0.9),
                    0, 0.12 + random.nextDouble() * 0.1, 0).life(0.6f);
        }
    }

    /** One bolt from high above onto the ground spot, with flare, ground wave, scorch, camera
     * shake, a short flash and the strike sound. */
    public void strike(ClientLevel level, Vec3 at, int number) {
        // Keeps the highest number seen, so repeated or out-of-order strikes never lower the
        // storm's intensity.
        strikes = Math.max(strikes, number);
        Vec3 top = at.add(spread(2), 22 + random.nextDouble() * 6, spread(2));
        BoltStrike.between(top, at, seed + number * 131L)
                .width(0.42f).life(8).forks(4).rough(0.10f).heat(1.2f).endGlow(1.5f).spawn();
        // An escort bolt onto a random point on the ring around the cast centre.
        double a = random.nextDouble() * 6.2831855f;
        // Radius is 0.65 × range, e.g. range 10 puts the escort 6.5 out. Height comes from the
        // strike point, not the cast centre.
        Vec3 ring = new Vec3(cx + Math.cos(a) * range * 0.65, at.y, cz + Math.sin(a) * range * 0.65);
        // NaN means no ground was found near the ring point, and the escort bolt is skipped.
        double gy = VfxWorld.ground(level, ring.x, ring.y + 2, ring.z, 6);
        if (!Double.isNaN(gy)) {
            // XOR seeding keeps the escort's shape apart from the main bolt's seed + number × 131.
            BoltStrike.between(ring.add(spread(2), 20, spread(2)),
                    new Vec3(ring.x, gy, ring.z), seed ^ (number * 977L))
                    .width(0.14f).life(5).forks(2).spawn();
        }
        Vec3 mid = at.add(0, 0.7, 0);
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, mid.x, mid.y, mid.z, 0, 0, 0)
                .size(0.65f).rotation(random.nextFloat() * 6.28f);
        VfxParticles.emit(VfxPresets.GLOW, mid.x, mid.y, mid.z, 0, 0, 0)
                .size(4.5f).tint(0xF3E8FF).alpha(0.75f).life(0.8f);
        for (int i = 0; i < VfxSettings.count(14); i++) {
            VfxParticles.emit(VfxPresets.THUNDER_SPARK, mid.x, mid.y, mid.z,
                    spread(0.5), 0.1 + random.nextDouble() * 0.45, spread(0.5));
        }
        for (int i = 0; i < VfxSettings.count(4); i++) {
            VfxParticles.emit(VfxPresets.SMOKE, at.x + spread(0.8), at.y + 0.4, at.z + spread(0.8),
                    spread(0.04), 0.05, spread(0.04)).tint(shade(0x1A1030)).size(0.9f).life(0.6f);
        }
        GroundWave.at(at.x, at.y, at.z, 3.4f, 9)
                .strength(1.1f).ring(0xF3E8FF, 0.8f)
                .dust(10, shade(VfxWorld.groundColour(level, at.x, at.y - 0.5, at.z)), 0.7f, 0.3f, 0.5f, seed ^ number)
                .spawn();
        if (!firstPersonCaster()) {
            VfxManager.add(new FloorDebrisEffect(level, at, 6, 0.14f, 0.55f, 90, seed ^ (number * 31L)));
        }
        // One angle for scorch and cracks so the two decals line up.
        float rot = random.nextFloat() * 6.2831855f;
        VfxParticles.emit(VfxPresets.SCORCH, at.x, at.y + 0.03, at.z, 0, 0, 0).size(2.8f).rotation(rot).life(2.2f);
        VfxParticles.emit(VfxPresets.CRACKS_VIOLET, at.x, at.y + 0.035, at.z, 0, 0, 0).size(2.8f).rotation(rot).life(1.2f);
        // Every third strike leaves a scorch mark under the caster that grows with the strike count.
        if (number % 3 == 1 && onFloor(3)) {
            float size = Math.min(9f, 3.4f + number * 0.32f);
            VfxParticles.emit(VfxPresets.SCORCH, x, groundY + 0.025, z, 0, 0, 0)
                    .size(size).rotation(random.nextFloat() * 6.28f).life(3f).alpha(0.7f);
        }
        // Exposure of 0 or less skips both the shake and the flash for this viewer.
        float ex = VfxWorld.exposure(caster(), at, 8, 44);
        if (ex > 0) {
            CameraDirector.shake(0.32f * ex, 0.12f, 2, 3.4f);
            VfxPost.flash(0xB66CFF, 0.10f * ex);
        }
        VeilAuraCinematic.pulseOf(caster());
        // Strike sound with thunder and boom layers.
        SoundDesign.play(at,
                SeiryuSounds.THUNDERFALL_STRIKE,
                2f, 0.85f + random.nextFloat() * 0.3f, true,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 1.2f, 1f),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.5f, 1.2f));
    }

    /** Releases the storm; with {@code burst}, also plays the final detonation. */
    public void end(ClientLevel level, boolean burst) {
        // Only the first call counts; a later call, even with burst, does nothing.
        if (released) return;
        released = true;
        releasedAt = age;
        if (whirl != null) whirl.drop();
        if (!burst) return; // no burst: the storm just fades out

        burstAge = 0;
        double cy = y + height * 0.5;
        Vec3 center = new Vec3(x, cy, z); // the body's middle
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, x, cy, z, 0, 0, 0).size(1.5f).rotation(random.nextFloat() * 6.28f);
        VfxParticles.emit(VfxPresets.THUNDER_FLARE, x, cy, z, 0, 0, 0).size(1.0f).heat(1.15f).rotation(random.nextFloat() * 6.28f);
        VfxParticles.emit(VfxPresets.GLOW, x, cy, z, 0, 0, 0).size(range * 0.9f).tint(0xB66CFF).alpha(0.7f).life(1.6f);
        for (int i = 0; i < VfxSettings.count(56); i++) {
            double a = random.nextDouble() * 6.2831855f;
            // Elevation falls between -0.42 and 0.78 radians, so most shards fly upward.
            double b = (random.nextDouble() - 0.35) * 1.2; // biased upward
            double sp = 0.9 + random.nextDouble() * 0.8;
            VfxParticles.emit(VfxPresets.THUNDER_SHARD, x, cy + spread(0.6), z,
                    Math.cos(a) * Math.cos(b) * sp, Math.sin(b) * sp, Math.sin(a) * Math.cos(b) * sp)
                    .size(1.4f).heat(1.15f);
        }
        // The burst strikes outward in lightning.
        for (int i = 0; i < STREAKS; i++) {
            // Six streaks 60° apart, each turned by up to 0.5 rad.
            double a = i * 6.2831855f / STREAKS + random.nextDouble() * 0.5;
            Vec3 from = center.add(Math.cos(a) * 0.6, spread(0.6), Math.sin(a) * 0.6);
            double len = 2.5 + random.nextDouble() * 2.0;
            BoltStrike.between(from, from.add(Math.cos(a) * len, spread(1.2), Math.sin(a) * len),
                            seed + i * 7L)
                    .width(0.12f).life(6).forks(2).spawn();
        }
        if (onFloor(3)) {
            GroundWave.at(x, groundY, z, range * 1.0f, 16)
                    .strength(1.4f).ring(0xB66CFF, 0.5f).air(cy, range * 0.8f).spawn();
        }
        float ex = exposure();
        if (ex > 0) {
            // Screen effects are toned down for the caster in first person.
            float lens = firstPersonCaster() ? 0.35f : 1f;
            CameraDirector.shake(0.75f * ex, 0.07f, 4f, 3);
            CameraDirector.fovPunch(0.10f * ex);
            VfxPost.flash(0xB66CFF, 0.18f * ex * lens);
            VfxPost.chromatic(0.9f * ex * lens);
            VfxPost.radialBlur(center, 0.20f * ex * lens);
        }
        SoundDesign.play(center,
                SeiryuSounds.THUNDERFALL_END, 1.8f, 1f,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.0f, 0.8f),
                SoundDesign.layer(DFSounds.LAYER_SONIC, 0.5f, 1.2f));
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (burstAge >= 0) burstAge++;
        // Before release it ramps 0 to 1 over the first 10 ticks. After release it falls from 1 to
        // 0 over AFTER ticks, e.g. 0.5 at 30 ticks after.
        float phase = released ? Math.max(0f, 1f - (age - releasedAt) / (float) AFTER)
                : Math.min(1f, age / 10f);
        // Finishes after the fade-out, or after the time cap if end() never comes.
        if ((released && age - releasedAt > AFTER) || age > maxTicks + 80) {
            finish();
            return;
        }
        double cy = y + height * 0.5;
        if (!released) {
            // Charge motes rising around the caster, more as strikes add up.
            for (int i = 0; i < VfxSettings.count(2.5f + strikes * 0.2f); i++) {
                double a = random.nextDouble() * 6.2831855f, d = height * (0.2 + random.nextDouble() * 0.5);
                VfxParticles.emit(VfxPresets.THUNDER_MOTE, x + Math.cos(a) * d,
                        y + random.nextDouble() * height, z + Math.sin(a) * d,
                        spread(0.03), 0.09 + random.nextDouble() * 0.1, spread(0.03));
            }
            if (firstPersonCaster()) {
                // First person: sparks drift a few metres in front of the camera.
                Minecraft mc = Minecraft.getInstance();
                Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
                Vec3 look = new Vec3(mc.gameRenderer.getMainCamera().getLookVector());
                for (int i = 0; i < VfxSettings.count(1.5f); i++) {
                    Vec3 p = cam.add(look.scale(3 + random.nextDouble() * 2)).add(spread(2.5), spread(1.5), spread(2.5));
                    VfxParticles.emit(VfxPresets.THUNDER_SPARK, p.x, p.y, p.z, spread(0.6), spread(0.3), spread(0.6)).life(0.6f);
                }
            }
            // Storm grade and vignette, plus a periodic shake that grows with the strike count.
            float ex = exposure();
            if (ex > 0) {
                VfxPost.grade(STORM_GRADE, 0.38f * phase * ex);
                VfxPost.vignette(0.35f * phase * ex);
                // Every third tick. Amplitude is 0.16 + 0.035 × strikes, capped at 0.62: 13
                // strikes give 0.615, 14 and more give 0.62.
                if (age % 3 == 0) {
                    CameraDirector.shake(TAG_STORM, Math.min(0.62f, 0.16f + 0.035f * strikes) * ex, 0.05f, 1.6f, 2.8f);
                }
            }
        } else {
            // After release the grade and the ground glow fade out.
            float ex = exposure();
            if (ex > 0) VfxPost.grade(STORM_GRADE, 0.30f * phase * ex);
            if (onFloor(3)) {
                VfxParticles.emit(VfxPresets.GROUND_GLOW, x, groundY + 0.04, z, 0, 0, 0)
                        .size(range * 1.2f).tint(0x7A3CFF).alpha(0.5f * phase);
            }
        }
        // Wind streaks trail every third orbiting debris chunk.
        if (whirl != null && whirl.orbiting()) {
            float t = VfxClock.time();
            // Streak i follows chunk i × 3. With 18 chunks all six streaks run; fewer chunks leave
            // the upper streaks idle.
            for (int i = 0; i < STREAKS && i * 3 < whirl.count(); i++) {
                if (streaks[i] == null) continue;
                whirl.chunk(i * 3, chunk);
                streaks[i].push(chunk[0], chunk[1], chunk[2], t);
            }
        }
    }

    // Scratch buffers for the burst lance strip.
    private static final float[] SX = new float[9], SY = new float[9], SZ = new float[9];
    /**
     * Static and shared by every instance, sized for n = 9; raising n needs larger arrays.
     */
    private static final float[] SW = new float[9], SH = new float[9], SA = new float[9];

    @Override
    public void render(VfxFrame f) {
        // Wind streaks, faded in at the start and out after release.
        if (whirl != null) {
            // Fades out over 6 ticks after release, using the partial tick so it stays smooth, and
            // fades in over the first 8 ticks.
            float fade = released ? Math.max(0f, 1f - (age - releasedAt + f.partial) / 6f)
                    : Math.min(1f, age / 8f);
            for (int i = 0; i < STREAKS && i * 3 < whirl.count(); i++) {
                if (streaks[i] == null || fade <= 0.01f) continue;
                whirl.chunk(i * 3, chunk);
                streaks[i].render(f, chunk[0], chunk[1], chunk[2], fade * 0.8f);
            }
        }
        // The burst: a horizontal lance across the view through the body, growing and fading.
        if (burstAge >= 0 && burstAge < 9 && f.allowMesh()) {
            // p goes 0 to 1 over 9 ticks. Length grows from 0.8 to 1.5 × range while alpha 1 − p²
            // drops fastest near the end.
            float p = (burstAge + f.partial) / 9f;
            float len = range * (0.8f + 0.7f * p); // grows over the burst
            float a = 1f - p * p;
            float bx = f.rx(x), by = f.ry(y + height * 0.5), bz = f.rz(z);
            int n = 9;
            // The lance runs along the camera's left axis flattened to horizontal. The 0.0001
            // avoids a division by zero when looking straight up or down.
            float lx = f.left.x, ly = 0f, lz = f.left.z;
            float ll = Mth.sqrt(lx * lx + lz * lz) + 0.0001f;
            lx /= ll;
            lz /= ll;
            for (int k = 0; k < n; k++) {
                // s steps from -1 to 1 across 9 points. The middle is widest at 0.32, and the ends
                // are 0.32 × 0.15 = 0.048.
                float s = k / (float) (n - 1) * 2f - 1f;
                SX[k] = bx + lx * s * len;
                SY[k] = by + ly;
                SZ[k] = bz + lz * s * len;
                SW[k] = 0.32f * (1f - Math.abs(s) * 0.85f);
                SH[k] = 1.25f * (1f - Math.abs(s) * 0.4f);
                SA[k] = a * (1f - Math.abs(s) * 0.6f) * VfxWorld.nearFade(SX[k], SY[k], SZ[k]);
            }
            MeshWriter.strip(f.mesh(MeshTex.LANCE), n, SX, SY, SZ, SW, SH, SA, 0f, 0.4f, 0xFFFFFF, 1, 4f);
        }
    }

    @Override
    public void removed() {
        for (Ribbon r : streaks) if (r != null) r.release();
        // A released storm already dropped its debris in end(), so drop() runs only once.
        if (whirl != null && !released) whirl.drop();
    }

    @Override
    public double cullDistance() {
        return 128.0;
    }
}
