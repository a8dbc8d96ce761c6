/*
 * Runs the Tremor Aura for one entity, found again by its id on each tick and frame. The
 * constructor builds four crack shapes and starts a loop sound that keeps playing until the effect
 * is done or stopped. Each tick follows the entity, ends the effect once the entity is gone or six
 * ticks after stop, and while active fills a six-slot ring of crack patches and spawns sparks.
 * Both render passes share the fade value from alpha and the static scratch vectors at the bottom.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CrackGeometry;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.fruits.gura_gura.GuraParticles;
import com.dravozo.fruits.gura_gura.GuraSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/** The Tremor Aura: a translucent seismic shell plus cracked micro-bursts over the body. */
public class AuraEffect extends VfxEffect {

    /**
     * With a new patch every 3 ticks and an 8-tick life, at most three slots are visible at once,
     * at patch ages 0, 3 and 6 ticks.
     */
    private static final int PATCHES = 6;

    private final int entityId;
    private final float[][] burstShapes = new float[4][];
    private final float[] patchDirX = new float[PATCHES];
    private final float[] patchDirY = new float[PATCHES];
    private final float[] patchDirZ = new float[PATCHES];
    private final int[] patchBirth = new int[PATCHES];
    private final int[] patchShape = new int[PATCHES];
    private boolean stopped;
    private int stopAge;
    private double x, y, z;

    public AuraEffect(Entity entity) {
        entityId = entity.getId();
        for (int i = 0; i < burstShapes.length; i++) {
            // The seed depends only on the entity id and the slot, so the same entity always gets
            // the same four shapes.
            burstShapes[i] = CrackGeometry.burst(entity.getId() * 31L + i, 4 + i, 0.3f);
        }
        // A birth of -100 makes the patch life in renderGlow far above 1, so empty slots are
        // skipped until tick first fills them.
        for (int i = 0; i < PATCHES; i++) patchBirth[i] = -100;
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        /* Loop sound tied to the caster; it stops with the aura. */
        Minecraft.getInstance().getSoundManager().play(new LoopSound(
                GuraSounds.AURA_LOOP.get(), entity, entity.position(), 0.55f, 1.0f, 0,
                () -> !isDone() && !stopped));
    }

    public int entityId() {
        return entityId;
    }

    /**
     * Only the first call records stopAge, so calling it again does not restart the fade.
     */
    public void stop() {
        if (!stopped) { stopped = true; stopAge = age; }
    }

    /** Activation swell and after-stop fade, interpolated per frame. */
    private float alpha(float partial) {
        // Fades in over 6 ticks, for example age 3 with partial 0.5 gives 3.5 / 6 ≈ 0.58; after
        // stop the second factor falls to 0 six ticks later.
        float a = Mth.clamp((age + partial) / 6f, 0f, 1f);
        if (stopped) a *= 1f - Mth.clamp((age - stopAge + partial) / 6f, 0f, 1f);
        return a;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity entity = level.getEntity(entityId);
        // Finishing at more than 6 ticks after stop means the last drawn frames have already faded
        // alpha to 0.
        if (entity == null || (stopped && age - stopAge > 6)) {
            finish();
            return;
        }
        // The position is still updated while fading, so x(), y() and z() keep tracking the
        // caster.
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        if (stopped) return; // fading — no new patches or sparks
        if (age % 3 == 0) {
            // Slots cycle with age, for example age 0 uses slot 0, age 3 slot 1, and age 18 reuses
            // slot 0, which overwrites the oldest patch.
            int slot = (age / 3) % PATCHES;
            float theta = Fx.random().nextFloat() * Mth.TWO_PI;
            // Taking h uniform in [-1, 1] and s = sqrt(1 - h²) gives a direction spread evenly
            // over the unit sphere.
            float h = Fx.random().nextFloat() * 2f - 1f;
            float s = (float) Math.sqrt(1f - h * h);
            patchDirX[slot] = s * Mth.cos(theta);
            patchDirY[slot] = h;
            patchDirZ[slot] = s * Mth.sin(theta);
            patchBirth[slot] = age;
            patchShape[slot] = Fx.random().nextInt(burstShapes.length);
        }
        int n = Fx.count(2);
        for (int i = 0; i < n; i++) {
            double a = Fx.random().nextDouble() * Math.PI * 2;
            double r = 0.6 + Fx.random().nextDouble() * 0.3;
            // Sparks start 0.6 to 0.9 blocks out, at a random height within the bounding box, and
            // drift outward and slightly upward.
            Fx.spawn(GuraParticles.CRACK_SPARK.get(), x + Math.cos(a) * r,
                    y + Fx.random().nextDouble() * entity.getBbHeight(), z + Math.sin(a) * r,
                    Math.cos(a) * 0.02, 0.01, Math.sin(a) * 0.02);
        }
    }

    /**
     * The aura is hidden only for the local player in first-person view, where it would surround
     * the camera.
     */
    private boolean hiddenFor(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        return entity == mc.player && !mc.gameRenderer.getMainCamera().isDetached();
    }

    @Override
    public void renderShell(VfxContext ctx) {
        Entity entity = Minecraft.getInstance().level.getEntity(entityId);
        if (entity == null || hiddenFor(entity)) return;
        double px = Mth.lerp(ctx.partialTick, entity.xo, entity.getX());
        double py = Mth.lerp(ctx.partialTick, entity.yo, entity.getY());
        double pz = Mth.lerp(ctx.partialTick, entity.zo, entity.getZ());
        float h = entity.getBbHeight();
        float a = alpha(ctx.partialTick);
        // Two sine terms make the shell breathe by up to about 5.5 percent.
        float vib = 1f + 0.035f * Mth.sin(ctx.time * 9.1f) + 0.02f * Mth.sin(ctx.time * 23.7f);
        float cx = ctx.rx(px), cy = ctx.ry(py + h * 0.5), cz = ctx.rz(pz);
        VfxDraw.shell(ctx, cx, cy, cz, 0.78f * vib, h * 0.62f * vib, 0.78f * vib,
                8, 14, 195, 235, 255, 0.015f * a, 0.20f * a);
        for (int k = 0; k < 3; k++) {
            // The three rings sit at 0.08, 0.50 and 0.92 of the entity height above its feet.
            float ry = ctx.ry(py) + h * (0.08f + 0.42f * k);
            float jitter = 0.04f * Mth.sin(ctx.time * (11f + k * 3f) + k);
            VfxDraw.ring(ctx, cx, ry, cz, U, V,
                    0.9f + jitter, 0.22f, 32, 225, 245, 255, 0.28f * a);
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        Entity entity = Minecraft.getInstance().level.getEntity(entityId);
        if (entity == null || hiddenFor(entity)) return;
        double px = Mth.lerp(ctx.partialTick, entity.xo, entity.getX());
        double py = Mth.lerp(ctx.partialTick, entity.yo, entity.getY());
        double pz = Mth.lerp(ctx.partialTick, entity.zo, entity.getZ());
        float h = entity.getBbHeight();
        float a = alpha(ctx.partialTick);
        float cx = ctx.rx(px), cy = ctx.ry(py + h * 0.5), cz = ctx.rz(pz);
        for (int k = 0; k < 3; k++) {
            float ry = ctx.ry(py) + h * (0.08f + 0.42f * k);
            float jitter = 0.04f * Mth.sin(ctx.time * (11f + k * 3f) + k);
            VfxDraw.ring(ctx, cx, ry, cz, U, V,
                    0.9f + jitter, 0.05f, 32, 120, 214, 255, 0.35f * a);
        }
        for (int i = 0; i < PATCHES; i++) {
            // Each patch lives 8 ticks, so life runs from 0 to 1 between its birth tick and birth
            // plus 8.
            float life = (age + ctx.partialTick - patchBirth[i]) / 8f;
            if (life < 0f || life > 1f) continue;
            N.set(patchDirX[i], patchDirY[i], patchDirZ[i]);
            VfxDraw.basis(N, AU, AV);
            // The patch is placed on the same 0.78 horizontal and h * 0.62 vertical extents that
            // renderShell passes to the shell.
            float qx = cx + patchDirX[i] * 0.78f;
            float qy = cy + patchDirY[i] * h * 0.62f;
            float qz = cz + patchDirZ[i] * 0.78f;
            float size = 0.28f;
            AX.set(AU).mul(size);
            AY.set(AV).mul(size);
            AZ.set(N).mul(size);
            // The cracks grow to full size at a third of their life, about 2.7 ticks, while their
            // alpha falls linearly to 0.
            QuakeDraw.cracks(ctx, burstShapes[patchShape[i]], qx, qy, qz, AX, AY, AZ,
                    QuakeDraw.Orientation.PLANE, Math.min(1f, life * 3f), 0.012f, 0.05f,
                    a * (1f - life));
        }
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }

    /**
     * These are scratch vectors shared by every instance; renderGlow overwrites them for each
     * patch before use.
     */
    private static final Vector3f U = new Vector3f(1, 0, 0), V = new Vector3f(0, 0, 1),
            N = new Vector3f(), AU = new Vector3f(), AV = new Vector3f(),
            AX = new Vector3f(), AY = new Vector3f(), AZ = new Vector3f();
}
