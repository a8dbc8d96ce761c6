package com.dravozo.client.vfx.render;

import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.post.VfxTargets;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Uploads the recorded VFX particles and meshes as {@linkplain GpuMesh VBOs} and draws them into the world,
 * then into the emissive and distortion targets when post-processing needs them.
 */
public final class VfxRenderer {

    /**
     * The constructor argument is a per-buffer capacity; the meshes and distortion buffers are
     * sized separately below.
     */
    private static final GpuMesh PARTICLES = new GpuMesh(1 << 20);
    /**
     * One buffer per MeshTex, indexed by ordinal, so mesh(tex) and meshes() address the same
     * buffer for a material.
     */
    private static final GpuMesh[] MESHES = new GpuMesh[MeshTex.values().length];
    private static final GpuMesh DISTORT = new GpuMesh(1 << 16);
    private static int meshes;

    static {
        for (int i = 0; i < MESHES.length; i++) MESHES[i] = new GpuMesh(1 << 18);
    }

    /** The VBO a mesh of the given material accumulates into this frame. */
    public static BufferBuilder mesh(MeshTex tex) {
        return MESHES[tex.ordinal()].begin();
    }

    /**
     * Counts one mesh instance against the per-frame {@link VfxSettings#maxMeshes} budget,
     * returning {@code false} once the budget is exceeded.
     */
    public static boolean allowMesh() {
        // Pre-increment counts this call, so with a budget of 3 the fourth call returns false.
        // Every later call this frame also returns false, because the counter only resets in
        // render().
        return ++meshes <= VfxSettings.maxMeshes();
    }

    /**
     * The VBO heat-distortion quads accumulate into, or {@code null} when the displacement pass is off or its
     * shader failed.
     */
    @Nullable
    public static BufferBuilder distortion() {
        // Returning null when the pass is off lets callers skip recording distortion quads
        // entirely.
        return VfxSettings.distortion() && VfxShaders.distort != null ? DISTORT.begin() : null;
    }

    /**
     * Uploads every recorded surface and draws them into the world.
     */
    public static void render(VfxFrame frame, Matrix4f modelView, Matrix4f projection, Consumer<VfxFrame> cinematics) {
        // Reset before the readiness check so the mesh budget starts fresh even on frames that
        // bail out early.
        meshes = 0;
        if (!VfxShaders.ready()) return;
        final boolean post = VfxSettings.post();

        // Write the particles first, then let the cinematics fill the meshes.
        VfxParticles.write(PARTICLES.begin(), frame);
        cinematics.accept(frame);

        boolean any = PARTICLES.upload();
        // Uses |= rather than || so every mesh buffer still uploads after the first one reports
        // content.
        for (GpuMesh m : MESHES) any |= m.upload();
        // upload() is evaluated before the setting check, so the distortion buffer uploads every
        // frame whatever the setting.
        final boolean distort = DISTORT.upload() && VfxSettings.distortion();
        // Nothing to draw; unbind so no VBO stays bound past this method.
        if (!any && !distort) { VertexBuffer.unbind(); return; }

        final Minecraft mc = Minecraft.getInstance();
        final RenderTarget main = mc.getMainRenderTarget();
        final RenderTarget fabulous = mc.levelRenderer.getParticlesTarget();
        // When the level supplies a separate particles target, draw there instead of into the main
        // target.
        final RenderTarget out = fabulous != null ? fabulous : main;
        VfxTargets.ensure(main);
        // The shaders sample this depth copy as DepthSampler while the draws depth-test against
        // the target being written.
        VfxTargets.depth().copyDepthFrom(main);

        final int depthTex = VfxTargets.depth().getDepthTextureId();
        final int atlas = VfxSprites.id(VfxSprites.ATLAS);
        final int lut = VfxSprites.id(VfxSprites.LUT);
        final int noise = VfxSprites.id(VfxSprites.NOISE);

        out.bindWrite(true);
        RenderSystem.enableBlend();
        // ONE / ONE_MINUS_SRC_ALPHA expects colour already multiplied by alpha in the shader.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Depth writes stay off by default; draw() enables them only around the solid meshes of
        // the colour pass.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // Drawing into the FABULOUS particle target keeps a small alpha floor.
        final float minAlpha = fabulous != null ? 0.02f : 0f;

        // Colour pass into the output target.
        draw(modelView, projection, out.width, out.height, 0f, post ? 1f : 0f, minAlpha, atlas, lut, noise, depthTex);

        // Emissive pass into its own target for the bloom post-process.
        boolean emissive = false;
        if (post && VfxSettings.bloomStrength() > 0f) {
            RenderTarget bloom = VfxTargets.emissive();
            // Cleared each frame so the bloom pass sees only this frame's emissive output.
            bloom.clear(Minecraft.ON_OSX);
            bloom.bindWrite(true);
            // With depth testing off, the emissive draws are not culled against the depth buffer.
            RenderSystem.disableDepthTest();
            draw(modelView, projection, bloom.width, bloom.height,
                    1f, 1f, 0f, atlas, lut, noise, depthTex);
            emissive = true;
        }

        // The heat-distortion quads draw additively into their own target for the composite to sample.
        if (distort) {
            RenderTarget dt = VfxTargets.distort();
            dt.clear(Minecraft.ON_OSX);
            dt.bindWrite(true);
            RenderSystem.disableDepthTest();
            // Additive blending replaces the premultiplied function set above; defaultBlendFunc()
            // restores the default at the end.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);

            ShaderInstance sh = VfxShaders.distort;
            sh.setSampler("AtlasSampler", atlas);
            sh.setSampler("HeatSampler", VfxSprites.id(VfxSprites.HEAT_NORMAL));
            sh.setSampler("DepthSampler", depthTex);
            sh.safeGetUniform("TargetSize").set(dt.width, dt.height);
            sh.safeGetUniform("Time").set(frame.time);
            DISTORT.draw(sh, modelView, projection);
        }

        // Reports which extra targets were written this frame, so a pass that did not run is
        // flagged false.
        VfxPost.drawn(emissive, distort);
        VertexBuffer.unbind();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        // Rebind the output target last, so later rendering continues into it rather than into a
        // post target.
        out.bindWrite(true);
    }

    private static void draw(Matrix4f mv, Matrix4f proj, int w, int h, float flip, float soft, float minAlpha,
                             int atlas, int lut, int noise, int depth) {
        final float emissiveScale = 1f;
        final ShaderInstance ms = VfxShaders.mesh;
        // Solid meshes write depth on the colour pass only; particles and translucent meshes never do.
        if (flip < 0.5f) RenderSystem.depthMask(true);
        meshes(ms, mv, proj, true, w, h, flip, soft, minAlpha, emissiveScale, lut, noise, depth);
        // Depth writes go back off before particles and translucent meshes, whatever the pass.
        RenderSystem.depthMask(false);

        ShaderInstance ps = VfxShaders.particle;
        if (PARTICLES.ready()) {
            ps.setSampler("AtlasSampler", atlas);
            // Falls back to the atlas id until a pack sprite is requested, so the sampler always
            // has a texture bound.
            ps.setSampler("PackSampler", VfxSprites.packId(atlas));
            ps.setSampler("LutSampler", lut);
            ps.setSampler("DepthSampler", depth);
            uniforms(ps, w, h, flip, soft, minAlpha, emissiveScale);
            PARTICLES.draw(ps, mv, proj);
        }
        // Translucent meshes come after particles and solid meshes, and they neither write depth
        // nor change it.
        meshes(ms, mv, proj, false, w, h, flip, soft, minAlpha, emissiveScale, lut, noise, depth);
    }

    /**
     * Draws the solid or translucent subset of every mesh.
     */
    private static void meshes(ShaderInstance ms, Matrix4f mv, Matrix4f proj, boolean solid,
                               int w, int h, float flip, float soft, float minAlpha, float emissiveScale,
                               int lut, int noise, int depth) {
        for (MeshTex mt : MeshTex.values()) {
            GpuMesh m = MESHES[mt.ordinal()];
            // Skips materials of the other subset and buffers that have no content.
            if (mt.solid != solid || !m.ready()) continue;
            ms.setSampler("MainSampler", VfxSprites.id(mt.texture));
            ms.setSampler("NoiseSampler", noise);
            ms.setSampler("LutSampler", lut);
            ms.setSampler("DepthSampler", depth);
            uniforms(ms, w, h, flip, soft, minAlpha, emissiveScale);
            // Solid meshes discard more of their faint fringe than translucent ones: 0.18 against
            // 0.002.
            ms.safeGetUniform("AlphaCut").set(solid ? 0.18f : 0.002f);
            m.draw(ms, mv, proj);
        }
    }

    /**
     * The uniforms every particle and mesh draw shares.
     */
    private static void uniforms(ShaderInstance sh, int w, int h, float flip, float soft, float minAlpha,
                                 float emissiveScale) {
        sh.safeGetUniform("TargetSize").set(w, h);
        sh.safeGetUniform("Pass").set(flip);
        sh.safeGetUniform("SoftScale").set(soft);
        sh.safeGetUniform("MinAlpha").set(minAlpha);
        sh.safeGetUniform("EmissiveScale").set(emissiveScale);
    }

    /** Releases every VBO. */
    public static void discard() {
        PARTICLES.discard();
        for (GpuMesh m : MESHES) m.discard();
        DISTORT.discard();
    }

    private VfxRenderer() {
    }
}
