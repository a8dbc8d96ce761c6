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
import com.dravozo.core.body.BodyFrames;
import com.dravozo.core.body.SerpentBody;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.haki.HakiFormParts;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuClientConfig;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.FrustumIntersection;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Dragon form as a textured, lit, animated serpent tube with cloud parts
 * and a head.
 * <p>
 * Every tracked shell is drawn after the entities: the shell body, the cloud
 * parts, and the head. The player renderer itself only draws the name tag.
 */
public final class DragonRenderer implements FormRenderers.FormRenderer, HakiCoatable {
	@Override public int coatSupport() { return HakiFormParts.support(UoUoSeiryu.ID, "dragon"); }

	public static final ResourceLocation HEAD_MODEL = UoUoSeiryu.id("dragon_head");
	public static final ResourceLocation PARTS_MODEL = UoUoSeiryu.id("dragon_parts");

	private static final ResourceLocation BODY_TEXTURE =
			DravoZo.id("textures/entity/uo_uo_seiryu/dragon_body.png");
	private static final ResourceLocation HEAD_TEXTURE =
			DravoZo.id("textures/entity/uo_uo_seiryu/dragon_head.png");
	private static final ResourceLocation HEAD_EMISSIVE =
			DravoZo.id("textures/entity/uo_uo_seiryu/dragon_head_emissive.png");
	private static final ResourceLocation PARTS_TEXTURE =
			DravoZo.id("textures/entity/uo_uo_seiryu/dragon_parts.png");

	private static final String CLIP_PREFIX = "uo_uo_seiryu/dragon/";

	/** metres per blockbench unit on the head and parts — so a block is ~10.7 units. */
	private static final float HEAD_SCALE = 0.09375f;
	private static final float PART_SCALE = 0.08125f;

	/** metres of spine per texture tile, so the scales repeat rather than stretch. */
	private static final float TILE = 6.0f;
	/** the section a cross-section is ringed from: width and height, in radii. */
	private static final float WIDTH = 1.05f, HEIGHT = 0.95f;

	private static final List<SeiryuDragonEntity> SHELLS = new ArrayList<>();

	public static void track(SeiryuDragonEntity shell) {
		// Tracking is idempotent: a shell is never listed twice.
		if (!SHELLS.contains(shell)) SHELLS.add(shell);
	}

	public static void untrack(SeiryuDragonEntity shell) { SHELLS.remove(shell); }

	public static void clear() { SHELLS.clear(); }

	/**
	 * Debug multiplier for dragon geometry. Zero draws one normal dragon; every
	 * higher value draws that many additional offset copies so frustum/LOD
	 * behaviour can be checked.
	 */
	public static int debugCopies = 0;

	/** the live shell owned by this entity, or null. */
	public static @Nullable SeiryuDragonEntity shellOf(Entity owner) {
		for (int i = 0; i < SHELLS.size(); i++) {
			SeiryuDragonEntity shell = SHELLS.get(i);
			// Returns the first live shell whose owner id matches.
			if (shell.ownerId() == owner.getId() && !shell.isRemoved()) return shell;
		}
		return null;
	}

	/**
	 * Returns the tracked list itself, not a copy.
	 */
	public static List<SeiryuDragonEntity> shells() { return SHELLS; }

	/** the number of tracked shells. */
	public static int count() { return SHELLS.size(); }

	@Override
	public boolean render(AbstractClientPlayer player, FruitForm form, float partialTick,
						  PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		// the body is drawn in onRenderLevel; only the name tag is drawn here
		FormRenderers.renderNameTag(player, partialTick, poseStack, buffers, packedLight);
		return true;
	}

	@Override
	public boolean renderFirstPerson(AbstractClientPlayer player, FruitForm form, InteractionHand hand,
									 ItemStack stack, float partialTick, float swingProgress,
									 float equipProgress, PoseStack poseStack,
									 MultiBufferSource buffers, int packedLight) {
		// a dragon has no hand: swallow the vanilla first-person pass
		return true;
	}

	@Override
	public boolean renderArm(AbstractClientPlayer player, FruitForm form, HumanoidArm arm,
							 PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
		// ...and no arm either
		return true;
	}

	// ─── the geometry, built once per model generation ─────────────────────

	private int generation = -1;
	@Nullable private GeoRenderer head, parts;
	private GeoPose headPose, partsPose;
	/** bone indices, looked up once per model generation, not per frame. */
	private int tuft, legFront, legBack, tailTip;
	private final AnimationController.ClipState clipState
			= new AnimationController.ClipState();
	private int[] whiskers;

	private boolean ensureModels() {
		int gen = GeoResources.MODELS.generation();
		// Models are rebuilt only when the resource generation changes, for example after a
		// reload.
		if (gen != generation) {
			generation = gen;
			GeoModel headModel =
					GeoResources.model(HEAD_MODEL);
			GeoModel partsModel =
					GeoResources.model(PARTS_MODEL);
			head = headModel == null ? null : new GeoRenderer(headModel);
			headPose = headModel == null ? null : new GeoPose(headModel);
			parts = partsModel == null ? null : new GeoRenderer(partsModel);
			partsPose = partsModel == null ? null : new GeoPose(partsModel);
			if (headModel != null) {
				List<Integer> w = new ArrayList<>();
				for (GeoModel.Bone b : headModel.bones) {
					if (b.name.startsWith("whisker_")) w.add(b.index);
				}
				whiskers = w.stream().mapToInt(Integer::intValue).toArray();
			}
			if (partsModel != null) {
				tuft = partsModel.bone("tuft");
				legFront = partsModel.bone("leg_front");
				legBack = partsModel.bone("leg_back");
				tailTip = partsModel.bone("tail_tip");
			}
		}
		// Drawing needs both models; until both load, nothing is drawn.
		return head != null && parts != null;
	}

	// ─── after the entities ────────────────────────────────────────────────

	public void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || SHELLS.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !ensureModels()) return;

		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		Vec3 cam = event.getCamera().getPosition();
		// The frustum works in camera-relative space; visible() subtracts the camera from every
		// box to match.
		frustum.set(projection.set(event.getProjectionMatrix()).mul(event.getModelViewMatrix()));
		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

		for (int i = 0; i < SHELLS.size(); i++) {
			SeiryuDragonEntity shell = SHELLS.get(i);
			// Shells that are removed or in another level stay tracked but are not drawn.
			if (shell.isRemoved() || shell.level() != mc.level) continue;
			Player owner = shell.owner();
			SerpentBody body = shell.body();
			if (owner == null || body == null) continue;
			// A dragon is hidden exactly when its owner is invisible to this player.
			if (owner.isInvisibleTo(mc.player)) continue;
			drawDragon(mc, owner, body, partial, cam, poseStack, buffers);
			for (int k = 1; k <= debugCopies; k++) {
				// Each copy is drawn from a shifted camera, so it appears displaced by the
				// opposite offset. For k = 1 the shift is (-14, 8, 46); for k = 4 it is (-42, 22,
				// 46).
				Vec3 shifted = cam.subtract(k % 4 * 28 - 42, 8 + k / 4 * 14, 36 + k % 3 * 10);
				drawDragon(mc, owner, body, partial, shifted, poseStack, buffers);
			}
		}
		// One flush for every shell and copy drawn this pass.
		buffers.endBatch();
	}

	/** one dragon: the entity and every one of its copies share this routine. */
	private void drawDragon(Minecraft mc, Player owner, SerpentBody body, float partial,
							Vec3 cam, PoseStack poseStack, MultiBufferSource.BufferSource buffers) {
		double hx = Mth.lerp(partial, owner.xo, owner.getX());
		double hy = Mth.lerp(partial, owner.yo, owner.getY());
		double hz = Mth.lerp(partial, owner.zo, owner.getZ());

		double dist = Math.sqrt(cam.distanceToSqr(hx, hy, hz));
		int sections = sections(dist, body.length);
		body.sample(frames, sections, partial);
		int n = frames.count;

		// the whole serpent's box, once, before any of it is counted a pixel
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			minX = Math.min(minX, frames.x[i]); minY = Math.min(minY, frames.y[i]);
			minZ = Math.min(minZ, frames.z[i]); maxX = Math.max(maxX, frames.x[i]);
			maxY = Math.max(maxY, frames.y[i]); maxZ = Math.max(maxZ, frames.z[i]);
		}
		float pad = body.thickness * 2.5f;
		// Only the local player's own dragon counts as first person.
		boolean firstPerson = owner == mc.player && mc.options.getCameraType().isFirstPerson();

		// The dragon's HEAD is kept whenever an ordinary player would be — that
		// is where the owner is standing, however far the BODY has gone. The
		// rest of the serpent is culled as a whole AND then again per section.
		boolean headVisible = visible(cam, hx - 4, hy - 2, hz - 4, hx + 4, hy + 6, hz + 4);
		// The serpent's bounding box is padded by 2.5 thicknesses so the rings' radius is not
		// clipped off the edges.
		if (headVisible || visible(cam, minX - pad, minY - pad, minZ - pad, maxX + pad, maxY + pad, maxZ + pad)) {
			int overlay = LivingEntityRenderer.getOverlayCoords(owner, 0.0f);
			for (int i = 0; i < n; i++) {
				double r = frames.radius[i] * 1.6, clear = firstPerson ? 3.0 : frames.radius[i] + 2.5;
				// the inside of the serpent is the interior of a mesh: the
				// sections you are inside are not culled, they are not there
				boolean near = cam.distanceToSqr(frames.x[i], frames.y[i], frames.z[i]) < clear * clear;
				visible[i] = !near && visible(cam, frames.x[i] - r, frames.y[i] - r, frames.z[i] - r,
						frames.x[i] + r, frames.y[i] + r, frames.z[i] + r);
				blockPos.set(frames.x[i], frames.y[i], frames.z[i]);
				light[i] = LevelRenderer.getLightColor(mc.level, blockPos);
			}

			Matrix4f view = poseStack.last().pose();
			Matrix3f viewNormal = poseStack.last().normal();

			drawTube(buffers.getBuffer(RenderType.entityCutout(BODY_TEXTURE)), view, viewNormal, cam, overlay, 0, n);

			// Details are skipped beyond 160 m. Under 64 m the tufts are spaced twice as densely.
			if (dist < 160) drawDetails(buffers, poseStack, cam, body, overlay, dist < 64);

			// the coat is drawn only where the Haki client state shows it
			int coat = HakiClientState.blinkedOut(owner) ? 0 : HakiClientState.shown(owner);
			CoatGeometry coated = coat != 0 && dist < 160 ? HakiCoatRenderer.begin() : null;
			// In first person the head is skipped, so it cannot fill the screen.
			if (!firstPerson && headVisible) drawHead(owner, partial, hx, hy, hz, cam, body, poseStack, buffers, overlay, coated, coat);
			if (coated != null) drawCoat(coated, coat, owner, partial, poseStack, cam, body, buffers, overlay, dist);
		}
	}

	private boolean visible(Vec3 cam, double minX, double minY, double minZ,
							double maxX, double maxY, double maxZ) {
		return frustum.testAab((float) (minX - cam.x), (float) (minY - cam.y), (float) (minZ - cam.z),
				(float) (maxX - cam.x), (float) (maxY - cam.y), (float) (maxZ - cam.z));
	}

	private static int sections(double dist, float length) {
		// The cap at MAX_SECTIONS keeps the sample within the scratch arrays. Body length scales
		// the count up but never down: with MEDIUM (48) and a length of 120, 48 * 2 = 96; past 64
		// m that becomes 72, and past 128 m it becomes 48. The result never drops below 16.
		int base = Math.min(MAX_SECTIONS, Math.round(baseSections() * Math.max(1f, length / 60f)));
		return dist > 128 ? Math.max(16, base / 2) : dist > 64 ? Math.max(16, base * 3 / 4) : base;
	}

	/**
	 * DECORATION: the quality of the drawing, nothing more. `AUTO` reads the
	 * client's VFX quality tier.
	 */
	private static int baseSections() {
		return switch (SeiryuClientConfig.DRAGON_DETAIL.get()) {
			case LOW -> 32;
			case MEDIUM -> 48;
			case HIGH -> 64;
			case AUTO -> switch (CoreClientConfig.VFX_QUALITY.get()) {
				case LOW -> 32;
				case MEDIUM -> 48;
				case HIGH -> 64;
			};
		};
	}

	/** the visible serpent: slices from..to, each four quads around the ring. */
	private void drawTube(VertexConsumer vc, Matrix4f view, Matrix3f viewNormal, Vec3 cam,
						  int overlay, int from, int to) {
		int n = frames.count;
		BodyFrames f = frames;
		for (int i = Math.max(0, from); i + 1 < Math.min(n, to); i++) {
			// A slice is drawn if either end ring is visible, so a slice crossing the frustum edge
			// leaves no gap.
			if (!visible[i] && !visible[i + 1]) continue;
			float v0 = f.distance[i] / TILE, v1 = f.distance[i + 1] / TILE;
			// the top, the right side, the bottom, the left: four quads, and
			// four normals that agree with them, so it TURNS instead of
			// flat-shading into a ring of triangles
			face(vc, view, viewNormal, cam, i, 0, 1, 0, 0.25f, v0, v1, overlay, f.ux, f.uy, f.uz, 1);
			face(vc, view, viewNormal, cam, i, 1, 2, 0.25f, 0.5f, v0, v1, overlay, f.sx, f.sy, f.sz, 1);
			face(vc, view, viewNormal, cam, i, 2, 3, 0.5f, 0.75f, v0, v1, overlay, f.ux, f.uy, f.uz, -1);
			face(vc, view, viewNormal, cam, i, 3, 0, 0.75f, 1.0f, v0, v1, overlay, f.sx, f.sy, f.sz, -1);
		}
		// The cap closes the tail and only when the range reaches the last section. The full body
		// and the tail-only coat both get one.
		if (to >= n) cap(vc, view, viewNormal, cam, n - 1, overlay);
	}

	private void drawCoat(CoatGeometry g, int coat, Player owner, float partial,
						  PoseStack poseStack, Vec3 cam, SerpentBody body,
						  MultiBufferSource buffers, int overlay, double dist) {
		int n = frames.count;
		Matrix4f view = poseStack.last().pose(); Matrix3f viewNormal = poseStack.last().normal();
		boolean[] parts = coatParts(coat);
		if (parts[0]) drawTube(g, view, viewNormal, cam, overlay, 0, n);
		else if (parts[1]) drawTube(g, view, viewNormal, cam, overlay, n - Math.max(2, n / 5), n);
		if (parts[2]) legs(g, poseStack, cam, section(body.length * 0.16f), legFront, overlay);
		if (parts[3]) legs(g, poseStack, cam, section(body.length * 0.58f), legBack, overlay);
		int e = n - 1;
		if (parts[1] && (visible[e] || visible[Math.max(0, e - 1)])) { place(poseStack, cam, e, 0f, 0f, 1f, false); part(g, tailTip, light[e], overlay); }
		HakiCoatRenderer.passes(buffers, g, HakiRenderTypes.COAT_TILE,
				dist < 64 ? HakiRenderTypes.OUTLINE_TILE : null,
				HakiClientState.progress(owner, partial), light[Math.min(n - 1, n / 2)], 0f, 0.06f);
	}

	private final Int2ObjectOpenHashMap<boolean[]> coatParts =
			new Int2ObjectOpenHashMap<>();
	/**
	 * The flags are cached per coat mask, and the cache is never cleared. Index 0 is body, 1 is
	 * tail, 2 is leg_front, 3 is leg_back, and 4 is head or jaw.
	 */
	private boolean[] coatParts(int mask) {
		return coatParts.computeIfAbsent(mask, m -> {
			List<String> names = HakiFormParts.parts(UoUoSeiryu.ID, "dragon", m);
			return new boolean[]{names.contains("body"), names.contains("tail"),
					names.contains("leg_front"), names.contains("leg_back"), names.contains("head") || names.contains("jaw")};
		});
	}

	/** one quarter of the ring, corner `a` to corner `b`. */
	private void face(VertexConsumer vc, Matrix4f view, Matrix3f viewNormal, Vec3 cam,
					  int i, int a, int b, float u0, float u1, float v0, float v1, int overlay,
					  float[] nx, float[] ny, float[] nz, float sign) {
		// Vertices go i,a then i+1,a then i+1,b then i,b. This winding must match the normal sign
		// passed for each face.
		vertex(vc, view, viewNormal, cam, i, a, u0, v0, overlay, nx, ny, nz, sign);
		vertex(vc, view, viewNormal, cam, i + 1, a, u0, v1, overlay, nx, ny, nz, sign);
		vertex(vc, view, viewNormal, cam, i + 1, b, u1, v1, overlay, nx, ny, nz, sign);
		vertex(vc, view, viewNormal, cam, i, b, u1, v0, overlay, nx, ny, nz, sign);
	}

	private void vertex(VertexConsumer vc, Matrix4f view, Matrix3f viewNormal, Vec3 cam,
						int i, int corner, float u, float v, int overlay,
						float[] nx, float[] ny, float[] nz, float sign) {
		BodyFrames f = frames;
		// the ring: corners 0 and 1 sit up (+height), corners 1 and 2 sit on
		// +side (+width) — the serpent is wider than it is tall
		float w = f.radius[i] * WIDTH, h = f.radius[i] * HEIGHT;
		// Corner layout: 0 = (+up, -side), 1 = (+up, +side), 2 = (-up, +side), 3 = (-up, -side).
		// The faces in drawTube depend on this order.
		float su = corner == 0 || corner == 1 ? h : -h;
		float ss = corner == 1 || corner == 2 ? w : -w;
		float x = (float) (f.x[i] - cam.x) + f.ux[i] * su + f.sx[i] * ss;
		float y = (float) (f.y[i] - cam.y) + f.uy[i] * su + f.sy[i] * ss;
		float z = (float) (f.z[i] - cam.z) + f.uz[i] * su + f.sz[i] * ss;
		view.transformPosition(x, y, z, pos);
		viewNormal.transform(nx[i] * sign, ny[i] * sign, nz[i] * sign, nrm);
		// -1 is opaque white, so the texture colour passes through unchanged.
		vc.addVertex(pos.x, pos.y, pos.z, -1,
				u, v, overlay, light[i], nrm.x, nrm.y, nrm.z);
	}

	/** closes the end: one quad over the last ring, facing back along the tangent. */
	private void cap(VertexConsumer vc, Matrix4f view, Matrix3f viewNormal, Vec3 cam, int i, int overlay) {
		BodyFrames f = frames;
		for (int k = 0; k < 4; k++) {
			// CAP_ORDER runs the ring backwards, so this quad winds toward -tangent, matching its
			// normal.
			int c = CAP_ORDER[k];
			float w = f.radius[i] * WIDTH, h = f.radius[i] * HEIGHT;
			float su = c == 0 || c == 1 ? h : -h, ss = c == 1 || c == 2 ? w : -w;
			float x = (float) (f.x[i] - cam.x) + f.ux[i] * su + f.sx[i] * ss;
			float y = (float) (f.y[i] - cam.y) + f.uy[i] * su + f.sy[i] * ss;
			float z = (float) (f.z[i] - cam.z) + f.uz[i] * su + f.sz[i] * ss;
			view.transformPosition(x, y, z, pos);
			viewNormal.transform(-f.tx[i], -f.ty[i], -f.tz[i], nrm);
			vc.addVertex(pos.x, pos.y, pos.z, -1,
					0.5f + (ss > 0 ? 0.010f : 0f), 0, overlay, light[i], nrm.x, nrm.y, nrm.z);
		}
	}

	/** the ring's corners in the order the end cap winds them. */
	private static final int[] CAP_ORDER = {0, 3, 2, 1};

	// ─── scratch: one render pass at a time, so none of it is per-frame ────

	private static final int MAX_SECTIONS = 160;
	private final BodyFrames frames = new BodyFrames(MAX_SECTIONS);
	private final int[] light = new int[MAX_SECTIONS];
	private final boolean[] visible = new boolean[MAX_SECTIONS];
	private final Matrix4f matrix = new Matrix4f(), projection = new Matrix4f();
	private final Matrix3f normalMatrix = new Matrix3f();

	private final Vector3f pos = new Vector3f(), nrm = new Vector3f();
	private final FrustumIntersection frustum = new FrustumIntersection();
	private final BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();
	private final PoseStack partStack = new PoseStack();

	private void drawDetails(MultiBufferSource buffers, PoseStack poseStack, Vec3 cam,
							 SerpentBody body, int overlay, boolean near) {
		VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(PARTS_TEXTURE));
		BodyFrames f = frames;
		int n = f.count;
		float length = body.length;

		// tufts along the back
		float step = near ? 2.2f : 4.4f;
		// Tufts run from 3% to 90% of the length. On a 60 m body with the far step, that is about
		// 12 tufts.
		for (float d = length * 0.03f; d < length * 0.9f; d += step) {
			int i = section(d);
			if (!visible[i]) continue;
			place(poseStack, cam, i, 0f, 0.874f, 1.0f, false);   // up along the spine
			part(vc, tuft, light[i], overlay);
		}

		// two pairs of legs, front and back
		legs(vc, poseStack, cam, section(length * 0.16f), legFront, overlay);
		legs(vc, poseStack, cam, section(length * 0.58f), legBack, overlay);

		int e = n - 1;   // the tail
		if (visible[e] || visible[Math.max(0, e - 1)]) {
			place(poseStack, cam, e, 0f, 0.0f, 1.0f, false);
			part(vc, tailTip, light[e], overlay);
		}
	}

	private void legs(VertexConsumer vc, PoseStack poseStack, Vec3 cam, int i, int bone, int overlay) {
		if (!visible[i]) return;
		// just OUTSIDE the radius, and low: a leg buried in the body is a leg
		// that is not there
		place(poseStack, cam, i, 0.840f, -0.3325f, 1.0f, false);
		part(vc, bone, light[i], overlay);
		place(poseStack, cam, i, -0.840f, -0.3325f, 1.0f, true);
		part(vc, bone, light[i], overlay);
	}

	/**
	 * Maps a distance along the spine to the nearest section, clamped to a valid index. With a 60
	 * m span and 49 frames, 9.6 m gives 9.6 / 60 * 48 = 7.68, which rounds to section 8.
	 */
	private int section(float distance) {
		BodyFrames f = frames;
		float span = f.distance[f.count - 1] - f.distance[0];
		return Mth.clamp(Math.round(distance / span * (f.count - 1)), 0, f.count - 1);
	}

	/** poses the parts model at section i, offset by side and up in radii. */
	private void place(PoseStack poseStack, Vec3 cam, int i, float side, float up, float scale, boolean mirror) {
		BodyFrames f = frames;
		float r = f.radius[i];
		float x = (float) (f.x[i] - cam.x) + (f.ux[i] * up + f.sx[i] * side) * r;
		float y = (float) (f.y[i] - cam.y) + (f.uy[i] * up + f.sy[i] * side) * r;
		float z = (float) (f.z[i] - cam.z) + (f.uz[i] * up + f.sz[i] * side) * r;
		// Parts shrink with a thin body but are bounded. A radius of 0.65 gives a factor of 0.5; a
		// radius of 2 would give 1.54, which is clamped to 1.1.
		float s = PART_SCALE * scale * Mth.clamp(r / 1.3f, 0.35f, 1.1f);
		// matrix columns are the model's axes in the world: model Y (up) along
		// the spine's up, model Z against the tangent, model X along the
		// surface's side
		matrix.set(f.sx[i], f.sy[i], f.sz[i], 0,
				f.ux[i], f.uy[i], f.uz[i], 0,
				-f.tx[i], -f.ty[i], -f.tz[i], 0,
				x, y, z, 1);

		PoseStack.Pose pose = partStack.last();
		// partStack is not pushed; its single pose is overwritten on every call, so each part must
		// be posed right before it is rendered.
		pose.pose().set(poseStack.last().pose()).mul(matrix).scale(mirror ? -s : s, s, s);
		pose.normal().set(poseStack.last().normal()).mul(normalMatrix.set(matrix));
		// The mirrored leg has a negative X scale, so the normal's X is flipped to match and keep
		// the lighting the right way round.
		if (mirror) pose.normal().scale(-1, 1, 1);
		partsPose.reset();
		parts.pose(pose, partsPose);
	}

	private void part(VertexConsumer vc, int bone, int light, int overlay) {
		// A negative bone index (one absent from the model) draws nothing.
		if (bone >= 0) parts.renderBone(vc, parts.model().bones[bone], light, overlay, -1);
	}

	private void drawHead(Player owner, float partial, double hx, double hy, double hz,
						  Vec3 cam, SerpentBody body, PoseStack poseStack, MultiBufferSource buffers,
						  int overlay, @Nullable CoatGeometry coated, int coat) {
		float yaw = Mth.rotLerp(partial, owner.yRotO, owner.getYRot());
		float pitch = owner.getViewXRot(partial);

		poseStack.pushPose();
		poseStack.translate(hx - cam.x, hy - cam.y + body.anchorHeight, hz - cam.z);
		poseStack.mulPose(Axis.YP.rotationDegrees(180 - yaw));
		// Pitch is clamped to ±70 degrees so the head cannot fold back through the neck.
		poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.clamp(pitch, -70, 70)));
		poseStack.scale(HEAD_SCALE, HEAD_SCALE, HEAD_SCALE);

		headPose.reset();
		// blend the current and the previous animation clip into the head pose
		if (AnimationController.current(owner, partial, clipState)) {
			addClip(clipState.clip, clipState.time, clipState.weight);
			addClip(clipState.previous, clipState.previousTime, clipState.previousWeight);
		}

		// whiskers: a gentle sway, ~0.3Hz, each out of phase with the last
		float age = owner.tickCount + partial;
		for (int i = 0; i < whiskers.length; i++) {
			// age is in ticks, so 0.09 rad per tick * 20 ticks per second is about 0.29 Hz. Each
			// whisker lags the previous one by 0.8 rad and sways at most 0.12 rad.
			float sway = Mth.sin(age * 0.09f + i * 0.8f) * 0.12f;
			headPose.addRotation(whiskers[i], sway * 0.5f, sway, 0);
		}

		head.pose(poseStack.last(), headPose);
		blockPos.set(hx, hy + body.anchorHeight, hz);
		int light = LevelRenderer.getLightColor(owner.level(), blockPos);
		head.render(buffers.getBuffer(RenderType.entityCutoutNoCull(HEAD_TEXTURE)),
				headPose, light, overlay, -1);

		// the emissive eyes ignore the world's light
		GeoModel.Bone root = head.model().bones[0];
		// The whole model is drawn a second time from bone 0 with the emissive texture.
		head.renderBone(buffers.getBuffer(RenderType.eyes(HEAD_EMISSIVE)), root,
				light, OverlayTexture.NO_OVERLAY, -1);

		if (coated != null && coatParts(coat)[4])
			HakiCoatRenderer.geo(coated, head, headPose, UoUoSeiryu.ID, "dragon", coat, light);
		poseStack.popPose();
	}

	private void addClip(@Nullable AnimationClip clip, float time, float weight) {
		// Only clips under CLIP_PREFIX move the head; any other clip is ignored.
		if (clip instanceof GeoAnimation g && g.id.getPath().startsWith(CLIP_PREFIX))
			g.add(head.model(), headPose, time, weight);
	}
}
