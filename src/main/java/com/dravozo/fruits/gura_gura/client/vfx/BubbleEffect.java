package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CrackGeometry;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.gura_gura.GuraParticles;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The gathering cracked sphere. Grows from a small kernel around an anchor up
 * to its full radius, then either bursts outward ({@link #shatter}, also
 * triggered on its own once the optional cap is reached) or fades away with no
 * burst ({@link #stop()}).
 *
 * <h3>Where it sits</h3>
 *
 * <pre>
 *   FIST  — beside the caster's hand; in first person, in front of the camera
 *   BODY  — centred at chest height
 * </pre>
 *
 * The effect stores no entity reference. It resolves its anchor from the level
 * each time it is ticked or rendered, and ends (or skips drawing) when the
 * entity cannot be found.
 */
public class BubbleEffect extends VfxEffect {

    /** Where the sphere sits relative to the caster. */
    public enum Anchor { FIST, BODY }

    /** How the sphere's anchor scales over the caster in first person. */
    private static final float FIRST_PERSON_SCALE = 0.42F;

    // ── identity ─────────────────────────────────────────────────

    private final int entityId;
    private final Anchor anchor;

    // ── geometry ─────────────────────────────────────────────────

    private final float[] cracks;
    /** The fully charged radius. */
    private final float maxRadius;
    /** Ticks to reach that radius. */
    private final float growTicks;
    /** Age in ticks at which the sphere shatters by itself; -1 = no cap. */
    private final int autoShatter;

    // ── lifecycle ────────────────────────────────────────────────

    /** -1 until stopped/shattered, the tick age at which that happened. */
    private int stopAge = -1;
    private int shatterAge = -1;
    private double shatterX, shatterY, shatterZ;

    private double x, y, z;
    private double ax, ay, az;
    private float anchorScale = 1.0F;

    public BubbleEffect(Entity caster, Anchor anchor, long seed, float maxRadius, float growTicks,
                        int autoShatter, int starts, int steps) {
        this.entityId = caster.getId();
        this.anchor = anchor;
        this.cracks = CrackGeometry.sphere(seed, starts, steps);
        this.maxRadius = maxRadius;
        // Clamped to at least one tick so charge() never divides by zero; a zero or negative value
        // just makes the sphere fully charged after its first tick.
        this.growTicks = Math.max(1.0F, growTicks);
        this.autoShatter = autoShatter;

        // Placed with partial 1 and renderFrame false, so even a first-person FIST sphere starts
        // at the body-relative spot rather than in front of the camera.
        resolveAnchor(caster, 1.0F, false);
        this.x = ax;
        this.y = ay;
        this.z = az;
    }

    public int entityId() {
        return entityId;
    }

    // ── events ───────────────────────────────────────────────────

    /**
     * Shatter the sphere with an impulse of {@code dir}. Idempotent — a second
     * call is ignored rather than re-triggering the burst.
     */
    public void shatter(Vec3 dir) {
        // Only the first shatter counts, so the burst and its shards happen once and the fade
        // clock is not restarted.
        if (shatterAge >= 0) return;
        shatterAge = age;
        shatterX = dir.x;
        shatterY = dir.y;
        shatterZ = dir.z;
        spawnShards();
    }

    /** Fizzle: collapse with no burst. */
    public void stop() {
        // Keeps the first stop age so repeated calls don't restart the 5-tick fade.
        if (stopAge < 0) stopAge = age;
    }

    // ── animation ────────────────────────────────────────────────

    /** 0-1 charge. */
    private float charge(float partial) {
        return Mth.clamp((age + partial) / growTicks, 0.0F, 1.0F);
    }

    /**
     * Current radius for this moment — an ease-out curve from a visible kernel,
     * a breathing wobble once fully charged, and a fast expansion if it shatters.
     */
    private float radius(float partial, float time) {
        float c = charge(partial);

        // ease-out: starts at 30% size, full size by growTicks
        float r = maxRadius * (0.30F + 0.70F * (1.0F - (1.0F - c) * (1.0F - c)));

        // Breathing swings the radius by ±5% once fully charged.
        if (c >= 1.0F) r *= 1.0F + 0.05F * Mth.sin(time * 2.2F); // breathing

        if (shatterAge >= 0) {
            // s goes from 0 to 1 over 3 ticks, so the shell ends at 1.8x its radius just as
            // alpha() reaches zero.
            float s = Mth.clamp((age - shatterAge + partial) / 3.0F, 0.0F, 1.0F);
            r *= 1.0F + 0.8F * s; // the shell bursts outward as it dies
        }
        return r * anchorScale;
    }

    /** Fade for the two terminal states (shatter and fizzle). */
    private float alpha(float partial) {
        float a = 1.0F;
        // The fizzle fades over 5 ticks and the shatter over 3; these spans match the finish
        // checks in tick().
        if (stopAge >= 0) a *= 1.0F - Mth.clamp((age - stopAge + partial) / 5.0F, 0.0F, 1.0F);
        if (shatterAge >= 0) a *= 1.0F - Mth.clamp((age - shatterAge + partial) / 3.0F, 0.0F, 1.0F);
        return a;
    }

    // ── tick ─────────────────────────────────────────────────────

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        Entity caster = level.getEntity(entityId);
        // Ends the effect when the caster is gone or a fade window has fully run out (alpha is
        // already 0 by then).
        if (caster == null || (stopAge >= 0 && age - stopAge > 5) || (shatterAge >= 0 && age - shatterAge > 3)) {
            finish();
            return;
        }
        // Ticks always resolve with renderFrame false, so x()/y()/z() report the body-side spot,
        // never the first-person camera spot.
        resolveAnchor(caster, 1.0F, false);
        x = ax;
        y = ay;
        z = az;

        // Runs after the anchor update so an automatic burst spawns its shards at the current
        // position, with a small upward impulse.
        if (autoShatter >= 0 && age >= autoShatter && shatterAge < 0) {
            shatter(new Vec3(0, 0.3, 0));
        }

        // swirling charge sparks while gathering
        if (shatterAge < 0 && stopAge < 0) {
            float c = charge(0.0F);
            // One spark per tick while gathering, two once fully charged, before Fx.count scaling.
            int n = Fx.count(c >= 1.0F ? 2 : 1);
            for (int i = 0; i < n; i++) {
                // The spark cloud widens with charge, from 40% of maxRadius at the start to 100%
                // when full.
                double r = maxRadius * (0.4 + 0.6 * c);
                Fx.spawn(GuraParticles.CRACK_SPARK.get(),
                        x + Fx.spread(r), y + Fx.spread(r), z + Fx.spread(r),
                        0.0, 0.01, 0.0);
            }
        }
    }

    private void spawnShards() {
        // Scales with size: maxRadius 0.5 gives 18 shards, with a floor of 10 before Fx.count
        // scaling.
        int count = Fx.count(Math.max(10, (int) (maxRadius * 36)));
        // each crack segment takes 8 floats; its first three are the start point
        int steps = cracks.length / 8;
        float r = maxRadius * anchorScale;
        for (int i = 0; i < count; i++) {
            // step through the crack segments and eject from each one's start
            int o = (i * 7 % Math.max(1, steps)) * 8;
            // Crack points are multiplied by r, so they act as unit-sphere offsets and double as
            // each shard's outward direction.
            float mx = cracks[o], my = cracks[o + 1], mz = cracks[o + 2];
            double out = 0.12 + Fx.random().nextDouble() * 0.2;
            Fx.spawn(GuraParticles.GLASS_SHARD.get(),
                    x + mx * r, y + my * r, z + mz * r,
                    mx * out + shatterX * 0.5 + Fx.spread(0.05),
                    my * out + shatterY * 0.5 + 0.05,
                    mz * out + shatterZ * 0.5 + Fx.spread(0.05));
        }

        // a flash of spangle at the burst
        for (int i = 0; i < Fx.count(8); i++) {
            Fx.spawn(GuraParticles.CRACK_SPARK.get(), x, y, z,
                    Fx.spread(0.3) + shatterX * 0.3, Fx.spread(0.3),
                    Fx.spread(0.3) + shatterZ * 0.3);
        }
    }

    // ── anchor ───────────────────────────────────────────────────

    /**
     * Resolve where the sphere sits, from the entity as it is right now.
     *
     * <p>{@code partial} interpolates the entity's position and body rotation.
     * {@code renderFrame} allows the {@link Anchor#FIST} anchor to be placed
     * relative to the draw-time camera when the caster is the local player in
     * first person.
     */
    private void resolveAnchor(Entity caster, float partial, boolean renderFrame) {
        double bx = Mth.lerp(partial, caster.xo, caster.getX());
        double by = Mth.lerp(partial, caster.yo, caster.getY());
        double bz = Mth.lerp(partial, caster.zo, caster.getZ());
        anchorScale = 1.0F;

        if (anchor == Anchor.BODY) {
            ax = bx;
            // 0.55 of the bounding-box height puts the sphere at chest level.
            ay = by + caster.getBbHeight() * 0.55;
            az = bz;
            return;
        }

        // FIST
        Minecraft mc = Minecraft.getInstance();
        Camera cam = mc.gameRenderer.getMainCamera();
        // The camera placement is used only while drawing, only for the local player, and only in
        // first person; ticks and third-person views fall through to the body-side spot.
        if (renderFrame && caster == mc.player && !cam.isDetached()) {
            // first person: in front of the camera, down and to the right
            Vector3f look = cam.getLookVector();
            Vector3f left = cam.getLeftVector();
            Vector3f up = cam.getUpVector();
            Vec3 c = cam.getPosition();
            // 1.15 ahead of the camera, 0.50 to the right (minus left) and 0.38 down.
            ax = c.x + look.x * 1.15 - left.x * 0.50 - up.x * 0.38;
            ay = c.y + look.y * 1.15 - left.y * 0.50 - up.y * 0.38;
            az = c.z + look.z * 1.15 - left.z * 0.50 - up.z * 0.38;
            anchorScale = FIRST_PERSON_SCALE;
            return;
        }

        // otherwise: beside the body and slightly ahead of it
        float yaw = (caster instanceof LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                : caster.getYRot()) * ((float) Math.PI / 180F);
        // Minecraft yaw: forward is (-sin, cos) and right is (-cos, -sin); at yaw 0 that faces +Z
        // with right at -X.
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);
        ax = bx + rx * 0.45 + fx * 0.15;
        // Crouching lowers the fist height from 1.3 to 1.0 above the feet.
        ay = by + (caster.isCrouching() ? 1.0 : 1.3);
        az = bz + rz * 0.45 + fz * 0.15;
    }

    /**
     * Returns false when there is no level or the caster isn't loaded; callers then skip drawing
     * for that frame.
     */
    private boolean resolveForRender(VfxContext ctx) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity caster = level == null ? null : level.getEntity(entityId);
        if (caster == null) return false;
        resolveAnchor(caster, ctx.partialTick, true);
        return true;
    }

    // ── render ───────────────────────────────────────────────────

    @Override
    public void renderShell(VfxContext ctx) {
        if (!resolveForRender(ctx)) return;

        float r = radius(ctx.partialTick, ctx.time);
        float a = alpha(ctx.partialTick) * ctx.proximity(ax, ay, az, 0.6F, 2.0F, 0.45F);

        VfxDraw.shell(ctx, ctx.rx(ax), ctx.ry(ay), ctx.rz(az), r, r, r,
                8, 14, 205, 240, 255, 0.03F * a, 0.32F * a);
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        if (!resolveForRender(ctx)) return;

        float r = radius(ctx.partialTick, ctx.time);
        float a = alpha(ctx.partialTick) * ctx.proximity(ax, ay, az, 0.6F, 2.0F, 0.55F);

        // Shared static scratch vectors; overwritten every draw call.
        AX.set(r, 0, 0);
        AY.set(0, r, 0);
        AZ.set(0, 0, r);
        // At charge 0 this is 0.05; it reaches its 1.05 cap at about 95% charge.
        float progress = Math.min(1.05F, charge(ctx.partialTick) * 1.05F + 0.05F);
        // The line core scales with the radius (r = 1 gives 0.035) but is never thinner than
        // 0.012; the second width is four times the core.
        float core = Math.max(0.012F, r * 0.035F);
        // SPHERE: the cracks are drawn on the shell surface, scaled by the
        // current radius on all three axes.
        QuakeDraw.cracks(ctx, cracks, ctx.rx(ax), ctx.ry(ay), ctx.rz(az),
                AX, AY, AZ, QuakeDraw.Orientation.SPHERE,
                progress, core, core * 4.0F, a);
    }

    // Render-thread scratch so a frame allocates no vectors.
    private static final Vector3f AX = new Vector3f(), AY = new Vector3f(), AZ = new Vector3f();

    // ── VfxEffect ────────────────────────────────────────────────

    @Override
    public double x() { return x; }

    @Override
    public double y() { return y; }

    @Override
    public double z() { return z; }

}
