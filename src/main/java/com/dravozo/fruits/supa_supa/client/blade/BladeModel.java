/*
 * Renders the blade attachments for one arm or leg per call. arm() resolves the limb's mode and
 * draws the procedural steel shapes through half() and blade(), which both position shapes via
 * place(). It then draws the Blockbench bones posed by the shared GeoPose, and adds emissive
 * edges, growth streaks and a sheen pass depending on the VFX tier. Arm drawing first calls
 * ready(), which rebuilds the renderer, pose and per-side bone tables whenever the model instance
 * or the registry generation changes. The cached model, pose, bone tables and the scratch vectors
 * P and N are shared statics, so calls must not run concurrently.
 */
package com.dravozo.fruits.supa_supa.client.blade;

import com.dravozo.DravoZo;
import com.dravozo.client.model.geo.GeoModel;
import com.dravozo.client.model.geo.GeoPose;
import com.dravozo.client.model.geo.GeoRenderer;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the limb-blade assembly over the player's own arm and leg: Blockbench
 * bones plus procedural steel shapes, emissive edges, a sheen pass and saw rings.
 */
public final class BladeModel {

    public static final ResourceLocation MODEL = SupaSupa.id("blades");
    public static final ResourceLocation TEXTURE = DravoZo.id("textures/entity/supa_supa/blades.png");
    public static final ResourceLocation EMISSIVE = DravoZo.id("textures/entity/supa_supa/blades_emissive.png");
    /**
     * Steel texture for the procedural shapes and the leg skate; TEXTURE is used for the
     * Blockbench bones and the saw rings instead.
     */
    public static final ResourceLocation STEEL = DravoZo.id("textures/entity/supa_supa/blade_steel.png");

    // one blank pixel of texture is the whole UV for the procedural metal
    private static final float WHITE_U = 0.984375f;
    private static final float WHITE_V = 0.984375f;

    /**
     * Model, renderer and pose are replaced together by ready(), so all three always refer to the
     * same GeoModel.
     */
    private static GeoModel model;
    private static GeoRenderer geo;
    private static GeoPose pose;
    /**
     * Registry generation the caches were built for; starts at -1, and because model starts null
     * the first successful ready() rebuilds anyway.
     */
    private static int generation = -1;
    /**
     * Bone indices per side: row 0 is the right side ("r_" prefix) and row 1 the left ("l_");
     * columns follow the constants below, and negative entries are skipped by show() and lips().
     */
    private static final int[][] BONES = new int[2][];
    /**
     * Skate bone index per side, filled alongside BONES in ready().
     */
    private static final int[] SKATE = new int[2];

    /**
     * Column indices into each BONES row; each value equals the position of its name in NAMES.
     */
    private static final int BLADE = 0, FLAP_F = 1, FLAP_B = 2, CLAWS = 3;
    private static final int INNER = 4, XBLADE = 5, XFLAP_F = 6, XFLAP_B = 7;
    private static final int SHOULDER = 8, SAW1 = 9, SAW2 = 10, SAW3 = 11;
    /**
     * Joined with the side prefix to look bones up, e.g. "r_" + "saw_1" fills BONES[0][SAW1].
     */
    private static final String[] NAMES = {"blade", "flap_f", "flap_b", "claws", "inner", "xblade", "xflap_f",
            "xflap_b", "shoulder", "saw_1", "saw_2", "saw_3"};

    // scratch vectors reused for every vertex
    private static final Vector3f P = new Vector3f();
    private static final Vector3f N = new Vector3f();

    private BladeModel() {
    }

    /**
     * Returns false while the model is not loaded, so callers skip drawing; otherwise caches are
     * rebuilt only when the model object or generation differs from the cached one.
     */
    private static boolean ready() {
        GeoModel m = GeoResources.model(MODEL);
        if (m == null) {
            return false;
        }
        if (m != model || generation != GeoResources.MODELS.generation()) {
            model = m;
            generation = GeoResources.MODELS.generation();
            geo = new GeoRenderer(m);
            pose = new GeoPose(m);
            // s = 0 is the right side, matching the right ? 0 : 1 choice in arm().
            for (int s = 0; s < 2; s++) {
                String side = s == 0 ? "r_" : "l_";
                BONES[s] = new int[NAMES.length];
                for (int i = 0; i < NAMES.length; i++) {
                    BONES[s][i] = m.bone(side + NAMES[i]);
                }
                SKATE[s] = m.bone(side + "skate");
            }
        }
        return true;
    }

    /** Ease-out that overshoots past 1 before settling. */
    static float outBack(float x) {
        // Worked: x = 0 gives 1 - 2.70158 + 1.70158 = 0, x = 1 gives 1; in between t is negative,
        // and the c1 * t * t term lifts the curve to about 1.10 near x = 0.58.
        float c1 = 1.70158f;
        float c3 = c1 + 1.0f;
        float t = x - 1;
        return 1.0f + c3 * t * t * t + c1 * t * t;
    }

    static float smooth(float x) {
        // Clamped smoothstep: 0 at or below 0, 1 at or above 1, 0.5 at 0.5, with zero slope at
        // both ends, so it never overshoots.
        x = Mth.clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Shared extension curve: an overshooting ease after {@code delay} while
     * growing, a smooth ease while retracting.
     */
    static float extension(BladeLimbsClient.Limb limb, float partial, float delay) {
        // Retraction ignores the delay, so every part eases back down together from the same
        // growth value.
        float g = limb.growth(partial);
        if (!limb.growing()) {
            return smooth(g);
        }
        // stays at 0 until growth passes the delay
        float x = Mth.clamp((g - delay) / (1 - delay), 0, 1);
        // Example with delay 0.30: g = 0.65 gives x = 0.5 and outBack about 1.09, so callers must
        // accept extensions above 1.
        return x <= 0 ? 0 : outBack(x);
    }

    /** Draws the assembly over one arm. */
    public static void arm(PoseStack ps, MultiBufferSource buffers, int light, boolean right, boolean slim,
            BladeLimbsClient.Limb limb, float partial, float time, int skin) {
        BladeLimbs.ArmMode mode = limb.shown();
        // ready() must succeed before BONES, pose or geo are read below; NONE draws nothing.
        if (mode == BladeLimbs.ArmMode.NONE || !ready()) {
            return;
        }
        float g = limb.growth(partial);
        if (g <= 0) {
            return;
        }
        int s = right ? 0 : 1;
        int[] b = BONES[s];
        float sx = right ? 1 : -1; // mirror the whole kit on the left

        // The pose is shared across arms and calls, so it is reset and fully hidden every time;
        // lips() is the only later step that can show a bone again, so only the two lip bones in
        // FOREARM or X_BLADES mode ever appear.
        pose.reset();
        for (int i = 0; i < pose.hidden.length; i++) {
            pose.hidden[i] = true; // start with every bone hidden
        }
        float age = limb.age(partial);
        // Delay 0.30; used below only to scale the edge glow.
        float e = extension(limb, partial, 0.30f);
        float cut = BladeSkinMask.cut(limb, partial);
        boolean slash = limb.growing();
        // While growing, the outer blade starts late (delay 0.62); while retracting, smooth(g * 2
        // - 1) is already 0 once g falls to 0.5, so the outer blade is gone in the first half of
        // retraction.
        float out = slash ? extension(limb, partial, 0.62f) : smooth(g * 2 - 1);
        // the skin flaps open with the cut
        int lipOuter = -1;
        int lipInner = -1;
        if (mode == BladeLimbs.ArmMode.FOREARM || mode == BladeLimbs.ArmMode.X_BLADES) {
            lipOuter = mode == BladeLimbs.ArmMode.FOREARM ? b[FLAP_F] : b[XFLAP_F];
            lipInner = mode == BladeLimbs.ArmMode.FOREARM ? b[FLAP_B] : b[XFLAP_B];
            lips(lipOuter, lipInner, cut, slim, sx);
        }
        CoreClientConfig.CinematicQuality tier = VfxSettings.tier();
        // LOW skips streaks, edges and sheen; MEDIUM keeps streaks and edges but not the sheen.
        boolean fancy = tier != CoreClientConfig.CinematicQuality.LOW;

        ps.pushPose();
        // Only claws are shifted for slim arms; the forearm shapes instead have separate slim
        // variants.
        if (slim && mode == BladeLimbs.ArmMode.CLAWS) {
            ps.translate(sx * 0.5f / 16f, 0, 0); // shift the claws for the slim arm
        }
        VertexConsumer steel = buffers.getBuffer(RenderType.entityCutoutNoCull(STEEL));

        switch (mode) {
            case FOREARM, X_BLADES -> {
                boolean x = mode == BladeLimbs.ArmMode.X_BLADES;
                // The in-arm half is drawn in place, revealed by cut, while the outer blade is
                // placed and grown by out.
                half(ps, steel, x ? (slim ? BladeShapes.XIN_SLIM : BladeShapes.XIN_WIDE)
                        : (slim ? BladeShapes.IN_SLIM : BladeShapes.IN_WIDE), cut, sx, light);
                blade(ps, steel, x ? (slim ? BladeShapes.XOUT_SLIM : BladeShapes.XOUT_WIDE)
                        : (slim ? BladeShapes.OUT_SLIM : BladeShapes.OUT_WIDE), out, sx, light);
            }
            case CLAWS -> {
                // Claws start at delay 0.25 and the inner shape at 0.40; the edge pass further
                // down repeats these delays so glow lines stay on the shapes.
                float c = extension(limb, partial, 0.25f);
                for (BladeMesh.Shape claw : BladeShapes.CLAWS) {
                    blade(ps, steel, claw, c, sx, light);
                }
                blade(ps, steel, BladeShapes.INNER, extension(limb, partial, 0.40f), sx, light);
            }
            case SAW -> saws(ps, buffers, limb, partial, time, sx, slim, light);
            default -> {
            }
        }

        // Blockbench bones, only the assembly
        ps.pushPose();
        // Converts pixel units to blocks and rolls 180 degrees about Z; beats() draws in this same
        // flipped space, and its quads negate x and y when emitting vertices.
        ps.scale(1 / 16f, 1 / 16f, 1 / 16f);
        ps.mulPose(Axis.ZP.rotationDegrees(180));
        // Bone matrices are computed from the pose under the current transform, so this must
        // follow the scale and roll above.
        geo.pose(ps.last(), pose);
        VertexConsumer geoSteel = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (GeoModel.Bone bone : model.bones) {
            if (!pose.hidden[bone.index]) {
                // the lip bones are tinted with the arm's skin colour
                boolean lip = bone.index == lipOuter || bone.index == lipInner;
                // 0xFF000000 | skin forces full alpha onto the skin RGB; every other bone is drawn
                // untinted white.
                geo.renderBone(geoSteel, bone, light, OverlayTexture.NO_OVERLAY,
                        lip ? 0xFF000000 | skin : 0xFFFFFFFF);
            }
        }
        if (fancy) {
            beats(ps, buffers, mode, limb, g, age, sx, slim);
        }
        // Ends the pixel-space transform before the emissive passes, which draw shapes in block
        // units like half() and blade().
        ps.popPose();

        // emissive edges on the procedural shapes
        if (fancy) {
            // Clamping drops the overshoot, so glow alpha runs from 0 to 0.55.
            float glow = Mth.clamp(e, 0, 1) * 0.55f;
            VertexConsumer em = buffers.getBuffer(RenderType.eyes(EMISSIVE));
            // Example: glow 0.55 gives 0x8CCCE5FF.
            int edge = argb(glow, 0.8f, 0.9f, 1.0f);
            // Claw shapes follow their own extensions; otherwise in-arm shapes follow the cut and
            // the rest follow out, matching what half() and blade() were given.
            forEachShape(mode, slim, sh -> edge(ps, em, sh,
                    mode == BladeLimbs.ArmMode.CLAWS
                            ? extension(limb, partial, sh == BladeShapes.INNER ? 0.40f : 0.25f)
                            : BladeShapes.isInArm(sh) ? cut : out, sx, edge));
            // scrolling sheen once fully grown, above the medium tier
            if (tier != CoreClientConfig.CinematicQuality.MEDIUM && g >= 1) {
                VertexConsumer sheen = buffers.getBuffer(BladeRenderTypes.sheen());
                forEachShape(mode, slim, sh -> BladeMesh.sheen(sheen, ps.last(), sh, sx));
            }
        }
        ps.popPose();
    }

    private static void saws(PoseStack ps, MultiBufferSource buffers, BladeLimbsClient.Limb limb, float partial,
            float time, float sx, boolean slim, int light) {
        // Disc centre x and inner radius in pixels, smaller for the slim arm.
        float cx = slim ? -0.5f : -1.0f;
        float rIn = slim ? 2.6f : 2.95f;
        float spinUp = smooth(limb.growth(partial));
        VertexConsumer steel = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // each disc extends with a staggered delay and spins up with the growth
        float[] ys = {3.4f, 5.0f, 6.6f, 8.2f};
        for (int i = 0; i < ys.length; i++) {
            // Delays 0.20, 0.28, 0.36 and 0.44, so the disc nearest the elbow starts first and the
            // rest follow in order.
            float e = extension(limb, partial, 0.20f + 0.08f * i);
            if (e <= 0.001f) {
                continue;
            }
            // Worked: wide arm rIn 2.95 and e = 1 give an outer radius of 4.50, about 4.66 at the
            // 1.1 overshoot; r0 starts at 0.6 * rIn and is capped at rIn by the min.
            float rOut = rIn + 1.55f * e;
            float r0 = rIn * Math.min(1.0f, 0.60f + 0.40f * e);
            // Alternating tilt makes neighbouring discs lean opposite ways; the blur pass below
            // repeats it so the halo matches the disc.
            float tilt = (i % 2 == 0 ? 0.24f : -0.12f);
            // At zero spin-up the angle is only the fixed per-disc offset i * 0.6, so discs stand
            // still; the rotation speed then scales with spinUp.
            float angle = time * 0.95f * spinUp + i * 0.6f;
            BladeMesh.ring(steel, ps.last(), cx, ys[i], r0, rOut, 0.75f,
                    9, tilt, angle, sx, light, 0xFFF4F8FF, 0xFFCFE0FF, WHITE_U, WHITE_V);
        }
        // Blur halos need a tier above LOW and spin-up above 0.3; their alpha also scales with
        // spinUp.
        if (VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW && spinUp > 0.3f) {
            VertexConsumer em = buffers.getBuffer(RenderType.eyes(EMISSIVE));
            for (int i = 0; i < ys.length; i++) {
                float tilt = (i % 2 == 0 ? 0.24f : -0.12f);
                BladeMesh.ringBlur(em, ps.last(), cx, ys[i], rIn + 0.4f, rIn + 1.9f, tilt, sx,
                        argb(0.05f * spinUp, 0.8f, 0.9f, 1.0f), argb(0.22f * spinUp, 0.9f, 0.95f, 1.0f),
                        WHITE_U, WHITE_V);
            }
        }
    }

    /**
     * Must yield the same shapes arm() draws for each mode, since the edge and sheen passes depend
     * on it; SAW and NONE yield nothing.
     */
    private static void forEachShape(BladeLimbs.ArmMode mode, boolean slim, Consumer<BladeMesh.Shape> action) {
        switch (mode) {
            case FOREARM -> {
                action.accept(slim ? BladeShapes.IN_SLIM : BladeShapes.IN_WIDE);
                action.accept(slim ? BladeShapes.OUT_SLIM : BladeShapes.OUT_WIDE);
            }
            case X_BLADES -> {
                action.accept(slim ? BladeShapes.XIN_SLIM : BladeShapes.XIN_WIDE);
                action.accept(slim ? BladeShapes.XOUT_SLIM : BladeShapes.XOUT_WIDE);
            }
            case CLAWS -> {
                for (BladeMesh.Shape claw : BladeShapes.CLAWS) {
                    action.accept(claw);
                }
                action.accept(BladeShapes.INNER);
            }
            default -> {
            }
        }
    }

    /** Glowing edge line of a shape, placed the same way as the shape itself. */
    private static void edge(PoseStack ps, VertexConsumer em, BladeMesh.Shape sh, float e, float sx, int argb) {
        // A retracted shape draws no edge; e is the same value its mesh was drawn with.
        if (e <= 0) {
            return;
        }
        ps.pushPose();
        place(ps, sh, e, sx);
        // In-arm edges grow by e * 1.08 capped at 1, close to half()'s reveal; other edges grow
        // with e capped at 1.
        BladeMesh.edgeLine(em, ps.last(), sh, sx,
                BladeShapes.isInArm(sh) ? Math.min(1, e * 1.08f) : Math.min(1, e),
                argb, WHITE_U, WHITE_V);
        ps.popPose();
    }

    /**
     * In-arm shapes are never moved; cut * 1.08 + 0.04 reveals them, e.g. cut 0.5 gives 0.58, and
     * they are full from cut about 0.89.
     */
    private static void half(PoseStack ps, VertexConsumer vc, BladeMesh.Shape sh, float cut, float sx, int light) {
        if (cut <= 0.001f) {
            return;
        }
        BladeMesh.emit(vc, ps.last(), sh, sx, Math.min(1, cut * 1.08f + 0.04f), light, 0xFFFFFFFF, 1);
    }

    private static void blade(PoseStack ps, VertexConsumer vc, BladeMesh.Shape sh, float e, float sx, int light) {
        // Below 0.001 nothing is emitted, avoiding degenerate slivers at the start and end of the
        // curve.
        if (e <= 0.001f) {
            return;
        }
        ps.pushPose();
        place(ps, sh, e, sx);
        // past-fist shapes are emitted whole; the others grow with the extension
        BladeMesh.emit(vc, ps.last(), sh, sx,
                BladeShapes.isPastFist(sh) ? 1 : Math.min(1, e), light, 0xFFFFFFFF, 1);
        ps.popPose();
    }

    /**
     * Positions a shape for extension {@code e}: in-arm shapes stay put,
     * past-fist shapes slide out along their axis, the rest slide in from the
     * side and push forward while overshooting.
     */
    private static void place(PoseStack ps, BladeMesh.Shape sh, float e, float sx) {
        if (BladeShapes.isInArm(sh)) {
            return;
        }
        if (BladeShapes.isPastFist(sh)) {
            // held back along the shape's axis until fully extended
            float back = (1 - e) * (sh.length - 0.4f) / 16f;
            // Only the x component is mirrored by sx, matching the mirrored mesh.
            ps.translate(-sh.alongAx[0] * sx * back, -sh.alongAx[1] * back, -sh.alongAx[2] * back);
            return;
        }
        // Clamped, so overshoot never carries the shape sideways; at e = 0 it sits 2.2 pixels
        // toward the sign of sx.
        float inward = 2.2f * (1 - Mth.clamp(e, 0, 1));
        ps.translate(sx * inward / 16f, 0, 0);
        if (e > 1) {
            // push forward along the axis during the overshoot
            float k = (e - 1) * sh.length * 0.35f / 16f;
            ps.translate(sh.alongAx[0] * sx * k, sh.alongAx[1] * k, sh.alongAx[2] * k);
        }
    }

    // ----------------------------------- legs -----------------------------------

    public static void leg(PoseStack ps, MultiBufferSource buffers, int light, boolean right,
            BladeLimbsClient.Limb limb, float partial) {
        // Legs use only the procedural skate, so they draw without the Blockbench model and never
        // call ready().
        float g = limb.growth(partial);
        if (g <= 0) {
            return;
        }
        float e = extension(limb, partial, 0.2f);
        float sx = right ? 1 : -1;
        ps.pushPose();
        // the skate is scaled vertically about y = 0.75
        ps.translate(0, 0.75f, 0);
        // The floor of 0.02 keeps the vertical scale from collapsing to zero; during overshoot the
        // skate is briefly taller than its rest height.
        ps.scale(1, Math.max(0.02f, e), 1);
        ps.translate(0, -0.75f, 0);
        BladeMesh.emit(buffers.getBuffer(RenderType.entityCutoutNoCull(STEEL)),
                ps.last(), BladeShapes.SKATE, sx, 1, light, 0xFFFFFFFF, 1);
        if (VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW) {
            BladeMesh.edgeLine(buffers.getBuffer(RenderType.eyes(EMISSIVE)),
                    ps.last(), BladeShapes.SKATE, sx, 1,
                    argb(Mth.clamp(e, 0, 1) * 0.5f, 0.8f, 0.9f, 1.0f), WHITE_U, WHITE_V);
        }
        ps.popPose();
    }

    // ------------------------------ small helpers --------------------------------

    private static void show(int bone, float s) {
        if (bone < 0) {
            return;
        }
        // Near-zero s hides the bone, while the 0.001 scale floor keeps its matrix non-degenerate.
        pose.hide(bone, s <= 0.001f);
        pose.setScale(bone, Math.max(0.001f, s));
    }

    /** Scales the skin flaps vertically with the cut and hides them once closed. */
    private static void lips(int outer, int inner, float cut, boolean slim, float sx) {
        for (int bone : new int[]{outer, inner}) {
            if (bone < 0) {
                continue;
            }
            pose.hide(bone, cut <= 0.001f);
            // scale holds three floats per bone, so bone * 3 + 1 is its Y scale; e.g. cut 0.5
            // gives 0.525, full from cut about 0.95.
            pose.scale[bone * 3 + 1] = Math.max(0.001f, Math.min(1f, cut * 1.05f));
            if (slim && bone == outer) {
                // Moves the outer flap one pixel toward the arm for the narrower slim model.
                pose.addPosition(bone, -sx, 0, 0); // slim's narrower arm
            }
        }
    }

    /** Brief emissive streaks while the blades are growing. */
    private static void beats(PoseStack ps, MultiBufferSource buffers, BladeLimbs.ArmMode mode,
                              BladeLimbsClient.Limb limb, float g, float age, float sx, boolean slim) {
        if (!limb.growing()) {
            return;
        }
        // The emissive buffer is fetched only when a streak is actually drawn.
        VertexConsumer vc = null;
        Matrix4f m = ps.last().pose();
        Matrix3f nm = ps.last().normal();
        // X position of the outer face in pixels, one pixel closer for slim arms.
        float outer = slim ? -2.04f : -3.04f;

        if (mode == BladeLimbs.ArmMode.FOREARM || mode == BladeLimbs.ArmMode.X_BLADES) {
            if (g < 0.42f) {
                vc = buffers.getBuffer(RenderType.eyes(EMISSIVE));
                // smooth(g / 0.36) saturates at g = 0.36, so the head runs from -2 to 10.5 pixels
                // and the tail trails 6 behind without going past -2.
                float head = -2.0f + 12.5f * smooth(g / 0.36f);
                float tail = Math.max(-2.0f, head - 6.0f);
                // Alpha stays 1 up to g = 0.30 and reaches 0 at g = 0.42, matching the guard
                // above.
                float a = (1 - smooth((g - 0.30f) / 0.12f));
                line(vc, m, nm, outer * sx, tail, head, 0.22f, a, sx);
            }
            if (g > 0.20f && g < 0.62f) {
                vc = vc != null ? vc : buffers.getBuffer(RenderType.eyes(EMISSIVE));
                // Half-sine: 0 at g = 0.20 and 0.62, peaking at 1 when g = 0.41.
                float a = Mth.sin((g - 0.20f) / 0.42f * Mth.PI);
                line(vc, m, nm, (outer - 0.02f) * sx, mode == BladeLimbs.ArmMode.X_BLADES ? 3.0f : 3.5f, 10.0f, 0.42f, a * 0.9f, sx);
            }
        } else if (mode == BladeLimbs.ArmMode.CLAWS && g < 0.45f) {
            vc = buffers.getBuffer(RenderType.eyes(EMISSIVE));
            // Head runs from 4 to 10.5 pixels by g = 0.40; fade runs from g = 0.32 to 0.45.
            float head = 4.0f + 6.5f * smooth(g / 0.40f);
            front(vc, m, nm, head, 1 - smooth((g - 0.32f) / 0.13f), sx);
        }
    }

    /** Vertical gradient quad at x, from y0 (faint) to y1 (bright). */
    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y0, float y1,
                             float halfWidth, float alpha, float sx) {
        // Skips invisible streaks and empty or inverted spans.
        if (alpha <= 0.01f || y1 <= y0) {
            return;
        }
        int head = argb(alpha, 1.0f, 1.0f, 1.0f);
        int tail = argb(alpha * 0.15f, 0.6f, 0.78f, 1.0f);
        // The normal points along -sx on x; the faint tail colour sits at y0 and the bright head
        // at y1.
        quadV(vc, m, nm, x, y0, y1, -halfWidth, halfWidth, tail, head, -sx);
    }

    private static void front(VertexConsumer vc, Matrix4f m, Matrix3f nm, float head, float alpha, float sx) {
        if (alpha <= 0.01f) {
            return;
        }
        float y0 = Math.max(4.0f, head - 4.0f);
        int c0 = argb(alpha * 0.15f, 0.6f, 0.78f, 1.0f);
        int c1 = argb(alpha, 1.0f, 1.0f, 1.0f);
        // The claw streak lies on a fixed plane facing -z; x is flipped by sx and then negated
        // like the other quads.
        float z = -2.04f;
        float xa = -1.2f * sx, xb = -0.8f * sx;
        vertex(vc, m, nm, -xa, -y0, z, c0, 0, 0, -1);
        vertex(vc, m, nm, -xb, -y0, z, c0, 0, 0, -1);
        vertex(vc, m, nm, -xb, -head, z, c1, 0, 0, -1);
        vertex(vc, m, nm, -xa, -head, z, c1, 0, 0, -1);
    }

    private static void quadV(VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y0, float y1,
                              float z0, float z1, int c0, int c1, float nx) {
        // Four corners in winding order: the y0 edge takes c0 and the y1 edge takes c1, so colour
        // interpolates along the streak.
        vertex(vc, m, nm, -x, -y0, z0, c0, nx, 0, 0);
        vertex(vc, m, nm, -x, -y0, z1, c0, nx, 0, 0);
        vertex(vc, m, nm, -x, -y1, z1, c1, nx, 0, 0);
        vertex(vc, m, nm, -x, -y1, z0, c1, nx, 0, 0);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f nm, float x, float y, float z,
                               int argb, float nx, float ny, float nz) {
        // Reuses the scratch vectors, and full-bright light keeps streaks glowing regardless of
        // world light.
        m.transformPosition(x, y, z, P);
        nm.transform(nx, ny, nz, N);
        vc.addVertex(P.x, P.y, P.z, argb, WHITE_U, WHITE_V, OverlayTexture.NO_OVERLAY,
                LightTexture.FULL_BRIGHT, N.x, N.y, N.z);
    }

    private static void sheenBone(VertexConsumer vc, GeoModel.Bone bone) {
        float[] mesh = bone.mesh;
        Matrix4f m = geo.boneMatrix(bone.index);
        // Eight floats per vertex, with position in the first three; the UV is derived from
        // position rather than read from the mesh.
        for (int v = 0; v < mesh.length; v += 8) {
            m.transformPosition(mesh[v], mesh[v + 1], mesh[v + 2], P);
            vc.addVertex(P.x, P.y, P.z)
                    .setUv(mesh[v] * 0.03f + mesh[v + 1] * 0.05f, mesh[v + 2] * 0.03f - mesh[v + 1] * 0.02f);
        }
    }

    static int argb(float a, float r, float g, float b) {
        // Each channel is scaled by 255 and clamped to 0..255; e.g. (0.55, 0.8, 0.9, 1.0) gives
        // 0x8CCCE5FF.
        return (Mth.clamp((int) (a * 255), 0, 255) << 24)
                | (Mth.clamp((int) (r * 255), 0, 255) << 16)
                | (Mth.clamp((int) (g * 255), 0, 255) << 8)
                | Mth.clamp((int) (b * 255), 0, 255);
    }

    /** The loaded blade model, or null if it isn't available. */
    @Nullable
    static GeoModel model() {
        // Also refreshes the caches via ready(), so callers see the current model.
        return ready() ? model : null;
    }
}
