package com.dravozo.client.vfx.post;

import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.render.VfxShaders;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The composite pass: vignette, chromatic aberration, radial blur, an additive
 * bloom from the emissive buffer, distortion warp, colour grading, a brief flash,
 * and a desaturate.
 * <p>
 * State here is <em>intent + decay</em>: an effect raises a value, {@link #tick}
 * decays it every tick, and {@link #apply} interpolates for partial ticks so a
 * frame never sees a stepwise jump.
 */
public final class VfxPost {
    private static final Matrix4f IDENTITY = new Matrix4f();
    private static final Vector4f TMP = new Vector4f();

    private static VertexBuffer quad;

    // Effect intensities. Raised by triggers, decayed every tick.
    private static float chroma, prevChroma;
    private static float radial, prevRadial;
    private static double radialX, radialY, radialZ;
    private static float flash, prevFlash;
    private static int flashColor = 0xFFFFFF;
    private static long lastFlashTick = -100L;
    private static float grade, prevGrade;
    private static float gradeWanted;
    private static int gradeColor = 0xFFFFFF;
    private static float vignette, prevVignette, vignetteWanted;
    private static float desaturate, prevDesaturate, desaturateWanted;
    private static float bloomBoost, prevBloomBoost, bloomBoostWanted;

    // Whether anything emissive / warp-worthy was drawn this frame — used for an early out.
    private static boolean emissiveDrawn, distortDrawn;

    private VfxPost() {}

    // ------------------------------------------------------------ intent API

    /** Raise chromatic aberration. The strongest request wins. */
    public static void chromatic(final float amount) {
        chroma = Math.min(1.0F, Math.max(chroma, dampen(amount)));
    }

    /** Raise screen-space radial blur toward the given world point (captured at the call site). */
    public static void radialBlur(final Vec3 worldCenter, final float amount) {
        final float scaled = dampen(amount);
        if (scaled > radial) {
            radialX = worldCenter.x;
            radialY = worldCenter.y;
            radialZ = worldCenter.z;
        }
        radial = Math.min(0.5F, Math.max(radial, scaled));
    }

    /** Fire a short full-screen flash. Rate-limited by {@link #FLASH_INTERVAL}. */
    public static void flash(final int color, final float amount) {
        final long now = VfxClock.ticks();
        final float capped = Math.min(amount, VfxSettings.flashCap());
        if (now - lastFlashTick < FLASH_INTERVAL) {
            // Inside the cooldown: stack, but only up to the cap — never ramp.
            flash = Math.max(flash, Math.min(capped, flash + capped * 0.25F));
            return;
        }
        lastFlashTick = now;
        flash = Math.max(flash, capped);
        flashColor = color;
    }

    private static final int FLASH_INTERVAL = 7;

    /** Hold a colour grade at the given strength for as long as this is called each frame. */
    public static void grade(final int color, final float amount) {
        if (amount > gradeWanted) {
            gradeWanted = amount;
            gradeColor = color;
        }
    }

    /** Hold the vignette at the given strength for as long as this is called each frame. */
    public static void vignette(final float amount) {
        vignetteWanted = Math.max(vignetteWanted, amount);
    }

    /** Hold a desaturate at the given strength for as long as this is called each frame. */
    public static void desaturate(final float amount) {
        desaturateWanted = Math.max(desaturateWanted, amount);
    }

    /** Boost bloom for as long as this is called each frame. */
    public static void bloomBoost(final float amount) {
        bloomBoostWanted = Math.max(bloomBoostWanted, dampen(amount));
    }

    /** Halve intensities when the player asked for reduced flashing. */
    private static float dampen(final float amount) {
        return VfxSettings.reduceFlashing() ? amount * 0.5F : amount;
    }

    // ------------------------------------------------------------- lifecycle

    /** Called once per client tick to decay every continuous effect. */
    public static void tick() {
        prevChroma = chroma;
        chroma = chroma < 0.005F ? 0.0F : chroma * 0.72F;
        prevRadial = radial;
        radial = radial < 0.004F ? 0.0F : radial * 0.68F;
        prevFlash = flash;
        flash = flash < 0.005F ? 0.0F : flash * 0.70F - 0.004F; // multiplicative decay plus a small linear term
        flash = Math.max(0.0F, flash);
        prevGrade = grade;
        grade += (gradeWanted - grade) * (gradeWanted > grade ? 0.18F : 0.06F);
        if (gradeWanted == 0.0F && grade < 0.003F) grade = 0.0F;
        gradeWanted = 0.0F;
        prevVignette = vignette;
        vignette += (vignetteWanted - vignette) * 0.12F;
        if (vignetteWanted == 0.0F && vignette < 0.003F) vignette = 0.0F;
        vignetteWanted = 0.0F;
        prevDesaturate = desaturate;
        desaturate += (desaturateWanted - desaturate) * 0.12F;
        if (desaturateWanted == 0.0F && desaturate < 0.003F) desaturate = 0.0F;
        desaturateWanted = 0.0F;
        prevBloomBoost = bloomBoost;
        bloomBoost += (bloomBoostWanted - bloomBoost) * 0.12F;
        if (bloomBoostWanted == 0.0F && bloomBoost < 0.003F) bloomBoost = 0.0F;
        bloomBoostWanted = 0.0F;
    }

    /** Reset every effect and the per-frame draw signals. */
    public static void reset() {
        prevFlash = flash = prevRadial = radial = prevChroma = chroma = 0.0F;
        prevVignette = vignette = vignetteWanted = 0.0F;
        prevGrade = grade = gradeWanted = 0.0F;
        prevBloomBoost = bloomBoost = bloomBoostWanted = 0.0F;
        prevDesaturate = desaturate = desaturateWanted = 0.0F;
        emissiveDrawn = distortDrawn = false;
    }

    /** Signals from the world renderer about what was drawn this frame. */
    public static void drawn(final boolean emissive, final boolean distortion) {
        emissiveDrawn = emissive;
        distortDrawn = distortion;
    }

    // ----------------------------------------------------------------- apply

    private static boolean pulsesActive() {
        return chroma > 0.0F || prevChroma > 0.0F || radial > 0.0F || prevRadial > 0.0F
                || flash > 0.0F || prevFlash > 0.0F || grade > 0.0F || prevGrade > 0.0F
                || vignette > 0.0F || prevVignette > 0.0F
                || desaturate > 0.0F || prevDesaturate > 0.0F;
    }

    /**
     * Run the composite (and, if anything was emissive, the bloom chain) into the
     * main target. Returns early when post is off, a shader is missing or the frame is quiet.
     */
    public static void apply(final Matrix4f modelView, final Matrix4f projection) {
        final boolean emissive = emissiveDrawn;
        final boolean distort = distortDrawn;
        emissiveDrawn = distortDrawn = false;
        if (!VfxSettings.post() || VfxShaders.composite == null
                || VfxShaders.bloomDown == null || VfxShaders.bloomUp == null) return;
        if (!emissive && !distort && !pulsesActive()) return;

        final Minecraft mc = Minecraft.getInstance();
        final RenderTarget main = mc.getMainRenderTarget();
        VfxTargets.ensure(main);

        if (quad == null) {
            final BufferBuilder builder =
                    Tesselator.getInstance().begin(
                            VertexFormat.Mode.QUADS,
                            DefaultVertexFormat.POSITION);
            builder.addVertex(-1.0F, -1.0F, 0.0F);
            builder.addVertex(1.0F, -1.0F, 0.0F);
            builder.addVertex(1.0F, 1.0F, 0.0F);
            builder.addVertex(-1.0F, 1.0F, 0.0F);
            quad = new VertexBuffer(VertexBuffer.Usage.STATIC);
            quad.bind();
            quad.upload(builder.buildOrThrow());
        }

        final float t = VfxClock.partial();
        final float strength = VfxSettings.bloomStrength();
        final int mips = VfxSettings.bloomMips();
        final boolean bloom = emissive && strength > 0.0F && mips > 0;

        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        if (bloom) {
            // Downsample chain: emissive -> mip 0 -> mip 1 -> ...
            final ShaderInstance down = VfxShaders.bloomDown;
            RenderSystem.disableBlend();
            RenderTarget source = VfxTargets.emissive();
            for (int i = 0; i < mips; i++) {
                final RenderTarget dst = VfxTargets.bloom(i);
                dst.bindWrite(true);
                down.setSampler("Source", source.getColorTextureId());
                down.safeGetUniform("SrcTexel").set(1.0F / source.width, 1.0F / source.height);
                down.safeGetUniform("Threshold").set(0.22F);
                down.safeGetUniform("FirstPass").set(i == 0 ? 1.0F : 0.0F);
                fullscreen(down);
                source = dst;
            }

            // Additive upsample back up the chain (scattering).
            final ShaderInstance up = VfxShaders.bloomUp;
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            for (int i = mips - 2; i >= 0; i--) {
                final RenderTarget src = VfxTargets.bloom(i + 1);
                VfxTargets.bloom(i).bindWrite(true);
                up.setSampler("Source", src.getColorTextureId());
                up.safeGetUniform("SrcTexel").set(1.0F / src.width, 1.0F / src.height);
                up.safeGetUniform("Radius").set(1.0F);
                up.safeGetUniform("Intensity").set(0.9F);
                fullscreen(up);
            }
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }

        // ---- final composite back into the main framebuffer -----------------
        VfxTargets.copyScene(main);
        main.bindWrite(true);

        final ShaderInstance c = VfxShaders.composite;
        c.setSampler("SceneSampler", VfxTargets.scene().getColorTextureId());
        c.setSampler("DistortSampler", VfxTargets.distort().getColorTextureId());
        c.setSampler("EmissiveSampler", VfxTargets.emissive().getColorTextureId());
        c.setSampler("BloomSampler", VfxTargets.bloom(0).getColorTextureId());

        // Radial blur centre: project the captured world point to screen space.
        final boolean lens = VfxSettings.lensEffects();
        final float rad = lens ? Mth.lerp(t, prevRadial, radial) : 0.0F;
        float cx = 0.5F, cy = 0.5F;
        if (rad > 0.0F) {
            final Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
            TMP.set((float) (radialX - camPos.x), (float) (radialY - camPos.y), (float) (radialZ - camPos.z), 1.0F);
            modelView.transform(TMP);
            projection.transform(TMP);
            if (TMP.w > 0.05F) {
                cx = Mth.clamp(TMP.x / TMP.w * 0.5F + 0.5F, -0.2F, 1.2F);
                cy = Mth.clamp(TMP.y / TMP.w * 0.5F + 0.5F, -0.2F, 1.2F);
            }
        }

        c.safeGetUniform("RadialCenter").set(cx, cy);
        c.safeGetUniform("RadialStrength").set(rad);
        c.safeGetUniform("Chromatic").set(lens ? Mth.lerp(t, prevChroma, chroma) * 0.012F : 0.0F);
        c.safeGetUniform("BloomIntensity").set(bloom ? strength * 0.85F * (1.0F + Mth.lerp(t, prevBloomBoost, bloomBoost)) : 0.0F);
        c.safeGetUniform("DistortOn").set(distort && VfxSettings.distortion() ? 1.0F : 0.0F);

        final float fl = Mth.lerp(t, prevFlash, flash);
        c.safeGetUniform("Flash").set(r(flashColor), g(flashColor), b(flashColor), fl);

        final float gr = Mth.lerp(t, prevGrade, grade);
        c.safeGetUniform("Grade").set(r(gradeColor), g(gradeColor), b(gradeColor), gr);
        c.safeGetUniform("Vignette").set(Mth.lerp(t, prevVignette, vignette));
        c.safeGetUniform("Desaturate").set(Mth.lerp(t, prevDesaturate, desaturate));
        c.safeGetUniform("InvSize").set(1.0F / main.width, 1.0F / main.height);

        fullscreen(c);

        VertexBuffer.unbind();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        main.bindWrite(true);
    }

    private static void fullscreen(final ShaderInstance shader) {
        quad.bind();
        quad.drawWithShader(IDENTITY, IDENTITY, shader);
    }

    private static float r(final int rgb) { return ((rgb >> 16) & 0xFF) / 255.0F; }
    private static float g(final int rgb) { return ((rgb >> 8) & 0xFF) / 255.0F; }
    private static float b(final int rgb) { return (rgb & 0xFF) / 255.0F; }
}
