/*
 * Simulates one sand pellet on the client. Each tick it moves by its velocity and ends when a clip
 * from the current to the next position reports a hit. Heavy pellets fall slowly, shed grains and
 * dust, and are drawn as two spinning textured models; light pellets fly straight and only leave a
 * grain stream. tick saves the previous position before moving, so renderTextured can blend the
 * two positions and stream can sample the segment between them. The seeded random gives the same
 * shed pattern for the same seed.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.DravoZo;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A flying sand pellet. Heavy pellets are drawn as a tumbling textured ball and shed
 * grains; light ones only leave a grain stream. The effect ends when it hits a block.
 */
public class SandBallEffect extends VfxEffect {
    private static final ResourceLocation TEXTURE = DravoZo.id("textures/entity/suna_suna/sand_ball.png");
    private static final RenderType TYPE = RenderType.entityCutoutNoCull(TEXTURE);

    /**
     * A solid core and one lobe along each axis.
     */
    private static final float[][] BOXES = {
            {-4, -4, -4, 4, 4, 4},
            {-5, -3, -3, 5, 3, 3},
            {-3, -5, -3, 3, 5, 3},
            {-3, -3, -5, 3, 3, 5}
    };

    /**
     * Seed of the random used for the shed particles.
     */
    public final long seed;

    private final float size;
    private final boolean heavy;
    private final int lifetime;
    private double x, y, z;
    /**
     * Position before the latest move, used for frame interpolation, the grain stream and dust.
     */
    private double px, py, pz;
    private double vx, vy, vz;
    private final RandomSource random;

    public SandBallEffect(Vec3 origin, Vec3 velocity, float size, int lifetime, long seed) {
        this.x = this.px = origin.x;
        this.y = this.py = origin.y;
        this.z = this.pz = origin.z;
        this.vx = velocity.x;
        this.vy = velocity.y;
        this.vz = velocity.z;
        this.size = size;
        // The sign of lifetime chooses the kind: positive is heavy, zero or negative is light. The
        // magnitude, at least 1, is the duration, so -20 gives a light pellet with lifetime 20 and
        // 0 gives a light pellet with lifetime 1.
        this.heavy = lifetime > 0;
        this.lifetime = Math.max(1, Math.abs(lifetime));
        this.seed = seed;
        this.random = RandomSource.create(seed);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The effect ends once age passes lifetime + 1; with lifetime 20 that is at age 22.
        if (age > lifetime + 1) {
            finish();
            return;
        }

        // Saved before the clip, so even on a hit tick the previous and current positions match
        // and nothing is drawn stretched.
        px = x;
        py = y;
        pz = z;

        Vec3 from = new Vec3(x, y, z);
        Vec3 to = new Vec3(x + vx, y + vy, z + vz);

        // The whole tick's movement is tested as one segment, so a fast pellet cannot skip through
        // a thin block. On a hit it finishes without moving.
        HitResult hit = PhysicsWorld.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
        if (hit.getType() != HitResult.Type.MISS) {
            // The pellet hit something; the effect ends here.
            finish();
            return;
        }

        x = to.x;
        y = to.y;
        z = to.z;

        // Gravity is applied after the move, so it first affects the next tick's step.
        if (heavy) {
            // sand is heavier than air
            vy -= 0.003;
        }

        // No particles right next to the camera.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Squared distances avoid a square root; the limit is 1.6 blocks.
        if (camera.distanceToSqr(x, y, z) < 1.6D * 1.6D) {
            return;
        }

        if (heavy){
            ball();
        } else {
            stream();
        }

    }

    /**
     * The shell sheds grains, and now and then a dry lump.
     */
    private void ball() {
        // Shed grains start on a sphere of radius 0.6 × size. angle sets the longitude over a full
        // turn and lift the latitude, from -π/2 to π/2.
        double r = size * 0.6;
        int shed = Fx.count(4 * size);
        for (int i = 0; i < shed; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double lift = (random.nextDouble() - 0.5) * Math.PI;
            // The spawn velocity (-oz, ox) runs tangent to the sphere around the vertical axis, so
            // grains swirl off; 30% of the pellet velocity is added to it.
            double ox = Math.cos(angle) * Math.cos(lift) * r;
            double oy = Math.sin(lift) * r;
            double oz = Math.sin(angle) * Math.cos(lift) * r;
            // 1-in-4 shed clump: a whole dry piece comes off the shell with the grains.
            Fx.spawn(random.nextInt(4) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    x + ox, y + oy, z + oz, -oz * 0.3 + vx * 0.3, 0.02 + vy * 0.3, ox * 0.3 + vz * 0.3);
        }
        // Dust is left behind at the previous position only on even ages, which halves the dust
        // rate.
        if (age % 2 == 0) {
            Fx.spawn(SunaParticles.DUST.get(), px + Fx.spread(r), py + Fx.spread(r), pz + Fx.spread(r), 0, 0.01, 0);
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // Light pellets are particles only.
        if (!heavy) {
            return;
        }

        float partial = ctx.partialTick;
        double wx = Mth.lerp(partial, px, x);
        double wy = Mth.lerp(partial, py, y);
        double wz = Mth.lerp(partial, pz, z);

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        // Not drawn when too close to the camera.
        if (ctx.proximity(wx, wy, wz, 1.0F, 1.2F, 0.0F) <= 0) {
            return;
        }

        float t = age + partial;
        // The heading around the vertical axis, from the horizontal velocity, so the core faces
        // the flight direction.
        float yaw = (float) Math.atan2(vx, vz);
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(wx, wy, wz));
        // With size 2, unit is 0.2, so the 8-unit core is 1.6 blocks wide.
        float unit = size / 10F;
        VertexConsumer vc = ctx.buffers.getBuffer(TYPE);

        // Core faces the flight direction and tumbles over time; a larger shell spins around it.
        Quaternionf core = new Quaternionf().rotateY(yaw).rotateX(t * 0.45F);
        // The core draws all four boxes. The shell then draws only the solid cube, scaled 1.6
        // times, with textureU 16 so it uses a different texture area.
        draw(vc, ctx, wx, wy, wz, core, unit, BOXES.length, 0, light);

        Quaternionf shell = new Quaternionf().rotateY(yaw).rotateZ(-t * 0.6F).rotateX(0.7F);
        draw(vc, ctx, wx, wy, wz, shell, unit * 1.6F, 1, 16, light);
    }

    /**
     * @param boxes how many entries of BOXES to draw
     */
    private static void draw(VertexConsumer vc, VfxContext ctx, double wx, double wy, double wz,
                             Quaternionf orientation, float unit, int boxes, int textureU, int light) {
        // Boxes are placed at camera-relative coordinates, then rotated and scaled uniformly.
        // Because the scale is uniform, the normal matrix needs only the rotation.
        Matrix4f pose = new Matrix4f(ctx.matrix)
                .translate(ctx.rx(wx), ctx.ry(wy), ctx.rz(wz))
                .rotate(orientation)
                .scale(unit);
        Matrix3f normal = new Matrix3f().rotation(orientation);

        for (int i = 0; i < boxes; i++) {
            float[] b = BOXES[i];
            VfxDraw.texturedBox(vc, pose, normal,
                    b[0], b[1], b[2], b[3], b[4], b[5],
                    textureU, 0, 16, 32, 16, -1, light);
        }
    }

    private void stream() {
        // Grains are sampled at random points between the previous and current positions, so the
        // trail is continuous however far the pellet moved that tick.
        int n = Fx.count(7);
        for (int i = 0; i < n; i++) {
            double t = random.nextDouble();
            double sx = Mth.lerp(t, px, x);
            double sy = Mth.lerp(t, py, y);
            double sz = Mth.lerp(t, pz, z);
            Fx.spawn(SunaParticles.GRAIN.get(),
                    sx + Fx.spread(0.12), sy + Fx.spread(0.12), sz + Fx.spread(0.12),
                    vx * 0.25, vy * 0.25 + 0.02, vz * 0.25);
        }
    }

    public double vx() { return vx; }
    public double vy() { return vy; }
    public double vz() { return vz; }

    @Override
    public double x() { return x; }

    @Override
    public double y() { return y; }

    @Override
    public double z() { return z; }

    @Override
    public double cullDistance() { return 128; }
}
