/*
 * Draws a live preview of the sculpt session in the world, on the client only. A render-stage
 * listener runs after translucent blocks while SculptClient is active. It rebuilds a cached vertex
 * buffer from SculptClient's ghost, and only after dirty() has been called. It then draws that
 * buffer with a pulsing alpha and adds line boxes for the target, the stroke points, the cast box
 * and the mirror guides. The mesh holds only the faces whose neighbouring cell is empty. Above
 * CELL_LIMIT it falls back to whole-block faces, and the tint comes from the ghost's mode or its
 * stress.
 */
package com.dravozo.fruits.doru_doru.client.atelier;

import com.dravozo.fruits.doru_doru.atelier.SculptRequest;
import com.dravozo.fruits.doru_doru.atelier.WaxIntegrity;
import com.dravozo.fruits.doru_doru.wax.WaxMask;
import com.dravozo.fruits.doru_doru.wax.WaxPalette;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * The sculpt session's ghost — what the work will look like before anything
 * changes in the world.
 *
 * <p>Rebuilt only when marked dirty, never every frame: one translucent,
 * depth-tested buffer. Surface faces only — interior faces between filled
 * cells would be wasted triangles.
 *
 * <p>In the default mode the tint carries {@link WaxIntegrity.Stress}: green
 * holds, amber is stressed, red is unsupported.
 */
public final class SculptGhost {
    public static void init() {
        // Must be called once during client setup, or the ghost and guides are never drawn.
        NeoForge.EVENT_BUS.addListener(SculptGhost::onRender);
    }

    /** Above this many sub-cells the ghost is built from whole-block faces
     *  instead of sub-cell faces. */
    private static final int CELL_LIMIT = 20_000;
    /**
     * Cached because Direction.values() returns a new array each call, and the face loops run once
     * per sub-cell.
     */
    private static final Direction[] DIRS = Direction.values();

    /**
     * Created on the first non-empty rebuild, then reused for every later upload.
     */
    @Nullable private static VertexBuffer buffer;
    /**
     * Starts true so that the first active frame builds a mesh.
     */
    private static boolean dirty = true;
    /**
     * World position of one accepted block. Vertices are stored relative to it so they stay small
     * floats.
     */
    private static Vec3 base = Vec3.ZERO;
    /**
     * True whenever the buffer holds nothing current. It is set before each rebuild, so an empty
     * or failed rebuild hides the old mesh instead of showing stale geometry.
     */
    private static boolean empty = true;

    /**
     * Only requests a rebuild. The work happens on the next render pass, so many edits within one
     * frame cost a single rebuild.
     */
    static void dirty() {
        dirty = true;
    }

    private static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || !SculptClient.active()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();

        if (dirty) {
            rebuild();
            dirty = false;
        }
        if (buffer != null && !empty) {
            // The base-to-camera offset is computed in double and is small near the player, which
            // avoids the float precision loss that raw world coordinates would cause far from the
            // origin.
            Matrix4f mv = new Matrix4f(event.getModelViewMatrix()).translate(
                    (float) (base.x - cam.x), (float) (base.y - cam.y), (float) (base.z - cam.z));
            // A slow alpha pulse so the ghost reads as alive, not printed.
            float pulse = 0.85f + 0.15f * (float) Math.sin(System.currentTimeMillis() / 220.0);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so the translucent ghost never hides what lies
            // behind it. Culling is off so each face shows from either side.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // The pulse scales the per-vertex alpha of 120 or 92 by 0.7 to 1.0, with a period of
            // about 1.4 seconds.
            RenderSystem.setShaderColor(1f, 1f, 1f, pulse);
            buffer.bind();
            buffer.drawWithShader(mv, event.getProjectionMatrix(), GameRenderer.getPositionColorShader());
            VertexBuffer.unbind();
            // Resets the shared render state changed above so that later rendering in the frame is
            // not tinted, unculled or left without depth writes.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }

        // Target, stroke points, cast box and mirror planes as line boxes,
        // straight from client memory.
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // After this translation the line boxes below can use world coordinates directly.
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        Vec3 t = SculptClient.target;
        if (t != null) {
            double s = 0.14;
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(t.x - s, t.y - s, t.z - s, t.x + s, t.y + s, t.z + s),
                    1f, 0.96f, 0.86f, 1f);
        }
        // The pen's trail: every point the stroke has planted, so the curve
        // you're drawing reads before the gesture adds up to a surface.
        for (Vec3 p : SculptClient.points) {
            double s = 0.10;
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(p.x - s, p.y - s, p.z - s, p.x + s, p.y + s, p.z + s),
                    1f, 0.75f, 0.30f, 1f);
        }
        if (SculptClient.tool == SculptRequest.Tool.CAST && SculptClient.castCapture && t != null) {
            // The slice preview from the first point to the cursor, red once
            // any side exceeds 32 blocks.
            Vec3 a = SculptClient.points.isEmpty() ? t : SculptClient.points.get(0);
            AABB box = new AABB(net.minecraft.core.BlockPos.containing(a))
                    .minmax(new AABB(net.minecraft.core.BlockPos.containing(t)));
            // Each end becomes its whole block before the union. Points at x = 0 and x = 40 give 0
            // to 41, a size of 41, so the box turns red.
            boolean big = box.getXsize() > 32 || box.getYsize() > 32 || box.getZsize() > 32;
            LevelRenderer.renderLineBox(pose, lines, box,
                    big ? 1f : 0.55f, big ? 0.35f : 0.90f, big ? 0.30f : 1f, 1f);
        }
        // The mirror plane(s): a vertical post at the origin, plus a line
        // along each mirrored axis.
        if (SculptClient.symmetry != SculptRequest.Symmetry.NONE) {
            Vec3 o = SculptClient.origin;
            LevelRenderer.renderLineBox(pose, lines,
                    new AABB(o.x - 0.03, o.y, o.z - 0.03, o.x + 0.03, o.y + 12, o.z + 0.03),
                    0.55f, 0.85f, 1f, 1f);
            // MIRROR_XZ sets both flags, so both guide lines are drawn.
            boolean mx = SculptClient.symmetry == SculptRequest.Symmetry.MIRROR_X
                    || SculptClient.symmetry == SculptRequest.Symmetry.MIRROR_XZ;
            boolean mz = SculptClient.symmetry == SculptRequest.Symmetry.MIRROR_Z
                    || SculptClient.symmetry == SculptRequest.Symmetry.MIRROR_XZ;
            if (mx) {
                // For MIRROR_X the line runs 8 blocks each way along z, tracing the x = origin
                // plane. For MIRROR_Z it runs along x.
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(o.x - 0.01, o.y, o.z - 8, o.x + 0.01, o.y + 0.02, o.z + 8),
                        0.55f, 0.85f, 1f, 0.8f);
            }
            if (mz) {
                LevelRenderer.renderLineBox(pose, lines,
                        new AABB(o.x - 8, o.y, o.z - 0.01, o.x + 8, o.y + 0.02, o.z + 0.01),
                        0.55f, 0.85f, 1f, 0.8f);
            }
        }
        // Flushes the line batch now, while the pose is still translated by the camera.
        buffers.endBatch(RenderType.lines());
        pose.popPose();
    }

    private static void rebuild() {
        SculptClient.Ghost g = SculptClient.ghost;
        empty = true;
        if (g == null || g.accepted().isEmpty()) {
            return;
        }
        Long2LongOpenHashMap cells = g.accepted();
        // Any accepted block works as the origin. The first key in hash order is used.
        long first = cells.keySet().iterator().nextLong();
        base = new Vec3(BlockPos.getX(first), BlockPos.getY(first), BlockPos.getZ(first));

        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Up to CELL_LIMIT sub-cells: one quad per exposed sub-cell face,
        // straight from the masks. Larger forms fall back to whole-block faces.
        int total = 0;
        // The sum of WaxMask.count over all masks chooses the detail level. A total above 20,000
        // switches the whole mesh to block faces.
        for (long m : cells.values()) {
            total += WaxMask.count(m);
        }
        boolean fine = total <= CELL_LIMIT;
        int quads = 0;

        ObjectIterator<Long2LongMap.Entry> entries = cells.long2LongEntrySet().iterator();
        while (entries.hasNext()) {
            Long2LongMap.Entry e = entries.next();
            long cell = e.getLongKey();
            int x = BlockPos.getX(cell), y = BlockPos.getY(cell), z = BlockPos.getZ(cell);
            int rgb = switch (g.mode()) {
                case REMOVE -> 0xFF8A70;
                case RESHAPE -> 0x9CD8FF;     // what the form WILL be: cool glass
                case PAINT -> WaxPalette.tint(SculptClient.color, false);
                // With no stress map every block counts as OK, so the tint then depends only on
                // ok.
                default -> colour(g.stress() == null ? WaxIntegrity.Stress.OK : g.stress().of(cell), g.ok());
            };
            float ox = (float) (x - base.x);
            float oy = (float) (y - base.y);
            float oz = (float) (z - base.z);

            if (fine) {
                long mask = e.getLongValue();
                for (long left = mask; left != 0; ) {
                    int idx = Long.numberOfTrailingZeros(left);
                    left &= left - 1;
                    // Bit index = sx + 4·sz + 16·sy. For example, bit 37 gives sx = 1, sz = 1, sy
                    // = 2.
                    int sx = idx & 3, sz = (idx >> 2) & 3, sy = idx >> 4;
                    for (Direction d : DIRS) {
                        // These are global sub-cell coordinates, four per block, so a neighbour
                        // across a block edge is found in that block's mask and shared faces
                        // between blocks are culled too.
                        int nx = x * 4 + sx + d.getStepX();
                        int ny = y * 4 + sy + d.getStepY();
                        int nz = z * 4 + sz + d.getStepZ();
                        if (!filled(cells, nx, ny, nz)) {
                            face(b, ox + sx / 4f, oy + sy / 4f, oz + sz / 4f, 0.25f, d, rgb);
                            quads++;
                        }
                    }
                }
            } else {
                for (Direction d : DIRS) {
                    // In coarse mode any present neighbour block hides the face, even when its
                    // mask is only partly filled, and partial blocks are drawn as full cubes.
                    if (!cells.containsKey(net.minecraft.core.BlockPos.offset(cell, d))) {
                        face(b, ox, oy, oz, 1f, d, rgb);
                        quads++;
                    }
                }
            }
        }
        MeshData mesh = b.build();
        // With no quads nothing is uploaded and empty stays true, so the old buffer is not drawn.
        if (mesh == null || quads == 0) {
            return;
        }
        if (buffer == null) {
            buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }
        buffer.bind();
        buffer.upload(mesh);
        VertexBuffer.unbind();
        // Cleared only after a successful upload, so onRender draws only a complete mesh.
        empty = false;
    }

    private static boolean filled(Long2LongOpenHashMap cells, int sx, int sy, int sz) {
        // Arithmetic shifts floor toward negative infinity, so a sub-cell at -1 maps to block -1,
        // local 3, which is correct for negative coordinates.
        long m = cells.get(BlockPos.asLong(sx >> 2, sy >> 2, sz >> 2));
        return m != 0 && WaxMask.has(m, sx & 3, sy & 3, sz & 3);
    }

    /**
     * Mixes the wax base toward a stress colour by weight k. For STRESSED, k = 0.6: green 246·0.4
     * + 180·0.6 = 206 and blue 230·0.4 + 60·0.6 = 128, which gives 0xFFCE80.
     */
    private static int colour(WaxIntegrity.Stress stress, boolean ok) {
        // Base wax tint, blended toward the stress colour by k.
        int base = 0xFFF6E6;
        // A block that is OK but whose ghost is not accepted gets its own red so the rejection
        // shows.
        boolean blocked = !ok && stress == WaxIntegrity.Stress.OK;     // OK but not accepted: say why
        int mix = blocked ? 0xFF6A4A : switch (stress) {
            case STRESSED -> 0xFFB43C;
            case UNSUPPORTED -> 0xFF3A2E;
            default -> 0x7CFF8C;
        };
        float k = blocked ? 0.45f : switch (stress) {
            case STRESSED -> 0.6f;
            case UNSUPPORTED -> 0.75f;
            default -> 0.30f;
        };
        int r = (int) (((base >> 16) & 0xFF) * (1 - k) + ((mix >> 16) & 0xFF) * k);
        int g = (int) (((base >> 8) & 0xFF) * (1 - k) + ((mix >> 8) & 0xFF) * k);
        int b = (int) ((base & 0xFF) * (1 - k) + (mix & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    private static void face(BufferBuilder b, float x, float y, float z, float s, Direction d, int rgb) {
        // Faked directional shade so the faceted surface reads as geometry,
        // not a flat card.
        float shade = switch (d) {
            case UP -> 1.0f;
            case DOWN -> 0.55f;
            case NORTH, SOUTH -> 0.82f;
            default -> 0.68f;
        };
        // Top faces get a little more alpha and full brightness, which together with the shade
        // factors makes up faces read lighter than sides and bottoms.
        int a = d == Direction.UP ? 120 : 92;
        int r = (int) (((rgb >> 16) & 0xFF) * shade);
        int g = (int) (((rgb >> 8) & 0xFF) * shade);
        int bl = (int) ((rgb & 0xFF) * shade);
        float x1 = x + s, y1 = y + s, z1 = z + s;
        switch (d) {
            // Each case lists the four corners of the face lying on the plane of d, with corners
            // at offset 0 or s from the cell corner.
            case UP -> quad(b, x, y1, z, x, y1, z1, x1, y1, z1, x1, y1, z, r, g, bl, a);
            case DOWN -> quad(b, x, y, z1, x, y, z, x1, y, z, x1, y, z1, r, g, bl, a);
            case NORTH -> quad(b, x1, y1, z, x1, y, z, x, y, z, x, y1, z, r, g, bl, a);
            case SOUTH -> quad(b, x, y1, z1, x, y, z1, x1, y, z1, x1, y1, z1, r, g, bl, a);
            case WEST -> quad(b, x, y1, z, x, y, z, x, y, z1, x, y1, z1, r, g, bl, a);
            default -> quad(b, x1, y1, z1, x1, y, z1, x1, y, z, x1, y1, z, r, g, bl, a);
        }
    }

    private static void quad(
            BufferBuilder b,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            int r,
            int g,
            int bl,
            int a
    ) {
        b.addVertex(x0, y0, z0).setColor(r, g, bl, a);
        b.addVertex(x1, y1, z1).setColor(r, g, bl, a);
        b.addVertex(x2, y2, z2).setColor(r, g, bl, a);
        b.addVertex(x3, y3, z3).setColor(r, g, bl, a);
    }

    private SculptGhost() {
    }
}
