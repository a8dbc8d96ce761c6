package com.dravozo.client.gacha;

import com.dravozo.DravoZo;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFTags;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Renders the casket item (base + hinged lid models) animating the opening sequence:
 * shaking that ramps up, a key turning in the front lock, the lid straining against its
 * hinge, and light escaping from the seams and the lock.
 * <p>
 * Driven by static client-side progress fields.
 */
public final class CasketItemRenderer extends BlockEntityWithoutLevelRenderer {

    public static final ModelResourceLocation BASE =
            ModelResourceLocation.standalone(DravoZo.id("item/gacha/casket_base"));
    public static final ModelResourceLocation LID =
            ModelResourceLocation.standalone(DravoZo.id("item/gacha/casket_lid"));
    public static final ModelResourceLocation KEY =
            ModelResourceLocation.standalone(DravoZo.id("item/gacha/gold_key_3d"));

    /** Hinge axis position of the lid, in model units. */
    public static final float HINGE_Y = 7f / 16f;
    public static final float HINGE_Z = 3f / 16f;

    private static final float PX = 1f / 16f;

    // ---- mutable animation state -------
    static float progress;       // 0..1, overall shake/open intensity
    static int seed;             // per-animation seed offsetting the jitter phase
    static ItemStack offhand = ItemStack.EMPTY;

    private static CasketItemRenderer instance;

    /**
     * Created on the first call, then reused.
     */
    static CasketItemRenderer get() {
        if (instance == null) {
            Minecraft mc = Minecraft.getInstance();
            instance = new CasketItemRenderer(mc);
        }
        return instance;
    }

    private CasketItemRenderer(Minecraft mc) {
        super(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // The static field may hold any value, so every timing below assumes 0..1.
        float p = Mth.clamp(progress, 0f, 1f);
        // seed shifts every sine phase so separate animations do not jitter in lockstep.
        float time = VfxClock.time() + seed * 7.13f;

        // Keeps the shake and roll from leaking into whatever the caller renders next.
        pose.pushPose();
        // ---------------- violent "fidgety" shaking: ramps quadratically --------------
        float shaking = 0.08f + 0.6f * p * p;
        // Layered incommensurate frequencies for a seeded, non-repeating jitter.
        float jx = shaking * PX * Mth.sin(time * 2.9f);
        float jy = shaking * PX * 0.6f * Mth.sin(time * 3.7f + 1.3f);
        float jz = shaking * PX * 0.5f * Mth.sin(time * 2.3f + 2.1f);
        pose.translate(jx, jy, jz);
        // Roll grows with the square of the progress.
        float roll = p * p * 1.6f * Mth.sin(time * 3.3f);
        // Rolls about a point inside the box so it rocks in place rather than swinging around a
        // corner.
        pose.rotateAround(Axis.ZP.rotationDegrees(roll), 0.5f, 0.4f, 0.5f);

        // ---------------- base (static box) --------------------------------------------
        drawModel(BASE, stack, pose, buffers, light, overlay);

        // ---------------- lid: strains against the hinge in the final third ------------
        pose.pushPose();
        // Zero until p passes 0.66 and reaches 1 at p = 1. No upper clamp is needed because p is
        // already clamped; e.g. p = 0.83 gives open ≈ 0.5.
        float open = Math.max(0f, (p - 0.66f) / 0.34f);        // 0..1 over the final third
        // A negative angle lifts the lid. The swing peaks between 1° and 4° (2.5 ± 1.5) once open
        // = 1, and squaring open keeps the start gentle.
        float angle = -open * open * (2.5f + 1.5f * Mth.sin(time * 5.1f));
        // Rotation about X runs through the hinge line; the x coordinate of the pivot has no
        // effect.
        pose.rotateAround(Axis.XP.rotationDegrees(angle), 0f, HINGE_Y, HINGE_Z);
        drawModel(LID, stack, pose, buffers, light, overlay);
        pose.popPose();

        // ---------------- glow from the seams and the lock -----------------------------
        glow(pose, buffers, p, time);

        // ---------------- the key, first-person only -----------------------------------
        if (ctx.firstPerson()) {
            key(stack, pose, buffers, light, overlay, p, time);
        }

        pose.popPose();
    }

    static void drawModel(ModelResourceLocation id, ItemStack stack, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(id);
        // The last flag turns off enchantment foil, so the casket never shows glint.
        VertexConsumer vc = ItemRenderer.getFoilBufferDirect(
                buffers, Sheets.cutoutBlockSheet(), true, false);
        mc.getItemRenderer().renderModelLists(model, stack, light, overlay, pose, vc);
    }

    /**
     * The key sliding into the front lock and turning a quarter turn, with a rattle late in
     * the animation. Draws the off-hand item if it is a casket key other than the gold key,
     * otherwise the 3D gold key model.
     */
    private static void key(ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                            int light, int overlay, float p, float time) {
        float in = smooth(p / 0.12f);                 // insert region start → lock seats
        // The key is fully seated at p = 0.12, holds still until 0.16, and finishes its 90° turn
        // at p = 0.52. Past p = 0.8 it rattles ±4°.
        float turn = 90f * smooth((p - 0.16f) / 0.36f)
                + (p > 0.8f ? 4f * Mth.sin(time * 6f) : 0f);   // jittery late in the animation
        pose.pushPose();
        // Slide in toward the lock on the front face, then turn, orient and center the key.
        pose.translate(0.5f, 7.5f / 32f, (12.5f + 3f * (1f - in)) * PX);
        pose.mulPose(Axis.ZP.rotationDegrees(turn));
        pose.mulPose(Axis.YP.rotationDegrees(90f));
        pose.mulPose(Axis.ZP.rotationDegrees(-45f));
        pose.scale(0.55f, 0.55f, 0.55f);
        pose.translate(-0.7875f, -0.7875f, -0.5f);
        // An empty off-hand, a non-key item or the gold key itself all fall through to the 3D gold
        // key model.
        if (!offhand.isEmpty() && offhand.is(DFTags.CASKET_KEYS) && !offhand.is(DFItems.GOLD_KEY.get())) {
            // This half-unit shift applies only to the off-hand item; the gold key model is drawn
            // without it.
            pose.translate(0.5f, 0.5f, 0.5f);
            Minecraft.getInstance().getItemRenderer().renderStatic(
                    offhand, ItemDisplayContext.NONE, light, overlay, pose, buffers,
                    Minecraft.getInstance().level, seed);
        } else {
            drawModel(KEY, stack, pose, buffers, light, overlay);
        }
        pose.popPose();
    }

    /**
     * Glow: [1] ribbons of light along the lid seam on all four sides, [2] light shafts
     * escaping from the front and back seams, [3] a glow around the front lock. All drawn
     * as LIGHTNING quads.
     */
    static void glow(PoseStack pose, MultiBufferSource buffers, float p, float time) {
        // Below this threshold nothing is emitted, and the lightning buffer is not even requested.
        if (p <= 0.02f) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        // Ramps between p = 0.10 and 0.70, then pulses between 50% and 100% of that level.
        float seam = smooth((p - 0.10f) / 0.60f)
                * (0.75f + 0.25f * Mth.sin(time * 1.7f));
        int warm = 0xFFE7A0;
        float y0 = 6.8f * PX, y1 = 7.2f * PX;   // span the lid seam line

        // [1] seam ribbons on the front and back faces, just proud of the box.
        quad(vc, m, -0.003125f, y0, 0.815625f, 1.003125f, y1, 0.815625f,
                warm, 0.85f * seam, 0.85f * seam);
        quad(vc, m, -0.003125f, y0, 0.184375f, 1.003125f, y1, 0.184375f,
                warm, 0.85f * seam, 0.85f * seam);
        // seam ribbons on both side faces
        quadX(vc, m, -0.003125f, y0, y1, 3f * PX, 13f * PX, warm, 0.85f * seam);
        quadX(vc, m, 1.003125f, y0, y1, 3f * PX, 13f * PX, warm, 0.85f * seam);

        // [2] shafts: a fan along the seam whose count grows with the progress.
        int streaks = 3 + (int) (9f * p);
        for (int i = 0; i < streaks; i++) {
            // Each shaft sits at the centre of its slot, so cx stays within 1..15 px and dx within
            // ±0.45.
            float f = (i + 0.5f) / streaks;
            float cx = (1f + 14f * f) * PX;                        // across the front face
            float flicker = 0.5f + 0.5f * Mth.sin(time * (1.3f + 0.17f * i) + i * 2.4f);
            float len = (1.5f + 6.0f * p * flicker) * PX;
            float dx = (f - 0.5f) * 0.9f;                          // lean outward
            float a = seam * (0.35f + 0.4f * flicker);
            // The direction is not normalised here because ray() normalises it. Shaft length runs
            // from 1.5 to 7.5 px.
            ray(vc, m, cx, 7f * PX, 0.815625f, dx, 0.55f, 0.85f, len, 0.25f * PX,
                    warm, a);
            // shorter, dimmer shaft from the back seam
            ray(vc, m, cx, 7f * PX, 0.184375f, dx, 0.55f, -0.85f, len * 0.7f,
                    0.25f * PX, warm, a * 0.7f);
        }

        // [3] Glow around the lock: a bright core plus two wider, fainter layers.
        float c = smooth((p - 0.05f) / 0.4f) * (0.85f + 0.15f * Mth.sin(time * 2.2f));
        // Sits in front of the front seam plane. Each wider layer is pushed a further 0.01 px
        // outward so the three coplanar quads do not z-fight.
        float cz = 0.8475f;
        quad(vc, m, 7.5f * PX, 2f * PX, cz, 8.5f * PX, 5f * PX, cz,
                0xFFF6DC, c, c);
        quad(vc, m, 7f * PX, 1.75f * PX, cz + 0.01f * PX, 9f * PX, 5.25f * PX, cz + 0.01f * PX,
                warm, 0.45f * c, 0.45f * c);
        quad(vc, m, 6.25f * PX, 1.5f * PX, cz + 0.02f * PX, 9.75f * PX, 5.5f * PX, cz + 0.02f * PX,
                0xFFC94A, 0.2f * c, 0.2f * c);
    }

    /**
     * alphaA colours the y0 edge and alphaB the y1 edge, giving a vertical gradient. The second
     * four vertices repeat the corners in reverse winding.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0,
                             float x1, float y1, float z1, int rgb, float alphaA, float alphaB) {
        // Two-sided so culling never hides the glow.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Alpha is clamped before scaling so the byte stays within 0..255.
        int aA = (int) (Mth.clamp(alphaA, 0f, 1f) * 255f);
        int aB = (int) (Mth.clamp(alphaB, 0f, 1f) * 255f);
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, aA);
        vc.addVertex(m, x1, y0, z1).setColor(r, g, b, aA);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, aB);
        vc.addVertex(m, x0, y1, z0).setColor(r, g, b, aB);
        vc.addVertex(m, x0, y1, z0).setColor(r, g, b, aB);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, aB);
        vc.addVertex(m, x1, y0, z1).setColor(r, g, b, aA);
        vc.addVertex(m, x0, y0, z0).setColor(r, g, b, aA);
    }

    /** Vertical-plane quad (constant x), for the side seam ribbons. */
    private static void quadX(VertexConsumer vc, Matrix4f m, float x, float y0, float y1,
                              float z0, float z1, int rgb, float a) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int al = (int) (Mth.clamp(a, 0f, 1f) * 255f);
        vc.addVertex(m, x, y0, z0).setColor(r, g, b, al);
        vc.addVertex(m, x, y0, z1).setColor(r, g, b, al);
        vc.addVertex(m, x, y1, z1).setColor(r, g, b, al);
        vc.addVertex(m, x, y1, z0).setColor(r, g, b, al);
        vc.addVertex(m, x, y1, z0).setColor(r, g, b, al);
        vc.addVertex(m, x, y1, z1).setColor(r, g, b, al);
        vc.addVertex(m, x, y0, z1).setColor(r, g, b, al);
        vc.addVertex(m, x, y0, z0).setColor(r, g, b, al);
    }

    /** Camera-agnostic leaning shaft: a crossed ribbon pair fading to 0 along its length. */
    private static void ray(VertexConsumer vc, Matrix4f m, float ox, float oy, float oz,
                            float dx, float dy, float dz, float len, float half, int rgb,
                            float aRoot) {
        // Both callers pass dy = 0.55, so l is never zero.
        float l = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= l; dy /= l; dz /= l;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int aR = (int) (Mth.clamp(aRoot, 0f, 1f) * 255f);
        float ex = ox + dx * len, ey = oy + dy * len, ez = oz + dz * len;
        for (int k = 0; k < 2; k++) {
            // first ribbon spreads along x, second along y; the tip narrows to 30%
            float sx = k == 0 ? half : 0f;
            float sy = k == 0 ? 0f : half;
            vc.addVertex(m, ox - sx, oy - sy, oz).setColor(r, g, b, aR);
            vc.addVertex(m, ox + sx, oy + sy, oz).setColor(r, g, b, aR);
            // Tip vertices carry alpha 0, so each ribbon fades out along its length.
            vc.addVertex(m, ex + sx * 0.3f, ey + sy * 0.3f, ez).setColor(r, g, b, 0);
            vc.addVertex(m, ex - sx * 0.3f, ey - sy * 0.3f, ez).setColor(r, g, b, 0);
            // back faces
            vc.addVertex(m, ex - sx * 0.3f, ey - sy * 0.3f, ez).setColor(r, g, b, 0);
            vc.addVertex(m, ex + sx * 0.3f, ey + sy * 0.3f, ez).setColor(r, g, b, 0);
            vc.addVertex(m, ox + sx, oy + sy, oz).setColor(r, g, b, aR);
            vc.addVertex(m, ox - sx, oy - sy, oz).setColor(r, g, b, aR);
        }
    }

    /** Smoothstep 0→1 with clamping (ramps for animation beats). */
    static float smooth(float x) {
        float c = Mth.clamp(x, 0f, 1f);
        // smooth(0.5) = 0.5, with zero slope at both ends so each beat eases in and out.
        return c * c * (3f - 2f * c);
    }
}
