/*
 * Spawns a capped number of textured debris boxes around a point, moves them each tick with
 * gravity, bounces and a downward floor scan, and draws each as a rotated six-faced box. The
 * constructor derives every chunk's position, velocity, spin, size and sprite region from a hash
 * of the seed, so one seed always gives one layout. While orbiting, tick eases chunks around rings
 * instead of simulating them; drop, which does nothing unless orbit was called first, turns them
 * back into falling chunks. All instances share a static count of live chunks, which the
 * constructor raises and removed lowers.
 */
package com.dravozo.client.render.vfx;

import com.dravozo.client.particle.Fx;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Ground debris: small boxes textured with the floor block's particle sprite that burst outward,
 * tumble and settle back onto the floor, shrinking away near the end of their life — or circle the
 * origin as a {@link #orbit(float, float) held aura} until {@link #drop() dropped}.
 */
public class FloorDebrisEffect extends VfxEffect {
    private final int n;
    /**
     * Parallel per-chunk arrays indexed 0..n-1: offsets from the origin, per-tick velocity,
     * rotation angles, per-tick spin, half-extents and sprite UV offsets.
     */
    private final float[] px, py, pz, vx, vy, vz, rx, ry, rz, wx, wy, wz, hx, hy, hz, u0, v0;
    private final boolean[] resting;
    private final int[] light;
    private final TextureAtlasSprite sprite;
    private final int rest;
    private final double ox, oy, oz;
    /**
     * landedAge stays -1 until the first tick on which every chunk rests, so maxAge is shortened
     * only once.
     */
    private int landedAge = -1, maxAge;

    private boolean orbiting;
    private float orbitRadius, orbitSpeed;
    private int dropAge = -1;

    /**
     * One reused position serves both the ground lookup and every floorAt scan.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /**
     * Shared by every instance; counts chunks reserved against CAP.
     */
    private static int alive;
    private static final int CAP = 260;

    public FloorDebrisEffect(ClientLevel level, Vec3 at, int count, float speed,
                             float up, int rest, long seed) {
        // Samples half a block below the origin and falls back to stone when that gives null or
        // air.
        BlockState ground = Fx.groundAt(level, at.x, at.y - 0.5, at.z, probe);
        if (ground == null || ground.isAir()) ground = Blocks.STONE.defaultBlockState();
        this.sprite = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper()
                .getParticleIcon(ground);

        // Example: if Fx.count gives 40 and 240 chunks are alive, avail is 20 and n becomes 20;
        // once alive reaches 260, n is 0 and the first tick finishes the effect.
        int wanted = Fx.count(count);
        int avail = Math.max(0, CAP - alive);
        this.n = Math.min(wanted, avail);
        alive += n;
        this.rest = rest;
        this.ox = at.x; this.oy = at.y; this.oz = at.z;
        px = new float[n]; py = new float[n]; pz = new float[n];
        vx = new float[n]; vy = new float[n]; vz = new float[n];
        rx = new float[n]; ry = new float[n]; rz = new float[n];
        wx = new float[n]; wy = new float[n]; wz = new float[n];
        hx = new float[n]; hy = new float[n]; hz = new float[n];
        u0 = new float[n]; v0 = new float[n];
        resting = new boolean[n]; light = new int[n];

        long s = seed;
        for (int i = 0; i < n; i++) {
            // Each chunk advances a 64-bit linear congruential state, and rnd then draws separate
            // values from it by key.
            s = s * 6364136223846793005L + 1442695040888963407L;
            float a = rnd(s, 0) * (float) (Math.PI * 2);
            // Starts on a ring 0.3 to 1.2 blocks out at angle a, moving outward along the same
            // angle at 0.4 to 1.0 times speed; rnd 0.5 gives r = 0.75.
            float r = 0.3f + rnd(s, 1) * 0.9f;
            float out = 0.4f + rnd(s, 2) * 0.6f;
            px[i] = Mth.cos(a) * r; pz[i] = Mth.sin(a) * r;
            py[i] = 0.1f;
            vx[i] = Mth.cos(a) * speed * out;
            vz[i] = Mth.sin(a) * speed * out;
            vy[i] = up * (0.6f + rnd(s, 3) * 0.7f);
            float size = 0.16f + rnd(s, 4) * 0.18f;
            // Slabs: hx is 0.16 to 0.34, hz is 0.55 to 1.15 times hx, and hy is only 0.05 to 0.10.
            hx[i] = size; hz[i] = size * (0.55f + rnd(s, 5) * 0.6f);
            hy[i] = 0.05f + rnd(s, 6) * 0.05f;
            rx[i] = rnd(s, 7) * (float) (Math.PI * 2); ry[i] = rnd(s, 8) * (float) (Math.PI * 2);
            wx[i] = (rnd(s, 9) - 0.5f) * 0.9f;
            wy[i] = (rnd(s, 10) - 0.5f) * 0.5f;
            wz[i] = (rnd(s, 11) - 0.5f) * 0.9f;
            // Offsets below 0.5 plus the half-sprite span in rendering keep each chunk's UVs
            // inside the sprite.
            u0[i] = rnd(s, 12) * 0.5f; v0[i] = rnd(s, 13) * 0.5f;
            // Every chunk starts with the light sampled half a block above the origin until it
            // lands.
            light[i] = LevelRenderer.getLightColor(level, BlockPos.containing(ox, oy + 0.5, oz));
        }
        // 70 ticks for flight, then the rest time, then 30 ticks of shrinking.
        this.maxAge = 70 + rest + 30;
    }

    private static float rnd(long s, int k) {
        // Mixes the state plus a key-dependent term through xor-shift and multiply rounds, then
        // divides the low 24 bits by 2^24, giving a value in [0, 1).
        long h = s + (k * -7046029254386353131L);
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h = h ^ (h >>> 31);
        return ((h & 0xFFFFFFL) / 16777216F);
    }

    /** Keep drifting around the origin at this radius / spin until {@link #drop()} is called. */
    public FloorDebrisEffect orbit(float radius, float speed) {
        this.orbiting = true; this.orbitRadius = radius; this.orbitSpeed = speed;
        // A long limit while held; drop replaces it.
        this.maxAge = 1200;
        return this;
    }

    /** Number of debris chunks this effect holds. */
    public int count() { return n; }

    /**
     * Matches the six-tick delay tick applies before orbit motion starts; before then chunks fly
     * freely.
     */
    public boolean orbiting() { return orbiting && age > 6; }

    /** World position of chunk {@code i} this instant. */
    public void chunk(int i, double[] out) { out[0] = ox + px[i]; out[1] = oy + py[i]; out[2] = oz + pz[i]; }

    /** Stop orbiting and let gravity take them — they tumble down and settle into the floor. */
    public void drop() {
        if (!orbiting) return;
        orbiting = false;
        dropAge = age;
        maxAge = age + 70 + rest + 30;
        for (int i = 0; i < n; i++) {
            // The small epsilon keeps the division finite for a chunk at the origin.
            float dist = Mth.sqrt(px[i] * px[i] + pz[i] * pz[i]) + 1e-3f;
            // Outward push of 0.35 plus a sideways part along the orbit direction; a chunk at (1,
            // 0) with orbitSpeed 0.4 gets vx 0.35 and vz 0.2.
            vx[i] = (px[i] / dist) * 0.35f - (pz[i] / dist) * orbitSpeed * 0.5f;
            vz[i] = (pz[i] / dist) * 0.35f + (px[i] / dist) * orbitSpeed * 0.5f;
            vy[i] = 0.25f;
            resting[i] = false;
        }
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Also ends at once when the cap left no chunks.
        if (n == 0 || age > maxAge) { finish(); return; }
        boolean allRest = true;
        for (int i = 0; i < n; i++) {
            if (orbiting && age > 6) {
                // orbit: ease toward a per-chunk ring radius and hover height
                float dist = Mth.sqrt(px[i] * px[i] + pz[i] * pz[i]) + 1e-3f;
                // i % 5 spreads chunks over five rings from 0.7 to 1.3 times orbitRadius; i = 2
                // gives exactly orbitRadius.
                float rSel = orbitRadius * (0.7f + 0.6f * (i % 5) / 4f);
                // Dividing by distance keeps the travel along the ring near orbitSpeed, and the
                // 0.5 floor bounds the turn for chunks near the origin.
                float ang = (float) Math.atan2(pz[i], px[i]) + orbitSpeed / Math.max(0.5f, dist);
                dist += (rSel - dist) * 0.15f;
                px[i] = Mth.cos(ang) * dist; pz[i] = Mth.sin(ang) * dist;
                // Seven height layers 0.35 apart from 1.2, each bobbing 0.4 on a sine offset per
                // chunk.
                float targetY = 1.2f + (i % 7) * 0.35f + Mth.sin((age + i * 9) * 0.15f) * 0.4f;
                py[i] += (targetY - py[i]) * 0.12f;
                rx[i] += wx[i]; ry[i] += wy[i]; rz[i] += wz[i];
                allRest = false;
                continue;
            }
            if (resting[i]) continue;
            allRest = false;
            vy[i] -= 0.06f;
            px[i] += vx[i]; py[i] += vy[i]; pz[i] += vz[i];
            rx[i] += wx[i]; ry[i] += wy[i]; rz[i] += wz[i];

            float floor = floorAt(level, i);
            // Lands only while moving down, so a chunk rising out of a bounce is not caught again.
            if (py[i] - hy[i] <= floor && vy[i] < 0f) {
                py[i] = floor + hy[i];
                // Slower than 0.18 downward settles; faster bounces with 30% of its vertical
                // speed, so vy -0.3 becomes 0.09 upward.
                if (vy[i] > -0.18f) {
                    resting[i] = true;
                    vx[i] = vy[i] = vz[i] = 0f;
                    // lie flat, keeping only the yaw
                    rx[i] = rz[i] = 0f;
                    // Relights at the resting spot, 0.3 above its centre.
                    light[i] = LevelRenderer.getLightColor(level,
                            BlockPos.containing(ox + px[i], oy + py[i] + 0.3, oz + pz[i]));
                } else {
                    vy[i] = -vy[i] * 0.3f; vx[i] *= 0.5f; vz[i] *= 0.5f;
                    wx[i] *= 0.4f; wz[i] *= 0.4f;
                }
            }
        }
        // Orbiting chunks keep allRest false, so this fires only after they fall; the pile then
        // lasts at most rest plus 30 more ticks.
        if (allRest && landedAge < 0) {
            landedAge = age;
            maxAge = Math.min(maxAge, age + rest + 30);
        }
    }

    private float floorAt(ClientLevel level, int i) {
        int bx = Mth.floor(ox + px[i]), bz = Mth.floor(oz + pz[i]);
        int byStart = Mth.floor(oy + py[i]);
        // Scans four blocks down from the chunk's block and returns the top of the first collision
        // shape, relative to oy. With oy 64.5 and a full block at y 63: 1 + 63 - 64.5 = -0.5.
        for (int y = byStart; y > byStart - 4; y--) {
            probe.set(bx, y, bz);
            BlockState s = level.getBlockState(probe);
            if (!s.getCollisionShape(level, probe).isEmpty()) {
                return (float) (s.getCollisionShape(level, probe).max(Direction.Axis.Y) + y - oy);
            }
        }
        // Nothing found: a floor three blocks below the origin's block, so the chunk keeps falling
        // to that depth.
        return (float) (Mth.floor(oy) - oy) - 3f;
    }

    @Override public void renderTextured(VfxContext ctx) {
        if (n == 0) return;
        // 1 until the last 30 ticks, then shrinks every chunk linearly; 15 ticks left gives half
        // size.
        float fadeOut = Mth.clamp((maxAge - age - ctx.partialTick) / 30f, 0f, 1f);
        if (fadeOut <= 0f) return;
        VertexConsumer buf = ctx.buffers.getBuffer(RenderType.text(TextureAtlas.LOCATION_BLOCKS));
        Matrix4f m = ctx.matrix;
        float du = sprite.getU1() - sprite.getU0(), dv = sprite.getV1() - sprite.getV0();
        for (int i = 0; i < n; i++) {
            // chunks still moving are extrapolated by their velocity over the partial tick
            boolean bob = !resting[i] && !orbiting();
            float dt = bob ? ctx.partialTick : 0f;
            float tx = ctx.rx(ox + px[i] + vx[i] * dt);
            float ty = ctx.ry(oy + py[i] + vy[i] * dt);
            float tz = ctx.rz(oz + pz[i] + vz[i] * dt);
            float hxS = hx[i] * fadeOut, hyS = hy[i] * fadeOut, hzS = hz[i] * fadeOut;
            // Each face spans half the sprite's width and height, starting at the chunk's offset.
            float ua = sprite.getU0() + u0[i] * du, ub = ua + du * 0.5f;
            float va = sprite.getV0() + v0[i] * dv, vb = va + dv * 0.5f;
            box(buf, m, tx, ty, tz, hxS, hyS, hzS,
                    rx[i], ry[i], rz[i], ua, ub, va, vb, light[i]);
        }
    }

    /**
     * Rotation scratch written by box and read by corner for the same box.
     */
    private float m00, m01, m02, m10, m11, m12, m20, m21, m22;

    private void box(VertexConsumer buf, Matrix4f m, float cx, float cy, float cz,
                     float hxS, float hyS, float hzS, float ax, float ay, float az,
                     float ua, float ub, float va, float vb, int light) {
        float cxr = Mth.cos(ax), sxr = Mth.sin(ax);
        float cyr = Mth.cos(ay), syr = Mth.sin(ay);
        float czr = Mth.cos(az), szr = Mth.sin(az);
        // The product of yaw (ay), pitch (ax) and roll (az) rotations in that order, so roll is
        // applied to the box first.
        m00 = cyr * czr + syr * sxr * szr; m01 = -cyr * szr + syr * sxr * czr; m02 = syr * cxr;
        m10 = cxr * szr;                   m11 = cxr * czr;                    m12 = -sxr;
        m20 = -syr * czr + cyr * sxr * szr; m21 = syr * szr + cyr * sxr * czr; m22 = cyr * cxr;
        // Fixed per-face brightness in the vertex color: top 1.0, bottom 0.5, x sides 0.6, z sides
        // 0.8.
        face(buf, m, cx, cy, cz, hxS, hyS, hzS, 0, 1, 0, 1.00f, ua, ub, va, vb, light);
        face(buf, m, cx, cy, cz, hxS, hyS, hzS, 0, -1, 0, 0.50f, ua, ub, va, vb, light);
        face(buf, m, cx, cy, cz, hxS, hyS, hzS, 1, 0, 0, 0.60f, ua, ub, va, vb, light);
        face(buf, m, cx, cy, cz, hxS, hyS, hzS, -1, 0, 0, 0.60f, ua, ub, va, vb, light);
        face(buf, m, cx, cy, cz, hxS, hyS, hzS, 0, 0, 1, 0.80f, ua, ub, va, vb, light);
        face(buf, m, cx, cy, cz, hxS, hyS, hzS, 0, 0, -1, 0.80f, ua, ub, va, vb, light);
    }

    private void face(VertexConsumer buf, Matrix4f m, float cx, float cy, float cz,
                      float hxS, float hyS, float hzS, int nx, int ny, int nz, float shade,
                      float ua, float ub, float va, float vb, int light) {
        // Chooses a tangent and sets the bitangent to normal × tangent; for the top face, tangent
        // (1,0,0) gives bitangent (0,0,-1).
        int tx = (ny != 0) ? 1 : 0, ty = 0,
                tz = (ny != 0) ? 0 : (nx != 0 ? 1 : 0);
        if (nz != 0) { tx = 1; ty = 0; tz = 0; }
        int bx = ny * tz - nz * ty, by = nz * tx - nx * tz, bz = nx * ty - ny * tx;
        int sc = Mth.clamp((int) (shade * 255), 0, 255);
        // Corners are normal ± tangent ± bitangent on the unit box, taken in order around the
        // face.
        corner(buf, m, cx, cy, cz, hxS, hyS, hzS, nx - tx - bx, ny - ty - by, nz - tz - bz, ua, va, sc, light);
        corner(buf, m, cx, cy, cz, hxS, hyS, hzS, nx - tx + bx, ny - ty + by, nz - tz + bz, ua, vb, sc, light);
        corner(buf, m, cx, cy, cz, hxS, hyS, hzS, nx + tx + bx, ny + ty + by, nz + tz + bz, ub, vb, sc, light);
        corner(buf, m, cx, cy, cz, hxS, hyS, hzS, nx + tx - bx, ny + ty - by, nz + tz - bz, ub, va, sc, light);
    }

    private void corner(VertexConsumer buf, Matrix4f m, float cx, float cy, float cz,
                        float hxS, float hyS, float hzS, int lx, int ly, int lz,
                        float u, float v, int sc, int light) {
        // Scales the unit corner by the half-extents, rotates it, then offsets by the centre;
        // addVertex applies m afterward.
        float x = lx * hxS, y = ly * hyS, z = lz * hzS;
        float wx2 = cx + m00 * x + m01 * y + m02 * z;
        float wy2 = cy + m10 * x + m11 * y + m12 * z;
        float wz2 = cz + m20 * x + m21 * y + m22 * z;
        buf.addVertex(m, wx2, wy2, wz2).setColor(sc, sc, sc, 255).setUv(u, v).setLight(light);
    }

    /**
     * Gives the reserved chunks back to the shared count, never going below zero.
     */
    @Override public void removed() { alive = Math.max(0, alive - n); }

    @Override public double x() { return ox; }
    @Override public double y() { return oy; }
    @Override public double z() { return oz; }
    @Override public double cullDistance() { return 64; }
}
