package com.dravozo.fruits.doru_doru.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Wax pour effect: ribbons drawn from the user's hands to the advancing front of
 * the pour along its path, plus splashes, beads, gloss and steam. Carving uses the
 * same ribbons with reversed scrolling and fewer particles.
 */
public class PourCinematic extends Cinematic {

    /**
     * Each ribbon has SEGMENTS + 1 points, which sets the size of the scratch arrays below.
     */
    private static final int SEGMENTS = 14;

    private final int entityId;
    /**
     * Packed block positions in quarter-block units; centre() divides by 4 to get world
     * coordinates.
     */
    private final long[] path;
    /**
     * The number of pour steps spread across the path; it is never below 1.
     */
    private final int total;
    /**
     * Steps revealed per tick. It is never below 1, which keeps total / rate and the spacing maths
     * free of division by zero.
     */
    private final int rate;
    private final long start;
    private final boolean carve;
    private final int tint;
    private final int tendrils;
    private final Vec3[] aim;
    private final Vec3[] aimPrev;
    private final RandomSource random;

    // -1 while pouring; otherwise the age at which the pour ended.
    private int ended = -1;
    /**
     * Steps revealed so far, capped at total; the pour front sits at step cursor - 1.
     */
    private int cursor;
    /**
     * Position of the pour front; x(), y() and z() report it instead of the user's position.
     */
    private double cx;
    private double cy;
    private double cz;

    public PourCinematic(Entity user, long[] path, int total, int rate, long start, boolean carve, int color) {
        super(VfxAnchor.of(user, user.position()), VfxParams.NONE);
        this.entityId = user.getId();
        this.path = path;
        this.total = Math.max(1, total);
        this.rate = Math.max(1, rate);
        this.start = start;
        this.carve = carve;
        this.tint = DoruLook.tint(color);
        // Tendril count is 2 + rate / 96, clamped to 2..6. For example, rate 200 gives 4, and rate
        // 500 gives 7, which clamps to 6.
        this.tendrils = Mth.clamp(2 + this.rate / 96, 2, 6); // faster pours get more tendrils
        this.aim = new Vec3[tendrils];
        this.aimPrev = new Vec3[tendrils];
        // The seed comes from the pour itself, so the same pour always yields the same random
        // sequence.
        this.random = RandomSource.create(start ^ total);
        // centre() needs at least one path entry, so an empty path starts at the user instead.
        Vec3 c = path.length == 0 ? user.position() : centre(0);
        for (int i = 0; i < tendrils; i++) {
            aim[i] = c;
            aimPrev[i] = c;
        }
        cx = c.x;
        cy = c.y;
        cz = c.z;
    }

    public int entityId() {
        return entityId;
    }

    /** Starts the fade-out; later calls keep the first end age. */
    public void end() {
        if (ended < 0) {
            ended = age;
        }
    }

    /**
     * Maps step i (clamped to 0..total-1) linearly onto the path and interpolates between
     * neighbouring entries. Because of the clamp, callers may pass negative indices. For example,
     * with total 11, path length 6 and i = 3: f = 0.3 * 5 = 1.5, halfway between path[1] and
     * path[2].
     */
    private Vec3 centre(int i) {
        double f = total <= 1 ? 0 : (double) Mth.clamp(i, 0, total - 1) / (total - 1) * (path.length - 1);
        int a = (int) Math.floor(f);
        // The last entry interpolates with itself instead of reading past the end.
        int b = Math.min(path.length - 1, a + 1);
        double t = f - a;
        long pa = path[a];
        long pb = path[b];
        double x = BlockPos.getX(pa) + (BlockPos.getX(pb) - BlockPos.getX(pa)) * t;
        double y = BlockPos.getY(pa) + (BlockPos.getY(pb) - BlockPos.getY(pa)) * t;
        double z = BlockPos.getZ(pa) + (BlockPos.getZ(pb) - BlockPos.getZ(pa)) * t;
        // Adding 0.5 moves to the centre of the quarter-block cell.
        return new Vec3((x + 0.5) / 4.0, (y + 0.5) / 4.0, (z + 0.5) / 4.0);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = anchor.entity(level);
        // With no path or no entity to draw from, the effect ends immediately, without a fade.
        if (path.length == 0 || e == null) {
            finish();
            return;
        }
        // The pour also ends on its own from game time, so a lost end packet
        // still leads to a fade-out.
        cursor = (int) Math.min(total, (level.getGameTime() - start + 1) * rate);
        // Ends automatically 40 ticks after the expected finish. For example, total 400 at rate 50
        // finishes in 8 ticks, so it auto-ends after tick 48.
        if (ended < 0 && cursor >= total && level.getGameTime() - start > total / rate + 40) {
            end();
        }
        // Removal waits until the 8-tick fade in render() has run out.
        if (ended >= 0 && age - ended > 8) {
            finish();
            return;
        }
        boolean live = ended < 0 && cursor < total;
        // Ease each tendril's target toward its path point so it trails smoothly.
        for (int k = 0; k < tendrils; k++) {
            // Keeps the previous aim so render() can interpolate between ticks.
            aimPrev[k] = aim[k];
            // While pouring, the tendrils aim at evenly spaced midpoints of the span revealed this
            // tick; with rate 100 and 4 tendrils the offsets are 12, 37, 62 and 87. After that
            // they step back from the path end in total / (tendrils * 3) gaps.
            int idx = live ? cursor - rate + (int) ((k + 0.5) / tendrils * rate)
                    : total - 1 - k * Math.max(1, total / (tendrils * 3));
            Vec3 want = centre(idx);
            // Each tick closes 40% of the gap to the target.
            aim[k] = aim[k].add(want.subtract(aim[k]).scale(0.4));
        }
        // The clamp keeps step 0 when cursor is 0 or less before the start time.
        Vec3 front = centre(Math.max(0, cursor - 1));
        cx = front.x;
        cy = front.y;
        cz = front.z;

        boolean local = VfxWorld.local(entityId);
        if (live && local) {
            CameraDirector.dolly(0.965f, 0.04f);
        }
        if (VfxSettings.legacy()) {
            if (live && random.nextInt(2) == 0) {
                level.addParticle(new ItemParticleOption(ParticleTypes.ITEM,
                                new ItemStack(DoruItems.WAX_LUMP.get())),
                        front.x, front.y, front.z, 0, 0.05, 0);
            }
            return;
        }
        if (!live) {
            // One-time glint and steam burst on the tick after the pour ends.
            if (ended >= 0 && age == ended + 1 && !carve) {
                for (int i = 0; i < VfxSettings.count(14); i++) {
                    Vec3 p = centre(random.nextInt(total));
                    VfxParticles.emit(DoruLook.GLINT, p.x, p.y + 0.15, p.z, 0, 0.01, 0)
                            .rotation(random.nextFloat() * Mth.TWO_PI);
                }
                for (int i = 0; i < VfxSettings.count(3); i++) {
                    Vec3 p = centre(random.nextInt(total));
                    VfxParticles.emit(DoruLook.STEAM_PUFF, p.x, p.y + 0.3, p.z, 0, 0.02, 0)
                            .tint(DoruLook.STEAM).alpha(0.35f);
                }
            }
            return;
        }

        float light = VfxWorld.light(level, front.x, front.y, front.z);
        // Glow at the pour front, fainter when carving.
        VfxParticles.emit(DoruLook.FRONT_GLOW, front.x, front.y, front.z, 0, 0, 0)
                .tint(DoruLook.WARM).alpha(carve ? 0.25f : 0.55f);
        // Splashes just behind the front, where wax is landing.
        if (!carve && age % 3 == 0) {
            // Lands somewhere within the last rate steps behind the front; centre() clamps
            // negative indices.
            Vec3 p = centre(cursor - 1 - random.nextInt(Math.max(1, rate)));
            VfxParticles.emit(DoruLook.SPLASH, p.x, p.y + 0.05, p.z, 0, 0, 0)
                    .tint(VfxWorld.shade(tint, light)) // lit like the wax it lands on
                    .size(0.5f + random.nextFloat() * 0.4f).rotation(random.nextFloat() * Mth.TWO_PI);
        }
        // Beads spawn along each tendril's curve so they fall from the stream itself.
        for (int k = 0; k < tendrils; k++) {
            if (random.nextFloat() < 0.30f) {
                // Even tendrils come from the right hand and odd ones from the left, so the
                // streams alternate hands.
                Vec3 h = DoruLook.hand(e instanceof Player pl ? pl : (Player) e, 1f, k % 2 == 0,
                        local && Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON);
                // t stays in [0.35, 0.80), so beads appear mid-stream rather than at the hand or
                // at the landing point.
                Vec3 p = curve(h, aim[k], 0.35 + random.nextDouble() * 0.45);
                VfxParticles.emit(DoruLook.BEAD, p.x, p.y, p.z,
                        (random.nextDouble() - 0.5) * 0.02, -0.02, (random.nextDouble() - 0.5) * 0.02)
                        .tint(VfxWorld.shade(tint, light));
            }
        }
        // Gloss and steam on the freshly poured wax some way behind the front.
        if (!carve) {
            for (int i = 0; i < VfxSettings.count(2); i++) {
                // Targets wax poured 3 to 5 ticks ago; indices of 0 or below are skipped.
                int idx = cursor - rate * (3 + random.nextInt(3));
                if (idx > 0) {
                    Vec3 p = centre(idx);
                    VfxParticles.emit(DoruLook.GLINT, p.x, p.y + 0.12, p.z, 0, 0, 0)
                            .rotation(random.nextFloat() * Mth.TWO_PI).alpha(0.8f);
                }
            }
            if (random.nextFloat() < 0.18f) {
                Vec3 p = centre(Math.max(0, cursor - rate * 6));
                VfxParticles.emit(DoruLook.STEAM_PUFF, p.x, p.y + 0.2, p.z, 0, 0.015, 0)
                        .tint(DoruLook.STEAM).alpha(0.3f);
            }
        }
    }

    /**
     * t = 0 returns the hand and t = 1 returns the target. For example, at distance 5 the first
     * control point rises by 0.65 and the second by 1.2.
     */
    private static Vec3 curve(Vec3 h, Vec3 a, double t) {
        double d = h.distanceTo(a);
        Vec3 dir = a.subtract(h);
        // Cubic Bezier from the hand to the target, arching higher over longer distances.
        Vec3 p1 = h.add(dir.scale(0.30)).add(0, 0.25 + 0.08 * d, 0);
        Vec3 p2 = a.add(0, 0.60 + 0.12 * d, 0);
        double u = 1 - t;
        return h.scale(u * u * u)
                .add(p1.scale(3 * u * u * t))
                .add(p2.scale(3 * u * t * t))
                .add(a.scale(t * t * t));
    }

    @Override
    public void render(VfxFrame f) {
        if (VfxSettings.legacy() || !f.allowMesh()) {
            return;
        }
        var mc = Minecraft.getInstance();
        // The player is looked up by id each frame, so nothing is drawn once they are gone or not
        // a player.
        if (mc.level == null || !(mc.level.getEntity(entityId) instanceof Player player)) {
            return;
        }
        // The ribbon fades in over the first 4 ticks and fades out over 8 ticks after end(). For
        // example, at age 2 with partial 0.5, fade is 0.625.
        float fade = ended < 0 ? Math.min(1f, (age + f.partial) / 4f)
                : Math.max(0f, 1f - (age - ended + f.partial) / 8f);
        if (fade <= 0.01f) {
            return;
        }
        boolean fp = VfxWorld.local(entityId)
                && mc.options.getCameraType() == CameraType.FIRST_PERSON;
        float light = VfxWorld.light(mc.level, cx, cy, cz);
        // The light level is floored at 0.35 so the ribbon never renders fully dark.
        int rgb = VfxWorld.shade(tint, Math.max(0.35f, light));
        BufferBuilder b = f.mesh(MeshTex.WAX_STREAM);
        for (int k = 0; k < tendrils; k++) {
            Vec3 h = DoruLook.hand(player, f.entityPartial, k % 2 == 0, fp);
            Vec3 a = aimPrev[k].lerp(aim[k], f.partial);
            // After the end the ribbon retracts toward the hand.
            double reach = ended < 0 ? 1 : Math.max(0.05, 1 - (age - ended + f.partial) / 8.0);
            for (int i = 0; i <= SEGMENTS; i++) {
                double t = i / (double) SEGMENTS * reach;
                Vec3 p = curve(h, a, t);
                xs[i] = f.rx(p.x);
                ys[i] = f.ry(p.y);
                zs[i] = f.rz(p.z);
                // Widest in the middle, with a moving bulge along the ribbon.
                double s = i / (double) SEGMENTS;
                float bulge = (float) (0.025 * Math.sin(s * 6 - (age + f.partial) * 0.35 + k));
                // Width runs from 0.08 at the ends to 0.18 near s = 0.45. The sine term reaches
                // zero from s of about 0.91 onward, and the bulge adds up to ±0.035.
                ws[i] = (float) (0.08 + 0.10 * Math.sin(Math.PI * Math.min(1, s * 1.1)) + 1.4 * bulge)
                        // Thinner near the hand in first person.
                        * (fp && s < 0.2 ? 0.6f : 1f);
                hs[i] = -1f;
                // In first person the ribbon fades in right at the hand.
                as[i] = fade * (fp && s < 0.08 ? (float) (s / 0.08) : 1f);
            }
            // Pouring and carving scroll the texture in opposite directions.
            float scroll = (age + f.partial) * (carve ? 0.12f : -0.12f);
            MeshWriter.strip(b, SEGMENTS + 1, xs, ys, zs, ws, hs, as, scroll, 0.22f, rgb, 0, 0.05f);
        }
    }

    @Override
    public double x() {
        return cx;
    }

    @Override
    public double y() {
        return cy;
    }

    @Override
    public double z() {
        return cz;
    }

    /**
     * Scratch buffers are reused for every tendril and frame, so each strip must be written before
     * they are refilled.
     */
    private final float[] xs = new float[SEGMENTS + 1];
    private final float[] ys = new float[SEGMENTS + 1];
    private final float[] zs = new float[SEGMENTS + 1];
    private final float[] ws = new float[SEGMENTS + 1];
    private final float[] hs = new float[SEGMENTS + 1];
    private final float[] as = new float[SEGMENTS + 1];
}
