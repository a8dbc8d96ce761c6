package com.dravozo.client.vfx.particle;

import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.render.VfxFormat;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The world-space particle system: sprite quads that travel, fade and die. State lives in parallel
 * primitive arrays, and every particle kind shares the one simulation loop (see
 * {@link ParticleStyle.Mode}).
 *
 * <p>Ordering: visible particles are sorted back to front before they are written, so translucent
 * quads composite correctly.
 */
public final class VfxParticles {

    /**
     * Compared against squared distance, so particles beyond 96 blocks are skipped.
     */
    private static final double CULL = 96.0 * 96.0;

    private static final Handle HANDLE = new Handle();
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    private static int count;
    private static int cap;

    private static ParticleStyle[] style = new ParticleStyle[0];
    private static double[] x, y, z, ox, oy, oz;
    private static float[] vx, vy, vz, age, life, size, rot, spin, heat, alpha, orbitX, orbitZ, orbitW;
    private static int[] tint;
    private static boolean[] flip;

    private static int[] order;
    private static float[] keys;

    /**
     * Distance in blocks over which non-flat particles fade out as they approach the camera.
     * Requests are accumulated between ticks and latched in {@link #tick}; the value never drops
     * below 2.
     */
    private static float nearFade = 2;
    private static float nearWanted = 2;

    /**
     * Ask that particles fade out over {@code blocks} near the camera. May be called any number of
     * times per tick; the largest request stands.
     */
    public static void nearFade(float blocks) {
        nearWanted = Math.max(nearWanted, blocks);
    }

    /** Reallocate the backing arrays whenever the configured particle budget changes. */
    private static void ensure() {
        int want = VfxSettings.maxParticles();
        if (want == cap) {
            return;
        }
        // Resizing drops what is alive.
        cap = want;
        // Existing particles are discarded. A budget of 0 makes every emit return a dead handle.
        count = 0;
        style = new ParticleStyle[cap];
        x = new double[cap];
        y = new double[cap];
        z = new double[cap];
        ox = new double[cap];
        oy = new double[cap];
        oz = new double[cap];
        vx = new float[cap];
        vy = new float[cap];
        vz = new float[cap];
        age = new float[cap];
        life = new float[cap];
        size = new float[cap];
        rot = new float[cap];
        spin = new float[cap];
        heat = new float[cap];
        alpha = new float[cap];
        orbitX = new float[cap];
        orbitZ = new float[cap];
        orbitW = new float[cap];
        tint = new int[cap];
        flip = new boolean[cap];
        order = new int[cap];
        keys = new float[cap];
    }

    /**
     * Spawn one particle and get a handle to tune it. When the budget is spent the particle is
     * dropped rather than recycled, and the returned handle is dead.
     *
     * @param px world x position
     * @param py world y position
     * @param pz world z position
     * @param velX x velocity in blocks per tick
     * @param velY y velocity in blocks per tick
     * @param velZ z velocity in blocks per tick
     */
    public static Handle emit(final ParticleStyle s, final double px, final double py, final double pz,
                              final double velX, final double velY, final double velZ) {
        ensure();
        // Occluding styles are only drawn when soft particles are enabled.
        if (count >= cap || (!VfxSettings.soft() && s.occluding)) {
            HANDLE.i = -1;
            return HANDLE;
        }

        if (s.sprite.atlas() == 1) {
            VfxSprites.wantPack();
        }

        RandomSource rand = VfxSettings.random();
        int i = count++;

        style[i] = s;
        x[i] = ox[i] = px;
        y[i] = oy[i] = py;
        z[i] = oz[i] = pz;
        vx[i] = (float) velX;
        vy[i] = (float) velY;
        vz[i] = (float) velZ;
        age[i] = 0;

        // The range is inclusive, so lifeMin 10 and lifeMax 20 give one of 11 lives. lifeMax must
        // not be below lifeMin.
        life[i] = s.lifeMin
                + rand.nextInt(s.lifeMax - s.lifeMin + 1);
        size[i] = 1;
        rot[i] = rand.nextFloat() * (float) Math.PI * 2;

        // Spin is uniform between -s.spin and +s.spin radians per tick.
        spin[i] = (rand.nextFloat() * 2 - 1) * s.spin;
        heat[i] = 1;
        alpha[i] = 1;
        orbitW[i] = 0;
        tint[i] = 0xFFFFFF;
        flip[i] = rand.nextBoolean();

        HANDLE.i = i;
        return HANDLE;
    }

    /** Particles currently alive. */
    public static int count() {
        return count;
    }

    public static void clear() {
        count = 0;
    }

    /** Advance one tick: move particles, integrate velocities, and collide where configured. */
    public static void tick(ClientLevel level) {
        // Latch the near-fade requests gathered since the last tick.
        nearFade = nearWanted;
        // Requests are rebuilt from 2 every tick, so a size asked for once lasts only until the
        // next tick.
        nearWanted = 2;
        for (int i = 0; i < count; i++) {
            ParticleStyle s = style[i];
            // The pre-move position is kept so that write can interpolate by the partial tick.
            ox[i] = x[i];
            oy[i] = y[i];
            oz[i] = z[i];
            // Age is bumped before moving, so a life of 10 gives ten ticks, and the particle is
            // removed on the tenth without moving.
            if (++age[i] >= life[i]) {
                // remove swaps the last particle into slot i. Stepping i back makes the loop visit
                // that particle, which has not been ticked yet, so every particle is ticked
                // exactly once.
                remove(i--);
                continue;
            }

            // A flat quad without gravity stays where it is and only spins.
            if (s.mode == ParticleStyle.Mode.FLAT && s.gravity == 0) {
                // Velocity, drag, orbit and collision are all skipped, so none of them affect such
                // a particle.
                rot[i] += spin[i];
                continue;
            }

            // Drag scales velocity each tick and gravity is then subtracted from vy. Drag 0.1
            // keeps 0.9 of the speed per tick.
            float keep = 1 - s.drag;
            vx[i] *= keep;
            vy[i] = vy[i] * keep - s.gravity;
            vz[i] *= keep;

            // Orbit about a fixed point: rotate the offset from the centre and move the position
            // onto the result, rather than accumulating the rotation into the position.
            if (orbitW[i] != 0) {
                // orbitX/orbitZ hold the offset from the particle to the centre, so ax/az is the
                // centre and the negated offset is the particle's position about it. That offset
                // is rotated by orbitW and stored back negated. For example, a particle 1 block
                // east of the centre with orbitW = π/2 ends up 1 block south (+z). Velocity is
                // still added afterwards without touching the offset, so the centre drifts with
                // the particle's velocity.
                float c = Mth.cos(orbitW[i]);
                float sn = Mth.sin(orbitW[i]);
                double ax = x[i] + orbitX[i];
                double az = z[i] + orbitZ[i];
                float nx = -orbitX[i] * c - -orbitZ[i] * sn;
                float nz = -orbitX[i] * sn + -orbitZ[i] * c;
                x[i] = ax + nx;
                z[i] = az + nz;
                orbitX[i] = -nx;
                orbitZ[i] = -nz;
            }

            double nyPos = y[i] + vy[i];

            // Only falling particles collide.
            if (s.collide && vy[i] < 0) {
                // The block probed is the one at the particle's next position, not its current
                // one.
                POS.set(Mth.floor(x[i] + vx[i]), Mth.floor(nyPos), Mth.floor(z[i] + vz[i]));
                if (level.getBlockState(POS).isSolidRender(level, POS)) {
                    // The particle rests just above the top face of the block it would have
                    // entered.
                    nyPos = POS.getY() + 1.02;
                    vy[i] = -vy[i] * s.bounce;
                    vx[i] *= 0.7f;
                    vz[i] *= 0.7f;
                    // A rebound this small is zeroed so a resting particle stops instead of
                    // hopping every tick. For example, vy -0.2 with bounce 0.1 gives 0.02, which
                    // becomes 0.
                    if (vy[i] < 0.03f) {
                        vy[i] = 0;
                    }
                }
            }

            x[i] += vx[i];
            y[i] = nyPos;
            z[i] += vz[i];
            rot[i] += spin[i];
        }
    }

    /** Swap the last particle into the empty slot, so the arrays stay dense. */
    private static void remove(int i) {
        int last = --count;
        if (i != last) {
            style[i] = style[last];
            x[i] = x[last];
            y[i] = y[last];
            z[i] = z[last];
            ox[i] = ox[last];
            oy[i] = oy[last];
            oz[i] = oz[last];
            vx[i] = vx[last];
            vy[i] = vy[last];
            vz[i] = vz[last];
            age[i] = age[last];
            life[i] = life[last];
            size[i] = size[last];
            rot[i] = rot[last];
            spin[i] = spin[last];
            heat[i] = heat[last];
            alpha[i] = alpha[last];
            orbitX[i] = orbitX[last];
            orbitZ[i] = orbitZ[last];
            orbitW[i] = orbitW[last];
            tint[i] = tint[last];
            flip[i] = flip[last];
        }
        // Clearing the trailing slot stops the style from being kept alive by the array.
        style[last] = null;
    }

    /** Convert every visible particle to quads and append them to the buffer, farthest first. */
    public static void write(BufferBuilder buffer, VfxFrame frame) {
        if (count == 0) {
            return;
        }
        float partial = frame.partial;
        int n = 0;

        for (int i = 0; i < count; i++) {
            double px = Mth.lerp(partial, ox[i], x[i]) - frame.camX;
            double py = Mth.lerp(partial, oy[i], y[i]) - frame.camY;
            double pz = Mth.lerp(partial, oz[i], z[i]) - frame.camZ;
            double d2 = px * px + py * py + pz * pz;
            if (d2 > CULL) {
                continue;
            }
            // Cheap frustum cut: particles behind the camera are thrown away before any geometry work.
            float reach = style[i].size1 * size[i] + 1;
            if (px * frame.look.x + py * frame.look.y + pz * frame.look.z < -reach) {
                continue;
            }
            order[n] = i;
            // Squared distance sorts in the same order as distance, so no square root is needed.
            keys[n] = (float) d2;
            n++;
        }

        // With n of 0 this is sort(0, -1), which does nothing.
        sort(0, n - 1);

        for (int k = 0; k < n; k++) {
            quad(buffer, frame, order[k], partial);
        }
    }

    private static void quad(BufferBuilder buffer, VfxFrame frame, int i, float partial) {
        ParticleStyle s = style[i];
        float t = Mth.clamp((age[i] + partial) / life[i], 0, 1);
        // sz is a half-extent, hence the 0.5. With size0 1, size1 3, sizePow 1 and t 0.5, the full
        // size is 2 and sz is 1.
        float sz = (s.size0 + (s.size1 - s.size0) * (float) Math.pow(t, s.sizePow)) * size[i] * 0.5f;

        float alphaValue = alpha[i];
        // With fadeIn 0.2 and t 0.1, alpha is halved. With fadeOut 0.25 and t 0.9, the next check
        // keeps 0.4 of it.
        if (s.fadeIn > 0 && t < s.fadeIn) {
            alphaValue *= t / s.fadeIn;
        }
        if (s.fadeOut > 0 && t > 1 - s.fadeOut) {
            alphaValue *= (1 - t) / s.fadeOut;
        }
        // Below about one step of the 8-bit alpha, or at a negligible size, the quad would not
        // show, so no geometry is written.
        if (alphaValue <= 0.004f || sz <= 0.001f) {
            return;
        }

        // A negative heat means "palette off"; otherwise heat grades from heat0 to heat1 over life.
        float heatValue = s.palette >= 0 ? (s.heat0 + (s.heat1 - s.heat0) * t) * heat[i] : -1;

        VfxSprites.Sprite frame0 = s.sprite;
        int fa;
        int fb;
        float blend;
        if (frame0.frames() <= 1) {
            fa = 0;
            fb = 0;
            blend = 0;
        } else if (s.fps > 0) {
            // Frames advance at fps with 20 ticks per second and wrap. With fps 10 and age plus
            // partial at 3.5, fr is 1.75, which gives frames 1 and 2 with a blend of 0.75.
            float fr = (age[i] + partial) * s.fps / 20;
            int whole = Mth.floor(fr);
            fa = Math.floorMod(whole, frame0.frames());
            fb = (fa + 1) % frame0.frames();
            blend = fr - whole;
        } else {
            // Without fps the frames are spread over the life and the last one is held. With 4
            // frames and t = 0.5, fr is 1.5, which blends frames 1 and 2 half and half. At t = 1,
            // fa = fb = 3.
            float fr = t * (frame0.frames() - 1);
            fa = Math.min(frame0.frames() - 1, (int) fr);
            fb = Math.min(frame0.frames() - 1, fa + 1);
            blend = fr - fa;
        }

        float ua0 = frame0.frameU(fa);
        float va0 = frame0.frameV(fa);
        float ub0 = frame0.frameU(fb);
        float vb0 = frame0.frameV(fb);
        float cu = frame0.cellU();
        float cv = frame0.cellV();
        float ua1 = ua0 + cu;
        float va1 = va0 + cv;
        float ub1 = ub0 + cu;
        float vb1 = vb0 + cv;

        // A STRETCH quad is aligned to its velocity, so its UVs are never randomly mirrored.
        if (flip[i] & s.mode != ParticleStyle.Mode.STRETCH) {
            // Swapping u mirrors both frames horizontally.
            float t_ = ua0; ua0 = ua1; ua1 = t_;
            t_ = ub0; ub0 = ub1; ub1 = t_;
        }

        float cx = (float) (Mth.lerp(partial, ox[i], x[i]) - frame.camX);
        float cy = (float) (Mth.lerp(partial, oy[i], y[i]) - frame.camY);
        float cz = (float) (Mth.lerp(partial, oz[i], z[i]) - frame.camZ);

        // Non-flat particles fade out as they get close to the camera.
        if (s.mode != ParticleStyle.Mode.FLAT) {
            float d = Mth.sqrt(cx * cx + cy * cy + cz * cz);
            // Alpha is 0 until d reaches sz/2 + nearFade/4 and is full nearFade blocks further on.
            // With nearFade 2 and sz 0.5 that is 0 at 0.75 blocks and full at 2.75.
            alphaValue *= Mth.clamp((d - sz * 0.5f - nearFade * 0.25f) / nearFade, 0, 1);
            if (alphaValue <= 0.004f) {
                return;
            }
        }

        // tint must fit in 24 bits, because it is ORed straight under the alpha byte.
        int argb = (Mth.clamp((int) (alphaValue * 255), 0, 255) << 24) | tint[i];

        int heatBits = VfxFormat.heat(heatValue);
        // A negative palette is sent as 0 here; the off state travels in the heat value instead.
        int extra = VfxFormat.extra(Math.max(0, s.palette), s.emissive, frame0.atlas());
        // Softness is scaled into 0..1, so soft 2 gives 0.5.
        float soft = Math.min(1, s.soft / 4.0f);

        // Half-extent axes of the quad: the four corners are the centre pushed along r and u.
        float rx, ry, rz, ux, uy, uz;
        if (s.mode == ParticleStyle.Mode.FLAT) {
            // A flat quad lies in the horizontal plane and spins in place.
            float c = Mth.cos(rot[i]) * sz;
            float sn = Mth.sin(rot[i]) * sz;
            rx = c;
            ry = 0;
            rz = sn;
            ux = -sn;
            uy = 0;
            uz = c;
        } else if (s.mode == ParticleStyle.Mode.STRETCH && (vx[i] != 0 || vy[i] != 0 || vz[i] != 0)) {
            // Stretch along the direction of travel, projected into the view plane first so the
            // quad never collapses edge-on to the view ray.
            float lx = frame.look.x;
            float ly = frame.look.y;
            float lz = frame.look.z;
            // Take the view-direction part out of the velocity. A particle moving straight at the
            // camera has almost nothing left, so it falls back to the camera's right axis.
            float d = vx[i] * lx + vy[i] * ly + vz[i] * lz;
            float ax = vx[i] - lx * d;
            float ay = vy[i] - ly * d;
            float az = vz[i] - lz * d;
            float speed = Mth.sqrt(ax * ax + ay * ay + az * az);
            if (speed < 0.0001f) {
                ax = -frame.left.x;
                ay = -frame.left.y;
                az = -frame.left.z;
                speed = 1;
            }
            // Length grows with speed. With stretch 0.5 and speed 0.25 blocks per tick, the
            // half-length is twice sz.
            float len = sz * (1 + s.stretch * Mth.sqrt(vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i]) * 8);
            rx = ax / speed * len;
            ry = ay / speed * len;
            rz = az / speed * len;
            // Width runs across the motion, perpendicular to the view direction.
            float sx = ay * cz - az * cy;
            float sy = az * cx - ax * cz;
            float sz2 = ax * cy - ay * cx;
            float sl = Mth.sqrt(sx * sx + sy * sy + sz2 * sz2) + 1e-5f;
            float w = sz * 0.35f / sl;
            ux = sx * w;
            uy = sy * w;
            uz = sz2 * w;
            // Shift the centre back along the motion so the streak trails the particle.
            cx -= rx * 0.6f;
            cy -= ry * 0.6f;
            cz -= rz * 0.6f;
        } else {
            // Billboard: the camera's right and up axes are rolled by rot.
            float c = Mth.cos(rot[i]);
            float sn = Mth.sin(rot[i]);
            float lx = -frame.left.x;
            float ly = -frame.left.y;
            float lz = -frame.left.z;
            rx = (lx * c + frame.up.x * sn) * sz;
            ry = (ly * c + frame.up.y * sn) * sz;
            rz = (lz * c + frame.up.z * sn) * sz;
            ux = (frame.up.x * c - lx * sn) * sz;
            uy = (frame.up.y * c - ly * sn) * sz;
            uz = (frame.up.z * c - lz * sn) * sz;
        }

        // The corners go round the quad in order, with the lower corners taking v1 and the upper
        // ones v0, for both frames.
        vertex(buffer, cx - rx - ux, cy - ry - uy, cz - rz - uz, argb, ua0, va1, ub0, vb1, heatBits, extra, blend, soft, s.additive);
        vertex(buffer, cx + rx - ux, cy + ry - uy, cz + rz - uz, argb, ua1, va1, ub1, vb1, heatBits, extra, blend, soft, s.additive);
        vertex(buffer, cx + rx + ux, cy + ry + uy, cz + rz + uz, argb, ua1, va0, ub1, vb0, heatBits, extra, blend, soft, s.additive);
        vertex(buffer, cx - rx + ux, cy - ry + uy, cz - rz + uz, argb, ua0, va0, ub0, vb0, heatBits, extra, blend, soft, s.additive);
    }

    /**
     * Add one corner. Besides position, colour and the first frame's UV, it carries the second
     * frame's UV, the heat and extra bits, and the blend, softness and additive factors.
     */
    private static void vertex(BufferBuilder buffer, float x, float y, float z, int argb, float ua, float va, float ub, float vb, int heatBits, int extra, float blend, float soft, float additive) {
        buffer.addVertex(x, y, z).setColor(argb).setUv(ua, va)
                .setUv1(VfxFormat.unit(ub), VfxFormat.unit(vb))
                .setUv2(heatBits, extra)
                .setNormal(blend, soft, additive);
    }

    /**
     * Sort indices [lo, hi] by descending keys: farthest first, so translucent particles composite
     * correctly. Quicksort over parallel arrays, recursing into the smaller side so stack depth is
     * bounded.
     */
    private static void sort(int lo, int hi) {
        while (lo < hi) {
            float pivot = keys[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            while (i <= j) {
                // The strict comparisons stop each scan at the pivot value or at an element
                // swapped past it, so i and j never run outside [lo, hi].
                while (keys[i] > pivot) {
                    i++;
                }
                while (keys[j] < pivot) {
                    j--;
                }
                if (i <= j) {
                    float tk = keys[i];
                    keys[i] = keys[j];
                    keys[j] = tk;
                    int to = order[i];
                    order[i] = order[j];
                    order[j] = to;
                    i++;
                    j--;
                }
            }
            // Recursing into the smaller part and looping on the larger keeps the stack depth near
            // log2 of n.
            if (j - lo < hi - i) {
                sort(lo, j);
                lo = i;
            } else {
                sort(i, hi);
                hi = j;
            }
        }
    }

    private VfxParticles() {
    }

    /**
     * A handle for tuning a particle right after it is emitted. Every setter is a no-op on a dead
     * handle, so a caller need not check. It is shared and retargeted by the next {@code emit}, so
     * it must not be kept across calls.
     */
    public static final class Handle {
        /**
         * -1 marks a dead handle.
         */
        int i = -1;

        public boolean alive() {
            return i >= 0;
        }

        public Handle size(float multiplier) {
            if (i >= 0) {
                size[i] *= multiplier;
            }
            return this;
        }

        /** Stretch or cut a particle's life, never below two ticks. */
        public Handle life(float multiplier) {
            if (i >= 0) {
                // With the minimum of 2, a particle is moved once and removed on its second tick.
                life[i] = Math.max(2, life[i] * multiplier);
            }
            return this;
        }

        public Handle heat(float multiplier) {
            if (i >= 0) {
                heat[i] *= multiplier;
            }
            return this;
        }

        public Handle alpha(float multiplier) {
            if (i >= 0) {
                alpha[i] *= multiplier;
            }
            return this;
        }

        /** Recolour one particle. */
        public Handle tint(int rgb) {
            if (i >= 0) {
                tint[i] = rgb;
            }
            return this;
        }

        /** Set an absolute roll from {@code radians}, and give the particle no spin of its own. */
        public Handle rotation(float radians) {
            if (i >= 0) {
                rot[i] = radians;
                spin[i] = 0;
            }
            return this;
        }

        /** Drop the random UV mirroring. */
        public Handle unflipped() {
            if (i >= 0) {
                flip[i] = false;
            }
            return this;
        }

        /**
         * Revolve the particle horizontally about the vertical axis through {@code (cx, cz)} at
         * {@code radPerTick}. The offset from that centre is kept and rotated each tick.
         */
        public Handle orbit(double cx, double cz, float radPerTick) {
            if (i >= 0) {
                // The offset is stored from the particle to the centre, as a float.
                orbitX[i] = (float) (cx - x[i]);
                orbitZ[i] = (float) (cz - z[i]);
                orbitW[i] = radPerTick;
            }
            return this;
        }
    }
}
