/*
 * Shared drawing helpers for the sand effects: texture locations, render-type buffer lookup,
 * vertex, quad and ribbon writers, a textured rotated box and ARGB packing. Positions are world
 * coordinates turned relative through the VfxContext before being written with its matrix, and
 * chunk reuses two static scratch matrices on every call.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * 砂演出の絵作り——テクスチャ定数と、頂点・四角形・帯・箱の書き出しを集約。
 */
public final class SandArt {
    /**
     * Builds the mod texture path under textures/entity/suna_suna with a .png suffix.
     */
    private static ResourceLocation texture(String name) {
        return DravoZo.id("textures/entity/suna_suna/" + name + ".png");
    }

    public static final ResourceLocation PACKED = texture("packed_sand");
    public static final ResourceLocation STREAM = texture("stream");
    public static final ResourceLocation STORM = texture("storm");
    public static final ResourceLocation WAVE = texture("wave");
    public static final ResourceLocation FIN = texture("spada_fin");
    /** 砂丘のテクスチャ。{@link #BARJAN_FRAMES} コマ */
    public static final ResourceLocation BARJAN = texture("barjan");
    public static final int BARJAN_FRAMES = 4;
    public static final ResourceLocation BLADE = texture("blade");

    /**
     * Scratch matrices overwritten by each chunk call.
     */
    private static final Matrix4f POSE = new Matrix4f();
    private static final Matrix3f ROT = new Matrix3f();

    public static VertexConsumer solid(VfxContext ctx, ResourceLocation texture) {
        // Cutout rendering with back faces kept.
        return ctx.buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
    }

    /** 半透明の層 */
    public static VertexConsumer wispy(VfxContext ctx, ResourceLocation texture) {
        return ctx.buffers.getBuffer(RenderType.entityTranslucent(texture));
    }

    /** 回転させた箱状の塊を描く */
    public static void chunk(VfxContext ctx, VertexConsumer vc, double x, double y, double z,
                             float hx, float hy, float hz, Quaternionf rot, int variant, int light) {
        // Translates to the camera-relative position, then rotates; ROT carries the same rotation
        // for normals.
        POSE.set(ctx.matrix).translate(ctx.rx(x), ctx.ry(y), ctx.rz(z)).rotate(rot);
        ROT.rotation(rot);
        // variant ごとに UV をずらして塊ごとの見た目を変える
        VfxDraw.tiledBox(vc, POSE, ROT, hx, hy, hz, (variant * 5 & 15) / 16f,
                (variant * 9 + 3 & 15) / 16f, 0xFFFFFFFF, light);
    }

    public static int light(double x, double y, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a loaded level a fixed packed light value is used.
        return level == null ? 15728880
                : LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
    }

    public static void vertex(VfxContext ctx, VertexConsumer vc, Vec3 p, float u, float v, int argb, int light) {
        // Defaults the normal to straight up.
        vertex(ctx, vc, p, u, v, argb, light, 0, 1, 0);
    }

    /** 法線を指定して頂点を書く */
    public static void vertex(VfxContext ctx, VertexConsumer vc, Vec3 p, float u, float v, int argb, int light,
                              float nx, float ny, float nz) {
        vc.addVertex(ctx.matrix, ctx.rx(p.x), ctx.ry(p.y), ctx.rz(p.z))
                .setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nx, ny, nz);
    }

    /** 四つの世界座標から四角形を書く */
    public static void quad(VfxContext ctx, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                            float u0, float v0, float u1, float v1, int argb, int light) {
        // Corners go a (u0,v0), b (u1,v0), c (u1,v1), d (u0,v1), so the points must be passed in
        // winding order.
        vertex(ctx, vc, a, u0, v0, argb, light);
        vertex(ctx, vc, b, u1, v0, argb, light);
        vertex(ctx, vc, c, u1, v1, argb, light);
        vertex(ctx, vc, d, u0, v1, argb, light);
    }

    /** 中心線とその横方向に沿って帯を張る。uScale は長さあたりの U の進み */
    public static void ribbon(VfxContext ctx, VertexConsumer vc, Vec3[] path, Vec3[] across,
                              float[] halfWidth, float[] alpha, int count, float uScale,
                              float scroll, int rgb, int light) {
        // U advances by each segment's length times uScale from scroll, so the texture repeats
        // evenly; count points give count - 1 quads and fewer than two draw nothing.
        float u = scroll;
        for (int i = 0; i + 1 < count; i++) {
            Vec3 a = path[i];
            Vec3 b = path[i + 1];
            float du = (float) a.distanceTo(b) * uScale;
            Vec3 wa = across[i].scale(halfWidth[i]);
            Vec3 wb = across[i + 1].scale(halfWidth[i + 1]);
            int ca = argb(rgb, alpha[i]);
            int cb = argb(rgb, alpha[i + 1]);
            // The side subtracting the offset gets v = 1 and the other v = 0.
            vertex(ctx, vc, a.subtract(wa), u, 1, ca, light);
            vertex(ctx, vc, a.add(wa), u, 0, ca, light);
            vertex(ctx, vc, b.add(wb), u + du, 0, cb, light);
            vertex(ctx, vc, b.subtract(wb), u + du, 1, cb, light);
            u += du;
        }
    }

    public static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0..255, e.g. 0.5 gives 127 and 1.5 gives 255; the top byte of rgb is
        // dropped.
        int a = Math.max(0, Math.min(255, (int) (alpha * 255)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private SandArt() {}
}
