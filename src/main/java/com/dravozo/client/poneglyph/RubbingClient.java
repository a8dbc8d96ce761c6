/*
 * Client side of rubbing a poneglyph face. tick runs every client tick: it counts down the flash
 * and sends a RubHeldPayload for the aimed block while use is held with rubbing tools on a
 * poneglyph face. When the server reports a finished rub, finished starts a 14-tick ink-smudge
 * flash and spawns glyph particles. renderHud draws a progress ring and the flash, and renderGlow
 * lights the rubbed cell in the world. Both renderers read ClientPoneglyphState.rub.
 */
package com.dravozo.client.poneglyph;

import com.dravozo.core.poneglyph.PoneglyphFaceBlock;
import com.dravozo.core.poneglyph.PoneglyphNetwork;
import com.dravozo.core.poneglyph.Poneglyphs;
import com.dravozo.core.poneglyph.RubbingService;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

public final class RubbingClient {

    /**
     * flash counts ticks left of the smudge flash, from 14 down to 0. flashSeed, from the finished
     * position, fixes the smudge's offset.
     */
    private static int flash;
    private static int flashSeed;

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Counts down before the early returns, so the flash still fades while a screen is open.
        if (flash > 0) flash--;
        if (mc.player == null || mc.level == null || mc.screen != null) return;
        if (!mc.options.keyUse.isDown() || !RubbingService.holdsTools(mc.player)) return;
        // Sends only when the crosshair is on a block and that block is a poneglyph face.
        if (!(mc.hitResult instanceof BlockHitResult bhr)
                || mc.hitResult.getType() != HitResult.Type.BLOCK
                || !mc.level.getBlockState(bhr.getBlockPos()).is(Poneglyphs.PONEGLYPH_FACE.get())) return;
        PacketDistributor.sendToServer(new PoneglyphNetwork.RubHeldPayload(bhr.getBlockPos()));
    }

    static void finished(final BlockPos pos) {
        flash = 14;
        flashSeed = pos.hashCode();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        BlockState state = mc.level.getBlockState(pos);
        if (!state.is(Poneglyphs.PONEGLYPH_FACE.get())) return;
        Direction f = state.getValue(PoneglyphFaceBlock.FACING);
        // Ten particles spawn 0.6 blocks out along the facing, spread ±0.4 on x and z and 0.2 to
        // 0.8 up, drifting outward and slightly up.
        for (int i = 0; i < 10; i++) {
            mc.level.addParticle(Poneglyphs.GLYPH_PARTICLE.get(),
                    pos.getX() + 0.5 + f.getStepX() * 0.6 + (mc.level.random.nextDouble() - 0.5) * 0.8,
                    pos.getY() + 0.2 + mc.level.random.nextDouble() * 0.6,
                    pos.getZ() + 0.5 + f.getStepZ() * 0.6 + (mc.level.random.nextDouble() - 0.5) * 0.8,
                    f.getStepX() * 0.02, 0.02, f.getStepZ() * 0.02);
        }
    }

    static void renderHud(final GuiGraphics gg, final DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        int cx = gg.guiWidth() / 2;
        int cy = gg.guiHeight() / 2;

        ClientPoneglyphState.Rub rub = ClientPoneglyphState.rub;
        if (rub != null && !mc.options.hideGui) {
            float progress = rub.progress(delta.getGameTimeDeltaPartialTick(false));
            // 24 dots on a radius-12 ring start at the top and run clockwise. At progress 0.5, lit
            // = 12, so the right half is lit.
            int dots = 24;
            int lit = Mth.floor(progress * dots);
            for (int i = 0; i < dots; i++) {
                double a = -Math.PI / 2 + i * (Math.PI * 2 / dots);
                // Subtracting 1 centres each 2 by 2 dot on its ring point.
                int x = cx + (int) Math.round(Math.cos(a) * 12) - 1;
                int y = cy + (int) Math.round(Math.sin(a) * 12) - 1;
                gg.fill(x, y, x + 2, y + 2, i < lit ? 0xFFE9DDB0 : 0x70201810);
                // Lit dots get a darker bottom row that gives them depth.
                if (i < lit) gg.fill(x, y + 1, x + 2, y + 2, 0xFFB79A5C);
            }
        }

        if (flash > 0) {
            // Opacity falls from 0.85 at flash 14 to about 0.06 at flash 1, while size grows from
            // 48 to 87 pixels.
            float a = flash / 14f;
            gg.setColor(1f, 1f, 1f, a * 0.85f);
            int size = 48 + (14 - flash) * 3;
            // The seed jitters the smudge; seed 10 gives an x shift of 10 % 7 - 3 = 0 and a y
            // shift of (10 / 7) % 5 - 2 = -1.
            gg.blitSprite(SMUDGE, cx - size / 2 + flashSeed % 7 - 3, cy - size / 2 + (flashSeed / 7) % 5 - 2, size, size);
            // Resets the tint so later HUD drawing is not faded.
            gg.setColor(1f, 1f, 1f, 1f);
        }
    }

    private static final net.minecraft.resources.ResourceLocation SMUDGE =
            com.dravozo.DravoZo.id("poneglyph/ink_smudge");

    /** Glowing overlay on the cell currently being rubbed, brightening with rub progress. */
    static void renderGlow(final RenderLevelStageEvent event) {
        ClientPoneglyphState.Rub rub = ClientPoneglyphState.rub;
        Minecraft mc = Minecraft.getInstance();
        if (rub == null || mc.level == null) return;
        BlockState state = mc.level.getBlockState(rub.pos());
        // If the block is no longer a poneglyph face, nothing is drawn.
        if (!state.is(Poneglyphs.PONEGLYPH_FACE.get())) return;

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float p = rub.progress(partial);
        // pulse swings between 0.7 and 1.0. At progress 0 with pulse 1, alpha = 255 * 0.15 ≈ 38;
        // at full progress it reaches 255 * pulse.
        float pulse = 0.85f + 0.15f * (float) Math.sin((mc.level.getGameTime() + (double) partial) * 0.6D);
        int alpha = (int) (255 * Mth.clamp(0.15f + p * 0.85f, 0f, 1f) * pulse);

        int carving = state.getValue(PoneglyphFaceBlock.CARVING);
        int cell = state.getValue(PoneglyphFaceBlock.CELL);
        // The carving selects the texture, and the cell selects one tile of its 3 by 3 grid.
        var tex = com.dravozo.DravoZo.id("textures/block/poneglyph/carving_" + carving + "_rub.png");

        Direction f = state.getValue(PoneglyphFaceBlock.FACING);
        Direction right = f.getCounterClockWise();
        Vec3 cam = event.getCamera().getPosition();
        // The quad centre is pushed 0.503 out from the block centre along the facing, just past
        // the face so it does not z-fight. It is then made relative to the camera.
        Vec3 c = Vec3.atCenterOf(rub.pos())
                .add(f.getStepX() * 0.503, 0, f.getStepZ() * 0.503)
                .subtract(cam);
        // Half a block along the face's sideways axis, giving a 1 by 1 block quad.
        float rx = (float) right.getStepX() * 0.5f;
        float rz = (float) right.getStepZ() * 0.5f;

        // Cells are read row by row; cell 5 gives u0 = 2/3 and v0 = 1/3.
        float u0 = (cell % 3) / 3f, v0 = (cell / 3) / 3f;
        float u1 = u0 + 1 / 3f, v1 = v0 + 1 / 3f;

        PoseStack ps = event.getPoseStack();
        var buffers = mc.renderBuffers().bufferSource();
        var type = RenderType.eyes(tex);
        var vc = buffers.getBuffer(type);
        var m = ps.last().pose();
        float x = (float) c.x, y = (float) c.y, z = (float) c.z;
        // The bottom corners take v1 and the top corners take v0, so the tile renders upright.
        vertex(vc, m, ps, x - rx, y - 0.5f, z - rz, u0, v1, alpha, f);
        vertex(vc, m, ps, x + rx, y - 0.5f, z + rz, u1, v1, alpha, f);
        vertex(vc, m, ps, x + rx, y + 0.5f, z + rz, u1, v0, alpha, f);
        vertex(vc, m, ps, x - rx, y + 0.5f, z - rz, u0, v0, alpha, f);
        // Flushes this render type at once, so the glow is drawn during this render stage.
        buffers.endBatch(type);
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f m, PoseStack ps,
                               float x, float y, float z, float u, float v, int alpha, Direction f) {
        // Fade is carried in the RGB brightness with full opacity. Full-bright lighting keeps the
        // glow independent of world light.
        vc.addVertex(m, x, y, z).setColor(alpha, alpha, alpha, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(ps.last(), f.getStepX(), 0, f.getStepZ());
    }

    private RubbingClient() {
    }
}
