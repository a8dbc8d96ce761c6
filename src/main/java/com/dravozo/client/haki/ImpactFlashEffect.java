package com.dravozo.client.haki;

import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Estrella de impacto de haki: rayos que salen del centro y se afinan hacia la punta, en blanco
 * con perfil negro centrado. Crece deprisa y se desvanece en 6 ticks. Se orienta hacia la camara.
 */
public class ImpactFlashEffect extends VfxEffect {

    /** Tamanio por tick. */
    private static final float[] SIZE = {0.55f, 1.0f, 0.85f, 0.6f, 0.35f, 0.2f};

    private final double x;
    private final double y;
    private final double z;
    private final float scale;
    private final float turn;
    /**
     * Scratch vectors reused for every ray; star() overwrites both on each iteration.
     */
    private final Vector3f ray = new Vector3f();
    private final Vector3f across = new Vector3f();

    public ImpactFlashEffect(Vec3 at, float scale, float turn) {
        this.x = at.x;
        this.y = at.y;
        this.z = at.z;
        this.scale = scale;
        this.turn = turn;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Ages 0 to 5 index SIZE, so the flash lives six ticks; finish() is called once age
        // reaches SIZE.length.
        if (age >= SIZE.length) {
            finish();
        }
    }

    @Override
    public void renderShell(VfxContext ctx) {
        // A render can still come after age reaches SIZE.length, and SIZE[age] would then throw
        // ArrayIndexOutOfBoundsException.
        if (age >= SIZE.length) {
            return;
        }
        float s = SIZE[age] * scale;
        float cx = ctx.rx(x);
        float cy = ctx.ry(y);
        float cz = ctx.rz(z);
        // capa blanca mas larga y ancha, perfil negro por dentro
        star(ctx, cx, cy, cz, s * 1.25f, s * 0.22f, 242, 242, 242);
        star(ctx, cx, cy, cz, s, s * 0.12f, 11, 11, 16);
    }

    /** Estrella de rayos en el plano de la camara, un cuad por rayo (ancho en el centro, fino en la punta). */
    private void star(VfxContext ctx, float cx, float cy, float cz, float length, float width, int r, int g, int b) {
        VertexConsumer vc = ctx.buffer;
        Matrix4f m = ctx.matrix;
        int rays = 8;
        for (int i = 0; i < rays; i++) {
            // Rays are 45 degrees apart, so eight cover the full circle, and turn rotates the
            // whole star.
            double a = turn + i * Math.PI / 4.0;
            // Even rays are full length and odd ones 55%: at age 1 with scale 2 the white rays are
            // 2.5 and 1.375 long.
            float len = (i % 2 == 0 ? length : length * 0.55f);
            float c = (float) Math.cos(a);
            float sn = (float) Math.sin(a);
            // direccion de salida del rayo en el plano de la camara
            ray.set(ctx.camLeft).mul(c).add(ctx.camUp.x * sn, ctx.camUp.y * sn, ctx.camUp.z * sn);
            // perpendicular en el plano de la camara para darle grosor al rayo
            across.set(ctx.camLeft).mul(-sn).add(ctx.camUp.x * c, ctx.camUp.y * c, ctx.camUp.z * c)
                    .mul(width * (i % 2 == 0 ? 1.0f : 0.7f));
            float tx = cx + ray.x * len;
            float ty = cy + ray.y * len;
            float tz = cz + ray.z * len;
            // base ancha en el centro, punta estrecha -> se lee como un rayo afilado
            vc.addVertex(m, cx - across.x, cy - across.y, cz - across.z).setColor(r, g, b, 255);
            vc.addVertex(m, cx + across.x, cy + across.y, cz + across.z).setColor(r, g, b, 255);
            vc.addVertex(m, tx + across.x * 0.15f, ty + across.y * 0.15f, tz + across.z * 0.15f).setColor(r, g, b, 255);
            vc.addVertex(m, tx - across.x * 0.15f, ty - across.y * 0.15f, tz - across.z * 0.15f).setColor(r, g, b, 255);
        }
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }
}
