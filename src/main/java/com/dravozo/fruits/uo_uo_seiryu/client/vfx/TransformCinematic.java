/*
 * Drives a client-side transformation effect in two phases, selected by whether changed is still
 * negative. During the windup each tick emits glow, red smoke and inward-drifting embers, while a
 * swell sound rises in volume and pitch over windup ticks. The first change() call ends the swell
 * and fires a flash, fire bursts, flame arcs, a ground wave and layered sound. After that, tick
 * counts changed up to AFTER while embers, ground glow and colour grade fade out, and reveal()
 * lets renderers find this cinematic through of() and ease the new form in over REVEAL ticks.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuSounds;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A {@link HybridCinematic} for the Hybrid Form. A {@code windup} builds power around the caster
 * with glow, smoke, embers and arc sweeps; {@link #change} then fires a flash, a ground-wave ring
 * and a burst of fire and embers, after which the new form reveals.
 *
 * <p>{@link #of} and {@link #reveal} let renderers query the reveal progress once {@link #change}
 * fires.
 */
public class TransformCinematic extends HybridCinematic
{
    private static final int SMOKE_RED = 0xB8401E;

    /**
     * Ticks after the change over which reveal() eases from 0.04 to 1.
     */
    public static final int REVEAL = 10;
    /**
     * Ticks the post-change phase runs before finish() is called.
     */
    private static final int AFTER = 44;

    /**
     * Windup length in ticks from params.extra(), never negative; at zero there is no swell sound
     * and no opening slash, and windup progress is 1 from the first tick.
     */
    private final int windup;

    /**
     * Stays -1 until change(), then counts ticks since the change; tick() branches on it and
     * reveal() reads it.
     */
    private int changed = -1;
    private @Nullable VfxSound swell;

    public TransformCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params)
    {
        super(level, anchor, params);
        this.windup = Math.max(0, params.extra());

        Entity c = anchor.entity(level);
        if (c == null || this.windup <= 0) return;
        // The lambdas map their argument a onto windup progress: at a = windup/2, volume is 0.4 +
        // 0.6 * 0.5 = 0.7 and pitch is 0.8 + 0.3 * 0.5 = 0.95. The sound is given windup + 6 ticks
        // and its condition turns false once the effect is done or changed leaves -1.
        this.swell = VfxSound.play(SeiryuSounds.FORM_WINDUP.get(), c, c.position(), false,
            a -> 0.4F + 0.6F * Math.min(1F, a / (float) this.windup),
            a -> 0.8F + 0.3F * Math.min(1F, a / (float) this.windup),
            this.windup + 6, () -> !this.isDone() && this.changed < 0);
        // Flame layer under the windup swell.
        SoundDesign.layerOnly(c.position(), SeiryuSounds.LAYER_FLAME, 0.7F, 0.8F);
        slash(c, 0.95F);
    }

    /** The active hybrid cinematic over {@code e}, if any. */
    public static @Nullable TransformCinematic of(Entity e)
    {
        // Asks VfxDirector for a live TransformCinematic whose follows(e) is true, or null when
        // there is none.
        return VfxDirector.find(TransformCinematic.class, c -> c.follows(e));
    }

    /** Reveal progress of the new form: eases from 0.04 to 1 after the change; 1 when not changing. */
    public static float reveal(Entity e, float partial)
    {
        TransformCinematic c = of(e);
        if (c == null || c.changed < 0) return 1F;
        // Quadratic ease-out. For example, changed 0 with partial 0.5 gives p = 0.05, then 1 -
        // 0.95² = 0.0975, so the result is 0.04 + 0.96 * 0.0975 ≈ 0.134. From changed 10 on, p
        // clamps to 1 and the result is 1.
        float p = Mth.clamp((c.changed + partial) / (float) REVEAL, 0F, 1F);
        return 0.04F + 0.96F * (1F - (1F - p) * (1F - p));
    }

    /** A single energy sweep on the flame ribbon. */
    private void slash(Entity c, float tilt)
    {
        // Mixing age into the seed gives a sweep fired at a different tick a different random
        // pattern.
        ArcBurst.at(c.position(), this.seed ^ this.age).follow(c, 0.55F)
            .arcs(1).radius(this.height * 0.45F, this.height * 0.7F).life(7).spin(1.3F)
            .arc(4.08407F).tilt(tilt, tilt + 0.2F)
            .colour(MeshTex.FLAME_RIBBON, 0xFFFFFF, 0.3F).alpha(0.95F).spawn();
    }

    /**
     * Only ends the effect before the change; once change() has run, the detonation plays out to
     * AFTER.
     */
    public void cancel() { if (this.changed < 0) this.finish(); }

    /** Starts the change and the reveal; only the first call has an effect. */
    public void change(ClientLevel level)
    {
        // Guard that makes repeat calls no-ops; setting changed to 0 also turns false the swell's
        // keep-playing condition.
        if (this.changed >= 0) return;
        this.changed = 0;
        if (this.swell != null) this.swell.end();

        Entity c = caster(level);
        // Centre of the burst, at 55% of the body height.
        Vec3 mid = new Vec3(this.x, this.y + this.height * 0.55D, this.z);
        Impact.at(level, mid, this.seed ^ 0x7AL).caster(c)
            .flash(1.5F).glow(0xFFD23F)
            .sparks(18, 0.55F).embers(30)
            .trauma(0.55F, 0.07F, 3F).fov(0.12F).lens(0.7F).screenFlash(0.3F).play();

        // One more fireball than count(2F) returns.
        for (int i = 0; i < VfxSettings.count(2F) + 1; i++)
            VfxParticles.emit(VfxPresets.FIREBALL,
                mid.x + spread(0.6D), mid.y + spread(0.7D), mid.z + spread(0.6D),
                spread(0.1D), 0.05D, spread(0.1D))
                .size(0.6F + this.random.nextFloat() * 0.25F).life(0.5F);

        for (int i = 0; i < VfxSettings.count(16F); i++)
        {
            // Random horizontal direction; the 0.5 speed along it throws the puffs outward as a
            // ring.
            double a = this.random.nextDouble() * (float) (Math.PI * 2D);
            VfxParticles.emit(VfxPresets.FIRE_PUFF, mid.x, mid.y + spread(0.6D), mid.z,
                Math.cos(a) * 0.5D, spread(0.15D), Math.sin(a) * 0.5D).size(1F).life(0.8F);
        }

        // Both arcs follow the caster, so they are skipped when the caster entity cannot be found.
        if (c != null)
        {
            ArcBurst.at(mid, this.seed ^ 0x7BL).follow(c, 0.55F)
                .arcs(3).radius(this.height * 0.42F, this.height * 0.62F).life(22)
                .spin(0.75F).arc(4.712389F).tilt(0.3F, 1.3F)
                .look(MeshTex.FLAME_RIBBON, 0, 0.42F, 1.25F, 2F).fadeIn(0.08F).spawn();
            ArcBurst.at(mid, this.seed ^ 0x7CL).follow(c, 0.4F)
                .arcs(2).radius(this.height * 0.55F, this.height * 0.8F).life(18)
                .spin(-0.9F).arc(3.7699115F).tilt(0.1F, 0.5F)
                .look(MeshTex.FLAME_RIBBON, 0, 0.3F, 1.15F, 1.6F).fadeIn(0.08F).spawn();
        }
        if (onFloor(3D))
            GroundWave.at(this.x, this.groundY, this.z, this.height * 1.5F, 14).strength(1.3F)
                .ring(0xFF7A1A, 0.6F).air(mid.y, this.height * 0.9F).spawn();

        SoundDesign.play(new Vec3(this.x, this.y, this.z), SeiryuSounds.FORM_HYBRID, 1.3F, 1F,
            new SoundDesign.Layer[] {
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.8F, 0.9F),
                SoundDesign.layer(SeiryuSounds.LAYER_BLAST, 0.6F, 1.1F),
                SoundDesign.layer(SeiryuSounds.LAYER_GROWL, 0.8F, 1.1F)});
    }

    @Override
    public void tick(ClientLevel level)
    {
        super.tick(level);
        Entity c = caster(level);
        // When the caster watches in first person, particles near the camera are faded.
        if (firstPersonCaster()) VfxParticles.nearFade(3F);
        double cy = this.y + this.height * 0.5D;

        if (this.changed < 0)
        {
            // Windup progress 0..1; for example, windup 20 at age 10 gives 0.5. It drives glow
            // size and alpha, smoke and ember counts, and grade strength.
            float p = this.windup > 0 ? Math.min(1F, (float) this.age / (float) this.windup) : 1F;
            // Two glow spheres swell around the caster as the energy gathers.
            VfxParticles.emit(VfxPresets.GLOW, this.x, cy, this.z, 0, 0, 0)
                .size(this.height * (0.7F + 0.5F * p)).tint(0xFFFFFF).alpha(0.4F + 0.5F * p);
            VfxParticles.emit(VfxPresets.GLOW, this.x, cy, this.z, 0, 0, 0)
                .size(this.height * 0.45F).tint(0xFFFFFF).alpha(0.3F + 0.6F * p).life(0.7F);
            // Smoke count rises from count(0.5) to count(1.1) as p goes from 0 to 1.
            for (int i = 0; i < VfxSettings.count(0.5F + 0.6F * p); i++)
            {
                double a = this.random.nextDouble() * (float) (Math.PI * 2D);
                double d = this.height * (0.2D + this.random.nextDouble() * 0.25D);
                VfxParticles.emit(VfxPresets.SMOKE,
                    this.x + Math.cos(a) * d,
                    this.y + 0.3D + this.random.nextDouble() * this.height * 0.6D,
                    this.z + Math.sin(a) * d,
                    Math.cos(a) * 0.02D, 0.04D, Math.sin(a) * 0.02D)
                    .tint(shade(SMOKE_RED)).size(0.4F).alpha(0.45F).life(0.45F);
            }
            // Embers start on a ring 0.5–0.8 heights out, with velocity 8% of their horizontal
            // offset and 5% of their vertical offset back towards the body centre, so they drift
            // inward.
            for (int i = 0; i < VfxSettings.count(2F + 2F * p); i++)
            {
                double a = this.random.nextDouble() * (float) (Math.PI * 2D);
                double r = this.height * (0.5D + this.random.nextDouble() * 0.3D);
                double px = this.x + Math.cos(a) * r, pz = this.z + Math.sin(a) * r;
                double py = this.y + this.random.nextDouble() * this.height;
                VfxParticles.emit(VfxPresets.EMBER, px, py, pz,
                    (this.x - px) * 0.08D, (cy - py) * 0.05D, (this.z - pz) * 0.08D);
            }
            // A second sweep at half the windup, using integer division (windup 15 fires at age
            // 7); it needs windup above 6.
            if (c != null && this.windup > 6 && this.age == this.windup / 2) slash(c, 0.35F);

            float ex = exposure();
            if (ex > 0F) VfxPost.grade(0xFFD23F, 0.12F * p * ex);
            // Ends a windup whose change never arrives, 40 ticks past the planned windup.
            if (this.age > this.windup + 40) this.finish();
            return;
        }

        // ---- Post-change detonation ----
        this.changed++;
        float p = Math.min(1F, this.changed / (float) AFTER);
        for (int i = 0; i < VfxSettings.count(2.5F * (1F - p)); i++)
        {
            double a = this.random.nextDouble() * (float) (Math.PI * 2D);
            double d = this.random.nextDouble() * this.height * 0.5D;
            VfxParticles.emit(VfxPresets.EMBER, this.x + Math.cos(a) * d,
                this.y + this.random.nextDouble() * this.height, this.z + Math.sin(a) * d,
                spread(0.02D), 0.03D + this.random.nextDouble() * 0.04D, spread(0.02D)).heat(0.95F);
        }
        if (onFloor(3D))
            VfxParticles.emit(VfxPresets.GROUND_GLOW, this.x, this.groundY + 0.04D, this.z, 0, 0, 0)
                .size(this.height * 1.6F).tint(0xFF7A1A).alpha(0.5F * (1F - p));
        float ex = exposure();
        if (ex > 0F) VfxPost.grade(0xFFE2BC, 0.3F * (1F - p) * ex);
        if (this.changed > AFTER) this.finish();
    }

    @Override public void render(VfxFrame f)
    {
        // Drawn entirely through particles, arcs and post effects.
    }

    /**
     * Stops the swell when the effect is removed before change() ended it, for example after
     * cancel() or the windup timeout.
     */
    @Override public void removed() { if (this.swell != null) this.swell.end(); }
}
