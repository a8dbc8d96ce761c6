package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxAudio;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.VfxSound;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.PhysicsWorldBridge;
import com.dravozo.fruits.supa_supa.SupaClientConfig;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.slash.SlashPlane;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A slash seam drawn along the outline of a physics structure where the cut
 * plane crosses it.
 *
 * <p>- {@link Phase#GROW}: the lit range races along the outline with the
 *   blade, sparks thrown near the blade
 * - {@link Phase#PAUSE}: the cut holds; the seam pulses and glints and embers
 *   drift from the lit faces
 * - {@link Phase#SPLIT}: the whole seam lights up at once and fades out, with
 *   dust and glints along it
 * - {@link Phase#FADE}: the seam cools and fades
 */
public class SlashSeamCinematic extends Cinematic {
    private static final int MAX_SEGMENTS = 512;
    private static final int FADE = 16;
    private static final int WAIT = 60;
    private static final double PAUSE_RADIUS = 48.0;

    private enum Phase { GROW, PAUSE, SPLIT, FADE }

    private final ClientLevel level;
    private final SlashPlane plane;
    private final Vec3 start;
    private final double startA;
    private final double speed;
    private final int glideTicks;
    private final long seed;
    private final int index;
    private final RandomSource random;

    /** Outline segments: a0, y0, a1, y1, face (run along a: face 0/1 = up/down;
     *  run along y: face 2/3 = pos/neg a). Structure-local coordinates. */
    private final float[] seg = new float[MAX_SEGMENTS * 5];
    private int segments;
    private boolean valid;

    private Phase phase = Phase.GROW;
    private int phaseAge;
    private int pauseTicks = 40;
    private int dust = 0x8A7A62;
    /** The outline's extreme along-coordinate on the side opposite the swing;
     *  bounds how far the lit range reaches back from the start. */
    private double nearA;
    private Vec3 world;
    /** Looping cut sound that follows the blade during the grow phase. */
    @Nullable
    private VfxSound cut;

    public SlashSeamCinematic(ClientLevel level, int user, Vec3 start, Vec3 swing, int glideTicks,
                              long seed, int index, SlashPlane plane) {
        super(new VfxAnchor(user, start), VfxParams.NONE);
        this.level = level;
        this.start = start;
        this.plane = plane;
        this.startA = start.get(plane.along());
        this.speed = swing.length();
        // Kept at least 1 so the cut loop's pitch ease never divides by zero.
        this.glideTicks = Math.max(1, glideTicks);
        this.seed = seed;
        this.index = index;
        // Seeded from seed and index, so the same pair always gives the same sequence of particle
        // picks.
        this.random = RandomSource.create(seed ^ index);

        Vec3 at = PhysicsWorld.bridge().renderPosition(level, start, 1.0f);
        this.world = at != null ? at : start;
        // When the structure has no render position, outline() is never run, and world keeps the
        // raw start so x(), y() and z() still have a value.
        this.valid = at != null && outline();
    }

    public boolean valid() {
        return valid;
    }

    public long seed() {
        return seed;
    }

    public int index() {
        return index;
    }

    public boolean paused() {
        return phase != Phase.GROW;
    }

    /** Hold the beam mid-flight for {@code ticks} while the player aims, then
     *  split or release. Only takes effect during the grow phase. */
    public void pause(int ticks) {
        // Ignored once paused, split or fading, so a hold can only start while the seam is
        // growing.
        if (phase != Phase.GROW) {
            return;
        }
        phase = Phase.PAUSE;
        phaseAge = 0;
        this.pauseTicks = ticks;
        Vec3 at = bladeWorld();
        VfxSound.play(SupaSounds.SEAM_EXIT.get(), null, at, false, ease -> 1.0f, ease -> 1.0f, 40, () -> true);
        // Tension loop for the hold, pitched lower for longer holds and
        // clamped to a sane range.
        float fit = Mth.clamp(29.0f / Math.max(1, ticks), 0.6f, 1.6f);
        VfxSound.tracking(SupaSounds.SEAM_TENSION.get(), () -> world, false, ease -> 0.9f,
                ease -> fit, ticks + 4, () -> phase == Phase.PAUSE && !isDone());
    }

    /** Open the whole seam, or release the held cut without a split. A split
     *  plays its sound at the anchor and flashes and shakes the camera when the
     *  viewer is close. */
    public void split(boolean cut) {
        // A released hold cannot be split later, and a split cannot be released.
        if (phase == Phase.SPLIT || phase == Phase.FADE) {
            return;
        }
        phase = cut ? Phase.SPLIT : Phase.FADE;
        phaseAge = 0;
        if (!cut) {
            return;
        }
        VfxSound.play(SupaSounds.SEAM_SPLIT.get(), null, world, false, ease -> 1.0f, ease -> 1.0f, 80, () -> true);
        double near = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(world);
        if (near < 48.0) {
            // Example: a viewer 12 blocks away gets close 0.75 and a flash of about 0.34.
            float close = (float) (1.0 - near / 48.0);
            VfxPost.flash(0xF4F8FF, 0.45f * close);
            CameraDirector.shake(0.35f, 0.1f, 1.4f, 12.0f);
        }
        for (int i = 0; i < VfxSettings.count(60); i++) {
            Vec3[] at = seamPoint(true);
            if (at == null) {
                // Stops at the first miss instead of retrying.
                break;
            }
            Vec3 n = at[1];
            VfxParticles.emit(SupaLook.DUST,
                            at[0].x, at[0].y, at[0].z,
                            n.x * 0.04 + (random.nextDouble() - 0.5) * 0.03,
                            n.y * 0.04 + 0.01,
                            n.z * 0.04 + (random.nextDouble() - 0.5) * 0.03)
                    .tint(dust).size(0.8f).alpha(0.6f);
            // Every fourth dust particle also gets a glint.
            if (i % 4 == 0) {
                VfxParticles.emit(SupaLook.GLINT,
                        at[0].x, at[0].y, at[0].z,
                        0, 0, 0).size(1.2f);
            }
        }
    }

    private BlockPos cell(int a, int y, int side) {
        int[] c = new int[3];
        // along, span and across must be three different axes. Each one fills its own slot,
        // indexed by the X, Y, Z ordinal.
        c[plane.along().ordinal()] = a;
        c[plane.span().ordinal()] = y;
        c[plane.across().ordinal()] = side;
        return new BlockPos(c[0], c[1], c[2]);
    }

    /** Trace the exposed edges of the blocks on either side of the plane
     *  boundary into outline segments. False when nothing is there. */
    private boolean outline() {
        PhysicsStructure s = PhysicsWorld.bridge().structureAt(level, BlockPos.containing(start));
        AABB b = s == null ? null : s.localBounds();
        if (b == null) {
            return false;
        }
        // The floored maxima serve as exclusive ends: cells run from a0 up to a1 - 1 and from y0
        // up to y1 - 1.
        int a0 = Mth.floor(b.min(plane.along()));
        int a1 = Mth.floor(b.max(plane.along()));
        int y0 = Mth.floor(b.min(plane.span()));
        int y1 = Mth.floor(b.max(plane.span()));

        // Scan window: at most 160 cells either side of the start along the
        // plane and 96 cells of span.
        int startCell = Mth.floor(startA);
        a0 = Math.max(a0, startCell - 160);
        a1 = Math.min(a1, startCell + 160);
        // Only the span's top end is trimmed, so the window is always anchored at the structure's
        // lowest row.
        y1 = Math.min(y1, y0 + 96);
        int na = a1 - a0;
        int ny = y1 - y0;
        if (na <= 0 || ny <= 0) {
            return false;
        }

        boolean[] occ = new boolean[na * ny];
        int c = plane.boundary();
        boolean any = false;
        for (int ia = 0; ia < na; ia++) {
            for (int iy = 0; iy < ny; iy++) {
                // The cells at boundary - 1 and at boundary lie on either side of the cut plane.
                BlockState lo = level.getBlockState(cell(a0 + ia, y0 + iy, c - 1));
                BlockState hi = level.getBlockState(cell(a0 + ia, y0 + iy, c));
                if (lo.isAir() && hi.isAir()) {
                    continue;
                }
                // Row-major by a: index ia * ny + iy. A cell counts as occupied when either side
                // of the boundary holds a non-air block.
                occ[ia * ny + iy] = true;
                if (!any) {
                    // The first occupied cell found supplies the dust colour,
                    // from whichever side of the plane is solid.
                    BlockPos p = cell(a0 + ia, y0 + iy, lo.isAir() ? c : c - 1);
                    any = true;
                    // Any later occupied cells leave the colour unchanged. The 0x8A7A62 default
                    // survives only when nothing is found, and then the outline is invalid.
                    dust = (lo.isAir() ? hi : lo).getMapColor(level, p).col;
                }
            }
        }
        if (!any) {
            return false;
        }

        // Horizontal edges: a face on a y row is exposed when the neighbouring
        // row (faceY) is empty; runs merge along a.
        for (int iy = 0; iy < ny; iy++) {
            for (int face = 0; face < 2; face++) {
                int faceY = face == 0 ? iy + 1 : iy - 1;
                int run = -1;
                // Running one step past the last column treats it as empty, so a run that reaches
                // the window's end is still closed and added.
                for (int ia = 0; ia <= na; ia++) {
                    // Rows outside the scan window count as empty, so faces on the window border
                    // are always exposed.
                    boolean edge = ia < na && occ[ia * ny + iy]
                            && (faceY < 0 || faceY >= ny || !occ[ia * ny + faceY]);
                    if (edge && run < 0) {
                        run = ia;
                    } else if (!edge && run >= 0) {
                        float y = y0 + iy + (face == 0 ? 1 : 0);
                        add(a0 + run, y, a0 + ia, y, face);
                        run = -1;
                    }
                }
            }
        }
        // Vertical edges: a face on an a column is exposed when the neighbouring
        // column (faceA) is empty; runs merge along y.
        for (int ia = 0; ia < na; ia++) {
            for (int face = 2; face < 4; face++) {
                int faceA = face == 2 ? ia + 1 : ia - 1;
                int run = -1;
                // Running one step past the last row treats it as empty, so a run that reaches the
                // window's end is still closed and added.
                for (int iy = 0; iy <= ny; iy++) {
                    boolean edge = iy < ny && occ[ia * ny + iy]
                            && (faceA < 0 || faceA >= na || !occ[faceA * ny + iy]);
                    if (edge && run < 0) {
                        run = iy;
                    } else if (!edge && run >= 0) {
                        float x = a0 + ia + (face == 2 ? 1 : 0);
                        add(x, y0 + run, x, y0 + iy, face);
                        run = -1;
                    }
                }
            }
        }

        // The outline's edge opposite the swing direction.
        nearA = plane.sign() > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
        for (int i = 0; i < segments; i++) {
            double minA = Math.min(seg[i * 5], seg[i * 5 + 2]);
            double maxA = Math.max(seg[i * 5], seg[i * 5 + 2]);
            nearA = plane.sign() > 0 ? Math.min(nearA, minA) : Math.max(nearA, maxA);
        }
        return segments > 0;
    }

    /** The lit range along the plane this frame: from the blade back towards
     *  the near edge, widening over time up to that edge. */
    private double[] lit(float partial) {
        double p = bladeA(partial);
        double back = Math.abs(startA - nearA);
        // The back edge moves 2.5 cells per tick, up to nearA. Example: startA 10, nearA 4, sign
        // +1 gives back 6, so near is 7.5 at age 1 and stays at 4 from age 3 on. The range is then
        // ordered low to high whatever the sign.
        double near = startA - plane.sign() * Math.min(back, (age + partial) * 2.5);
        return new double[] { Math.min(near, p), Math.max(near, p) };
    }

    private void add(float a0, float y0, float a1, float y1, int face) {
        // Segments past MAX_SEGMENTS are dropped without notice, so a very large outline is only
        // partly drawn.
        if (segments >= MAX_SEGMENTS) {
            return;
        }
        // Each segment takes five floats; every reader steps by 5 and reads the face from the
        // fifth slot.
        int i = segments++ * 5;
        seg[i] = a0;
        seg[i + 1] = y0;
        seg[i + 2] = a1;
        seg[i + 3] = y1;
        seg[i + 4] = face;
    }

    /** Blade position in plane-A coordinates at the given frame. */
    private double bladeA(float partial) {
        double t = phase == Phase.GROW ? Math.min(glideTicks, age + partial) : glideTicks;
        // Example: speed 0.5 with glideTicks 20 puts the blade 10 cells past startA at the end of
        // the glide. After the grow phase it stays at that end point.
        return startA + plane.sign() * speed * t;
    }

    private Vec3 local(double a, double y) {
        double[] c = new double[3];
        c[plane.along().ordinal()] = a;
        c[plane.span().ordinal()] = y;
        c[plane.across().ordinal()] = plane.boundary();
        return new Vec3(c[0], c[1], c[2]);
    }

    private Vec3 faceNormal(int face) {
        // Faces 0 and 1 face along the span, faces 2 and 3 along the plane. Even faces are
        // positive.
        Direction.Axis axis = face < 2 ? plane.span() : plane.along();
        int s = face % 2 == 0 ? 1 : -1;
        return Vec3.atLowerCornerOf(
                Direction.fromAxisAndDirection(axis,
                        s > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE).getNormal());
    }

    /** A random point on the exposed faces within the lit range (or anywhere
     *  when {@code whole}), plus its world-space outward normal; null when none
     *  is found. */
    @Nullable
    private Vec3[] seamPoint(boolean whole) {
        if (segments == 0) {
            return null;
        }
        PhysicsWorldBridge bridge = PhysicsWorld.bridge();
        double[] range = lit(0);
        // With whole, the ±1e9 bounds take in every segment.
        double lo = whole ? -1.0e9 : range[0];
        double hi = whole ? 1.0e9 : range[1];
        for (int tries = 0; tries < 6; tries++) {
            int i = random.nextInt(segments) * 5;
            double a0 = Math.max(lo, Math.min(seg[i], seg[i + 2]));
            double a1 = Math.min(hi, Math.max(seg[i], seg[i + 2]));
            // Vertical segments give a0 == a1, so equality is accepted; only a segment entirely
            // outside the range is skipped.
            if (a1 < a0 - 1e-6) {
                continue;
            }
            double t = random.nextDouble();
            // One t serves both coordinates. A horizontal segment keeps its y and a vertical one
            // keeps its a, so the point always lies on the segment.
            Vec3 l = local(a0 + (a1 - a0) * t, seg[i + 1] + (seg[i + 3] - seg[i + 1]) * t);
            Vec3 w = bridge.renderPosition(level, l, 1.0f);
            Vec3 n = bridge.renderDirection(level, l, faceNormal((int) seg[i + 4]), 1.0f);
            if (w != null && n != null) {
                return new Vec3[] { w, n };
            }
        }
        return null;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Counted before the phase switch, so the first tick after a phase change sees phaseAge 1.
        phaseAge++;
        Vec3 at = PhysicsWorld.bridge().renderPosition(this.level, start, 1.0f);
        if (at == null) {
            // The cinematic ends as soon as the structure no longer has a render position.
            finish();
            return;
        }
        world = at;
        double near = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceTo(world);
        boolean fancy = VfxSettings.tier() != CoreClientConfig.CinematicQuality.LOW;
        switch (phase) {
            case GROW -> {
                // Start the bite and the blade-tracking cut loop once.
                if (cut == null) {
                    VfxSound.play(SupaSounds.SEAM_BITE.get(), null, bladeWorld(),
                            false, ease -> 1.0f, ease -> 1.0f, 30, () -> true);
                    // Volume ramps up to 0.85 over 3 ticks. Pitch rises from 0.85 to 1.25 across
                    // the glide. The loop stops once the grow phase ends or the cinematic is done.
                    cut = VfxSound.tracking(SupaSounds.SEAM_CUT.get(), this::bladeWorld,
                            true, ease -> Math.min(1.0f, ease / 3.0f) * 0.85f,
                            ease -> 0.85f + 0.4f * Math.min(1.0f, (float) ease / glideTicks),
                            glideTicks + 6, () -> phase == Phase.GROW && !isDone());
                }
                // Slight camera dolly when the viewer is close.
                if (near < 24.0) {
                    CameraDirector.dolly(0.975f, 0.04f);
                }
                double p = bladeA(0);
                for (int i = 0; i < VfxSettings.count(fancy ? 5 : 2); i++) {
                    Vec3[] at2 = nearBlade(p);
                    if (at2 == null) {
                        break;
                    }
                    Vec3 n = at2[1];
                    VfxParticles.emit(SupaLook.SPARK,
                            at2[0].x, at2[0].y, at2[0].z,
                            n.x * 0.12 + (random.nextDouble() - 0.5) * 0.12,
                            n.y * 0.12 + 0.05 + random.nextDouble() * 0.1,
                            n.z * 0.12 + (random.nextDouble() - 0.5) * 0.12);
                }
                // Example: with glideTicks 20 an unpaused seam starts fading at age 81.
                if (age > glideTicks + WAIT) { // never paused: fade out
                    phase = Phase.FADE;
                    phaseAge = 0;
                }
            }
            case PAUSE -> {
                // Envelope ramping in over the first ticks of the hold and out
                // towards its end.
                float k = Math.min(1.0f, phaseAge / 6.0f)
                        * Math.min(1.0f, Math.max(0.0f, (pauseTicks + 4 - phaseAge) / 6.0f));
                // Mild framing near the viewer, only with the cinematic pause
                // option on.
                if (SupaClientConfig.CINEMATIC_PAUSE.get() && near < PAUSE_RADIUS) {
                    // Full strength at 16 blocks or closer, falling to zero at 48.
                    float close = (float) Mth.clamp((PAUSE_RADIUS - near) / 32.0, 0.0, 1.0) * k;
                    CameraDirector.dolly(1.0f - (VfxSettings.reduceFlashing() ? 0.025f : 0.05f) * close, 0.08f);
                    VfxPost.desaturate(0.2f * close);
                    VfxPost.bloomBoost(0.6f * close);
                    VfxAudio.duck(0.6f * close);
                }
                if (fancy) {
                    // Glints on the lit seam, plus an ember every other tick.
                    for (int i = 0; i < VfxSettings.count(3); i++) {
                        Vec3[] at2 = seamPoint(false);
                        if (at2 != null) {
                            VfxParticles.emit(SupaLook.GLINT, at2[0].x, at2[0].y, at2[0].z, 0, 0, 0)
                                    .size(0.6f + random.nextFloat() * 0.6f);
                        }
                    }
                    if (age % 2 == 0) {
                        Vec3[] at2 = seamPoint(false);
                        if (at2 != null) {
                            Vec3 n = at2[1];
                            VfxParticles.emit(SupaLook.EMBER,
                                    at2[0].x, at2[0].y, at2[0].z,
                                    n.x * 0.02, n.y * 0.02 + 0.004, n.z * 0.02);
                        }
                    }
                }
                if (phaseAge > pauseTicks + WAIT) { // no split arrived: fade out
                    phase = Phase.FADE;
                    phaseAge = 0;
                }
            }
            case SPLIT, FADE -> {
                // SPLIT ends after FADE ticks and FADE after FADE + 6. These are the points where
                // render's k reaches zero for each phase.
                if (phaseAge > FADE + (phase == Phase.FADE ? 6 : 0)) {
                    finish();
                }
            }
        }
    }

    /** A random point on the faces near the blade position, plus its
     *  world-space outward normal; null when none is found. */
    @Nullable
    private Vec3[] nearBlade(double p) {
        PhysicsWorldBridge bridge = PhysicsWorld.bridge();
        for (int tries = 0; tries < 8; tries++) {
            int i = random.nextInt(segments) * 5;
            double a0 = Math.min(seg[i], seg[i + 2]);
            double a1 = Math.max(seg[i], seg[i + 2]);
            Vec3 l;
            // A horizontal segment is used only when it spans the blade, and the point sits
            // exactly at the blade. A vertical segment within 0.7 cells of the blade gets a random
            // point along its height.
            if (a1 - a0 > 0.001) {
                if (p < a0 || p > a1) {
                    continue;
                }
                l = local(p, seg[i + 1]);
            } else if (Math.abs(a0 - p) <= 0.7) {
                l = local(a0, seg[i + 1] + (seg[i + 3] - seg[i + 1]) * random.nextDouble());
            } else {
                continue;
            }
            Vec3 w = bridge.renderPosition(level, l, 1.0f);
            Vec3 n = bridge.renderDirection(level, l, faceNormal((int) seg[i + 4]), 1.0f);
            if (w != null && n != null) {
                return new Vec3[] { w, n };
            }
        }
        return null;
    }

    /** Render-space point at the blade, two cells off the start along the
     *  span; falls back to the anchor position. */
    private Vec3 bladeWorld() {
        Vec3 w = PhysicsWorld.bridge().renderPosition(level,
                local(bladeA(0), start.get(plane.span()) + 2 * plane.spanSign()), 1.0f);
        return w != null ? w : world;
    }

    @Override
    public void render(VfxFrame frame) {
        PhysicsWorldBridge bridge = PhysicsWorld.bridge();
        float partial = frame.partial;
        Vec3 o = bridge.renderPosition(level, start, partial);
        Vec3 ex = bridge.renderDirection(level, start, new Vec3(1, 0, 0), partial);
        Vec3 ey = bridge.renderDirection(level, start, new Vec3(0, 1, 0), partial);
        Vec3 ez = bridge.renderDirection(level, start, new Vec3(0, 0, 1), partial);
        if (o == null || ex == null || ey == null || ez == null) {
            return;
        }

        double p = bladeA(partial);
        boolean whole = phase == Phase.SPLIT;
        double[] range = lit(partial);
        double lo = whole ? -1.0e9 : range[0];
        double hi = whole ? 1.0e9 : range[1];
        float t = frame.time;
        float alpha;
        float width;
        float heat;
        switch (phase) {
            case GROW -> {
                alpha = 1.0f;
                width = 0.11f;
                heat = 1.1f;
            }
            case PAUSE -> {
                float pulse = 0.5f + 0.5f * Mth.sin((phaseAge + partial) * 0.45f);
                alpha = 0.85f + 0.15f * pulse;
                width = 0.10f + 0.04f * pulse;
                heat = 0.95f + 0.35f * pulse;
            }
            case SPLIT -> {
                float k = Math.max(0, 1.0f - (phaseAge + partial) / FADE);
                alpha = k;
                // At the start of the split the bar is 0.27 wide, narrowing towards 0.07 as k
                // falls.
                width = 0.07f + 0.2f * k * k;
                heat = 0.7f + 1.0f * k;
            }
            default -> {
                float k = Math.max(0, 1.0f - (phaseAge + partial) / (FADE + 6.0f));
                alpha = 0.8f * k;
                width = 0.06f;
                heat = 0.8f * k + 0.2f;
            }
        }
        // Nothing is drawn once the fade has nearly ended.
        if (alpha <= 0.01f) {
            return;
        }

        for (int s = 0; s < segments; s++) {
            int i = s * 5;
            double a0;
            double a1;
            double sa0 = seg[i];
            double sa1 = seg[i + 2];
            // Vertical segments carry no length along a. Each is drawn whole when its a falls
            // within the lit range plus 0.01.
            boolean horizontal = Math.abs(sa1 - sa0) > 1e-3;
            if (horizontal) {
                a0 = Math.max(lo, Math.min(sa0, sa1));
                a1 = Math.min(hi, Math.max(sa0, sa1));
                // Clipped pieces of 0.02 cells or less are not drawn.
                if (a1 <= a0 + 0.02) {
                    continue;
                }
            } else if (sa0 >= lo - 0.01 && sa0 <= hi + 0.01) {
                a0 = a1 = sa0;
            } else {
                continue;
            }
            // While growing, hotter near the blade and cooler behind it;
            // otherwise flat heat.
            double dist = phase == Phase.GROW ? Math.min(Math.abs(p - a0), Math.abs(p - a1)) : 3.0;
            // Example: at the blade the heat factor is 1.27, 1.5 cells away it is about 0.92, and
            // far behind it tends to 0.72.
            float h = heat * (phase == Phase.GROW ? 0.72f + 0.55f * (float) Math.exp(-dist / 1.5) : 1.0f);
            // Lifts the bar slightly off the block face along its outward normal, so it is not
            // drawn flush with the face.
            Vec3 n = faceNormal((int) seg[i + 4]).scale(0.035);
            Vec3 la = local(a0, seg[i + 1]).add(n);
            Vec3 lb = local(a1, seg[i + 3]).add(n);
            Vec3 wa = map(o, ex, ey, ez, la);
            Vec3 wb = map(o, ex, ey, ez, lb);
            // Wide faint halo, then the core bar.
            Cuts.bar(frame, wa.x, wa.y, wa.z, wb.x, wb.y, wb.z,
                    width * 3.5f, h * 0.75f, alpha * 0.30f, t * 0.2f + s * 0.53f);
            Cuts.bar(frame, wa.x, wa.y, wa.z, wb.x, wb.y, wb.z,
                    width, h, alpha, t * 0.3f + s * 0.37f);
        }
    }

    /**
     * Maps a structure-local point by its offset from start onto the rendered axes ex, ey and ez,
     * then adds the rendered origin o.
     */
    private Vec3 map(Vec3 o, Vec3 ex, Vec3 ey, Vec3 ez, Vec3 local) {
        double dx = local.x - start.x;
        double dy = local.y - start.y;
        double dz = local.z - start.z;
        return new Vec3(
                o.x + ex.x * dx + ey.x * dy + ez.x * dz,
                o.y + ex.y * dx + ey.y * dy + ez.y * dz,
                o.z + ex.z * dx + ey.z * dy + ez.z * dz);
    }

    @Override
    public void removed() {
        // Stop the cut loop together with the cinematic.
        if (cut != null) {
            cut.end();
        }
    }

    @Override
    public double cullDistance() {
        return 160.0;
    }

    @Override
    public double x() {
        return world.x;
    }

    @Override
    public double y() {
        return world.y;
    }

    @Override
    public double z() {
        return world.z;
    }
}
