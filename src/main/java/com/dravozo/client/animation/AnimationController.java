package com.dravozo.client.animation;

import com.dravozo.DravoZo;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.fruit.DevilFruitItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Tracks which animation plays on each entity and the time it has reached, measured
 * against the entity's own {@code tickCount}.
 *
 * Clips resolve through {@link AnimationLoader} first, with registered
 * {@link ClipSource source}s as a fallback.
 *
 * Playing a new clip blends away from the current one (see {@code Active.previous}).
 */
public final class AnimationController {

    /** The implicit animation played while a devil fruit is eaten. */
    private static final ResourceLocation EAT_FRUIT = DravoZo.id("eat_fruit");
    /** Unknown clip ids already warned about, so each is logged once. */
    private static final Set<ResourceLocation> WARNED = new HashSet<>();

    private static final class Active {
        ResourceLocation id;
        AnimationClip anim;
        float startAge;
        /** Set when the animation should wind down; -1 while still playing. */
        float stopAge = -1f;
        @Nullable
        Active previous;
        float previousTime;
        float previousWeight;

        float time(float age) {
            float t = age - startAge;
            if (anim.loop()) {
                // Loop the body but let an intro play once:
                // jump back to loopFrom, not to zero, every iteration.
                float from = anim.loopFrom();
                // Example: length 20 and loopFrom 5. At t=27 this gives 5 + 7 % 15 = 12, and at
                // t=40 it gives 5 + 20 % 15 = 10. A loopFrom of 0, or one at or past the length,
                // loops from 0 instead.
                if (from > 0f && from < anim.length()) {
                    return t < anim.length() ? t
                            : from + (t - anim.length()) % (anim.length() - from);
                }
                // A zero length would make the modulo NaN, so such a looping clip stays at time 0.
                return anim.length() <= 0f ? 0f : t % anim.length();
            }
            // One-shot clips hold their last frame after they end, while the weight fades them
            // out.
            return Math.min(t, anim.length());
        }

        float weight(float age) {
            float t = age - startAge;
            // A zero fadeIn means full weight at once, which also avoids dividing by zero.
            float w = anim.fadeIn() > 0f ? Mth.clamp(t / anim.fadeIn(), 0f, 1f) : 1f;
            // One-shot clips ease back out after they end (stopped clips are
            // faded by stopAge below).
            if (!anim.loop() && t > anim.length()) {
                // The 0.01 floor avoids dividing by zero. With fadeOut 0 the weight drops to 0
                // within 0.01 ticks.
                w *= 1f - Mth.clamp((t - anim.length()) / Math.max(0.01f, anim.fadeOut()), 0f, 1f);
            }
            if (stopAge >= 0f) {
                // This stacks with the end-of-clip fade, so a one-shot stopped near its end fades
                // out faster.
                w *= 1f - Mth.clamp((age - stopAge) / Math.max(0.01f, anim.fadeOut()), 0f, 1f);
            }
            return w;
        }

        float fadeInProgress(float age) {
            return anim.fadeIn() > 0f ? Mth.clamp((age - startAge) / anim.fadeIn(), 0f, 1f) : 1f;
        }

        boolean finished(float age) {
            float t = age - startAge;
            // Once stopped, a clip ends fadeOut ticks after stopAge, loop or not. Otherwise only
            // one-shots end, after length + fadeOut.
            if (stopAge >= 0f) return age - stopAge > anim.fadeOut();
            return !anim.loop() && t > anim.length() + anim.fadeOut();
        }

        /** The clip as a {@link PlayerAnimation} if it is one (the only kind that applies to the rig). */
        @Nullable
        PlayerAnimation humanoid() {
            // Clips of other types time and blend here but never pose the rig.
            return anim instanceof PlayerAnimation p ? p : null;
        }
    }

    /**
     * Mutable snapshot of an entity's currently-playing animation(s), for renderers that
     * apply the clip themselves instead of letting {@link #applyToModel} pose the rig.
     */
    public static final class ClipState {
        @Nullable
        public ResourceLocation id;
        @Nullable
        public AnimationClip clip;
        public float time;
        public float weight;
        @Nullable
        public AnimationClip previous;
        @Nullable
        public ResourceLocation previousId;
        public float previousTime;
        public float previousWeight;
    }

    /**
     * Contributes extra body poses every frame, added on top of whatever is actually playing.
     * A layer only emits clip ids through its sink; it never writes the rig itself.
     */
    public interface PoseLayer {
        void poses(Player player, float partialTick, PoseSink sink);

        /**
         * Whole-body lean added to the root rotation: {@code out[0]} pitch and
         * {@code out[1]} roll, in radians. Default: none.
         */
        default void lean(Player player, float partialTick, float[] out) {
        }
    }

    @FunctionalInterface
    public interface PoseSink {
        void add(ResourceLocation id, float time, float weight);
    }

    /**
     * Copy-on-write lets a layer be added while a frame is iterating LAYERS, without a concurrent
     * modification error.
     */
    private static final List<PoseLayer> LAYERS = new CopyOnWriteArrayList<>();

    public static void addPoseLayer(PoseLayer layer) {
        LAYERS.add(layer);
    }

    /**
     * Keyed by entity id. Entries go away in tick() once the entity is gone or its clip has
     * finished.
     */
    private static final Int2ObjectMap<Active> ACTIVE = new Int2ObjectOpenHashMap<>();

    /** The implicit eat clip, reused rather than reallocated every frame. */
    private static final Active EATING = new Active();

    /** The implicit item-use clip, reused rather than reallocated every frame. */
    private static final Active USING = new Active();

    /** Pairs an item with the clips to hold while it is being used, one per hand. */
    private record UseAnimation(Predicate<ItemStack> item, ResourceLocation mainHand, ResourceLocation offHand) {
    }

    /** Extra places to look for a clip, consulted in order when the JSON loader misses. */
    public interface ClipSource {
        @Nullable
        AnimationClip get(ResourceLocation id);
    }

    /** Items whose use plays an animation, in registration order (first match wins). */
    private static final List<UseAnimation> USE_ANIMATIONS = new ArrayList<>();

    /**
     * Plays {@code mainHand} or {@code offHand}, depending on the hand in use, while a player
     * uses an item matching {@code item}.
     */
    public static void registerUseAnimation(Predicate<ItemStack> item, ResourceLocation mainHand,
                                            ResourceLocation offHand) {
        USE_ANIMATIONS.add(new UseAnimation(item, mainHand, offHand));
    }

    /**
     * Shared scratch buffers. Every sample() overwrites them, so each caller must use the result
     * before the next sample or addTremble.
     */
    private static final float[] ROT = new float[3];
    private static final float[] POS = new float[3];

    private static final List<ClipSource> SOURCES = new ArrayList<>();

    /** Registers an extra clip source, consulted by {@link #find} after the JSON loader misses. */
    public static void addClipSource(ClipSource source) {
        SOURCES.add(source);
    }

    /** Looks a clip up: JSON definitions first, then any sources. */
    @Nullable
    private static AnimationClip find(ResourceLocation id) {
        AnimationClip clip = AnimationLoader.INSTANCE.get(id);
        // The first non-null result wins. Sources are never consulted when the JSON loader has the
        // id.
        for (int i = 0; clip == null && i < SOURCES.size(); i++) clip = SOURCES.get(i).get(id);
        return clip;
    }

    /** Reports what {@code entity} is currently playing, or false if nothing is (and resets {@code out}). */
    public static boolean current(Entity entity, float partialTick, ClipState out) {
        Active active = ACTIVE.get(entity.getId());
        if (active == null) {
            out.id = null;
            out.clip = null;
            out.previous = null;
            out.previousId = null;
            return false;
        }
        // The age includes the partial tick, so time and weight move smoothly between ticks.
        float age = entity.tickCount + partialTick;
        out.id = active.id;
        out.clip = active.anim;
        out.time = active.time(age);
        out.weight = active.weight(age);
        if (active.previous != null) {
            out.previous = active.previous.anim;
            out.previousId = active.previous.id;
            out.previousTime = active.previousTime;
            // The old clip fades out as the new one fades in. Example: previousWeight 1, fadeIn 4,
            // 2 ticks in gives 0.5.
            out.previousWeight = active.previousWeight * (1f - active.fadeInProgress(age));
        } else {
            out.previous = null;
            out.previousId = null;
        }
        return true;
    }

    /**
     * Plays {@code id} on {@code entity}, blending away from whatever is on now. Unknown ids
     * are ignored (with a one-time warning) rather than thrown on.
     */
    public static void play(Entity entity, ResourceLocation id) {
        AnimationClip anim = find(id);
        if (anim == null) {
            if (WARNED.add(id)) DravoZo.LOGGER.warn("Unknown player animation {}", id);
            return;
        }
        // The start is the whole tick age, with no partial tick.
        float age = entity.tickCount;
        Active next = new Active();
        next.id = id;
        next.anim = anim;
        next.startAge = age;
        Active old = ACTIVE.get(entity.getId());
        if (old != null) {
            // Blend from the outgoing clip's current pose; only one level of blending is kept.
            next.previous = old;
            // The outgoing clip is frozen at this time and this weight. Only its weight falls off
            // after this.
            next.previousTime = old.time(age);
            next.previousWeight = old.weight(age);
            // Cutting the old clip's own previous keeps one level of blending and lets older clips
            // be collected.
            old.previous = null;
        }
        ACTIVE.put(entity.getId(), next);
    }

    /** Asks the current animation to wind down (fade out). New play()s still override. */
    public static void stop(Entity entity) {
        Active active = ACTIVE.get(entity.getId());
        // Only the first stop counts. Calling again does not push the fade later.
        if (active != null && active.stopAge < 0f) active.stopAge = entity.tickCount;
    }

    public static boolean isAnimating(Entity entity) {
        // Only counts played clips, not the implicit eat or item-use clips.
        return ACTIVE.containsKey(entity.getId());
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // With no level loaded, no entity can be resolved, so everything is dropped.
            ACTIVE.clear();
            return;
        }
        ACTIVE.int2ObjectEntrySet().removeIf(e -> {
            Entity entity = level.getEntity(e.getIntKey());
            // Finished is checked at the whole tick age.
            return entity == null || e.getValue().finished(entity.tickCount);
        });
    }

    public static void clear() {
        ACTIVE.clear();
    }

    /** The clip {@code player} should wear this frame — the played one, else an implicit eat or item-use clip. */
    @Nullable
    private static Active activeFor(Player player, float age) {
        Active active = ACTIVE.get(player.getId());
        if (active != null) return active;
        // The implicit eat clip, timed off how long the fruit has been in use.
        if (player.isUsingItem() && player.getUseItem().getItem() instanceof DevilFruitItem) {
            PlayerAnimation eat = AnimationLoader.INSTANCE.get(EAT_FRUIT);
            if (eat != null) {
                EATING.id = EAT_FRUIT;
                EATING.anim = eat;
                // This makes time = ticks used + partial tick. Example: age 100.25 with 7 ticks
                // used gives startAge 93, so t = 7.25.
                EATING.startAge = age - player.getTicksUsingItem() - (age - (int) age);
                // EATING is shared between calls, so any state left from before is reset.
                EATING.stopAge = -1f;
                EATING.previous = null;
                return EATING;
            }
        }
        // A registered item-use animation: pick the clip for the hand in use and time it off the use.
        if (player.isUsingItem()) {
            for (UseAnimation use : USE_ANIMATIONS) {
                if (!use.item().test(player.getUseItem())) continue;
                ResourceLocation id = player.getUsedItemHand() == InteractionHand.MAIN_HAND
                        ? use.mainHand() : use.offHand();
                PlayerAnimation clip = AnimationLoader.INSTANCE.get(id);
                // If this hand's clip is not loaded, the next matching registration gets a chance.
                if (clip != null) {
                    USING.id = id;
                    USING.anim = clip;
                    USING.startAge = age - player.getTicksUsingItem() - (age - (int) age);
                    USING.stopAge = -1f;
                    USING.previous = null;
                    return USING;
                }
            }
        }
        return null;
    }

    /** The model and age the layer sink poses during {@link #applyToModel}, and whether any layer applied. */
    private static HumanoidModel<?> layerModel;
    private static float layerAge;
    private static boolean layered;

    /** Additively merges one layer pose into the rig. */
    private static final PoseSink MODEL_SINK = (id, time, weight) -> {
        // Near-zero weights skip the lookup altogether. Weights above 1 are capped below.
        PlayerAnimation clip = weight > 0.001f ? AnimationLoader.INSTANCE.get(id) : null;
        if (clip != null) {
            applyAdditive(layerModel, clip, time, Math.min(1f, weight), layerAge);
            layered = true;
        }
    };

    /**
     * Applies one clip's channels <em>additively</em> over the current rig pose: the sampled
     * values are deltas, so a layer only moves the parts it authors and leaves the rest as they are.
     */
    private static void applyAdditive(HumanoidModel<?> model, PlayerAnimation anim, float t, float w, float age) {
        for (Map.Entry<PlayerAnimation.Part, PlayerAnimation.Channel> entry : anim.parts.entrySet()) {
            PlayerAnimation.Part part = entry.getKey();
            PlayerAnimation.Channel channel = entry.getValue();
            // The tremble is added to the same buffers, so it must follow sample().
            channel.sample(t, ROT, POS);
            addTremble(anim, part, age);
            ModelPart modelPart = partOf(model, part);
            // Roll only applies to limbs, and the z offset only to legs.
            boolean limb = part == PlayerAnimation.Part.RIGHT_ARM || part == PlayerAnimation.Part.LEFT_ARM
                    || part == PlayerAnimation.Part.RIGHT_LEG || part == PlayerAnimation.Part.LEFT_LEG;
            boolean leg = part == PlayerAnimation.Part.RIGHT_LEG || part == PlayerAnimation.Part.LEFT_LEG;
            modelPart.xRot += ROT[0] * w;
            modelPart.yRot += ROT[1] * w;
            // The x translation and the zRot of head and body are never applied additively.
            if (limb) modelPart.zRot += ROT[2] * w;
            modelPart.y += POS[1] * w;
            if (leg) modelPart.z += POS[2] * w;
        }
    }

    /**
     * Poses the humanoid model's parts for the player's current animation(s): registered
     * {@linkplain #addPoseLayer layers} first, then the previous clip (while it fades) and the
     * active one. Call this after the model's base setupAnim.
     */
    public static void applyToModel(HumanoidModel<?> model, AbstractClientPlayer player, float ageInTicks) {
        // Reset first, so offsets from the last frame don't stack under the layers.
        restoreUnposed(model);
        AnimationController.layered = false;
        // Layer poses blend additively over the restored base; their root offsets apply in applyRoot.
        if (!LAYERS.isEmpty()) {
            AnimationController.layerModel = model;
            AnimationController.layerAge = ageInTicks;
            for (PoseLayer layer : LAYERS) {
                // The partial tick is recovered as ageInTicks minus the whole tick count.
                layer.poses(player, ageInTicks - player.tickCount, MODEL_SINK);
            }
            // The sink is only valid during this loop, so the model reference is dropped
            // afterwards.
            AnimationController.layerModel = null;
        }
        // The played clip comes after the layers. Its lerp at weight 1 replaces the layer rotation
        // on every part it animates.
        Active active = activeFor(player, ageInTicks);
        if (active == null) {
            // A layer may have moved the head; keep the hat in step with it.
            if (AnimationController.layered) model.hat.copyFrom(model.head);
            return;
        }
        float w = active.weight(ageInTicks);
        // The previous clip goes first, so the active clip lerps over it.
        if (active.previous != null && active.previous.humanoid() != null) {
            float pw = active.previousWeight * (1f - active.fadeInProgress(ageInTicks));
            if (pw > 0.001f) applyAnimation(model, active.previous.humanoid(), active.previousTime, pw, ageInTicks);
        }
        if (w > 0.001f && active.humanoid() != null) {
            applyAnimation(model, active.humanoid(), active.time(ageInTicks), w, ageInTicks);
        }
        // Keep the hat overlay in step with the animated head.
        model.hat.copyFrom(model.head);
    }

    /**
     * Resets part offsets that the shared model keeps between frames (and vanilla does not rewrite)
     * to their initial pose, so animation offsets don't accumulate.
     */
    private static void restoreUnposed(HumanoidModel<?> model) {
        model.rightLeg.x = model.rightLeg.getInitialPose().x;
        model.leftLeg.x = model.leftLeg.getInitialPose().x;
        model.head.x = model.head.getInitialPose().x;
        model.body.x = model.body.getInitialPose().x;
        model.head.z = model.head.getInitialPose().z;
        model.body.z = model.body.getInitialPose().z;
    }

    private static void applyAnimation(HumanoidModel<?> model, PlayerAnimation anim, float t, float w, float age) {
        // The body is blended first and the arm pivots are moved to follow its yaw;
        // the other parts are blended after.
        float bodyYawBefore = model.body.yRot;
        PlayerAnimation.Channel body = anim.parts.get(PlayerAnimation.Part.BODY);
        if (body != null) {
            body.sample(t, ROT, POS);
            addTremble(anim, PlayerAnimation.Part.BODY, age);
            blend(model.body, w);
            float by = model.body.yRot;
            // Arm pivots sit 5 units either side of the torso, turned with its yaw. At yaw 0 the
            // right arm is at x=-5 and the left at x=5, both at z=0.
            model.rightArm.z = Mth.sin(by) * 5.0F;
            model.rightArm.x = -Mth.cos(by) * 5.0F;
            model.leftArm.z = -Mth.sin(by) * 5.0F;
            model.leftArm.x = Mth.cos(by) * 5.0F;
        }
        // This is only non-zero when the clip has a body channel. It is used below for arms that
        // lack their own channel.
        float bodyYawDelta = model.body.yRot - bodyYawBefore;
        for (Map.Entry<PlayerAnimation.Part, PlayerAnimation.Channel> entry : anim.parts.entrySet()) {
            PlayerAnimation.Part part = entry.getKey();
            if (part == PlayerAnimation.Part.BODY) continue;
            entry.getValue().sample(t, ROT, POS);
            addTremble(anim, part, age);
            // Arm yaw channels are relative to the torso, so the body's yaw is added before the
            // lerp.
            if (part == PlayerAnimation.Part.RIGHT_ARM || part == PlayerAnimation.Part.LEFT_ARM) {
                // Arms turn with the torso.
                ROT[1] += model.body.yRot;
            }
            blend(partOf(model, part), w);
        }
        // Arms without their own channel still turn with the torso.
        if (bodyYawDelta != 0.0f) {
            if (!anim.parts.containsKey(PlayerAnimation.Part.RIGHT_ARM)) model.rightArm.yRot += bodyYawDelta;
            if (!anim.parts.containsKey(PlayerAnimation.Part.LEFT_ARM)) model.leftArm.yRot += bodyYawDelta;
        }
    }

    /**
     * Layers a sinusoidal shiver of the clip's {@link PlayerAnimation#tremble} amplitude over a
     * part's sampled rotation, mixing several frequencies with a different phase per part.
     */
    private static void addTremble(PlayerAnimation anim, PlayerAnimation.Part part, float age) {
        Float amplitude = anim.tremble.get(part);
        if (amplitude == null) return;
        // The seed is per part, so parts shiver out of phase. Example: ordinal 2 gives seed 3.4.
        float seed = part.ordinal() * 1.7f;
        // Peaks are bounded by amplitude for pitch, 0.5 × amplitude for yaw and 0.8 × amplitude
        // for roll.
        ROT[0] += amplitude * (Mth.sin(age * 4.1f + seed) * 0.6f + Mth.sin(age * 9.7f + seed * 2f) * 0.4f);
        ROT[1] += amplitude * 0.5f * Mth.sin(age * 6.3f + seed * 3f);
        ROT[2] += amplitude * (Mth.sin(age * 7.9f + seed) * 0.5f + Mth.sin(age * 13.1f) * 0.3f);
    }

    /** Lerps a part's rotation toward the sampled one at weight {@code w}. */
    private static void blend(ModelPart part, float w) {
        // Rotation is lerped toward the clip, while translation below is added. Offsets therefore
        // rely on restoreUnposed or vanilla to reset them each frame.
        part.xRot = Mth.lerp(w, part.xRot, ROT[0]);
        part.yRot = Mth.lerp(w, part.yRot, ROT[1]);
        part.zRot = Mth.lerp(w, part.zRot, ROT[2]);
        // Translation is added on top of the part's current position.
        part.x += POS[0] * w;
        part.y += POS[1] * w;
        part.z += POS[2] * w;
    }

    private static ModelPart partOf(HumanoidModel<?> model, PlayerAnimation.Part part) {
        // The switch covers every Part, so a new Part constant needs a case here.
        return switch (part) {
            case HEAD -> model.head;
            case BODY -> model.body;
            case RIGHT_ARM -> model.rightArm;
            case LEFT_ARM -> model.leftArm;
            case RIGHT_LEG -> model.rightLeg;
            case LEFT_LEG -> model.leftLeg;
        };
    }

    /**
     * Moves the rendered player by the active clip's root channel and the layers' root poses and
     * leans, rotating about a point 0.9 blocks up. Pushes a pose when it applies anything.
     *
     * @return whether a pose was pushed (the caller must pop it)
     */
    public static boolean applyRoot(PoseStack poseStack, AbstractClientPlayer player, float partialTick) {
        float age = player.tickCount + partialTick;
        Active active = activeFor(player, age);
        PlayerAnimation humanoid = active == null ? null : active.humanoid();
        boolean clip = humanoid != null && humanoid.root != null;
        // The accumulators are shared statics and are reset every frame before the layers add to
        // them.
        Arrays.fill(LAYER_ROOT, 0f);
        LEAN[0] = 0f;
        LEAN[1] = 0f;
        for (PoseLayer layer : LAYERS) {
            layer.poses(player, partialTick, ROOT_SINK);
            layer.lean(player, partialTick, LEAN);
        }
        // Lean pitch goes into root x and lean roll into root z.
        LAYER_ROOT[0] += LEAN[0];
        LAYER_ROOT[2] += LEAN[1];
        boolean layerRoot = false;
        for (float v : LAYER_ROOT) {
            // Negligible layer offsets do not cause a push.
            layerRoot |= Math.abs(v) > 1e-05f;
        }
        // Nothing is pushed here, so the caller must not pop.
        if (!clip && !layerRoot) return false;
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        poseStack.pushPose();
        // Work in the body's facing so the root channels are body-relative.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        if (layerRoot) {
            // z is negated, as for the clip root below, so layers and clips share one forward
            // direction.
            poseStack.translate(LAYER_ROOT[3], LAYER_ROOT[4], -LAYER_ROOT[5]);
            // Translate up, rotate, then translate back, so rotation pivots 0.9 blocks above the
            // feet. Order is yaw, pitch, roll.
            poseStack.translate(0.0, 0.9, 0.0);
            poseStack.mulPose(Axis.YP.rotation(LAYER_ROOT[1]));
            poseStack.mulPose(Axis.XP.rotation(-LAYER_ROOT[0]));
            poseStack.mulPose(Axis.ZP.rotation(LAYER_ROOT[2]));
            poseStack.translate(0.0, -0.9, 0.0);
        }
        if (!clip) {
            poseStack.mulPose(Axis.YP.rotationDegrees(-(180f - bodyYaw)));
            return true;
        }
        // The clip root is applied inside the frame the layer root already moved.
        float w = active.weight(age);
        humanoid.root.sample(active.time(age), ROT, POS);
        poseStack.translate(POS[0] * w, POS[1] * w, -POS[2] * w);
        poseStack.translate(0.0, 0.9, 0.0);
        poseStack.mulPose(Axis.YP.rotation(ROT[1] * w));
        poseStack.mulPose(Axis.XP.rotation(-ROT[0] * w));
        poseStack.mulPose(Axis.ZP.rotation(ROT[2] * w));
        poseStack.translate(0.0, -0.9, 0.0);
        poseStack.mulPose(Axis.YP.rotationDegrees(-(180f - bodyYaw)));
        return true;
    }

    /**
     * Accumulated root rotation (x/y/z, indices 0-2) and translation (x/y/z, indices 3-5)
     * across all layers this frame.
     */
    private static final float[] LAYER_ROOT = new float[6];
    /** Accumulated layer lean: (pitch, roll). */
    private static final float[] LEAN = new float[2];

    /** Sums each layer clip's root channel into {@link #LAYER_ROOT}. */
    private static final PoseSink ROOT_SINK = (id, time, weight) -> {
        PlayerAnimation clip = weight > 0.001f ? AnimationLoader.INSTANCE.get(id) : null;
        if (clip != null && clip.root != null) {
            clip.root.sample(time, ROT, POS);
            // Weight is capped at 1, the same as for layer body poses.
            float w = Math.min(1f, weight);
            for (int i = 0; i < 3; i++) {
                LAYER_ROOT[i] += ROT[i] * w;
                LAYER_ROOT[3 + i] += POS[i] * w;
            }
        }
    };

    /** Applies the active clip's first-person channel for {@code arm}, mirrored for the left arm. */
    public static void applyFirstPerson(PoseStack poseStack, Player player, HumanoidArm arm, float partialTick) {
        if (!CoreClientConfig.FIRST_PERSON_ANIMATIONS.get()) return;
        float age = player.tickCount + partialTick;
        Active active = activeFor(player, age);
        PlayerAnimation humanoid = active == null ? null : active.humanoid();
        if (humanoid == null) return;
        PlayerAnimation.Channel channel = arm == HumanoidArm.RIGHT ? humanoid.fpRight : humanoid.fpLeft;
        if (channel == null) return;
        float w = active.weight(age);
        channel.sample(active.time(age), ROT, POS);
        // The left arm mirrors x translation, yaw and roll. Pitch is shared.
        float side = arm == HumanoidArm.RIGHT ? 1f : -1f;
        poseStack.translate(side * POS[0] * w, POS[1] * w, -POS[2] * w);
        poseStack.mulPose(Axis.XP.rotation(ROT[0] * w));
        poseStack.mulPose(Axis.YP.rotation(side * ROT[1] * w));
        poseStack.mulPose(Axis.ZP.rotation(side * ROT[2] * w));
    }

    /** Whether the played clip wants both arms shown in first person. */
    public static boolean wantsBothArmsFirstPerson(Player player, float partialTick) {
        if (!CoreClientConfig.FIRST_PERSON_ANIMATIONS.get()) return false;
        float age = player.tickCount + partialTick;
        // This reads ACTIVE directly, so implicit eat and item-use clips never request both arms.
        Active active = ACTIVE.get(player.getId());
        // Both arms only show once the clip is well past its fade-in.
        return active != null && active.humanoid() != null && active.humanoid().bothArmsFirstPerson
                && active.weight(age) > 0.05f;
    }

    private AnimationController() {
    }
}
