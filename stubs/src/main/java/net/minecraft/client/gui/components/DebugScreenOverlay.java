// Stand-in for Minecraft's DebugScreenOverlay (F3): the player's position, block, facing, and the targeted block and entity, drawn down the left.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class DebugScreenOverlay {
    private final Minecraft minecraft;
    private boolean renderDebug;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean showDebugScreen() {
        return renderDebug;
    }

    public void toggleOverlay() {
        renderDebug = !renderDebug;
    }

    public void render(GuiGraphics graphics) {
        Entity camera = minecraft.getCameraEntity();
        if (!renderDebug || camera == null) return;
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", camera.getX(), camera.getY(), camera.getZ()));
        BlockPos pos = camera.blockPosition();
        lines.add(String.format(Locale.ROOT, "Block: %d %d %d", pos.getX(), pos.getY(), pos.getZ()));
        Direction facing = Direction.fromYRot(camera.getYRot());
        String towards = switch (facing) {
            case NORTH -> "Towards negative Z";
            case SOUTH -> "Towards positive Z";
            case WEST -> "Towards negative X";
            case EAST -> "Towards positive X";
            default -> "Invalid";
        };
        lines.add(String.format(Locale.ROOT, "Facing: %s (%s) (%.1f / %.1f)", facing.getName(), towards,
                Mth.wrapDegrees(camera.getYRot()), Mth.wrapDegrees(camera.getXRot())));
        HitResult hit = minecraft.hitResult;
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK && minecraft.level != null) {
            BlockPos at = block.getBlockPos();
            lines.add(String.format(Locale.ROOT, "Targeted Block: %d, %d, %d", at.getX(), at.getY(), at.getZ()));
            lines.add(BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(at).getBlock()).toString());
        }
        Entity target = minecraft.crosshairPickEntity;
        if (target != null) {
            lines.add("Targeted Entity");
            lines.add(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
        }
        // Minecraft shows many more lines, adds a right-hand column and fills a dark box behind
        // each line; this stub draws only these lines, unboxed.
        for (int i = 0; i < lines.size(); i++) graphics.drawString(minecraft.font, lines.get(i), 2, 2 + i * 9, 0xFFE0E0E0, false);
    }
}
