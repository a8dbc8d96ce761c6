/*
 * Runs a client-side effect that follows a player while their blade arm is in saw mode. Each tick,
 * tick() moves the shared spin blend toward 1 or toward 0. It ends the effect once the blend has
 * wound down or the effect has aged past maxTicks plus 40, starts a looping sound once, and emits
 * air-slit particles around the arm. render() reads the same spin value to draw a tapering helix
 * of distortion quads along the view ray, so the particles and the blur fade in and out together.
 */
package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Saw grip: while the user's blade arm is in saw mode, a spinning wheel of cut air and heat shimmer
 * is drawn in front of them.
 */
public class SpiralCinematic extends Cinematic {

    private final Player user;
    /**
     * Hard cap: the effect ends once age exceeds this value plus 40 ticks, even if the arm stays
     * in saw mode, and the sound is given the same length.
     */
    private final int maxTicks;
    /**
     * Seeded per instance, so the same seed yields the same particle scatter.
     */
    private final RandomSource random;

    /**
     * Created on the first active tick and never replaced, so one loop plays per cinematic.
     */
    private VfxSound whirr;
    private float spin; // 0..1 spin-up / wind-down blend

    public SpiralCinematic(Player user, int maxTicks, long seed) {
        super(VfxAnchor.of(user, user.position()), VfxParams.NONE);
        this.user = user;
        this.maxTicks = maxTicks;
        this.random = RandomSource.create(seed);
    }

    /**
     * Reads the arm mode on each call; a removed player counts as not spinning, which starts the
     * wind-down.
     */
    private boolean spinning() {
        return !user.isRemoved() && BladeLimbs.of(user).mode() == BladeLimbs.ArmMode.SAW;
    }

    /** The arm's position in front of the body — also the wheel's centre. */
    private Vec3 front(float partial) {
        Vec3 eye = user.getEyePosition(partial);
        // Drops 0.4 blocks below the eye so the wheel sits under eye level.
        return eye.add(0.0, -0.4, 0.0);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        boolean active = spinning();
        // Rises 0.12 per active tick and falls 0.2 per inactive tick. From rest it reaches 1 on
        // the ninth active tick (0.96 after eight), and from full it reaches 0 in about five
        // inactive ticks.
        spin = Mth.clamp(spin + (active ? 0.12f : -0.2f), 0f, 1f);
        // Ending needs both inactivity and a fully wound-down blend, so leaving saw mode lets the
        // blur fade out first; the age cap ends the effect regardless.
        if ((!active && spin <= 0f) || age > maxTicks + 40) {
            finish();
            return;
        }
        if (whirr == null && active) {
            // Both lambdas read spin live, going from 0.25 and 0.7 at rest to 0.8 and 1.3 at full
            // spin; the last condition turns false once spin falls to 0.02 or the player is
            // removed.
            whirr = VfxSound.play(SupaSounds.SPIRAL_SPIN.get(), user, user.position(), true,
                    t -> 0.25f + 0.55f * spin, t -> 0.7f + 0.6f * spin,
                    maxTicks + 40, () -> spin > 0.02f && !user.isRemoved());
        }
        // Air slits fly off the spinning blade.
        if (VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW || spin < 0.3f) return;
        // Only reached on tiers above LOW with spin at least 0.3, which a fresh start passes on
        // its third active tick (0.36).
        Vec3 look = user.getLookAngle();
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product with world up nearly zero, so a
        // fixed X axis keeps the basis finite.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // Completes a frame perpendicular to the look direction, in which the wheel's circle lies.
        Vec3 up = side.cross(look).normalize();
        Vec3 centre = front(1f);
        for (int i = 0; i < VfxSettings.count(4f * spin); i++) {
            // A random full-circle phase scatters the slits around the rim.
            double ang = age * 0.9 + random.nextDouble() * Math.PI * 2.0;
            // Each slit sits 0.35 to 0.6 blocks from the axis.
            double r = 0.35 + random.nextDouble() * 0.25;
            Vec3 offs = side.scale(Math.cos(ang) * r).add(up.scale(Math.sin(ang) * r));
            // The tangent is the derivative of the offset direction, so slits leave along the rim
            // at 0.35 with a 0.25 forward push along look.
            Vec3 tangent = side.scale(-Math.sin(ang)).add(up.scale(Math.cos(ang)));
            // Spawns 0.3 to 0.9 blocks ahead of the wheel centre.
            Vec3 pos = centre.add(look.scale(0.3 + random.nextDouble() * 0.6)).add(offs);
            Vec3 vel = tangent.scale(0.35).add(look.scale(0.25));
            VfxParticles.emit(SupaLook.AIR_SLIT, pos.x, pos.y, pos.z, vel.x, vel.y, vel.z)
                    .alpha(0.6f * spin);
        }
    }

    @Override
    public void render(VfxFrame frame) {
        BufferBuilder distort = frame.distortion();
        // Without a distortion buffer there is nothing to draw into, and below spin 0.2 the blur
        // is skipped during spin-up and wind-down.
        if (distort == null || spin < 0.2f) return;

        // The blur itself: a retreating helix of heat-shimmer quads along the look ray.
        Vec3 look = user.getViewVector(frame.entityPartial);
        Vec3 centre = front(frame.entityPartial);
        VfxSprites.Sprite sprite = VfxSprites.GLOW;

        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();

        int rings = 10;
        for (int i = 0; i < rings; i++) {
            // t runs from 0 to 1 across the ten rings: ring 0 sits 0.4 ahead with radius 0.63, and
            // ring 9 sits 2.6 ahead with radius 0.08, giving a cone that narrows away from the
            // player.
            float t = i / (float) (rings - 1);
            double along = 0.4 + t * 2.2;
            double r = 0.55 * (1f - t) + 0.08;
            // The t*5 and i*0.7 terms offset each ring's angle so the centres trace a helix, and
            // frame.time turns the helix over time.
            double ang = frame.time * 0.8 + t * 5.0 + i * 0.7;
            Vec3 pos = centre.add(look.scale(along))
                    .add(side.scale(Math.cos(ang) * r)).add(up.scale(Math.sin(ang) * r));
            float size = (float) (0.55 - 0.3 * t);
            // Near rings are larger and stronger, with size going from 0.55 to 0.25 and strength
            // from 0.75*spin to 0.3*spin.
            float strength = 0.75f * spin * (1f - t * 0.6f);
            MeshWriter.distortQuad(distort,
                    frame.rx(pos.x), frame.ry(pos.y), frame.rz(pos.z),
                    size, strength, 1, false,
                    frame.left.x, frame.left.y, frame.left.z,
                    frame.up.x, frame.up.y, frame.up.z,
                    sprite.u0(), sprite.v0(), sprite.u1(), sprite.v1(),
                    frame.time * 0.06f + i * 0.21f, 0.7f);
        }
    }

    /**
     * Reports the player's live position rather than a fixed point.
     */
    @Override public double x() { return user.getX(); }
    @Override public double y() { return user.getY(); }
    @Override public double z() { return user.getZ(); }

    /** Creates the cinematic for a player, or returns null for any other entity. */
    @Nullable
    public static SpiralCinematic of(@Nullable Entity entity, int maxTicks, long seed) {
        return entity instanceof Player player ? new SpiralCinematic(player, maxTicks, seed) : null;
    }
}
