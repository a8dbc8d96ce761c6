package com.dravozo.fruits.uo_uo_seiryu.client.render;

import com.dravozo.DravoZo;
import com.dravozo.client.animation.AnimationClip;
import com.dravozo.client.animation.AnimationController;
import com.dravozo.client.haki.CoatGeometry;
import com.dravozo.client.haki.HakiClientState;
import com.dravozo.client.haki.HakiCoatRenderer;
import com.dravozo.client.haki.HakiCoatable;
import com.dravozo.client.haki.HakiRenderTypes;
import com.dravozo.client.model.geo.GeoAnimation;
import com.dravozo.client.model.geo.GeoModel;
import com.dravozo.client.model.geo.GeoPose;
import com.dravozo.client.model.geo.GeoRenderer;
import com.dravozo.client.model.geo.GeoResources;
import com.dravozo.client.render.FormRenderers;
import com.dravozo.client.vfx.render.DissolveRenderType;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.haki.HakiFormParts;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThundercladVeilAbility;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.TransformCinematic;
import com.dravozo.fruits.uo_uo_seiryu.client.vfx.VeilAuraCinematic;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the Seiryu hybrid form as a Geo model: layered locomotion clips,
 * the {@link AnimationController}'s current clip (crossfaded), head tracking,
 * attack and hurt overlays, and spring-driven tail, whiskers, hair and beard.
 * Also draws the transform dissolve, the emissive eyes, the veil sheen, the
 * Haki coat, held items, the after-image trail and the first-person arm, and
 * records bone anchors for the fruit's abilities.
 *
 * <p>All clips and bone indices are cached behind the
 * {@link GeoResources#MODELS} generation counter and rebuilt together when it
 * changes ({@link #ensureModel()}); missing clips are skipped silently.
 */
public final class HybridRenderer implements FormRenderers.FormRenderer, HakiCoatable {
	@Override
	public int coatSupport() {
		return HakiFormParts.support(UoUoSeiryu.ID, "hybrid");
	}
	public static final ResourceLocation MODEL = UoUoSeiryu.id("hybrid");
	private static final ResourceLocation TEXTURE = DravoZo.id("textures/entity/uo_uo_seiryu/hybrid.png");
	private static final ResourceLocation EMISSIVE = DravoZo.id("textures/entity/uo_uo_seiryu/hybrid_emissive.png");
	private static final String CLIP_PREFIX = "uo_uo_seiryu/hybrid/";

	/** Model units to blocks. */
	private static final float MODEL_SCALE = 0.0525f;

	/** Blocks per gait cycle at walk/run. */
	private static final float WALK_STRIDE = 16f;
	private static final float RUN_STRIDE = 13f;

	/** First-person arm scale relative to the 1/16 model unit. */
	private static final float FIRST_PERSON_SCALE = 0.85f;

	private static final float DEG = Mth.DEG_TO_RAD;

	/** Per-player spring/smoothing state; velocity fields are meaningful within one contiguous run. */
	private static final class State {
		/**
		 * NaN marks a state never updated, which update treats as a discontinuity and reseeds.
		 */
		float lastAge = Float.NaN;
		float lastBodyYaw;
		/**
		 * In the player's own tickCount, which prune compares against.
		 */
		int lastSeen;
		/** Smoothed body-turn rate, degrees per tick (the yaw spring's target). */
		float turn;
		/** Tail spring: counter-rotation yaw, lift pitch, and speed drag (each with velocity). */
		float tailYaw, tailYawV, tailLift, tailLiftV, drag, dragV;
		/** Blended air/sprint/crouch/glide strength 0..1, eased toward the raw predicates. */
		float air, sprint, crouch, glide;
	}

	private final Int2ObjectMap<State> states = new Int2ObjectOpenHashMap<>();
	/**
	 * One instance reused for every player; each current() call refills it.
	 */
	private final AnimationController.ClipState clipState = new AnimationController.ClipState();
	/** Cache of controller clip ids to hybrid clips (null when the hybrid has no such clip). */
	private final Map<ResourceLocation, GeoAnimation> mapped = new HashMap<>();

	/** Generation the handles below were resolved against; {@code -1} forces the first resolve. */
	private int generation = -1;
	@Nullable private GeoModel model;
	private GeoRenderer geo;
	/**
	 * The first-person arm uses its own pose so it never disturbs the third-person pose the ghosts
	 * redraw.
	 */
	private GeoPose pose, fpPose;
	private GeoAnimation idle, walk, run, crouch, fall, glide, swim, sit, death;
	/**
	 * A negative index means the bone is absent; the uses guarded with >= 0 rely on that.
	 */
	private int head, neck, body, jaw,
			rightArm, leftArm, rightForearm, leftForearm, rightHand, leftHand,
			rightItem, leftItem, rightLeg, leftLeg, crown;
	/**
	 * Filled in model bone order; secondary and tailTip treat the first tail bone as the root and
	 * the last as the tip.
	 */
	private int[] tail, whiskers, hair, beard;

	/**
	 * One shared vector; each anchor reads its coordinates before the next call overwrites it.
	 */
	private final Vector3f scratch = new Vector3f();

	/**
	 * (Re)builds every cached handle against the models registry when its
	 * generation changed. Clips the model lacks resolve to null, and null clips
	 * are skipped everywhere below.
	 */
	private boolean ensureModel() {
		int gen = GeoResources.MODELS.generation();
		// A missing model keeps returning false without logging again until the generation
		// changes.
		if (gen == generation) return model != null;
		generation = gen;
		mapped.clear();
		// Bone lists may differ after a reload, so spring state is dropped.
		states.clear(); // spring state reseeds on the next frame
		model = GeoResources.model(MODEL);
		if (model == null) {
			DravoZo.LOGGER.error("Seiryu hybrid model {} is missing, drawing the vanilla player", MODEL);
			return false;
		}
		geo = new GeoRenderer(model);
		pose = new GeoPose(model);
		fpPose = new GeoPose(model);
		idle = clip("idle");
		walk = clip("walk");
		run = clip("run");
		crouch = clip("crouch");
		fall = clip("fall");
		glide = clip("glide");
		swim = clip("swim");
		sit = clip("sit");
		death = clip("death");
		head = model.bone("head");
		neck = model.bone("neck");
		body = model.bone("body");
		jaw = model.bone("jaw");
		rightArm = model.bone("right_arm");
		leftArm = model.bone("left_arm");
		rightForearm = model.bone("right_forearm");
		leftForearm = model.bone("left_forearm");
		rightHand = model.bone("right_hand");
		leftHand = model.bone("left_hand");
		rightItem = model.bone("right_item");
		leftItem = model.bone("left_item");
		rightLeg = model.bone("right_leg");
		leftLeg = model.bone("left_leg");
		crown = model.bone("crown");
		tail = bonesWithPrefix("tail_");
		whiskers = bonesWithPrefix("whisker_");
		hair = bonesWithPrefix("hair_");
		beard = bonesWithPrefix("beard_");
		return true;
	}

	@Nullable
	private static GeoAnimation clip(String name) {
		return GeoResources.animation(UoUoSeiryu.id("hybrid/" + name));
	}

	private int[] bonesWithPrefix(String prefix) {
		IntArrayList out = new IntArrayList();
		for (GeoModel.Bone bone : model.bones)
			if (bone.name.startsWith(prefix)) out.add(bone.index);
		return out.toIntArray();
	}

	@Nullable
	private GeoAnimation resolve(@Nullable ResourceLocation id, @Nullable AnimationClip clip) {
		// A clip already under the hybrid prefix is used as is; any other id maps by its last path
		// segment, so "foo/bar/attack" looks up the hybrid's "attack" clip.
		if (clip instanceof GeoAnimation geoClip && geoClip.id.getPath().startsWith(CLIP_PREFIX)) return geoClip;
		if (id == null) return null;
		GeoAnimation result = mapped.get(id);
		// Misses are cached as null too, and containsKey tells a cached null from an unseen id, so
		// a clip the hybrid lacks is looked up once per generation.
		if (result == null && !mapped.containsKey(id)) {
			String path = id.getPath();
			result = clip(path.substring(path.lastIndexOf('/') + 1));
			mapped.put(id, result);
		}
		return result;
	}

	@Override
	public boolean render(AbstractClientPlayer player, FruitForm form,
						  float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		if (player.isSpectator() || !ensureModel()) return false;
		float age = player.tickCount + partialTick;
		float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
		float headYaw = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
		float netHeadYaw = Mth.wrapDegrees(headYaw - bodyYaw);
		float headPitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());

		State st = states.computeIfAbsent(player.getId(), id -> new State());
		update(st, player, age, bodyYaw);

		// Anchors are recorded only when the base transform is translation-only
		// (camera space); the translation is subtracted from each anchor.
		Matrix4f m = poseStack.last().pose();
		// The tolerance is 0.001 on each diagonal entry; any scale or rotation in the base
		// transform skips anchors for that frame.
		boolean world = Math.abs(m.m00() - 1) < 0.001f && Math.abs(m.m11() - 1) < 0.001f
				&& Math.abs(m.m22() - 1) < 0.001f;
		// Read before pushPose, so each anchor is an offset from the player's render origin.
		float ex = m.m30(), ey = m.m31(), ez = m.m32();

		poseStack.pushPose();
		// When a death clip exists it replaces the vanilla death roll.
		boolean deathClip = death != null;
		// With a death clip the vanilla roll is skipped so the clip is not doubled with it.
		setupRotations(player, poseStack, bodyYaw, partialTick, deathClip);
		poseStack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
		// Clips add and blend onto the pose, so it is cleared each frame first.
		pose.reset();
		animate(player, st, age, partialTick, netHeadYaw, headPitch);
		// Computes the bone matrices that render, recordAnchors, renderHeld and bonePoint read, so
		// it must run after animate and before any of them.
		geo.pose(poseStack.last(), pose);

		// Same visibility rules as the vanilla renderer: invisible players are
		// drawn translucent (alpha 0x26) only if the viewer may see them.
		Minecraft mc = Minecraft.getInstance();
		boolean visible = !player.isInvisible();
		boolean translucent = !visible && !player.isInvisibleTo(mc.player);
		if (visible || translucent) {
			int overlay = LivingEntityRenderer.getOverlayCoords(player, 0.0f);
			RenderType type = translucent ? RenderType.itemEntityTranslucentCull(TEXTURE)
					: RenderType.entityCutoutNoCull(TEXTURE);
			// While transforming, the dissolve replaces the body draw itself.
			// Skipped for invisible players.
			float reveal = visible ? TransformCinematic.reveal(player, partialTick) : 1f;
			// Below 0.999 the dissolve replaces the normal body draw; invisible players use 1 and
			// so never dissolve.
			RenderType dissolve = reveal < 0.999f ? DissolveRenderType.of(TEXTURE) : null;
			if (dissolve != null) {
				geo.render(buffers.getBuffer(dissolve), pose, packedLight, overlay, DissolveRenderType.colour(reveal));
			} else {
				// -1 is opaque white; 0x26 alpha is 38 of 255, about 15%.
				geo.render(buffers.getBuffer(type), pose, packedLight, overlay,
						translucent ? 0x26FFFFFF : -1);
			}
			// Emissive eye glow on the head bone, once the dissolve is mostly revealed.
			if (visible && head >= 0 && !pose.hidden[head] && reveal > 0.7f) {
				geo.renderBone(buffers.getBuffer(RenderType.eyes(EMISSIVE)), model.bones[head],
						packedLight, OverlayTexture.NO_OVERLAY, -1);
			}
			// Thunderclad veil sheen: a second, full-bright pass of the same mesh
			// with a scrolling energySwirl texture, brightness from the veil cinematic.
			float sheen = visible && com.dravozo.core.form.FormFlags.has(player, ThundercladVeilAbility.FLAG)
					? VeilAuraCinematic.sheen(player, partialTick) : 0f;
			if (sheen > 0.01f) {
				// Sheen 0.5 gives c 127, a grey 0xFF7F7F7F tint; values above 1 clamp to white.
				int c = (int) (Math.min(1f, sheen) * 255);
				// The u offset scrolls at 0.011 per tick and v at 0.73 of that rate, both wrapped
				// to 0..1.
				float scroll = age * 0.011f;
				geo.render(buffers.getBuffer(RenderType.energySwirl(VfxSprites.VEIL_SHEEN,
								scroll % 1f, scroll * 0.73f % 1f)),
						pose, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFF000000 | c << 16 | c << 8 | c);
			}
			// Haki coat, skipped while blinked out.
			int coat = visible && !HakiClientState.blinkedOut(player) ? HakiClientState.shown(player) : 0;
			if (coat != 0) {
				CoatGeometry g = HakiCoatRenderer.begin();
				HakiCoatRenderer.geo(g, geo, pose, UoUoSeiryu.ID, "hybrid", coat, packedLight);
				HakiCoatRenderer.passes(buffers, g, HakiRenderTypes.COAT_TILE, HakiRenderTypes.OUTLINE_TILE,
						HakiClientState.progress(player, partialTick), packedLight, 0f, 0.035f);
			}
		}

		// Sits outside the visibility branch, so anchors are recorded for invisible players too.
		if (world) recordAnchors(player, ex, ey, ez);

		// Held items, parented to the item bones.
		if (visible) {
			renderHeld(player, player.getMainHandItem(), player.getMainArm(),
					poseStack, buffers, packedLight);
			renderHeld(player, player.getOffhandItem(), player.getMainArm().getOpposite(),
					poseStack, buffers, packedLight);
		}
		poseStack.popPose();

		// After-image trail from the recorded position history.
		HybridGhosts.Trail trail = HybridGhosts.get(player);
		// Drawn outside the pushed matrix, so each ghost sets up its own rotations from the entity
		// origin.
		if (trail != null && trail.count > 1 && visible) renderGhosts(player, trail, poseStack, buffers, partialTick);

		// Drawn here because this renderer replaces the vanilla one.
		FormRenderers.renderNameTag(player, partialTick, poseStack, buffers, packedLight);
		return true;
	}

	/**
	 * Draws the after-image trail: the current {@link #pose} re-drawn at each
	 * recorded history position with its recorded yaw, fading with age.
	 * Snapshots within 0.6 blocks of the player are skipped.
	 */
	private void renderGhosts(AbstractClientPlayer player, HybridGhosts.Trail trail,
							  PoseStack poseStack, MultiBufferSource buffers, float partialTick) {
		double lx = Mth.lerp(partialTick, player.xOld, player.getX());
		double ly = Mth.lerp(partialTick, player.yOld, player.getY());
		double lz = Mth.lerp(partialTick, player.zOld, player.getZ());
		VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(TEXTURE));
		// k starts at 1 to skip the newest entry, which is why the caller needs count > 1.
		for (int k = 1; k < trail.count; k++) {
			// The history wraps over five slots and floorMod keeps the index non-negative, e.g.
			// head 0 and k 1 give slot 4.
			int i = Math.floorMod(trail.head - k, 5);
			double dx = trail.x[i] - lx, dy = trail.y[i] - ly, dz = trail.z[i] - lz;
			// 0.36 is 0.6 squared, so the distance is compared without a square root.
			if (dx * dx + dy * dy + dz * dz < 0.36) continue; // overlaps the player itself
			// Fade falls 0.2 per step: k 1 gives 0.8 and k 4 gives 0.2.
			float fade = 1f - (float) k / 5;
			// Alpha scales the tint's own alpha byte, e.g. 192 at k 2 gives 115.
			int alpha = (int) ((trail.tint >>> 24) * fade);
			poseStack.pushPose();
			poseStack.translate(dx, dy, dz);
			setupRotations(player, poseStack, trail.yaw[i], partialTick, false);
			poseStack.scale(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
			// Re-posing for each ghost overwrites the bone matrices, so anchors and held items
			// must be done before this loop runs.
			geo.pose(poseStack.last(), pose);
			geo.render(vc, pose, 0xF000F0, OverlayTexture.NO_OVERLAY,
					alpha << 24 | trail.tint & 0x00FFFFFF);
			poseStack.popPose();
		}
	}

	/** Transforms a bone-local point through the bone's posed matrix. */
	private Vector3f bonePoint(int bone, float x, float y, float z, Vector3f out) {
		return geo.boneMatrix(bone).transformPosition(x, y, z, out);
	}

	/** Records the ability anchors: right hand, left hand, tail tip, crown, chest. */
	private void recordAnchors(AbstractClientPlayer player, float ex, float ey, float ez) {
		anchor(player, 0, wrist(rightForearm, rightHand, scratch), ex, ey, ez);
		anchor(player, 1, wrist(leftForearm, leftHand, scratch), ex, ey, ez);
		// tailTip reads the last two tail bones, so a tail needs at least two.
		if (tail.length > 1) anchor(player, 2, tailTip(scratch), ex, ey, ez);
		if (crown >= 0) {
			var b = model.bones[crown];
			anchor(player, 3, bonePoint(crown, b.pivotX, b.pivotY + 2.4f, b.pivotZ, scratch), ex, ey, ez);
		}
		if (body >= 0) anchor(player, 4, bonePoint(body, 0f, 24.5f, -3.8f, scratch), ex, ey, ez);
	}

	private static void anchor(AbstractClientPlayer player, int anchor, Vector3f p,
							   float ex, float ey, float ez) {
		HybridAnchors.record(player, anchor, p.x - ex, p.y - ey, p.z - ez);
	}

	/** Hand position: 80% of the way from the forearm pivot to the hand pivot. */
	private Vector3f wrist(int forearm, int hand, Vector3f out) {
		// Point at 80% from forearm pivot to hand pivot: forearm y 10 and hand y 0 give y 2.
		var f = model.bones[forearm];
		var h = model.bones[hand];
		return bonePoint(forearm,
				Mth.lerp(0.8f, f.pivotX, h.pivotX),
				Mth.lerp(0.8f, f.pivotY, h.pivotY),
				Mth.lerp(0.8f, f.pivotZ, h.pivotZ), out);
	}

	/** Tail tip: one segment length past the last tail bone's pivot. */
	private Vector3f tailTip(Vector3f out) {
		// The tip is extrapolated as last + (last - prev): prev z 10 and last z 14 give tip z 18.
		var last = model.bones[tail[tail.length - 1]];
		var prev = model.bones[tail[tail.length - 2]];
		return bonePoint(last.index,
				2 * last.pivotX - prev.pivotX, 2 * last.pivotY - prev.pivotY, 2 * last.pivotZ - prev.pivotZ, out);
	}

	/**
	 * Vanilla movement rotations: death roll, spin attack, sleeping, elytra
	 * glide and swimming.
	 */
	private static void setupRotations(AbstractClientPlayer player, PoseStack poseStack,
									   float bodyYaw, float partialTick, boolean deathClip) {
		boolean sleeping = player.hasPose(Pose.SLEEPING);
		float scale = player.getScale();

		if (sleeping) {
			Direction bed = player.getBedOrientation();
			if (bed != null) {
				float eye = player.getEyeHeight(Pose.STANDING) - 0.1f;
				poseStack.translate(-bed.getStepX() * eye, 0.0f, -bed.getStepZ() * eye);
			}
		}
		poseStack.scale(scale, scale, scale);
		// Sleeping skips body yaw; the bed orientation sets the yaw further down.
		if (!sleeping) poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - bodyYaw));

		if (player.deathTime > 0 && !deathClip) {
			// Vanilla death roll.
			float progress = Math.min(1f, Mth.sqrt((player.deathTime + partialTick - 1) / 20 * 1.6f));
			poseStack.mulPose(Axis.ZP.rotationDegrees(progress * 90));
		} else if (player.isAutoSpinAttack()) {
			poseStack.mulPose(Axis.XP.rotationDegrees(-90.0f - player.getXRot()));
			poseStack.mulPose(Axis.YP.rotationDegrees((player.tickCount + partialTick) * -75));
		} else if (sleeping) {
			Direction bed = player.getBedOrientation();
			// Without a bed direction the body yaw is used instead.
			float rot = bed != null ? switch (bed) {
				case SOUTH -> 90;
				case NORTH -> 270;
				case EAST -> 180;
				default -> 0;
			} : bodyYaw;
			poseStack.mulPose(Axis.YP.rotationDegrees(rot));
			poseStack.mulPose(Axis.ZP.rotationDegrees(90));
			poseStack.mulPose(Axis.YP.rotationDegrees(270));
		}

		float pitch = player.getViewXRot(partialTick);
		float swim = player.getSwimAmount(partialTick);

		if (player.isFallFlying()) {
			float ticks = player.getFallFlyingTicks() + partialTick;
			// Ramps quadratically over the first 10 ticks of gliding: 5 ticks give 0.25.
			float factor = Mth.clamp(ticks * ticks / 100, 0, 1);
			if (!player.isAutoSpinAttack())
				poseStack.mulPose(Axis.XP.rotationDegrees(factor * (-90 - pitch)));
			Vec3 view = player.getViewVector(partialTick);
			Vec3 motion = player.getDeltaMovementLerped(partialTick);
			double motionSq = motion.horizontalDistanceSqr();
			double viewSq = view.horizontalDistanceSqr();
			// Skipped when either horizontal length is zero, since the division would be by zero.
			if (motionSq > 0 && viewSq > 0) {
				// Clamped so rounding cannot push acos outside its domain; the sign of the cross
				// product picks the turn direction.
				double dot = (motion.x * view.x + motion.z * view.z) / Math.sqrt(motionSq * viewSq);
				double cross = motion.x * view.z - motion.z * view.x;
				poseStack.mulPose(Axis.YP.rotation((float) (Math.signum(cross) * Math.acos(Mth.clamp(dot, -1, 1)))));
			}
		} else if (swim > 0) {
			boolean inFluid = player.isInWater() || player.isInLava();
			poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(swim, 0, inFluid ? -90 - player.getXRot() : -90)));
			if (player.isVisuallySwimming()) poseStack.translate(0, -1, 0.3f);
		}
	}

	// ------------------------------------------------------------------------
	// State: springs + smoothed predicates
	// ------------------------------------------------------------------------

	private static void update(State st, AbstractClientPlayer player, float age, float bodyYaw) {
		// Set before the early returns, so prune counts reseed frames as seen.
		st.lastSeen = player.tickCount;
		float dt = age - st.lastAge;
		// Discontinuities (first frame, time going backwards, long gaps) reseed
		// the reference values instead of integrating across the gap.
		if (Float.isNaN(st.lastAge) || dt < 0 || dt > 10) {
			st.lastAge = age;
			st.lastBodyYaw = bodyYaw;
			return;
		}
		if (dt == 0) return; // same frame rendered twice
		st.lastAge = age;

		// wrapDegrees keeps a turn across ±180 short: 179 to -179 is +2, not -358. Result is
		// degrees per tick.
		float turn = Mth.wrapDegrees(bodyYaw - st.lastBodyYaw) / dt;
		st.lastBodyYaw = bodyYaw;
		// At dt 1 the smoothed rate moves 35% of the way per tick; the factor is capped at 1 so a
		// large dt cannot overshoot.
		st.turn += (turn - st.turn) * Math.min(1f, 0.35f * dt);

		// Ease the blend weights toward the raw predicates.
		float k = Math.min(1f, 0.25f * dt);
		boolean air = !player.onGround() && !player.isInWater() && !player.isPassenger()
				&& !player.getAbilities().flying;
		st.air += ((air ? 1f : 0f) - st.air) * k;
		st.sprint += ((player.isSprinting() ? 1f : 0f) - st.sprint) * k;
		st.crouch += ((player.isCrouching() ? 1f : 0f) - st.crouch) * Math.min(1f, 0.45f * dt);
		st.glide += ((FormFlags.has(player, 2) && air ? 1f : 0f) - st.glide) * Math.min(1f, 0.2f * dt);

		// Three springs: tail yaw from the turn rate, tail lift and drag from velocity.
		Vec3 motion = player.getDeltaMovement();
		float speed = (float) motion.horizontalDistance();
		float vy = (float) motion.y;
		// A 10 degrees per tick turn targets -24 degrees; the target is capped at ±45.
		spring(st, 0, -Mth.clamp(st.turn * 2.4f, -45, 45), dt); // counter-rotates against the turn
		// Running at 0.2 blocks per tick on flat ground targets a lift of 11 degrees, within
		// -20..30.
		spring(st, 1, Mth.clamp(speed * 55 - vy * 20, -20, 30), dt);
		// Falling adds more drag than rising: speed 0.3 gives 36, plus 30 for vy -0.5, clamped to
		// 60.
		spring(st, 2, Mth.clamp(speed * 120 + Math.max(0, vy) * 40 - Math.min(0, vy) * 60, 0, 60), dt);
	}

	/** Damped springs, integrated in two half-steps per frame. */
	private static void spring(State st, int which, float target, float dt) {
		final float stiffness = 0.22f, damping = 0.42f;
		// Each half-step updates velocity before position, so the new velocity moves the position.
		for (int i = 0; i < 2; i++) {
			float half = dt * 0.5f;
			switch (which) {
				case 0 -> {
					st.tailYawV += (stiffness * (target - st.tailYaw) - damping * st.tailYawV) * half;
					st.tailYaw += st.tailYawV * half;
				}
				case 1 -> {
					st.tailLiftV += (stiffness * (target - st.tailLift) - damping * st.tailLiftV) * half;
					st.tailLift += st.tailLiftV * half;
				}
				// Any index other than 0 or 1 drives the drag spring.
				default -> {
					st.dragV += (stiffness * (target - st.drag) - damping * st.dragV) * half;
					st.drag += st.dragV * half;
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Animation composition
	// ------------------------------------------------------------------------

	private void animate(AbstractClientPlayer player, State st, float age,
						 float partialTick, float netHeadYaw, float headPitch) {
		GeoModel geoModel = model;
		boolean riding = player.isPassenger();
		// Speed is zeroed while riding or dead, so locomotion falls back to idle.
		float speed = riding || !player.isAlive() ? 0f : Math.min(1f, player.walkAnimation.speed(partialTick));
		float position = player.walkAnimation.position(partialTick);
		// Moving reaches full weight at walk speed 0.625.
		float moving = Mth.clamp(speed * 1.6f, 0, 1);
		float ground = 1 - Math.max(st.air, st.glide);

		// Walk and run are phased by the walk-animation position, one cycle per stride.
		if (idle != null) idle.add(geoModel, pose, loopTime(idle, age), 1 - moving);
		// One clip cycle per stride: position 24 over a 16-block stride gives frac 0.5, half the
		// clip.
		if (walk != null) walk.add(geoModel, pose, walk.length() * frac(position / WALK_STRIDE), moving * (1 - st.sprint));
		if (run != null) run.add(geoModel, pose, run.length() * frac(position / RUN_STRIDE), moving * st.sprint);
		if (crouch != null && st.crouch > 0.01f) crouch.add(geoModel, pose, loopTime(crouch, age), st.crouch);
		// Fall fades out as glide takes over.
		if (fall != null && st.air > 0.01f) fall.blend(geoModel, pose, loopTime(fall, age), st.air * (1 - st.glide));
		if (glide != null && st.glide > 0.01f) glide.blend(geoModel, pose, loopTime(glide, age), st.glide);
		float swimAmount = player.getSwimAmount(partialTick);
		if (swim != null && swimAmount > 0.01f) swim.blend(geoModel, pose, loopTime(swim, age), swimAmount);
		if (sit != null && riding) sit.blend(geoModel, pose, 0, 1);

		// The controller's clip on top, crossfading from the previous one.
		// Applied before head tracking and overlays, so those write last.
		if (AnimationController.current(player, partialTick, clipState)) {
			GeoAnimation previous = resolve(clipState.previousId, clipState.previous);
			if (previous != null && clipState.previousWeight > 0.001f)
				previous.blend(geoModel, pose, clipState.previousTime, clipState.previousWeight);
			GeoAnimation current = resolve(clipState.id, clipState.clip);
			if (current != null) current.blend(geoModel, pose, clipState.time, clipState.weight);
		}

		// Head tracking split between neck (30%) and head (70%).
		float yaw = Mth.clamp(netHeadYaw, -75, 75) * DEG;
		float pitch = Mth.clamp(headPitch, -60, 60) * DEG;
		pose.addRotation(neck, -pitch * 0.3f, -yaw * 0.3f, 0);
		pose.addRotation(head, -pitch * 0.7f, -yaw * 0.7f, 0);

		attackSwing(player, partialTick, headPitch);

		if (player.hurtTime > 0 && player.deathTime == 0) {
			// Runs from 1 to 0 over a 10-tick hurt; the sine peaks mid-flinch at 0.12 rad, scaled
			// by ground so an airborne flinch fades out.
			float hurt = (player.hurtTime - partialTick) / 10;
			float flinch = Mth.sin(hurt * Mth.PI) * 0.12f * ground;
			pose.addRotation(body, flinch, 0, 0);
			pose.addRotation(head, flinch * 1.5f, 0, 0);
		}
		if (death != null && player.deathTime > 0) {
			// Clip time is the death timer in ticks, played once at full weight.
			death.blend(geoModel, pose, player.deathTime + partialTick, 1);
		}

		// Runs last so springs stack on top of every clip.
		secondary(st, age, ground);
	}

	/**
	 * Vanilla-style attack swing on the swinging arm, with a body twist toward
	 * the striking side.
	 */
	private void attackSwing(AbstractClientPlayer player, float partialTick, float headPitch) {
		float attack = player.getAttackAnim(partialTick);
		if (attack <= 0) return;
		HumanoidArm arm = player.swingingArm == InteractionHand.MAIN_HAND
				? player.getMainArm() : player.getMainArm().getOpposite();
		int armBone = arm == HumanoidArm.RIGHT ? rightArm : leftArm;
		float side = arm == HumanoidArm.LEFT ? -1 : 1;
		// Torque: the chest twists toward the striking side (~11°), counter-
		// rotated at the arm.
		float torque = Mth.sin(Mth.sqrt(attack) * Mth.TWO_PI) * 0.2f * side;
		pose.addRotation(body, 0, -torque, 0);
		// Ease-out ^4 arc: strike fast, recover slowly.
		float t = 1 - attack;
		// Ease-out: attack 0.5 already gives t 0.9375.
		t = 1 - t * t * t * t;
		float arc = Mth.sin(t * Mth.PI) * 1.2f + Mth.sin(attack * Mth.PI)
				* -(headPitch * DEG - 0.7f) * 0.75f;
		// The arm counter-twists at twice the body twist.
		pose.addRotation(armBone, arc, -torque * 2, Mth.sin(attack * Mth.PI) * -0.4f * 1);
	}

	/**
	 * Spring-driven secondary motion plus ambient sway. Composed additively
	 * after the clips, so an attacking or falling hybrid still trails its tail.
	 */
	private void secondary(State st, float age, float ground) {
		// Tail: counter-turn + lift across the chain, magnitude growing from
		// root to tip, travelling-wave sway added underneath.
		int n = tail.length;
		for (int i = 0; i < n; i++) {
			// Weight grows from 1/n at the root to 1 at the tip, e.g. 0.25 to 1 for four segments.
			float t = (i + 1f) / n;
			// The per-segment phase lag of 0.6 rad makes the sway travel from root toward tip.
			float wave = Mth.sin(age * 0.09f - i * 0.6f) * 5f * t;
			pose.addRotation(tail[i],
					(st.tailLift * 0.35f * t - (1 - ground) * 4f) * DEG,
					(st.tailYaw * 0.3f * t + wave) * DEG,
					Mth.sin(age * 0.07f - i * 0.5f) * 2f * t * DEG);
		}
		// Whiskers, hair and beard trail the drag spring.
		float drag = st.drag * DEG;
		for (int i = 0; i < whiskers.length; i++) {
			float flutter = Mth.sin(age * 0.11f + i * 0.9f) * 3f * DEG;
			pose.addRotation(whiskers[i], -drag * 0.35f + flutter, 0, flutter * 0.6f);
		}
		for (int i = 0; i < hair.length; i++) {
			float ripple = Mth.sin(age * 0.08f + i * 1.3f) * 2.5f * DEG;
			pose.addRotation(hair[i], -drag * 0.2f + ripple, 0, ripple);
		}
		for (int i = 0; i < beard.length; i++) {
			float wobble = Mth.sin(age * 0.10f + i * 1f) * 1.5f * DEG;
			pose.addRotation(beard[i], -drag * 0.15f + wobble, 0, 0);
		}
	}

	/** Looping clip time, wrapped by its own length. */
	private static float loopTime(GeoAnimation clip, float age) {
		// A non-positive length returns 0 so % never runs with a zero divisor.
		return clip.length() <= 0 ? 0 : age % clip.length();
	}

	private static float frac(float v) {
		// Unlike a cast, this wraps negatives: -0.25 gives 0.75.
		return v - Mth.floor(v);
	}

	// ------------------------------------------------------------------------
	// Held items
	// ------------------------------------------------------------------------

	/**
	 * Draws the held stack at the arm's item bone, using the bone's posed
	 * matrix, scaled back to blocks and turned into the third-person hand
	 * orientation.
	 */
	private void renderHeld(AbstractClientPlayer player, ItemStack stack, HumanoidArm arm,
							PoseStack poseStack, MultiBufferSource buffers, int light) {
		int bone = arm == HumanoidArm.RIGHT ? rightItem : leftItem;
		// An empty stack, a missing item bone or a hidden bone skips the item.
		if (stack.isEmpty() || bone < 0 || pose.hidden[bone]) return;
		GeoModel.Bone b = model.bones[bone];
		boolean left = arm == HumanoidArm.LEFT;
		poseStack.pushPose();
		// The stack top is replaced by the item bone's posed matrix and normal, so the item
		// follows that bone.
		poseStack.last().pose().set(geo.boneMatrix(bone));
		poseStack.last().normal().set(geo.boneNormal(bone));
		poseStack.translate(b.pivotX, b.pivotY, b.pivotZ);
		poseStack.scale(16, 16, 16);
		poseStack.mulPose(Axis.ZP.rotationDegrees(180));
		poseStack.mulPose(Axis.XP.rotationDegrees(-90));
		poseStack.mulPose(Axis.YP.rotationDegrees(180));
		// Small offset along the grip.
		poseStack.translate(0, 0.12, 0);
		Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
				player, stack, left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
						: ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
				left, poseStack, buffers, light);
		poseStack.popPose();
	}

	@Override
	public boolean renderArm(AbstractClientPlayer player, FruitForm form, HumanoidArm arm,
							 PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		if (!ensureModel()) return false;
		boolean right = arm == HumanoidArm.RIGHT;
		int upper = right ? rightArm : leftArm;
		int fore = right ? rightForearm : leftForearm;
		int hand = right ? rightHand : leftHand;
		// Any missing arm bone returns false without drawing.
		if (upper < 0 || fore < 0 || hand < 0) return false;
		var elbow = model.bones[fore];

		// Forearm and hand only, centred on the elbow pivot, with the authored
		// shoulder and elbow rotations undone.
		float side = right ? 1 : -1;
		poseStack.pushPose();
		poseStack.translate(-5 / 16f * side, 0.1875f, 0);
		poseStack.mulPose(Axis.ZP.rotationDegrees(180));
		// Equals FIRST_PERSON_SCALE / 16, about 0.053.
		float k = 0.85f / 16;
		poseStack.scale(k, k, k);
		// Moves the elbow pivot to the origin, so the forearm hangs from the shifted point.
		poseStack.translate(-elbow.pivotX, -elbow.pivotY, -elbow.pivotZ);

		fpPose.reset();
		var shoulder = model.bones[upper];
		// The authored rest rotations of shoulder and elbow are undone so the arm hangs straight.
		fpPose.addRotation(upper, -shoulder.rotX, -shoulder.rotY, -shoulder.rotZ);
		fpPose.addRotation(fore, -elbow.rotX, -elbow.rotY, -elbow.rotZ);
		geo.pose(poseStack.last(), fpPose);

		var vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
		geo.renderBone(vc, elbow, packedLight, OverlayTexture.NO_OVERLAY, -1);
		geo.renderBone(vc, model.bones[hand], packedLight, OverlayTexture.NO_OVERLAY, -1);
		poseStack.popPose();
		return true;
	}

	public void clear() {
		states.clear();
		HybridAnchors.clear();
		HybridGhosts.clear();
	}

	/** Drops anchors and spring state for entities that left the level or have not been drawn for 200 ticks. */
	public void prune(ClientLevel level) {
		HybridAnchors.prune(level);
		states.int2ObjectEntrySet().removeIf(entry -> {
			Entity e = level.getEntity(entry.getIntKey());
			return e == null || e.tickCount - entry.getValue().lastSeen > 200;
		});
	}
}
