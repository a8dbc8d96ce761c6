package com.dravozo.client.logia;

import com.dravozo.client.vfx.VfxSettings;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The shader path for a logia body that is partly transformed.
 *
 * <p>Per player it collects limb axes, per limb transformation levels and tunnel holes, and
 * uploads them as uniforms right before the body is drawn with its own render type.
 */
public final class LogiaBodyShader {

    /** Null until the shader is loaded; without it the shader path is inactive. */
    @Nullable
    public static ShaderInstance shader;

    /**
     * Sizes the hole arrays: 8 holes times 4 floats gives the 32 in holeA and holeB.
     */
    private static final int MAX_TUNNELS = 8;

    /** Per limb: {root x,y,z, tip x,y,z} in model pixels, in the limb's own space. */
    private static final float[][] AXES = {{0.0F, 0.0F, 0.0F, 0.0F, -8.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F, 12.0F, 0.0F},
            {-1.0F, -1.0F, 0.0F, -1.0F, 10.0F, 0.0F}, {1.0F, -1.0F, 0.0F, 1.0F, 10.0F, 0.0F},
            {0.0F, 0.0F, 0.0F, 0.0F, 12.0F, 0.0F}, {0.0F, 0.0F, 0.0F, 0.0F, 12.0F, 0.0F}};

    /** One player's uniforms. Refilled by the pose hook and read once per draw. */
    static final class Uniforms {
        /**
         * Per hole: x, y, z of one end, with the radius in the fourth slot.
         */
        final float[] holeA = new float[32];
        /**
         * Per hole: x, y, z of the other end; the fourth slot is unused and uploaded as 0.
         */
        final float[] holeB = new float[32];
        int holes;
        /**
         * Per limb: x, y, z of the axis root, with the limb's transformation level in the fourth
         * slot; 6 limbs times 4 gives 24.
         */
        final float[] root = new float[24];
        final float[] tip = new float[24];
        int edge;
        boolean slim;
        ResourceLocation skin;
        RenderType type;
    }

    /** Uniforms keyed by player entity id. */
    private static final Int2ObjectMap<Uniforms> DATA = new Int2ObjectOpenHashMap<>();

    /**
     * Built on first use by map(), one per skin model, and kept from then on.
     */
    @Nullable private static DynamicTexture wideMap;
    @Nullable private static DynamicTexture slimMap;

    /** Scratch values reused every frame. */
    private static final Matrix4f[] LIMB;
    private static final Matrix4f INVERSE = new Matrix4f();
    /**
     * Shared scratch for every method here, so calls must not interleave across threads.
     */
    private static final Vector3f V = new Vector3f();

    static {
        LIMB = new Matrix4f[6];
        for (int i = 0; i < LIMB.length; i++) LIMB[i] = new Matrix4f();
    }

    /** Whether a logia body gets the shader this frame. */
    public static boolean active() {
        return shader != null && !VfxSettings.legacy();
    }

    /** The render type for this player's body, or null to draw the skin as usual. */
    @Nullable
    public static RenderType type(AbstractClientPlayer player) {
        if (!active()) return null;
        LogiaRenderState state = LogiaRenderState.get(player);
        // A hidden body is replaced entirely in onRenderPlayer, so it never takes this path.
        if (state == null || !state.visiblyChanged() || state.hidden()) return null;

        PlayerSkin skin = player.getSkin();
        // Entries live until forget or forgetAll removes them.
        Uniforms u = DATA.computeIfAbsent(player.getId(), k -> new Uniforms());
        // The render type bakes in the skin texture, so it is rebuilt only when the skin changes.
        if (u.type == null || !skin.texture().equals(u.skin)) {
            u.skin = skin.texture();
            u.type = Types.create(skin.texture(), player.getId());
        }
        // Refreshed on every call because the skin model and the theme can change while the type
        // is kept.
        u.slim = skin.model() == PlayerSkin.Model.SLIM;
        u.edge = LogiaThemes.current(player).edgeColor();
        return u.type;
    }

    /**
     * Decide whether this draw is the player's world pass: the pose's translation must match the
     * player's position relative to the camera.
     */
    public static void begin(AbstractClientPlayer player, PoseStack pose, float partial) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 at = player.getPosition(partial).subtract(cam);
        pose.last().pose().getTranslation(V);
        // Sum of axis differences under 0.05 blocks. For example, a translation of (1.02, 0, 3)
        // against (1, 0, 3) gives 0.02, a world pass.
        worldPass = Math.abs(V.x - at.x) + Math.abs(V.y - at.y) + Math.abs(V.z - at.z) < 0.05;
    }

    /**
     * Set by begin() and read by pose(), so begin() must run first on every draw or pose() sees
     * the previous draw's answer.
     */
    private static boolean worldPass;

    /** Limb matrices and axes from the posed body model. */
    public static void pose(AbstractClientPlayer player, PlayerModel<?> model, PoseStack pose) {
        Uniforms u = DATA.get(player.getId());
        LogiaRenderState state = LogiaRenderState.get(player);
        // The Uniforms entry is created by type(), so pose() does nothing until type() has
        // returned a render type for this player.
        if (u == null || state == null || !active()) return;

        Matrix4f base = pose.last().pose();
        limb(base, model.head, 0);
        limb(base, model.body, 1);
        limb(base, model.rightArm, 2);
        limb(base, model.leftArm, 3);
        limb(base, model.rightLeg, 4);
        limb(base, model.leftLeg, 5);
        // Limbs are composed first because axis() reads the finished LIMB matrices.
        for (int i = 0; i < 6; i++) axis(u, i, LIMB[i], state.bodyLevel(i));
        if (worldPass) {
            // Tunnels are only bound in the world pass.
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            state.bindTunnels(cam, LIMB, u);
        }
        // -1 keeps tunnels from every limb.
        holes(u, state, -1);
    }

    /** The first person arm's render type, or null to draw it as usual. */
    @Nullable
    public static RenderType arm(AbstractClientPlayer player, ModelPart arm, int limb, PoseStack pose) {
        RenderType type = type(player);
        Uniforms u = DATA.get(player.getId());
        LogiaRenderState state = LogiaRenderState.get(player);
        if (type == null || u == null || state == null) return null;

        // Only this arm's matrix is recomputed; the other LIMB entries keep their last values.
        limb(pose.last().pose(), arm, limb);
        for (int i = 0; i < 6; i++) {
            // Every axis slot goes through this arm's matrix, and every limb but this one gets
            // level 0, so only this limb shows a transformation.
            axis(u, i, LIMB[limb], i == limb ? state.bodyLevel(i) : 0f);
        }
        // Only the holes on this arm's limb are used.
        holes(u, state, limb);
        return type;
    }

    /** Compose one limb's matrix from a part's offset, rotation and scale. */
    private static void limb(Matrix4f base, ModelPart part, int index) {
        // Part offsets are in model pixels; dividing by 16 gives blocks, so y = 12 becomes 0.75.
        Matrix4f m = LIMB[index].set(base)
                .translate(part.x / 16f, part.y / 16f, part.z / 16f);
        // The rotation and scale steps are skipped for an unrotated or unscaled part.
        if (part.xRot != 0f || part.yRot != 0f || part.zRot != 0f) {
            m.rotate(new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot));
        }
        if (part.xScale != 1f || part.yScale != 1f || part.zScale != 1f) {
            m.scale(part.xScale, part.yScale, part.zScale);
        }
    }

    /**
     * An axis's root and tip through its limb matrix. Slim arms are shifted half a pixel
     * inward.
     */
    private static void axis(Uniforms u, int i, Matrix4f m, float level) {
        float[] a = AXES[i];
        // The right arm moves +0.5 pixel and the left arm -0.5. For example, a root x of -1
        // becomes -0.5 pixel, or -0.03125 blocks.
        float slim = u.slim && (i == 2 || i == 3) ? (i == 2 ? 0.5f : -0.5f) : 0f;
        m.transformPosition((a[0] + slim) / 16f, a[1] / 16f, a[2] / 16f, V);
        u.root[i * 4] = V.x;
        u.root[i * 4 + 1] = V.y;
        u.root[i * 4 + 2] = V.z;
        u.root[i * 4 + 3] = level;
        m.transformPosition((a[3] + slim) / 16f, a[4] / 16f, a[5] / 16f, V);
        u.tip[i * 4] = V.x;
        u.tip[i * 4 + 1] = V.y;
        u.tip[i * 4 + 2] = V.z;
    }

    /**
     * The tunnel holes, mapped through their limb's matrix.
     *
     * <p>With {@code only >= 0}, only tunnels on that limb are kept.
     */
    private static void holes(Uniforms u, LogiaRenderState state, int only) {
        u.holes = 0;
        for (LogiaRenderState.Tunnel t : state.tunnels()) {
            // At most 8 holes, taken in tunnels() order; later ones are dropped.
            if (u.holes >= MAX_TUNNELS) break;
            // A negative limb marks a tunnel with no limb, and it is always skipped.
            if (t.limb < 0 || only >= 0 && t.limb != only) continue;
            float r = t.radius();
            // Holes with zero or negative radius are skipped and do not take a slot.
            if (r <= 0f) continue;

            Matrix4f m = LIMB[t.limb];
            int k = u.holes * 4;
            m.transformPosition(t.localA, V);
            u.holeA[k] = V.x;
            u.holeA[k + 1] = V.y;
            u.holeA[k + 2] = V.z;
            u.holeA[k + 3] = r;
            m.transformPosition(t.localB, V);
            u.holeB[k] = V.x;
            u.holeB[k + 1] = V.y;
            u.holeB[k + 2] = V.z;
            u.holes++;
        }
    }

    /** Bind this player's uniforms. Runs once per draw. */
    static void upload(int id) {
        ShaderInstance s = shader;
        Uniforms u = DATA.get(id);
        if (s == null || u == null) return;

        // The holes are unrolled into uniforms with fixed names.
        for (int i = 0; i < MAX_TUNNELS; i++) {
            // Slots past the hole count are zeroed, so nothing from an earlier draw reaches the
            // shader.
            boolean on = i < u.holes;
            s.safeGetUniform("H" + i + "A").set(
                    on ? u.holeA[i * 4] : 0f, on ? u.holeA[i * 4 + 1] : 0f,
                    on ? u.holeA[i * 4 + 2] : 0f, on ? u.holeA[i * 4 + 3] : 0f);
            s.safeGetUniform("H" + i + "B").set(
                    on ? u.holeB[i * 4] : 0f, on ? u.holeB[i * 4 + 1] : 0f,
                    on ? u.holeB[i * 4 + 2] : 0f, 0f);
        }
        s.safeGetUniform("HoleCount").set(u.holes);

        for (int i = 0; i < 6; i++) {
            s.safeGetUniform("L" + i + "R").set(
                    u.root[i * 4], u.root[i * 4 + 1], u.root[i * 4 + 2], u.root[i * 4 + 3]);
            s.safeGetUniform("L" + i + "T").set(
                    u.tip[i * 4], u.tip[i * 4 + 1], u.tip[i * 4 + 2], 0f);
        }
        // Unpacks 0xRRGGBB into 0..1 and ignores any alpha byte; 0xFF8000 gives (1.0, 0.502, 0.0).
        s.safeGetUniform("EdgeColor").set(
                ((u.edge >> 16) & 0xFF) / 255f, ((u.edge >> 8) & 0xFF) / 255f, (u.edge & 0xFF) / 255f);
        s.setSampler("LimbSampler", map(u.slim).getId());
    }

    /**
     * The limb map: a 64x64 texture whose red channel holds limb+1 for every skin pixel, built
     * once per skin model.
     */
    private static DynamicTexture map(boolean slim) {
        DynamicTexture t = slim ? slimMap : wideMap;
        if (t == null) {
            // 4096 = 64 × 64, one entry per skin pixel, with index = y * 64 + x.
            byte[] limbOf = new byte[4096];
            byte[] unused = new byte[4096];
            LogiaSkinLayout.classify(limbOf, unused, slim);
            NativeImage img = new NativeImage(64, 64, false);
            for (int i = 0; i < 4096; i++) {
                // Stores limb + 1 in the low byte with full alpha, so a limbOf value of -1 is
                // stored as 0.
                img.setPixelRGBA(i % 64, i / 64, 0xFF000000 | ((limbOf[i] + 1) & 0xFF));
            }
            t = new DynamicTexture(img);
            // Registered under a fixed name per skin model, so there is exactly one texture for
            // each.
            Minecraft.getInstance().getTextureManager().register(
                    "dravozo_logia_limbs_" + (slim ? "slim" : "wide"), t);
            if (slim) slimMap = t;
            else wideMap = t;
        }
        return t;
    }

    /** Let go of one player's uniforms. */
    static void forget(int id) {
        // After this, the next type() call rebuilds the render type from scratch.
        DATA.remove(id);
    }

    /** Let go of every player's uniforms. */
    static void forgetAll() {
        DATA.clear();
    }

    /** Factory for the per-player body render type. */
    private abstract static class Types extends RenderType {
        /**
         * Never instantiated; extending RenderType only gives access to its protected state
         * shards.
         */
        private Types() {
            super("", DefaultVertexFormat.POSITION, VertexFormat.Mode.QUADS, 0, false, false,
                    () -> {}, () -> {});
        }

        static RenderType create(ResourceLocation skin, int id) {
            // One render type per player: the texturing state is named with the id, and its setup
            // calls upload(id) so this player's uniforms are bound right before the draw.
            return RenderType.create("dravozo_logia_body",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                    CompositeState.builder()
                            .setShaderState(new RenderStateShard.ShaderStateShard(() -> LogiaBodyShader.shader))
                            .setTextureState(new RenderStateShard.TextureStateShard(skin, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .setTexturingState(new RenderStateShard.TexturingStateShard(
                                    "dravozo_logia_body_" + id,
                                    () -> upload(id), () -> {}))
                            .createCompositeState(true));
        }
    }

    private LogiaBodyShader() {}
}
