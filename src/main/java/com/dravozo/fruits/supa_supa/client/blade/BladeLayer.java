package com.dravozo.fruits.supa_supa.client.blade;

import com.dravozo.client.render.ArmOverlays;
import com.dravozo.client.render.SkinOverrides;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.config.CoreClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Draws Supa Supa's limbs on the player model: the arm blades, the steel sheen, and the leg skates. */
public class BladeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public BladeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        BladeLimbsClient.Limbs limbs = BladeLimbsClient.of(player);
        // No entry means this player has never had a limb out, or the entry has been dropped after
        // fading.
        if (limbs == null) return;
        if (player.isInvisible()) return; // invisible players show no limbs either

        PlayerModel<AbstractClientPlayer> model = getParentModel();
        // Slim skins shift the recorded shoulder and cuff points by one pixel; see remember().
        boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
        int skin = SkinTone.of(player);
        float time = ageInTicks;

        // Arms, posed at the vanilla arm parts.
        drawArm(ps, buffers, light, player, model.rightArm, true, slim, limbs.right, partialTick, time, skin, true);
        // The final true lets the world arms record their positions for BladeFx.
        drawArm(ps, buffers, light, player, model.leftArm, false, slim, limbs.left, partialTick, time, skin, true);

        // Steel sheen once fully grown, only on quality tiers above medium.
        if (limbs.steel.growth(partialTick) >= 1f && VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW
                && VfxSettings.tier() != CoreClientConfig.CinematicQuality.MEDIUM) {
            model.renderToBuffer(ps, buffers.getBuffer(BladeRenderTypes.sheen()), light,
                    OverlayTexture.NO_OVERLAY);
        }

        // Legs: skates.
        if (limbs.legs.visible()) {
            for (boolean right : new boolean[]{true, false}) {
                // Each leg's transform is pushed and popped so the right leg's pose never carries
                // into the left.
                ps.pushPose();
                (right ? model.rightLeg : model.leftLeg).translateAndRotate(ps);
                BladeModel.leg(ps, buffers, light, right, limbs.legs, partialTick);
                ps.popPose();
            }
        }
    }

    static void drawArm(PoseStack ps, MultiBufferSource buffers, int light, AbstractClientPlayer player, ModelPart arm,
                        boolean right, boolean slim, BladeLimbsClient.Limb limb, float partial, float time,
                        int skin, boolean world) {
        if (!limb.visible()) return;
        ps.pushPose();
        arm.translateAndRotate(ps); // root transform + this arm's pose
        // Only world draws record positions. The first-person overlay passes false so its
        // view-space pose never overwrites the world corners.
        if (world) remember(ps, player, right, slim);
        BladeModel.arm(ps, buffers, light, right, slim, limb, partial, time, skin);
        ps.popPose();
    }

    // World-space shoulder and cuff points of each arm from the last rendered frame,
    // keyed by player id * 2 plus 0 for the right arm and 1 for the left.
    private static final Map<Integer, float[]> WHERE = new HashMap<>();
    /**
     * This is a scratch vector that each transformPosition overwrites, so its values must be
     * copied out before the next call.
     */
    private static final Vector3f V = new Vector3f();

    /** Records the arm's shoulder and cuff points in world space, offset by the camera position. */
    private static void remember(PoseStack ps, AbstractClientPlayer player, boolean right, boolean slim) {
        // The pose is camera-relative, so the camera position is added back to get world
        // coordinates.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        float sx = right ? 1f : -1f;
        // For a right arm, the shoulder x is -3/16 on a wide skin and -2/16 on a slim one. The
        // cuff is one pixel further out.
        float shift = slim ? sx : 0f;
        // Example: id 57 maps to 114 for the right arm and 115 for the left. Each array is
        // allocated once and then overwritten every frame.
        float[] w = WHERE.computeIfAbsent(player.getId() * 2 + (right ? 0 : 1), k -> new float[6]);
        // In the arm's frame (x/16): shoulder, then sleeve cuff.
        ps.last().pose().transformPosition((-3f * sx + shift) / 16f, 0.3125f, 0f, V);
        w[0] = (float) (V.x + cam.x);
        w[1] = (float) (V.y + cam.y);
        w[2] = (float) (V.z + cam.z);
        ps.last().pose().transformPosition((-4f * sx + shift) / 16f, 1.0625f, 0f, V);
        w[3] = (float) (V.x + cam.x);
        w[4] = (float) (V.y + cam.y);
        w[5] = (float) (V.z + cam.z);
    }

    /**
     * Where an arm was last drawn in the world: shoulder and cuff as six floats, or {@code null}
     * before the first drawn frame. The first-person arm does not record positions.
     */
    static float[] where(AbstractClientPlayer player, boolean right) {
        // Returns the last world frame's values, which can be from any earlier frame.
        return WHERE.get(player.getId() * 2 + (right ? 0 : 1));
    }

    /** Drops all recorded arm points. */
    static void forget() {
        // Entries stay keyed by id until cleared here; nothing else removes them.
        WHERE.clear();
    }

    public static final SkinOverrides.Provider SKIN = BladeSkinMask::texture;

    // -- the first-person arm ------------------------------------------------

    /** Draws the blade on the first-person arm and hides the sleeve while that arm's blade is out. */
    public static final ArmOverlays.Overlay FIRST_PERSON = new ArmOverlays.Overlay() {
        @Override
        public void render(AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, boolean right,
                           PoseStack pose, MultiBufferSource buffers, int light) {
            BladeLimbsClient.Limbs limbs = BladeLimbsClient.of(player);
            if (limbs == null) return;
            // The overlay is given no partial tick, so it reads one from the game timer.
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
            boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
            // Positions are not recorded for the first-person arm.
            drawArm(pose, buffers, light, player, arm, right, slim, limbs.arm(right), partial,
                    player.tickCount + partial, SkinTone.of(player), false);
        }

        @Override
        public boolean hideSleeve(AbstractClientPlayer player, boolean right) {
            // The sleeve hides as soon as any growth is visible, including mid-grow and
            // mid-retract.
            return BladeLimbsClient.armOut(player, right);
        }
    };

    /** Clamps to [0, 1]. */
    static float clamp01(float x) {
        return Mth.clamp(x, 0f, 1f);
    }
}
