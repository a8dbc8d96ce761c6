/*
 * Draws the coat over normal rendering for player models, first-person arms, held items and
 * bone-based models. Each pass collects vertices into one shared CoatGeometry from begin(). passes
 * or rim then emits them into coat render types: a tinted shell, a sheen once progress reaches
 * 0.99 unless quality is LOW, and a full-bright rim. Mask bits pick parts: 1 and 2 are the right
 * and left fists, 4 and 8 the arms, 16 and 32 the legs, 64 the body, 128 the head, and 0x100 the
 * main-hand item. When HakiSkinCoat gives a texture, the model itself is redrawn with it, and the
 * collected parts get only the rim.
 */
package com.dravozo.client.haki;

import com.dravozo.client.model.geo.GeoModel;
import com.dravozo.client.model.geo.GeoPose;
import com.dravozo.client.model.geo.GeoRenderer;
import com.dravozo.core.haki.HakiFormParts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Shared Haki coat passes for humanoid models, Geckolib bones and held items.
 */
public final class HakiCoatRenderer {
	public static final float SHELL = 0f;
	public static final float OUTLINE = .025f;
	private static final float ITEM_RIM = .5f;
	private static final int WHITE = 0xF2F2F2;
	/**
	 * This single collector is reused, because begin() resets it. Each caller must finish emitting
	 * before the next begin() call, or its vertices are lost.
	 */
	private static final CoatGeometry GEOMETRY = new CoatGeometry();
	// Bone indices per model, cached by model identity and mask.
	private static final Map<GeoModel, Int2ObjectOpenHashMap<int[]>> BONES = new IdentityHashMap<>();

	public static CoatGeometry begin() {
		GEOMETRY.reset();
		return GEOMETRY;
	}

	public static HakiClientConfig.Quality quality() {
		return HakiClientConfig.QUALITY.get();
	}

	/**
	 * Maps progress to the alpha byte of an ARGB color, with a floor of 0.1 so that a coat that is
	 * just starting stays visible. For example, 0.5 gives 127 << 24 and 0.05 is clamped to give 25
	 * << 24.
	 */
	private static int alpha(float progress) {
		return (int) (Mth.clamp(progress, 0.1F, 1.0F) * 255.0F) << 24;
	}

	public static void passes(MultiBufferSource buffers, CoatGeometry geometry, ResourceLocation shell,
			@Nullable ResourceLocation outline, float progress, int light, float shellInflate, float outlineInflate) {
		// Nothing is drawn for empty geometry or zero progress, so callers may pass a collection
		// whose parts were all skipped.
		if (geometry.isEmpty() || progress <= 0f) return;
		int alpha = alpha(progress);
		// Tinted shell, a sheen pass once fully grown (not on LOW quality), then the rim.
		geometry.emit(buffers.getBuffer(HakiRenderTypes.shell(shell)), shellInflate, false,
				alpha | 0xFFFFFF, light, OverlayTexture.NO_OVERLAY, false);
		if (quality() != HakiClientConfig.Quality.LOW && progress >= .99f) {
			geometry.emit(buffers.getBuffer(HakiRenderTypes.sheen()), shellInflate, false,
					0xFFFFFFFF, light, OverlayTexture.NO_OVERLAY, false);
		}
		if (outline != null) rim(buffers, geometry, outline, alpha, outlineInflate);
	}

	private static void rim(MultiBufferSource buffers, CoatGeometry geometry, ResourceLocation outline, int alpha,
			float inflate) {
		// The rim always uses full-bright light 0xF000F0 and a near-white color that carries the
		// caller's alpha, whatever the scene lighting.
		if (!geometry.isEmpty())
			geometry.emit(buffers.getBuffer(HakiRenderTypes.outline(outline, true)), inflate, true,
					alpha | WHITE, 0xF000F0, OverlayTexture.NO_OVERLAY, true);
	}

	public static void humanoid(AbstractClientPlayer player, HumanoidModel<?> model, int mask, int contact,
			float progress, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
		if (mask != 0 && progress > 0f) {
			// A null result sends the collected parts through the plain COAT_FULL and COAT_FIST
			// passes below.
			ResourceLocation coatTexture = HakiSkinCoat.texture(player, mask);
			int alpha = alpha(progress);
			// Skin-based coat texture, when available, is drawn over the whole model.
			if (coatTexture != null) {
				model.renderToBuffer(pose, buffers.getBuffer(HakiRenderTypes.shell(coatTexture)),
						light, overlay, alpha | 0xFFFFFF);
				if (quality() != HakiClientConfig.Quality.LOW && progress >= .99f)
					model.renderToBuffer(pose, buffers.getBuffer(HakiRenderTypes.sheen()),
							light, overlay, 0xFFFFFFFF);
			}
			// Coated body parts.
			CoatGeometry g = begin();
			// Each part is added only when its bit is set and the part is visible, so a hidden or
			// unmasked part gets neither shell nor rim.
			part(g, model.head, mask, 128, pose, light);
			part(g, model.body, mask, 64, pose, light);
			part(g, model.rightArm, mask, 4, pose, light);
			part(g, model.leftArm, mask, 8, pose, light);
			part(g, model.rightLeg, mask, 16, pose, light);
			part(g, model.leftLeg, mask, 32, pose, light);
			// With a skin texture, the shell has already been drawn over the whole model, so these
			// parts only add the rim.
			if (coatTexture == null)
				passes(buffers, g, HakiRenderTypes.COAT_FULL, HakiRenderTypes.OUTLINE_FULL,
						progress, light, SHELL, OUTLINE);
			else
				rim(buffers, g, HakiRenderTypes.OUTLINE_FULL, alpha, OUTLINE);
			// Fists coated without their whole arm.
			g = begin();
			// A fist bit adds the whole arm mesh, drawn with the fist textures, but only when the
			// arm bit is clear, so a coated arm is never drawn twice.
			fist(g, model.rightArm, mask, 4, 1, pose, light);
			fist(g, model.leftArm, mask, 8, 2, pose, light);
			if (coatTexture == null)
				passes(buffers, g, HakiRenderTypes.COAT_FIST, HakiRenderTypes.OUTLINE_FIST,
						progress, light, SHELL, OUTLINE);
			else
				rim(buffers, g, HakiRenderTypes.OUTLINE_FIST, alpha, OUTLINE);
		}
		// Contact rims use their own mask and are drawn even with no coat, opaque because their
		// alpha is 0xFF000000.
		if (contact != 0) {
			// Contact highlight: rim only, no fill.
			CoatGeometry g = begin();
			part(g, model.head, contact, 128, pose, light);
			part(g, model.body, contact, 64, pose, light);
			part(g, model.rightArm, contact, 4, pose, light);
			part(g, model.leftArm, contact, 8, pose, light);
			part(g, model.rightLeg, contact, 16, pose, light);
			part(g, model.leftLeg, contact, 32, pose, light);
			rim(buffers, g, HakiRenderTypes.OUTLINE_FULL, 0xFF000000, OUTLINE);
		}
	}

	private static void part(CoatGeometry g, ModelPart part, int mask, int bit, PoseStack pose, int light) {
		if ((mask & bit) != 0 && part.visible) part.render(pose, g, light, OverlayTexture.NO_OVERLAY);
	}

	private static void fist(CoatGeometry g, ModelPart arm, int mask, int armBit, int fistBit, PoseStack pose,
			int light) {
		if ((mask & armBit) == 0 && (mask & fistBit) != 0 && arm.visible)
			arm.render(pose, g, light, OverlayTexture.NO_OVERLAY);
	}

	public static void firstPersonArm(AbstractClientPlayer player, ModelPart arm, ModelPart sleeve, boolean right,
			PoseStack pose, MultiBufferSource buffers, int light) {
		int mask = HakiClientState.shown(player);
		// Mask and progress are read here from HakiClientState, and on a blink's off ticks no arm
		// coat is drawn at all.
		if (mask == 0 || HakiClientState.blinkedOut(player)) return;
		float progress = HakiClientState.progress(player, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
		// Bits 4 and 8 mark the whole right or left arm, and bits 1 and 2 only the fist. The
		// whole-arm bit takes precedence when the texture and outline are chosen.
		boolean whole = (mask & (right ? 4 : 8)) != 0;
		boolean hand = (mask & (right ? 1 : 2)) != 0;
		if ((!whole && !hand) || progress <= 0f) return;
		ResourceLocation outline = whole ? HakiRenderTypes.OUTLINE_FULL : HakiRenderTypes.OUTLINE_FIST;
		CoatGeometry g = begin();
		// The arm geometry is collected before the branch because both branches draw its rim; the
		// sleeve is never added to it.
		arm.render(pose, g, light, OverlayTexture.NO_OVERLAY);
		ResourceLocation coatTexture = HakiSkinCoat.texture(player, mask);
		if (coatTexture == null) {
			passes(buffers, g, whole ? HakiRenderTypes.COAT_FULL : HakiRenderTypes.COAT_FIST,
					outline, progress, light, SHELL, 0.02125f);
			return;
		}

		int alpha = alpha(progress);
		// The arm and its sleeve layer take the skin coat, as in third person.
		VertexConsumer skin = buffers.getBuffer(HakiRenderTypes.shell(coatTexture));
		arm.render(pose, skin, light, OverlayTexture.NO_OVERLAY, alpha | 0xFFFFFF);
		sleeve.render(pose, skin, light, OverlayTexture.NO_OVERLAY, alpha | 0xFFFFFF);
		if (quality() != HakiClientConfig.Quality.LOW && progress >= .99f) {
			VertexConsumer sheen = buffers.getBuffer(HakiRenderTypes.sheen());
			arm.render(pose, sheen, light, OverlayTexture.NO_OVERLAY);
			sleeve.render(pose, sheen, light, OverlayTexture.NO_OVERLAY);
		}
		rim(buffers, g, outline, alpha, 0.02125f);
	}

	public static boolean item(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean left,
			PoseStack pose, MultiBufferSource buffers, int light) {
		// Only a player's main-hand item is coated.
		if (!(entity instanceof Player player) || stack.isEmpty() || player.getMainHandItem() != stack) return false;
		if ((HakiClientState.shown(player) & 0x100) == 0
				|| HakiClientState.blinkedOut(player)) return false;
		float progress = HakiClientState.progress(player, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
		// Below half progress the method draws nothing and returns false, so the item stays
		// uncoated while the coat is growing.
		if (progress < .5f) return false;
		ItemRenderer items = Minecraft.getInstance().getItemRenderer();
		// The same seed goes to every renderStatic call and to getModel, so all the passes use the
		// same random seed.
		int seed = entity.getId() + context.ordinal();
		// Darkened item; glint passes are swallowed.
		items.renderStatic(entity, stack, context, left, pose,
				type -> glint(type) ? NONE : new Tinted(buffers.getBuffer(type)), entity.level(), light,
				OverlayTexture.NO_OVERLAY, seed);
		if (quality() != HakiClientConfig.Quality.LOW) {
			VertexConsumer sheen = buffers.getBuffer(HakiRenderTypes.itemSheen());
			// Every non-glint render type is routed into the one item-sheen buffer, with colors
			// left unchanged.
			items.renderStatic(entity, stack, context, left, pose,
					type -> glint(type) ? NONE : new Tinted(sheen, false),
					entity.level(), light, OverlayTexture.NO_OVERLAY, seed);
		}
		// Flat item models get a rim built from their own quads.
		BakedModel model = items.getModel(stack, entity.level(), entity, seed);
		// 3D and custom-rendered models get no rim. For flat ones, a third render captures the
		// quads into the geometry, and the rim is built with the model's particle sprite.
		if (!model.isGui3d() && !model.isCustomRenderer()) {
			CoatGeometry g = begin();
			items.renderStatic(entity, stack, context, left, pose, type -> glint(type) ? NONE : g,
					entity.level(), light, OverlayTexture.NO_OVERLAY, seed);
			TextureAtlasSprite sprite = model.getParticleIcon();
			g.emitSpriteRim(buffers.getBuffer(HakiRenderTypes.outline(HakiRenderTypes.OUTLINE_TILE, false)), sprite,
					ITEM_RIM, 0xFFF2F2F2, 0xF000F0, OverlayTexture.NO_OVERLAY);
		}
		// Returns true only after drawing the item itself; each false return has drawn nothing.
		return true;
	}

	private static boolean glint(RenderType type) {
		// Compares by identity against the glint types returned by RenderType's static getters.
		return type == RenderType.glint() || type == RenderType.glintTranslucent()
				|| type == RenderType.entityGlint() || type == RenderType.entityGlintDirect()
				|| type == RenderType.armorEntityGlint();
	}

	/**
	 * Discards every vertex, which is how the glint passes are dropped.
	 */
	private static final VertexConsumer NONE = new VertexConsumer() {
		@Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
		@Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
		@Override public VertexConsumer setUv(float u, float v) { return this; }
		@Override public VertexConsumer setUv1(int u, int v) { return this; }
		@Override public VertexConsumer setUv2(int u, int v) { return this; }
		@Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
	};

	/**
	 * Forwards every vertex call to inner. The one-argument constructor darkens colors, while the
	 * sheen pass passes dark false to leave them unchanged.
	 */
	private record Tinted(VertexConsumer inner, boolean dark) implements VertexConsumer {
		Tinted(VertexConsumer inner) { this(inner, true); }
		@Override public VertexConsumer addVertex(float x, float y, float z) { inner.addVertex(x, y, z); return this; }
		/**
		 * Uses integer scaling per channel, so white 255, 255, 255 becomes 44, 44, 56 and alpha
		 * passes through.
		 */
		@Override public VertexConsumer setColor(int r, int g, int b, int a) {
			// Darken towards a bluish near-black.
			if (dark) inner.setColor(r * 44 / 255, g * 44 / 255, b * 56 / 255, a);
			else inner.setColor(r, g, b, a);
			return this;
		}
		@Override public VertexConsumer setUv(float u, float v) { inner.setUv(u, v); return this; }
		@Override public VertexConsumer setUv1(int u, int v) { inner.setUv1(u, v); return this; }
		@Override public VertexConsumer setUv2(int u, int v) { inner.setUv2(u, v); return this; }
		@Override public VertexConsumer setNormal(float x, float y, float z) { inner.setNormal(x, y, z); return this; }
	}

	public static void geo(CoatGeometry g, GeoRenderer renderer, GeoPose pose, ResourceLocation fruit, String form,
			int mask, int light) {
		GeoModel model = renderer.model();
		// Adds each cached bone that the pose does not mark hidden to the caller's geometry, with
		// color -1. Calling begin() and the passes stays the caller's job.
		for (int bone : bones(model, fruit, form, mask))
			if (!pose.hidden[bone])
				renderer.renderBone(g, model.bones[bone], light, OverlayTexture.NO_OVERLAY, -1);
	}

	static int[] bones(GeoModel model, ResourceLocation fruit, String form, int mask) {
		// The first call for a model and mask resolves part names through HakiFormParts and stores
		// the bone indices. Later calls with that model and mask return the stored array.
		return BONES.computeIfAbsent(model, model_ -> new Int2ObjectOpenHashMap<>())
				.computeIfAbsent(mask, mask_ -> {
					List<String> names = HakiFormParts.parts(fruit, form, mask);
					// Names with no matching bone in the model come back negative and are dropped.
					return names.stream().mapToInt(model::bone).filter(i -> i >= 0).toArray();
				});
	}

	private HakiCoatRenderer() {
	}
}
