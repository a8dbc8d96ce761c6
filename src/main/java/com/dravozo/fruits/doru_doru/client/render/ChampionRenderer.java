package com.dravozo.fruits.doru_doru.client.render;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.AnimationClip;
import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoModel;
import com.dravozo.client.model.geo.GeoOverlays;
import com.dravozo.client.model.geo.GeoPose;
import com.dravozo.client.model.geo.GeoRenderer;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.render.FormRenderers;
import com.dravozo.core.form.FruitForm;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkullModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Draws Doru Doru's Candle Champion form as a geo model, with the player's
 * own head worn on it, and its arm and fist as the first-person hand.
 */
public final class ChampionRenderer implements FormRenderers.FormRenderer {
    public static final ResourceLocation MODEL = DoruDoru.id("champion");
    private static final ResourceLocation TEXTURE = DravoZo.id("textures/entity/doru_doru/champion.png");
    private static final String CLIP_PREFIX = "doru_doru/champion/";

    /** Model units to blocks. */
    private static final float MODEL_SCALE = 0.034615383F;

    /** Limbs-swing distance that reads as one full stride. */
    private static final float WALK_STRIDE = 13.0f;
    /** The hand model's own size, against the third-person body's. */
    private static final float FIRST_PERSON_SCALE = 0.7f;

    /** Per-player animation memory: frame timing plus smoothing that has to persist between frames. */
    private static final class State {
        /**
         * NaN means never updated; update() takes it as first sight and only records the age.
         */
        float lastAge = Float.NaN;
        /** Tick it was last drawn, for pruning players who left. */
        int lastSeen;
        /** 0 grounded .. 1 airborne, eased so takeoff isn't a snap. */
        float air;
    }

    private final Int2ObjectMap<State> states = new Int2ObjectOpenHashMap<>();
    private final AnimationController.ClipState clipState = new AnimationController.ClipState();
    /** Controller clips resolved to the Champion's own, cleared when the models reload. */
    private final Map<ResourceLocation, GeoAnimation> mapped = new HashMap<>();
    /**
     * No models generation equals -1, so the first ensureModel() call always loads.
     */
    private int generation = -1;

    @Nullable private GeoModel model;
    private GeoRenderer geo;
    private GeoPose pose;
    private GeoPose fpPose;

    private GeoAnimation idle, walk, fall, punchRight, punchLeft, death;

    /**
     * Bone indices into model.bones; a negative one means the model has no such bone, and the code
     * checks for that before use.
     */
    private int body, head, playerHead, rightArm, leftArm, rightFist, leftFist;

    /** The vanilla player head, borrowed for the mask face. */
    @Nullable private SkullModel skull;

    // --- resources ------------------------------------------------------

    private boolean ensureModel() {
        int gen = GeoResources.MODELS.generation();
        if (gen == generation) {
            // Caches the result per generation, so a missing model is neither reloaded nor logged
            // again every frame until the next reload.
            return model != null;
        }
        // Everything built from the old models is dropped: mapped clips, per-player smoothing, and
        // the renderers and poses rebuilt below.
        generation = gen;
        mapped.clear();
        states.clear();

        model = GeoResources.model(MODEL);
        if (model == null) {
            DravoZo.LOGGER.error("Candle Champion model {} is missing, drawing the vanilla player", MODEL);
            // render and renderArm return false on this, so the caller draws the ordinary player.
            return false;
        }
        geo = new GeoRenderer(model);
        pose = new GeoPose(model);
        fpPose = new GeoPose(model);

        idle = clip("idle");
        walk = clip("walk");
        fall = clip("fall");
        punchRight = clip("punch_right");
        punchLeft = clip("punch_left");
        death = clip("death");

        body = model.bone("body");
        head = model.bone("head");
        playerHead = model.bone("player_head");
        skull = new SkullModel(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER_HEAD));
        rightArm = model.bone("right_arm");
        leftArm = model.bone("left_arm");
        rightFist = model.bone("right_fist");
        leftFist = model.bone("left_fist");
        return true;
    }

    @Nullable
    private static GeoAnimation clip(String name) {
        return GeoResources.animation(DoruDoru.id("champion/" + name));
    }

    /**
     * Maps a controller clip to one of the Champion's own clips. Its own
     * clips pass straight through; any other id is looked up by the last
     * segment of its path, and a miss is remembered as {@code null}.
     */
    @Nullable
    private GeoAnimation resolve(@Nullable ResourceLocation id, @Nullable AnimationClip clip) {
        // Already one of the Champion's clips
        if (clip instanceof GeoAnimation geo && geo.id.getPath().startsWith(CLIP_PREFIX)) {
            return geo;
        }
        if (id == null) {
            return null;
        }
        GeoAnimation mappedClip = mapped.get(id);
        // A null value is also a remembered miss. containsKey tells it apart from an id never
        // seen, so misses are not looked up again.
        if (mappedClip == null && !mapped.containsKey(id)) {
            String path = id.getPath();
            // With no '/' lastIndexOf gives -1, so the whole path is used. For "x/y/punch_right"
            // it looks up "champion/punch_right".
            mappedClip = clip(path.substring(path.lastIndexOf('/') + 1));
            mapped.put(id, mappedClip);
        }
        return mappedClip;
    }

    // --- rendering ------------------------------------------------------

    @Override
    public boolean render(AbstractClientPlayer player, FruitForm form, float partial,
                          PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        // Nothing for spectators, or without the model.
        if (player.isSpectator() || !ensureModel()) {
            return false;
        }

        float age = player.tickCount + partial;
        float bodyRot = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        float headRot = Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot);
        // Wrapped into -180..180. With body 350 and head 10 this gives 20, not -340.
        float netHead = Mth.wrapDegrees(headRot - bodyRot);
        float xRot = Mth.lerp(partial, player.xRotO, player.getXRot());

        // Keyed by entity id. prune() removes entries for players who are gone.
        State state = states.computeIfAbsent(player.getId(), id -> new State());
        update(state, player, age);

        pose.pushPose();
        float scale = player.getScale();
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - bodyRot));

        if (player.deathTime > 0 && death == null) {
            // No death clip of its own: tip over on the way down.
            float tilt = Math.min(1.0f, Mth.sqrt((player.deathTime + partial - 1.0f) / 20.0f * 1.6f));
            pose.mulPose(Axis.ZP.rotationDegrees(tilt * 90.0f));
        }

        // Applied after the body yaw and death tilt, so those turn in block space about the
        // player's feet.
        pose.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);

        // Cleared every frame. idle, walk, fall, controller clips, punch and head turn are all
        // added onto it in animate().
        this.pose.reset();
        animate(player, state, age, partial, netHead, xRot);
        geo.pose(pose.last(), this.pose);

        Minecraft mc = Minecraft.getInstance();
        boolean visible = !player.isInvisible();
        // Invisible, yet still shown to the local viewer.
        boolean seeThrough = !visible && !player.isInvisibleTo(mc.player);

        if (visible || seeThrough) {
            int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0f);
            // Faint and translucent for viewers who can still see an invisible player.
            RenderType type = seeThrough
                    ? RenderType.itemEntityTranslucentCull(TEXTURE)
                    : RenderType.entityCutoutNoCull(TEXTURE);
            geo.render(bufferSource.getBuffer(type), this.pose, packedLight, overlay,
                    seeThrough ? 0x26FFFFFF : -1);

            if (visible) {
                // Extra overlays only when fully visible, not on the faint see-through body.
                GeoOverlays.render(player, geo, this.pose, bufferSource, packedLight, overlay);
            }
        }

        // The vanilla player head with the player's own skin, on the player_head bone.
        if ((visible || seeThrough) && playerHead >= 0 && skull != null && !this.pose.hidden[playerHead]) {
            GeoModel.Bone headBone = model.bones[playerHead];
            pose.pushPose();
            // Sit on the bone's posed transform.
            pose.last().pose().set(geo.boneMatrix(playerHead));
            pose.last().normal().set(geo.boneNormal(playerHead));
            pose.translate(headBone.pivotX, headBone.pivotY, headBone.pivotZ);
            // Undo the model scale and flip into the skull model's orientation.
            float invClip = 1.0f / MODEL_SCALE;
            pose.scale(-invClip, -invClip, invClip);
            skull.setupAnim(0, 0, 0); // idle: the pose already carries the neck
            ResourceLocation skinTex = player.getSkin().texture();
            RenderType skinType = seeThrough
                    ? RenderType.itemEntityTranslucentCull(skinTex)
                    : RenderType.entityTranslucent(skinTex);
            skull.renderToBuffer(pose, bufferSource.getBuffer(skinType), packedLight,
                    LivingEntityRenderer.getOverlayCoords(player, 0.0f), seeThrough ? 0x26FFFFFF : -1);
            pose.popPose();
        }

        // Popped before the name tag, so the tag gets neither the body yaw nor the model scale.
        pose.popPose();

        FormRenderers.renderNameTag(player, partial, pose, bufferSource, packedLight);
        return true;
    }

    private static void update(State state, AbstractClientPlayer player, float age) {
        state.lastSeen = player.tickCount;
        float delta = age - state.lastAge;
        // Also when the age runs backwards, or more than 10 ticks have passed since the last draw.
        if (Float.isNaN(state.lastAge) || delta < 0.0f || delta > 10.0f) {
            // First sight, or a gap too long to ease over.
            state.lastAge = age;
            return;
        }
        state.lastAge = age;

        // Water, riding and flying all count as grounded, so none of them bring in the fall pose.
        boolean grounded = player.onGround() || player.isInWater()
                || player.isPassenger() || player.getAbilities().flying;
        // Eased, because it drives a blend.
        state.air += ((grounded ? 0.0f : 1.0f) - state.air) * Math.min(1.0f, 0.25f * delta);
    }

    private void animate(AbstractClientPlayer player, State state, float age, float partial,
                         float netHead, float xRot) {
        GeoModel model = this.model;

        // The walk follows how fast the player moves; none while riding or dead.
        float speed = player.isPassenger() || !player.isAlive()
                ? 0.0f
                : Math.min(1.0f, player.walkAnimation.speed(partial));
        float stride = player.walkAnimation.position(partial);

        // The walk fades out while airborne.
        float walkWeight = Mth.clamp(speed * 1.6f, 0.0f, 1.0f) * (1.0f - state.air);

        if (idle != null) {
            // Looped on the player's age.
            float time = idle.length() <= 0.0f ? 0.0f : age % idle.length();
            // The idle and walk weights always sum to 1.
            idle.add(model, pose, time, 1.0f - walkWeight);
        }

        if (walk != null) {
            // Looped over the walked distance, one cycle per stride.
            float phase = stride / WALK_STRIDE;
            // Only the fraction of the stride count is used. A stride of 19.5 gives phase 1.5, so
            // the walk is halfway through its clip.
            walk.add(model, pose, walk.length() * (phase - Mth.floor(phase)), walkWeight);
        }

        // Skips a blend too small to show.
        if (fall != null && state.air > 0.01f) {
            // Held on its first frame, weighted by how airborne the player is.
            fall.blend(model, pose, 0.0f, state.air);
        }

        // Clips from the animation controller, fading out the previous one.
        if (AnimationController.current(player, partial, clipState)) {
            GeoAnimation previous = resolve(clipState.previousId, clipState.previous);
            // The fading clip is dropped once its weight is negligible.
            if (previous != null && clipState.previousWeight > 0.001f) {
                previous.blend(model, pose, clipState.previousTime, clipState.previousWeight);
            }
            GeoAnimation current = resolve(clipState.id, clipState.clip);
            if (current != null) {
                current.blend(model, pose, clipState.time, clipState.weight);
            }
        }

        // The punch on the main arm follows the player's own attack swing.
        float attack = player.getAttackAnim(partial);
        if (attack > 0.0f) {
            boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
            GeoAnimation punch = mainRight ? punchRight : punchLeft;
            if (punch != null) {
                punch.blend(model, pose, attack * punch.length(),
                        Mth.sin(Math.min(1.0f, attack * 1.2f) * Mth.PI) * 0.6f + 0.4f);
            }
        }

        // Look clamped to ±45 degrees of yaw and ±30 of pitch. The head then takes half of the yaw
        // and 0.4 of the pitch.
        float yaw = Mth.clamp(netHead, -45.0f, 45.0f) * Mth.DEG_TO_RAD;
        float pitch = Mth.clamp(xRot, -30.0f, 30.0f) * Mth.DEG_TO_RAD;
        pose.addRotation(head, -pitch * 0.4f, -yaw * 0.5f, 0.0f);
        // The body follows part of the way, so the neck carries most of a look to the side.
        pose.addRotation(body, 0.0f, -yaw * 0.2f, 0.0f);

        // Taking a hit rocks the body
        if (player.hurtTime > 0 && player.deathTime == 0) {
            // Runs from near 1 down to 0 as hurtTime counts down from 10. The sine peaks halfway
            // through, so the rock eases in and out.
            float hurt = (player.hurtTime - partial) / 10.0f;
            pose.addRotation(body, Mth.sin(hurt * Mth.PI) * 0.08f, 0.0f, 0.0f);
        }

        // The death clip plays over everything else.
        if (death != null && player.deathTime > 0) {
            // Clip time is in ticks, like the clip lengths used above.
            death.blend(model, pose, player.deathTime + partial, 1.0f);
        }
    }

    // --- the first-person arm ---------------------------------------------

    @Override
    public boolean renderArm(AbstractClientPlayer player, FruitForm form, HumanoidArm arm,
                             PoseStack pose, MultiBufferSource bufferSource, int packedLight) {
        if (!ensureModel()) {
            return false;
        }

        boolean right = arm == HumanoidArm.RIGHT;
        int upper = right ? rightArm : leftArm;
        int fist = right ? rightFist : leftFist;
        if (upper < 0 || fist < 0) {
            return false;
        }

        GeoModel.Bone shoulder = model.bones[upper];

        pose.pushPose();
        // Beside the view, flipped into model space and scaled for the hand,
        // with the shoulder pivot moved to the origin.
        pose.translate((right ? -5.0f : 5.0f) / 16.0f, 0.25f, 0.0f);
        pose.mulPose(Axis.ZP.rotationDegrees(180.0f));
        // 0.7 / 16 = 0.04375 blocks per model unit.
        float firstPersonScale = FIRST_PERSON_SCALE / 16.0f;
        pose.scale(firstPersonScale, firstPersonScale, firstPersonScale);
        pose.translate(-shoulder.pivotX, -shoulder.pivotY, -shoulder.pivotZ);

        // Its own pose, undoing the shoulder's rest rotation, so the body's pose is untouched.
        fpPose.reset();
        fpPose.addRotation(upper, -shoulder.rotX, -shoulder.rotY, -shoulder.rotZ);
        geo.pose(pose.last(), fpPose);

        VertexConsumer buffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // Only the arm and the fist on its end.
        geo.renderBone(buffer, shoulder, packedLight, OverlayTexture.NO_OVERLAY, -1);
        geo.renderBone(buffer, model.bones[fist], packedLight, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
        return true;
    }

    /** Forget players who are gone or haven't been drawn for 200 ticks. */
    public void prune(ClientLevel level) {
        // Uses the entity's own tickCount, the same clock that lastSeen stores. An unloaded entity
        // is removed at once.
        states.int2ObjectEntrySet().removeIf(e -> {
            Entity entity = level.getEntity(e.getIntKey());
            return entity == null || entity.tickCount - e.getValue().lastSeen > 200;
        });
    }
}
