package com.dravozo.client.vfx.fx;

import com.dravozo.client.vfx.camera.CameraDirector;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * <strong>Shared world-sampling helpers</strong> for VFX: where the ground is under a point, what
 * colour it is, how lit a point is, whether an entity is the local player (in first person), and
 * how exposed the viewer is to an event. One shared mutable {@link BlockPos} keeps the queries
 * allocation-free.
 */
public final class VfxWorld {

    private VfxWorld() {}

    /**
     * y of the top collision surface at or below {@code (x, fromY, z)} within {@code depth}
     * blocks, or {@link Double#NaN} when nothing solid is there.
     */
    public static double ground(Level level, double x, double fromY, double z, int depth) {
        // Every helper reuses the one static POS, so calls must not overlap on different threads
        // or nest inside each other.
        BlockPos.MutableBlockPos pos = POS;
        pos.set(Mth.floor(x), Mth.floor(fromY), Mth.floor(z));
        // Checks depth blocks downward starting with the block containing fromY, e.g. fromY 70.7
        // with depth 6 checks y 70 down to 65.
        for (int i = 0; i < depth; i++) {
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // Adds the shape's top within its block, so a bottom slab at y 65 gives 65.5.
                return pos.getY() + shape.max(Direction.Axis.Y);
            }
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    /** Map colour of the block at {@code (x, fromY, z)}, with a fallback colour when it has none. */
    public static int groundColour(Level level, double x, double fromY, double z) {
        POS.set(Mth.floor(x), Mth.floor(fromY), Mth.floor(z));
        int c = level.getBlockState(POS).getMapColor(level, POS).col;
        // A map colour of 0 is replaced by the fallback.
        return c == 0 ? 0x8A7A66 : c;
    }

    /** Light factor at a point in [0.3, 1]; floored so nothing goes fully dark. */
    public static float light(Level level, double x, double y, double z) {
        POS.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        // Raw brightness 0–15 maps to 0.3–1, e.g. 7 gives about 0.63.
        return 0.3f + 0.7f * level.getMaxLocalRawBrightness(POS) / 15f;
    }

    /**
     * Light factor in [0.08, 1] from the brighter of sky light (darkened by the client's sky
     * darkening) and block light, on a b^1.5 curve.
     */
    public static float surfaceLight(Level level, double x, double y, double z) {
        POS.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        float sky = level.getBrightness(LightLayer.SKY, POS) / 15f;
        if (level instanceof ClientLevel cl) {
            sky *= cl.getSkyDarken(1f);
        }
        float block = level.getBrightness(LightLayer.BLOCK, POS) / 15f;
        float b = Math.max(sky, block);
        // b^1.5 keeps low light dim, e.g. b 0.25 gives 0.125 and a result of 0.195.
        return 0.08f + 0.92f * b * (float) Math.sqrt(b);
    }

    /** Darkens a 0xRRGGBB colour by a light factor from {@link #light}. */
    public static int shade(int rgb, float light) {
        // The top byte is dropped, and the result has no alpha. Factors above 1 could spill into
        // the next channel; light() stays at or below 1.
        int r = (int) (((rgb >> 16) & 0xFF) * light);
        int g = (int) (((rgb >> 8) & 0xFF) * light);
        int b = (int) ((rgb & 0xFF) * light);
        return (r << 16) | (g << 8) | b;
    }

    /** True when {@code entityId} is the local player. */
    public static boolean local(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // False when there is no local player.
        return mc.player != null && mc.player.getId() == entityId;
    }

    /** True only when {@code entityId} is the local player in <em>first-person</em>. */
    public static boolean firstPersonCaster(int entityId) {
        return local(entityId)
                && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON;
    }

    /**
     * The exposure of the local viewer to an event at {@code pos}, from 1 within {@code nearDist}
     * down to 0 at {@code farDist}.
     *
     * <p>When {@code caster} is given the call defers to {@code CameraDirector#exposure}; otherwise
     * it falls off linearly with the camera's distance.
     */
    public static float exposure(@Nullable Entity caster, Vec3 pos, double nearDist, double farDist) {
        if (caster != null) {
            return CameraDirector.exposure(caster, pos, nearDist, farDist);
        }
        Minecraft mc = Minecraft.getInstance();
        double d = mc.gameRenderer.getMainCamera().getPosition().distanceTo(pos);
        if (d <= nearDist) return 1f;
        if (d >= farDist) return 0f;
        // Linear between the two distances, e.g. near 8, far 40 and d 16 give 0.75.
        return (float) (1.0 - ((d - nearDist) / (farDist - nearDist)));
    }

    /**
     * Proximity fade for a vertex given its render offset {@code rx/ry/rz}: 0 within 0.9 blocks of
     * the camera, rising to 1 at 2.5 blocks.
     */
    public static float nearFade(float rx, float ry, float rz) {
        float d = Mth.sqrt(rx * rx + ry * ry + rz * rz);
        // Example: 1.7 blocks from the camera gives 0.5.
        return Mth.clamp((d - 0.9f) / 1.6f, 0f, 1f);
    }

    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
}
