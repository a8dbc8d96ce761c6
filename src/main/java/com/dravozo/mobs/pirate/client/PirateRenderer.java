/*
 * Draws a pirate mob by posing one shared skeleton each frame, rendering a base body model and an
 * outfit model through that pose, then drawing held items at grip bones. render first calls
 * ensure, which refetches models and bone indices whenever the model store's generation changes;
 * if the models are missing or mismatched, render falls back to the superclass render. animate
 * resets and rebuilds the single GeoPose in layers: gait and fall clips, then draw, aim and action
 * clips, arm pitch, hurt or death, head look, cloth sway and leg-following coat panels, and
 * finally bone visibility. Both GeoRenderers must be posed from that pose before any drawing or
 * item placement reads their bone matrices.
 */
package com.dravozo.mobs.pirate.client;

import com.dravozo.DravoZo;
import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoModel;
import com.dravozo.client.model.geo.GeoOverlays;
import com.dravozo.client.model.geo.GeoPose;
import com.dravozo.client.model.geo.GeoRenderer;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.core.npc.AnimData;
import com.dravozo.core.npc.Locomotion;
import com.dravozo.mobs.pirate.PirateClips;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.entity.PirateCaptain;
import com.dravozo.mobs.pirate.entity.PirateFighter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the pirate family from two models per mob: {@code <mob>_base}, drawn with a vanilla
 * illager texture, and {@code <mob>_outfit}, drawn with the variant outfit texture. Both share
 * one skeleton.
 *
 * <p>Animation blends clips by the shared driver ({@link Locomotion}) state, plus head look-at,
 * cloth sway from the driver's smoothed motion, scripted actions ({@link PirateClips}), and held
 * items drawn at the grip bones.
 */
public class PirateRenderer<T extends PirateFighter> extends EntityRenderer<T> {
    /**
     * Pose rotations here are in radians, so every degree value (head angles, engine-style
     * offsets, panel extras) is multiplied by this.
     */
    private static final float DEG = (float) (Math.PI / 180);

    private final ResourceLocation baseId, outfitId;
    private final ResourceLocation baseTexture;
    private final ResourceLocation[] outfitTextures;
    /**
     * One clip id per PirateClips.NAMES entry, indexed by action id and built once so animate can
     * look up action clips without building strings each frame.
     */
    private final ResourceLocation[] actionIds = new ResourceLocation[PirateClips.NAMES.length];
    private final boolean crossesArms;

    /**
     * Last model-store generation seen by ensure; -1 marks that nothing has been fetched yet.
     */
    private int generation = -1;
    /**
     * Null means the current generation's models are unusable, and ensure keeps returning false
     * until the generation changes.
     */
    @Nullable private GeoModel base;
    private GeoRenderer baseGeo, outfitGeo;
    private GeoPose pose;

    /**
     * Bone indices into the base skeleton, negative when base.bone finds no such bone. rightLeg
     * and leftLeg are read from pose.rot without a check, so the model needs both.
     */
    private int root, body, head, jacket, arms, rightArm, leftArm, rightLeg, leftLeg;
    private int sheathed, holstered, slung, gripR, gripL, ramrodShort, ramrodLong;
    /**
     * Parallel arrays holding one entry per swaying cloth bone found in the model.
     */
    private int[] hanging = new int[0];
    private float[] hangingSwing = new float[0];
    /**
     * Two entries each, right then left; an entry can be negative, which bendWithLeg skips.
     */
    private int[] frontPanels = new int[0], backPanels = new int[0];
    /**
     * Stays negative when the model has no feather bone, which turns off the plume sway.
     */
    private int plume = -1;

    /**
     * mob names the two models and the outfit textures <mob>_0.png to <mob>_(variants-1).png.
     * variants must be at least 1, because getTextureLocation takes floorMod by that count.
     * crossesArms selects the crossed-arms bone while the weapon is put away.
     */
    public PirateRenderer(EntityRendererProvider.Context ctx, String mob, int variants,
                          String vanillaTexture, boolean crossesArms) {
        super(ctx);
        this.crossesArms = crossesArms;
        // Base radius only; getShadowRadius multiplies it by the entity's scale.
        this.shadowRadius = 0.5f;
        this.baseId = Pirates.id(mob + "_base");
        this.outfitId = Pirates.id(mob + "_outfit");
        this.baseTexture = ResourceLocation.withDefaultNamespace(
                "textures/entity/illager/" + vanillaTexture + ".png");
        this.outfitTextures = new ResourceLocation[variants];
        for (int i = 0; i < variants; i++) {
            outfitTextures[i] = DravoZo.id("textures/entity/pirate/" + mob + "_" + i + ".png");
        }
        for (int i = 0; i < actionIds.length; i++) {
            actionIds[i] = clipId(PirateClips.NAMES[i]);
        }
    }

    private static ResourceLocation clipId(String name) {
        return Pirates.id("clips/" + name);
    }

    @Nullable
    private static GeoAnimation clip(String name) {
        return GeoResources.animation(clipId(name));
    }

    /** (Re)fetches both models after a reload and looks up the shared skeleton plus mob extras. */
    private boolean ensure() {
        int gen = GeoResources.MODELS.generation();
        // Same generation: the cached outcome is reused without touching the store.
        if (gen == generation) return base != null;
        // Recorded before the checks so that a failed load is not retried every frame, only after
        // the next reload.
        generation = gen;
        base = GeoResources.model(baseId);
        GeoModel outfit = GeoResources.model(outfitId);
        // Both models are posed by one GeoPose built from base, so their bone counts must match.
        if (base == null || outfit == null || outfit.boneCount() != base.boneCount()) {
            base = null;
            return false;
        }
        baseGeo = new GeoRenderer(base);
        outfitGeo = new GeoRenderer(outfit);
        pose = new GeoPose(base);

        root = base.bone("root");
        body = base.bone("body");
        head = base.bone("head");
        jacket = base.bone("jacket");
        arms = base.bone("arms");
        rightArm = base.bone("right_arm");
        leftArm = base.bone("left_arm");
        rightLeg = base.bone("right_leg");
        leftLeg = base.bone("left_leg");
        sheathed = base.bone("sheathed");
        holstered = base.bone("holstered");
        slung = base.bone("slung");
        plume = base.bone("feather");
        gripR = base.bone("grip_r");
        gripL = base.bone("grip_l");
        ramrodShort = base.bone("ramrod_short");
        ramrodLong = base.bone("ramrod_long");

        // Hanging cloth bones that exist in this model, each with its own sway amount.
        String[] tails = {"bandana_knot", "scarf_tail", "sash_tail", "coat_tail_r1", "coat_tail_l1",
                "coat_tail_r2", "coat_tail_l2", "coat_back_r", "coat_back_l"};
        // Sway multiplier for each entry of tails at the same index.
        float[] amount = {0.9f, 0.9f, 0.6f, 0.7f, 0.7f, 0.35f, 0.35f, 0.7f, 0.7f};
        int n = 0;
        int[] found = new int[tails.length];
        float[] swing = new float[tails.length];
        // Collects only the bones that exist. For example, a model with only scarf_tail and
        // coat_back_l gives hanging with those two bones and hangingSwing [0.9, 0.7].
        for (int i = 0; i < tails.length; i++) {
            int bone = base.bone(tails[i]);
            if (bone >= 0) {
                found[n] = bone;
                swing[n++] = amount[i];
            }
        }
        this.hanging = Arrays.copyOf(found, n);
        this.hangingSwing = Arrays.copyOf(swing, n);

        // Coat panels that follow the legs.
        this.frontPanels = new int[]{
                base.bone("coat_front_r"), base.bone("coat_front_l")};
        // Back panels prefer the first coat tail and fall back to coat_back. Either bone may also
        // be in hanging, so it gets both sway and leg bend.
        this.backPanels = new int[]{
                firstOf("coat_tail_r1", "coat_back_r"), firstOf("coat_tail_l1", "coat_back_l")};
        return true;
    }

    private int firstOf(String name, String fallback) {
        int i = base.bone(name);
        return i >= 0 ? i : base.bone(fallback);
    }

    @Override
    protected float getShadowRadius(T entity) {
        return shadowRadius * entity.getScale();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // floorMod keeps any variant in range: variant -1 with four textures picks index 3.
        return outfitTextures[Math.floorMod(entity.variant(), outfitTextures.length)];
    }

    @Override
    public void render(T e, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        // Without usable models, only the superclass render runs.
        if (!ensure()) {
            super.render(e, entityYaw, partialTick, poseStack, buffers, light);
            return;
        }
        float bodyYaw = Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, e.yHeadRotO, e.yHeadRot);
        // Relative head yaw wrapped to ±180 and then clamped. headYaw 350 with bodyYaw 10 gives
        // wrapDegrees(340) = -20.
        float netHeadYaw = Mth.clamp(Mth.wrapDegrees(headYaw - bodyYaw), -60, 60);
        float headPitch = Mth.clamp(Mth.lerp(partialTick, e.xRotO, e.getXRot()), -50, 50);

        poseStack.pushPose();
        float scale = e.getScale();
        poseStack.scale(scale, scale, scale);
        // Faces the model along the body yaw, then shrinks it to model units of 1/16 block;
        // renderItem scales by 16 to undo this.
        poseStack.mulPose(Axis.YP.rotationDegrees(180 - bodyYaw));
        poseStack.scale(1 / 16f, 1 / 16f, 1 / 16f);

        // Clips add into the pose, so it must start from rest each frame.
        pose.reset();
        boolean weaponOut = animate(e, e.anim, e.tickCount, partialTick, netHeadYaw, headPitch);

        // Both renderers are posed with the same matrix and pose before drawing, and renderItem
        // later reads baseGeo's bone matrices from this step.
        baseGeo.pose(poseStack.last(), pose);
        outfitGeo.pose(poseStack.last(), pose);

        Minecraft mc = Minecraft.getInstance();
        boolean visible = !e.isInvisible();
        // Translucent means invisible to the world but still visible to the local player; it is
        // drawn with the lowered alpha in color.
        boolean translucent = !visible && mc.player != null && !e.isInvisibleTo(mc.player);
        boolean glowing = mc.shouldEntityAppearGlowing(e);
        int overlay = LivingEntityRenderer.getOverlayCoords(e, 0);
        int color = translucent ? 0x26FFFFFF : 0xFFFFFFFF;

        RenderType baseType = type(baseTexture, visible, translucent, glowing);
        RenderType outfitType = type(getTextureLocation(e), visible, translucent, glowing);
        // Both types come from the same flags, so they are null together, only when the mob is
        // invisible and not glowing.
        if (baseType != null) {
            baseGeo.render(buffers.getBuffer(baseType), pose, light, overlay, color);
            outfitGeo.render(buffers.getBuffer(outfitType), pose, light, overlay, color);
            if (visible) {
                // Effect overlays use the posed geometry so they animate with the pirate.
                GeoOverlays.render(e, baseGeo, pose, buffers, light, overlay);
                GeoOverlays.render(e, outfitGeo, pose, buffers, light, overlay);
            }
        }

        // During the action's left-hand window the main-hand item moves to the left grip and the
        // off-hand item is skipped.
        if (weaponOut && visible) {
            boolean loading = inWindow(e.anim, e.tickCount, partialTick,
                    PirateClips.LEFT_FROM, PirateClips.LEFT_TO);
            renderItem(e, e.getMainHandItem(), loading ? gripL : gripR, loading,
                    poseStack, buffers, light);
            if (!loading) {
                renderItem(e, e.getOffhandItem(), gripL, true, poseStack, buffers, light);
            }
        }
        poseStack.popPose();

        // Name tag via the base class (outside our model transform).
        super.render(e, entityYaw, partialTick, poseStack, buffers, light);
    }

    @Nullable
    private static RenderType type(ResourceLocation texture, boolean visible,
                                   boolean translucent, boolean glowing) {
        // Checked in order: translucent wins over visible, and invisible mobs are drawn only as a
        // glowing outline.
        if (translucent) return RenderType.itemEntityTranslucentCull(texture);
        if (visible) return RenderType.entityCutoutNoCull(texture);
        return glowing ? RenderType.outline(texture) : null;
    }

    /**
     * from and to are indexed by action id; a negative start marks an action with no window. The
     * window is half-open, from inclusive to exclusive.
     */
    private static boolean inWindow(AnimData anim, int age, float partialTick,
                                    int[] from, int[] to) {
        int id = anim.actionId;
        if (id < 0 || id >= from.length || from[id] < 0) return false;
        float t = anim.actionTime(age, partialTick);
        return t >= from[id] && t < to[id];
    }

    private boolean animate(T e, AnimData anim, int age, float partialTick,
                            float netHeadYaw, float headPitch) {
        boolean captain = e instanceof PirateCaptain;
        boolean dead = e.deathTime > 0 || !e.isAlive();
        float time = age + partialTick;

        // Crossfades from the previous gait over 5 ticks. Two ticks after a change with
        // partialTick 0.5, fade is 0.5 and each gait gets 0.5. When both gaits are the same, that
        // slot sums to 1. The size-3 array assumes gait ordinals below 3.
        float fade = Mth.clamp((age - anim.gaitAge + partialTick) / 5f, 0f, 1f);
        float[] gait = new float[3];
        gait[anim.gait.ordinal()] += fade;
        gait[anim.previousGait.ordinal()] += 1f - fade;

        // Falling starts after 3 airborne ticks and ramps up over 4 ticks, scaling every gait
        // down. airTicks 5 with partialTick 0 gives 0.5.
        float fall = anim.airTicks > 3
                ? Mth.clamp((anim.airTicks - 3 + partialTick) / 4f, 0f, 1f) : 0f;
        for (int i = 0; i < 3; i++) gait[i] *= 1f - fall;

        float idle = gait[Locomotion.Gait.IDLE.ordinal()];
        // Walk and run share whatever weight is not idle or fall.
        float moving = 1f - idle - fall;
        float armed = armedWeight(anim, age, partialTick);

        // Turning takes over idle as the yaw rate goes from 2 to 8; a rate of 5 gives half of the
        // idle weight.
        float turn = idle * Mth.clamp((Math.abs(anim.yawRate) - 2f) / 6f, 0f, 1f);
        add("idle", time, (idle - turn) * (1f - armed));
        add("idle_armed", time, (idle - turn) * armed);
        // A negative clip time plays the turn clip backwards for negative yaw rates, and add wraps
        // it when the clip loops.
        add("turn", time * (anim.yawRate < 0 ? -1f : 1f), turn);

        // Stride clips are timed by interpolated distance rather than by age, so leg motion
        // follows ground covered. Each divisor sets how much distance one clip tick covers.
        float distance = Mth.lerp(partialTick, anim.prevDistance, anim.distance) * 20f;
        if (moving > 0.001f) {
            // forward 0.5 gives t = 0.556 and a forward weight of about 0.58; with no backward
            // weight, strafe gets the remaining 0.42.
            float forwardW = smooth(anim.forward, 0.25f, 0.7f);
            float backW = smooth(-anim.forward, 0.25f, 0.7f);
            float strafeW = Math.max(0f, 1f - forwardW - backW);
            float walk = gait[Locomotion.Gait.WALK.ordinal()];
            float run = gait[Locomotion.Gait.RUN.ordinal()];
            if (captain) {
                add("captain_walk", distance / 2.0f, walk * forwardW);
                add("captain_run", distance / 4.0f, run * forwardW);
            } else {
                add("walk", distance / 2.2f, walk * forwardW);
                add("run", distance / 4.6f, run * forwardW);
            }
            add("backpedal", distance / 1.6f, moving * backW);
            float strafeTime = distance / 1.8f;
            add("strafe", anim.side < 0 ? -strafeTime : strafeTime, moving * strafeW);
            // Fixed frame 0, layered over movement in proportion to the armed weight.
            add("armed_arms", 0, moving * armed);
        }
        add("fall", time, fall);

        // Landing plays for the 6 ticks after landAge.
        float land = age - anim.landAge + partialTick;
        if (land < 6) add("land", land, 1f);

        float draw = anim.armed ? age - anim.armedAge + partialTick : 100f;
        boolean putAway = !dead && (!anim.armed || draw < 5);
        boolean crossed = putAway && crossesArms;
        // Runs the draw clip for the length stored at index 0 of PirateClips.LENGTH.
        if (anim.armed && draw < PirateClips.LENGTH[0]) blend("draw", draw);
        float aim = Mth.lerp(partialTick, anim.prevAim, anim.aim);
        if (aim > 0.001f && !dead) {
            GeoAnimation clip = clip(
                    e.getMainHandItem().is((Item) Pirates.MUSKET.get()) ? "aim_musket" : "aim_pistol");
            // The aim clip loops on wall time and is blended by the interpolated aim amount.
            if (clip != null) clip.blend(base, pose, time % clip.length(), aim);
        }
        // Action clips are blended with their fade in and fade out and dropped once t passes the
        // clip's length.
        if (anim.actionId >= 0 && anim.actionId < actionIds.length && !dead) {
            GeoAnimation clip = GeoResources.animation(actionIds[anim.actionId]);
            float t = anim.actionTime(age, partialTick);
            if (clip != null && t < clip.length()) clip.blend(base, pose, t, fadeWeight(clip, t));
        }
        // Ticks since the current action's scripted length ended. It is 100 when there is no
        // action, so the musket tilt below is at full strength.
        float sinceAction = anim.actionId >= 0 && anim.actionId < PirateClips.LENGTH.length
                ? anim.actionTime(age, partialTick) - PirateClips.LENGTH[anim.actionId]
                : 100f;
        if (!dead && e.getMainHandItem().is((Item) Pirates.MUSKET.get())) {
            // Tilts the musket grip while armed and not aiming, easing back in after an action ends.
            rotate(gripR, -50f * armed * (1f - aim) * Mth.clamp(sinceAction / 6f, 0f, 1f), 0f, 0f);
        }

        float aimArms = aim;
        // Shot actions keep the arms following the head pitch until shortly before their clip ends.
        int act = anim.actionId;
        float actT = anim.actionTime(age, partialTick);
        boolean shot = (act == 5 || act == 7 || act == 13)
                && actT < PirateClips.LENGTH[act];
        if (shot) {
            // Arm follow fades out over the last 4 ticks of the action: actT = length - 2 gives 1
            // - 2/4 = 0.5.
            aimArms = Math.max(aimArms,
                    1f - Mth.clamp((actT - PirateClips.LENGTH[act] + 4) / 4f, 0f, 1f));
        }
        if (aimArms > 0.001f && !dead) {
            float pitch = -headPitch * DEG * aimArms;
            boolean musketHeld = e.getMainHandItem().is((Item) Pirates.MUSKET.get());
            // Action 13 pitches the left arm instead of the right while its shot lasts; a held
            // musket pitches both arms.
            if (act != 13 || !shot) pose.addRotation(rightArm, pitch, 0, 0);
            if (musketHeld || (act == 13 && shot)) {
                pose.addRotation(leftArm, pitch, 0, 0);
            }
        }

        // Hurt reaction runs for 8 ticks after hurtAge.
        float hurt = age - anim.hurtAge + partialTick;
        if (hurt < 8 && !dead) {
            add(anim.hurtFromBehind ? "hurt_back" : "hurt_front", hurt, 1f);
        }
        if (dead) {
            GeoAnimation death = clip("death");
            if (death != null) {
                // deathTime - 1 starts the clip at 0 on the first death tick. The clamp just under
                // the length holds the final frame.
                death.blend(base, pose, Math.min(e.deathTime - 1 + partialTick,
                        death.length() - 0.01f), 1f);
            }
        } else {
            // Head look is added after all clips, so it sits on top of them.
            pose.addRotation(head, -headPitch * DEG, -netHeadYaw * DEG, 0);
        }

        float swing = Mth.lerp(partialTick, anim.prevSwing, anim.swing);
        float roll = Mth.lerp(partialTick, anim.prevRoll, anim.roll);
        for (int i = 0; i < hanging.length; i++) {
            // A 1.3 phase step per bone keeps the cloth bones from moving in unison, and flutter
            // grows with swing.
            float flutter = Mth.sin(time * 0.17f + i * 1.3f) * (1.5f + swing * 0.08f);
            rotate(hanging[i], (swing + flutter) * hangingSwing[i], 0, roll * 0.35f);
        }
        // Leg pitch is read after every clip has been applied (x is first in each 3-float group),
        // so the panels follow the animated legs.
        float rightLegX = pose.rot[rightLeg * 3];
        float leftLegX = pose.rot[leftLeg * 3];
        bendWithLeg(frontPanels[0], rightLegX, true, swing * 0.30f);
        bendWithLeg(frontPanels[1], leftLegX, true, swing * 0.30f);
        bendWithLeg(backPanels[0], rightLegX, false, 0);
        bendWithLeg(backPanels[1], leftLegX, false, 0);
        if (plume >= 0) {
            rotate(plume, -swing * 0.6f + Mth.sin(time * 0.21f) * 2f, 0, roll * 0.4f);
        }

        // Items stay drawn when the weapon is out, and after death only for the first 10 death
        // ticks.
        boolean weaponOut = !putAway && (!dead || e.deathTime <= 10);
        pose.hide(arms, !crossed);
        pose.hide(rightArm, crossed);
        pose.hide(leftArm, crossed);
        // The jacket bone is always hidden.
        pose.hide(jacket, true);
        boolean rod = !dead && inWindow(anim, age, partialTick,
                PirateClips.ROD_OUT, PirateClips.ROD_IN);
        // A ramrod shows only inside the rod window of its own action: short for action 6, long
        // for action 8.
        pose.hide(ramrodShort, !rod || anim.actionId != 6);
        pose.hide(ramrodLong, !rod || anim.actionId != 8);
        pose.hide(sheathed, !putAway);
        boolean musket = e.getMainHandItem().is((Item) Pirates.MUSKET.get());
        boolean pistol = e.getMainHandItem().is((Item) Pirates.FLINTLOCK_PISTOL.get());
        // Stowed guns show only while put away and only for the matching main-hand item.
        pose.hide(holstered, !putAway || !pistol);
        pose.hide(slung, !putAway || !musket);
        // render uses this to decide whether to draw the held items.
        return weaponOut;
    }

    /** Linear 0..1 armed weight over six ticks after drawing, reversed after putting away. */
    private static float armedWeight(AnimData anim, int age, float partialTick) {
        // Three ticks after armedAge this is 0.5 whether drawing or putting away, just mirrored.
        float t = Mth.clamp((age - anim.armedAge + partialTick) / 6f, 0f, 1f);
        return anim.armed ? t : 1f - t;
    }

    /**
     * Smoothstep: 0 at or below from, 1 at or above to, with an S-curve between.
     */
    private static float smooth(float x, float from, float to) {
        float t = Mth.clamp((x - from) / (to - from), 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    /**
     * The weight is the smaller of the two ramps. For a length-20 clip with fade in and out of 4,
     * t = 2 gives in 0.5, out 1, so 0.5; a zero fade length disables that ramp.
     */
    private static float fadeWeight(GeoAnimation clip, float t) {
        float in = clip.fadeIn() > 0 ? Math.min(1f, t / clip.fadeIn()) : 1f;
        float out = clip.fadeOut() > 0
                ? Math.min(1f, (clip.length() - t) / clip.fadeOut()) : 1f;
        return Mth.clamp(Math.min(in, out), 0f, 1f);
    }

    private void add(String name, float ticks, float weight) {
        // Near-zero weights skip the clip lookup entirely.
        if (weight <= 0.001f) return;
        GeoAnimation clip = clip(name);
        if (clip == null) return;
        float len = clip.length();
        // Looping clips wrap and others hold their last frame: length 20 and ticks 25 gives 5 if
        // looping and 20 otherwise.
        clip.add(base, pose, clip.loop() ? Mth.positiveModulo(ticks, len) : Math.min(ticks, len),
                weight);
    }

    private void blend(String name, float ticks) {
        GeoAnimation clip = clip(name);
        // Calls the clip's blend rather than add, weighted by its own fade.
        if (clip != null) clip.blend(base, pose, ticks, fadeWeight(clip, ticks));
    }

    /** Adds a rotation from engine-style degrees (x pitch, y yaw, z roll). */
    private void rotate(int bone, float x, float y, float z) {
        // x and y are negated to turn engine-style degrees into pose rotations, while z keeps its
        // sign.
        pose.addRotation(bone, -x * DEG, -y * DEG, z * DEG);
    }

    /** Tips a coat panel with the leg. Front panels follow only positive leg pitch, back panels
     *  only negative. */
    private void bendWithLeg(int panel, float legX, boolean front, float extraDegrees) {
        if (panel < 0) return;
        // legX 0.4 on a front panel gives push 0.4 and a rotation of 0.46 minus the extra; the
        // same leg leaves a back panel unbent.
        float push = front ? Math.max(0f, legX) : Math.min(0f, legX);
        pose.addRotation(panel, push * 1.15f - extraDegrees * DEG, 0, 0);
    }

    /** Draws a held item at the grip bone (the item-in-hand transform math, with the
     *  animated bone matrix substituting for the vanilla arm pose). */
    private void renderItem(T e, ItemStack stack, int bone, boolean left,
                            PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Skips empty stacks, missing grip bones and grips hidden by animate.
        if (stack.isEmpty() || bone < 0 || pose.hidden[bone]) return;
        GeoModel.Bone b = base.bones[bone];
        poseStack.pushPose();
        // Replaces the current matrix with the bone's posed matrix from baseGeo, which is valid
        // only after the pose call in render.
        poseStack.last().pose().set(baseGeo.boneMatrix(bone));
        poseStack.last().normal().set(baseGeo.boneNormal(bone));
        // Moves to the bone pivot, then scales by 16 to undo the model's 1/16 scale before the
        // hand-space rotations.
        poseStack.translate(b.pivotX, b.pivotY, b.pivotZ);
        poseStack.scale(16f, 16f, 16f); // model units to arm units
        poseStack.mulPose(Axis.ZP.rotationDegrees(180));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90));
        poseStack.mulPose(Axis.YP.rotationDegrees(180));
        // Shifts 1/16 toward the correct side for each hand before the vanilla in-hand rendering.
        poseStack.translate((left ? -1f : 1f) / 16f, 0.125f, 0f);
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                e, stack, left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, poseStack, buffers, light);
        poseStack.popPose();
    }
}
