package com.dravozo.client.haki;

import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Records the positions, UVs and normals a model submits and re-emits them as
 * quads pushed outward along smoothed normals, or as an outline traced around
 * a sprite's opaque texels.
 */
public final class CoatGeometry implements VertexConsumer {

    /**
     * Every array starts with room for 256 vertices, and grow() doubles them all together.
     */
    private float[] pos = new float[256 * 3];
    private float[] uv = new float[256 * 2];
    private float[] nrm = new float[256 * 3];
    private float[] corner = new float[256 * 3];
    private int count;
    private boolean cornersDone;

    private final Long2IntOpenHashMap slots = new Long2IntOpenHashMap();
    private float[] sums = new float[256 * 3];

    public void reset() {
        count = 0;
        cornersDone = false;
    }

    public boolean isEmpty() {
        // Fewer than four vertices cannot form a single quad.
        return count < 4;
    }

    public int vertexCount() {
        return count;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (count * 3 + 3 > pos.length) grow();
        int i = count++;
        pos[i * 3] = x;
        pos[i * 3 + 1] = y;
        pos[i * 3 + 2] = z;
        // The arrays are reused across resets. A vertex that never receives setUv or setNormal
        // therefore gets UV (0, 0) and an up normal, rather than whatever the previous occupant
        // left behind.
        uv[i * 2] = 0;
        uv[i * 2 + 1] = 0;
        nrm[i * 3] = 0;
        nrm[i * 3 + 1] = 1;
        nrm[i * 3 + 2] = 0;
        // A new vertex makes the smoothed corner offsets stale.
        cornersDone = false;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return this; // the shell colours everything itself
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        // These setters apply to the most recently added vertex. A call before any addVertex is
        // ignored.
        if (count > 0) {
            uv[(count - 1) * 2] = u;
            uv[(count - 1) * 2 + 1] = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (count > 0) {
            int i = count - 1;
            nrm[i * 3] = x;
            nrm[i * 3 + 1] = y;
            nrm[i * 3 + 2] = z;
        }
        return this;
    }

    private void grow() {
        int n = pos.length * 2;
        pos = Arrays.copyOf(pos, n);
        nrm = Arrays.copyOf(nrm, n);
        corner = Arrays.copyOf(corner, n);
        sums = Arrays.copyOf(sums, n);
        // pos, nrm, corner and sums hold three floats per vertex and uv holds two. Growing from
        // 768 floats to 1536 gives uv 1536 / 3 * 2 = 1024, which is 512 vertices for every array.
        uv = Arrays.copyOf(uv, n / 3 * 2);
    }

    /**
     * Each vertex leaves along the sum of the normals of every vertex sharing
     * its position (quantised to 1/1024), with the length clamped between 1
     * and 1.8. A zero sum falls back to the vertex's own normal.
     */
    private void corners() {
        // The result stays valid until the next addVertex or reset.
        if (cornersDone) return;
        cornersDone = true;
        slots.clear();
        int used = 0;
        // The scratch array is shared and may be longer than count. Only the first count entries
        // are written and read.
        int[] slotOf = scratch(count);
        for (int i = 0; i < count; i++) {
            long key = key(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]);
            int slot = slots.getOrDefault(key, -1);
            if (slot < 0) {
                slot = used++;
                slots.put(key, slot);
                // A slot's sums are cleared when it is first claimed, because the array keeps
                // values from earlier passes.
                sums[slot * 3] = 0;
                sums[slot * 3 + 1] = 0;
                sums[slot * 3 + 2] = 0;
            }
            slotOf[i] = slot;
            sums[slot * 3] += nrm[i * 3];
            sums[slot * 3 + 1] += nrm[i * 3 + 1];
            sums[slot * 3 + 2] += nrm[i * 3 + 2];
        }
        for (int i = 0; i < count; i++) {
            int s = slotOf[i];
            float x = sums[s * 3], y = sums[s * 3 + 1], z = sums[s * 3 + 2];
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            // Normals that cancel out, such as the two opposite faces of a flat panel meeting at
            // the same corner, leave no usable direction.
            if (len < 1e-4f) {
                x = nrm[i * 3];
                y = nrm[i * 3 + 1];
                z = nrm[i * 3 + 2];
                len = 1f;
            }
            // A cube corner with three axis normals sums to length 1.73, which is kept as is. Two
            // coplanar faces sum to length 2, which is capped to 1.8. A normal shorter than 1 is
            // stretched to length 1.
            float cap = Math.min(1.8f, Math.max(1f, len));
            corner[i * 3] = x * (cap / len);
            corner[i * 3 + 1] = y * (cap / len);
            corner[i * 3 + 2] = z * (cap / len);
        }
    }

    private int[] slotScratch = new int[256];

    private int[] scratch(int n) {
        if (slotScratch.length < n) slotScratch = new int[Math.max(n, slotScratch.length * 2)];
        return slotScratch;
    }

    private static long key(float x, float y, float z) {
        // Positions are rounded to 1/1024, so 0.5 becomes 512. Points that round to the same three
        // integers share a slot.
        long kx = Math.round(x * 1024f);
        long ky = Math.round(y * 1024f);
        long kz = Math.round(z * 1024f);
        return kx * 73856093L ^ ky * 19349663L ^ kz * 83492791L;
    }

    /**
     * Replays the recorded quads, each corner pushed out by {@code inflate}
     * along its smoothed normal. With {@code reverse}, quads whose winding
     * agrees with their normal are emitted in reversed order; {@code upNormals}
     * replaces the recorded normals with straight up.
     */
    public void emit(VertexConsumer out, float inflate, boolean reverse, int argb,
                     int light, int overlay, boolean upNormals) {
        corners();
        // Vertices past the last full group of four are never emitted.
        for (int q = 0; q + 3 < count; q += 4) {
            // Quads already wound against their normal are left as they are.
            boolean flip = reverse && !mirrored(q);
            for (int k = 0; k < 4; k++) {
                // When flipped, the order is 0, 3, 2, 1: the first corner stays in place and the
                // winding reverses.
                int i = q + (flip ? (4 - k) % 4 : k);
                float x = pos[i * 3] + corner[i * 3] * inflate;
                float y = pos[i * 3 + 1] + corner[i * 3 + 1] * inflate;
                float z = pos[i * 3 + 2] + corner[i * 3 + 2] * inflate;
                if (upNormals) {
                    out.addVertex(x, y, z, argb, uv[i * 2], uv[i * 2 + 1], overlay, light, 0f, 1f, 0f);
                } else {
                    out.addVertex(x, y, z, argb, uv[i * 2], uv[i * 2 + 1], overlay, light,
                            nrm[i * 3], nrm[i * 3 + 1], nrm[i * 3 + 2]);
                }
            }
        }
    }

    /** Rim edges, cached per sprite. */
    private static final Map<TextureAtlasSprite, int[]> RIMS = new WeakHashMap<>();

    /* The texel frame the rim is drawn in, built once per emission. */
    private float ox, oy, oz, ax, ay, az, bx, by, bz;

    /**
     * Draws an outline around the opaque texels of {@code sprite}, in the plane
     * of the largest recorded quad whose UVs cover the whole sprite. Returns
     * false when there is no such quad or its UVs are degenerate.
     */
    public boolean emitSpriteRim(VertexConsumer out, TextureAtlasSprite sprite,
                                 float width, int argb, int light, int overlay) {
        float su0 = sprite.getU0(), su1 = sprite.getU1();
        float sv0 = sprite.getV0(), sv1 = sprite.getV1();
        // The UV match tolerance is 2% of the sprite's extent on each axis.
        float eu = Math.abs(su1 - su0) * 0.02f;
        float ev = Math.abs(sv1 - sv0) * 0.02f;

        // The panel: the largest quad whose UVs span the sprite's whole square.
        int front = -1, back = -1;
        float best = 0;
        for (int b = 0; b + 3 < count; b += 4) {
            if (!spans(b, Math.min(su0, su1), Math.max(su0, su1),
                    Math.min(sv0, sv1), Math.max(sv0, sv1), eu, ev)) {
                continue;
            }
            float a = area(b);
            // A later quad must be more than 1% larger to take over, so among near-equal quads the
            // first one recorded wins.
            if (a > best * 1.01f) {
                best = a;
                front = b;
            }
        }
        if (front < 0) return false;
        // A quad of about the same size facing the opposite way is the panel's back.
        for (int b = 0; b + 3 < count; b += 4) {
            // The back must have more than 90% of the front's area, and a normal dot product below
            // -0.5, which is more than 120 degrees apart for unit normals.
            if (b == front || !(area(b) > best * 0.9f)) continue;
            if (nrm[b * 3] * nrm[front * 3] + nrm[b * 3 + 1] * nrm[front * 3 + 1]
                    + nrm[b * 3 + 2] * nrm[front * 3 + 2] < -0.5f) {
                back = b;
                break;
            }
        }

        // Texel coordinates of the panel's first corner and its two edges.
        int w = sprite.contents().width(), h = sprite.contents().height();
        float s0 = (uv[front * 2] - su0) / (su1 - su0) * w;
        float t0 = (uv[front * 2 + 1] - sv0) / (sv1 - sv0) * h;
        float s1 = (uv[(front + 1) * 2] - su0) / (su1 - su0) * w - s0;
        float t1 = (uv[(front + 1) * 2 + 1] - sv0) / (sv1 - sv0) * h - t0;
        float s3 = (uv[(front + 3) * 2] - su0) / (su1 - su0) * w - s0;
        float t3 = (uv[(front + 3) * 2 + 1] - sv0) / (sv1 - sv0) * h - t0;
        // det is zero when the two UV edges are parallel, and then no texel frame can be solved.
        float det = s1 * t3 - s3 * t1;
        if (Math.abs(det) < 1e-6f) return false;

        int f0 = front * 3, f1 = (front + 1) * 3, f3 = (front + 3) * 3;
        float e1x = pos[f1] - pos[f0], e1y = pos[f1 + 1] - pos[f0 + 1], e1z = pos[f1 + 2] - pos[f0 + 2];
        float e3x = pos[f3] - pos[f0], e3y = pos[f3 + 1] - pos[f0 + 1], e3z = pos[f3 + 2] - pos[f0 + 2];
        // World-space step per texel along s (a) and along t (b).
        ax = (e1x * t3 - e3x * t1) / det;
        ay = (e1y * t3 - e3y * t1) / det;
        az = (e1z * t3 - e3z * t1) / det;
        bx = (e3x * s1 - e1x * s3) / det;
        by = (e3y * s1 - e1y * s3) / det;
        bz = (e3z * s1 - e1z * s3) / det;
        // Move the rim to the panel's middle: halfway to the back face if there
        // is one, otherwise half a texel behind the front along its normal.
        float dx, dy, dz;
        if (back >= 0) {
            dx = (centre(back, 0) - centre(front, 0)) * 0.5f;
            dy = (centre(back, 1) - centre(front, 1)) * 0.5f;
            dz = (centre(back, 2) - centre(front, 2)) * 0.5f;
        } else {
            // Half the world length of one texel step along s.
            float half = (float) Math.sqrt(ax * ax + ay * ay + az * az) * 0.5f;
            dx = -nrm[f0] * half;
            dy = -nrm[f0 + 1] * half;
            dz = -nrm[f0 + 2] * half;
        }
        // The origin is placed at texel (0, 0), so corner(s, t) maps texel coordinates straight
        // onto the panel.
        ox = pos[f0] - ax * s0 - bx * t0 + dx;
        oy = pos[f0 + 1] - ay * s0 - by * t0 + dy;
        oz = pos[f0 + 2] - az * s0 - bz * t0 + dz;

        for (int edge : rim(sprite)) {
            // Each coordinate gets 10 bits, so positions must stay below 1024 texels per side.
            int x = edge & 1023, y = (edge >> 10) & 1023;
            switch (edge >> 20) {
                // Each strip reaches width texels outward from the open side. Smaller y is up.
                case 0 -> rect(out, x - width, y, x, y + 1, argb, light, overlay);
                case 1 -> rect(out, x + 1, y, x + 1 + width, y + 1, argb, light, overlay);
                case 2 -> rect(out, x, y - width, x + 1, y, argb, light, overlay);
                case 3 -> rect(out, x, y + 1, x + 1, y + 1 + width, argb, light, overlay);
                // The corners the strips leave open.
                case 4 -> rect(out, x - width, y - width, x, y, argb, light, overlay);
                case 5 -> rect(out, x + 1, y - width, x + 1 + width, y, argb, light, overlay);
                case 6 -> rect(out, x - width, y + 1, x, y + 1 + width, argb, light, overlay);
                default -> rect(out, x + 1, y + 1, x + 1 + width, y + 1 + width, argb, light, overlay);
            }
        }
        return true;
    }

    private void rect(VertexConsumer out, float s0, float t0, float s1, float t1,
                      int argb, int light, int overlay) {
        corner(out, s0, t0, argb, light, overlay);
        corner(out, s1, t0, argb, light, overlay);
        corner(out, s1, t1, argb, light, overlay);
        corner(out, s0, t1, argb, light, overlay);
    }

    private void corner(VertexConsumer out, float s, float t, int argb, int light, int overlay) {
        // Every rim vertex uses the same UV point and an up normal, so its look comes from argb.
        out.addVertex(ox + ax * s + bx * t, oy + ay * s + by * t, oz + az * s + bz * t,
                argb, 0.5f, 0.5f, overlay, light, 0f, 1f, 0f);
    }

    private boolean spans(int b, float u0, float u1, float v0, float v1, float eu, float ev) {
        float umin = Float.MAX_VALUE, umax = -Float.MAX_VALUE;
        float vmin = Float.MAX_VALUE, vmax = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            float u = uv[(b + k) * 2], v = uv[(b + k) * 2 + 1];
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
            vmin = Math.min(vmin, v);
            vmax = Math.max(vmax, v);
        }
        return Math.abs(umin - u0) < eu && Math.abs(umax - u1) < eu
                && Math.abs(vmin - v0) < ev && Math.abs(vmax - v1) < ev;
    }

    private float centre(int b, int axis) {
        return (pos[b * 3 + axis] + pos[(b + 1) * 3 + axis]
                + pos[(b + 2) * 3 + axis] + pos[(b + 3) * 3 + axis]) * 0.25f;
    }

    /**
     * The edges of the sprite's opaque texels that border transparent texels
     * or the sprite's bounds, packed as {@code x | y << 10 | side << 20}:
     * sides 0-3 are left, right, up and down, 4-7 the diagonal corners.
     */
    private static int[] rim(TextureAtlasSprite sprite) {
        // The result is computed once per sprite from frame 0 of its contents. The entry goes away
        // once nothing else references the sprite.
        return RIMS.computeIfAbsent(sprite, s -> {
            var c = s.contents();
            int w = c.width(), h = c.height();
            IntArrayList out = new IntArrayList();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (clear(c, x, y, w, h)) continue;
                    boolean l = clear(c, x - 1, y, w, h);
                    boolean r = clear(c, x + 1, y, w, h);
                    boolean u = clear(c, x, y - 1, w, h);
                    boolean d = clear(c, x, y + 1, w, h);
                    int at = x | (y << 10);
                    if (l) out.add(at);
                    if (r) out.add(at | 1 << 20);
                    if (u) out.add(at | 2 << 20);
                    if (d) out.add(at | 3 << 20);
                    // A corner fills when both sides meeting at it and the diagonal texel are clear.
                    if (l && u && clear(c, x - 1, y - 1, w, h)) out.add(at | 4 << 20);
                    if (r && u && clear(c, x + 1, y - 1, w, h)) out.add(at | 5 << 20);
                    if (l && d && clear(c, x - 1, y + 1, w, h)) out.add(at | 6 << 20);
                    if (r && d && clear(c, x + 1, y + 1, w, h)) out.add(at | 7 << 20);
                }
            }
            return out.toIntArray();
        });
    }

    private static boolean clear(SpriteContents c, int x, int y, int w, int h) {
        // Texels outside the sprite count as clear, so opaque texels on the border get edges too.
        return x < 0 || y < 0 || x >= w || y >= h || c.isTransparent(0, x, y);
    }

    /** True when the quad's geometry winds against its own recorded normal. */
    private boolean mirrored(int b) {
        float ax = pos[(b + 1) * 3] - pos[b * 3];
        float ay = pos[(b + 1) * 3 + 1] - pos[b * 3 + 1];
        float az = pos[(b + 1) * 3 + 2] - pos[b * 3 + 2];
        float bx = pos[(b + 3) * 3] - pos[b * 3];
        float by = pos[(b + 3) * 3 + 1] - pos[b * 3 + 1];
        float bz = pos[(b + 3) * 3 + 2] - pos[b * 3 + 2];
        float cx = ay * bz - az * by;
        float cy = az * bx - ax * bz;
        float cz = ax * by - ay * bx;
        // Only the first corner's normal is compared with the cross product of edges 0→1 and 0→3.
        return cx * nrm[b * 3] + cy * nrm[b * 3 + 1] + cz * nrm[b * 3 + 2] < 0;
    }

    private float area(int b) {
        float ax = pos[(b + 1) * 3] - pos[b * 3];
        float ay = pos[(b + 1) * 3 + 1] - pos[b * 3 + 1];
        float az = pos[(b + 1) * 3 + 2] - pos[b * 3 + 2];
        float bx = pos[(b + 3) * 3] - pos[b * 3];
        float by = pos[(b + 3) * 3 + 1] - pos[b * 3 + 1];
        float bz = pos[(b + 3) * 3 + 2] - pos[b * 3 + 2];
        float cx = ay * bz - az * by;
        float cy = az * bx - ax * bz;
        float cz = ax * by - ay * bx;
        // The length of the cross product of the two edges, which is the exact area of a
        // parallelogram quad.
        return (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }
}
