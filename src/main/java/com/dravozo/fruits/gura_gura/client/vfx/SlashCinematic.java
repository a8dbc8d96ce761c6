/*
 * Draws a quake slash as a crescent that tracks a QuakeSlashEntity by its id. Each tick saves the
 * previous position, copies the entity's position and angles via pull, rerolls the per-point edge
 * noise and sheds glass shards and glint or dust along the arc. Render builds a tapered spine from
 * the same forward and side basis, then adds the five seeded branches and a screen-space
 * distortion band. Once the entity is missing or removed, the pose stops updating, render fades it
 * over five ticks and tick finishes shortly after.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.fruits.gura_gura.entity.QuakeSlashEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * The quake slash as a jittering crescent mesh that follows its entity, with
 * short side branches, shed glass shards and glints, and a distortion halo.
 * It fades out a few ticks after the entity is gone.
 */
public class SlashCinematic extends QuakeCinematic {

    /**
     * Number of sample points along the arc; the jitter and spine scratch arrays all have this
     * length.
     */
    private static final int N = 24;
    /** Half-angle of the arc's horizontal sweep in radians (~71 deg). */
    private static final float ARC = 1.25f;

    private final int slashId;
    /**
     * yaw and pitch are stored in radians; roll goes straight into sin and cos, so it is used as
     * radians.
     */
    private float width = 3f, yaw, pitch, roll;
    /**
     * Current and previous-tick positions; render interpolates between them, while x(), y() and
     * z() report only the current one.
     */
    private double px, py, pz, opx, opy, opz;
    /**
     * Age at which the entity was first found missing or removed, or -1 while it is alive; once
     * set it is never reset.
     */
    private int gone = -1;
    private final float[] jitter = new float[N];
    /**
     * Branch layout, fixed at construction: position along the arc as a 0..1 fraction, length as a
     * fraction of the radius, and side (+1 away from the arc centre, -1 toward it).
     */
    private final float[] branchAt = new float[5];
    private final float[] branchLen = new float[5];
    private final float[] branchSide = new float[5];

    /**
     * Scratch buffers refilled on every render call; the branch pass reads the spine values
     * written just before it.
     */
    private final float[] sx = new float[N], sy = new float[N], sz = new float[N];
    private final float[] sw = new float[N], sh = new float[N], sa = new float[N];

    public SlashCinematic(ClientLevel level, QuakeSlashEntity slash) {
        super(level, new VfxAnchor(slash.getId(), slash.position()),
                new com.dravozo.client.vfx.VfxParams(
                        slash.position(), net.minecraft.world.phys.Vec3.ZERO, 0f,
                        slash.getId() * 7919L, 0));
        this.slashId = slash.getId();
        pull(slash);
        // Starting the previous position at the first pulled one keeps the first frame from
        // interpolating in from the origin.
        this.opx = px;
        this.opy = py;
        this.opz = pz;
        // Seeded from the inherited seed and used only here, so the branches keep one layout for
        // the cinematic's whole life; branchAt stays within 0.1 to 0.9, away from the thin tips.
        net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create(seed);
        for (int b = 0; b < branchAt.length; b++) {
            branchAt[b] = 0.1f + r.nextFloat() * 0.8f;
            branchLen[b] = 0.12f + r.nextFloat() * 0.18f;
            branchSide[b] = r.nextBoolean() ? 1f : -1f;
        }
    }

    public static SlashCinematic of(Entity e) {
        // Returns the registered SlashCinematic whose stored id matches the entity's id, or
        // whatever VfxDirector.find yields when none matches.
        return VfxDirector.find(SlashCinematic.class, c -> c.slashId == e.getId());
    }

    private void pull(QuakeSlashEntity s) {
        px = s.getX();
        py = s.getY();
        pz = s.getZ();
        width = s.width();
        yaw = s.getYRot() * Mth.DEG_TO_RAD;
        pitch = s.getXRot() * Mth.DEG_TO_RAD;
        roll = s.roll();
    }

    @Override
    public void tick(net.minecraft.client.multiplayer.ClientLevel level) {
        super.tick(level);
        // The old position is saved before pulling, so render lerps from last tick to this one;
        // after the entity vanishes both stay equal and the slash holds still.
        opx = px;
        opy = py;
        opz = pz;

        Entity e = level.getEntity(slashId);
        if (e instanceof QuakeSlashEntity s && !s.isRemoved()) {
            pull(s);
        } else if (gone < 0) {
            gone = age;
        }
        // Finishes more than five ticks after the entity vanished: gone = 20 ends at age 26, after
        // render's fade reached zero at 25.
        if (gone >= 0 && age - gone > 5) {
            finish();
            return;
        }

        // Per-tick geometry noise: a fraying edge rather than a rigid shape.
        for (int i = 0; i < N; i++) {
            // Drawn before the dissolve return below, so the fading edge keeps flickering; each
            // entry shifts its spine point's radius by up to ±3.5%.
            jitter[i] = (random.nextFloat() - 0.5f) * 0.07f;
        }

        if (gone >= 0) return; // dissolving; the mesh carries the fade itself

        // Arc radius from the entity width: width 3 gives r = 1.65.
        float r = width * 0.55f;
        net.minecraft.world.phys.Vec3 f = forward();

        // Drifting broken-glass shards peel off around the cutting path.
        if (age % 2 == 0) {
            // Angle uniform in ±ARC, so shards can appear anywhere along the crescent; they face
            // and drift against the flight direction.
            float a = (random.nextFloat() * 2f - 1f) * ARC;
            net.minecraft.world.phys.Vec3 p = arcPoint(a, r);
            com.dravozo.client.vfx.fx.GlassCrack.at(p, f.scale(-1.0),
                            0.35f * r, seed + age * 13L)
                    .pattern(8, 2).grow(1).hold(0)
                    .shatter(f.scale(-0.15)).refraction(0.8f).lines(0.035f)
                    .tint(0xEAF6FF)
                    .spawn();
        }

        // Particles alternate glint and dust by index and drift backwards at 0.2 along -forward,
        // with small random spread.
        for (int i = 0; i < VfxSettings.count(4f); i++) {
            float a = (random.nextFloat() * 2f - 1f) * ARC;
            net.minecraft.world.phys.Vec3 p = arcPoint(a, r);
            VfxParticles.emit(i % 2 == 0 ? VfxPresets.GLASS_GLINT : VfxPresets.GLASS_DUST,
                            p.x, p.y, p.z, -f.x * 0.2 + spread(0.08),
                            spread(0.08), -f.z * 0.2 + spread(0.08))
                    .tint(0xD8F2FF);
        }
    }

    /** The flight direction the crescent opens toward. */
    private net.minecraft.world.phys.Vec3 forward() {
        // With yaw and pitch at 0 this is (0, 0, 1); the horizontal part is scaled by cos(pitch),
        // so the vector has unit length.
        return new net.minecraft.world.phys.Vec3(
                Mth.sin(yaw) * Mth.cos(pitch), Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
    }

    /** In-plane axis perpendicular to the flight direction, rolled by the spin. */
    private net.minecraft.world.phys.Vec3 side() {
        net.minecraft.world.phys.Vec3 f = forward();
        // right is horizontal and perpendicular to forward for any yaw and pitch, since their dot
        // product is zero; right × forward gives the in-plane up, and roll 0 returns right itself.
        net.minecraft.world.phys.Vec3 right =
                new net.minecraft.world.phys.Vec3(-Mth.cos(yaw), 0, Mth.sin(yaw));
        net.minecraft.world.phys.Vec3 up = right.cross(f).normalize();
        return right.scale(Mth.cos(roll)).add(up.scale(Mth.sin(roll)));
    }

    /** A point on the arc's spine at angle {@code a} across it. */
    private net.minecraft.world.phys.Vec3 arcPoint(float a, float r) {
        net.minecraft.world.phys.Vec3 f = forward();
        net.minecraft.world.phys.Vec3 s = side();
        // The centre sits 0.85r behind the entity, so a = 0 lands 0.15r ahead of it, and at a =
        // ±ARC (cos ≈ 0.315, sin ≈ 0.949) the tips end about 0.535r behind and 0.949r to each
        // side.
        net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(px, py, pz)
                .subtract(f.scale(r * 0.85));
        return c.add(f.scale(Mth.cos(a) * r)).add(s.scale(Mth.sin(a) * r));
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        // Fades in over the first 1.5 ticks and, once gone is set, out over five ticks: gone = 20
        // at t = 22.5 gives 0.5.
        float fade = Math.min(1f, t / 1.5f) * (gone < 0 ? 1f : Math.max(0f, 1f - (t - gone) / 5f));
        if (fade <= 0.01f) return;
        if (!f.allowMesh()) return;

        float r = width * 0.55f;
        net.minecraft.world.phys.Vec3 fw = forward();
        net.minecraft.world.phys.Vec3 sd = side();
        // Base is the interpolated arc centre with the same 0.85r backward shift as arcPoint; the
        // angles are not interpolated.
        float bx = f.rx(Mth.lerp(f.partial, opx, px) - fw.x * r * 0.85);
        float by = f.ry(Mth.lerp(f.partial, opy, py) - fw.y * r * 0.85);
        float bz = f.rz(Mth.lerp(f.partial, opz, pz) - fw.z * r * 0.85);

        // ---- 1. The arc spine: fed by the tick jitter, tapering at both ends -----
        for (int i = 0; i < N; i++) {
            float u = i / (float) (N - 1);
            float a = (u * 2f - 1f) * ARC;
            // Jittered radius; the sin(pi·u) taper is 0 at both tips, so width runs from 25% to
            // 100% of 0.07r and alpha from 30% to 100%.
            float rr = r * (1f + jitter[i]);
            float c = Mth.cos(a), s = Mth.sin(a);
            sx[i] = bx + (float) (fw.x * c + sd.x * s) * rr;
            sy[i] = by + (float) (fw.y * c + sd.y * s) * rr;
            sz[i] = bz + (float) (fw.z * c + sd.z * s) * rr;
            float taper = Mth.sin(u * (float) Math.PI);
            sw[i] = 0.07f * r * (0.25f + 0.75f * taper);
            sh[i] = -1f;
            sa[i] = fade * (0.3f + 0.7f * taper) * VfxWorld.nearFade(sx[i], sy[i], sz[i]);
        }
        // Two strips along the spine: a wide, faint bloom and the sharper core.
        com.mojang.blaze3d.vertex.BufferBuilder lance = f.mesh(
                com.dravozo.client.vfx.render.MeshTex.LANCE);
        // The bloom strip gets four times the core width at 30% alpha and is written first into
        // the same LANCE buffer.
        float[] wide = new float[N], soft = new float[N];
        for (int i = 0; i < N; i++) {
            wide[i] = sw[i] * 4.0f;
            soft[i] = sa[i] * 0.3f;
        }
        com.dravozo.client.vfx.render.MeshWriter.strip(lance, N, sx, sy, sz,
                wide, sh, soft, 0f, 0.4f, 0xEAF6FF, 0, 1f);
        com.dravozo.client.vfx.render.MeshWriter.strip(lance, N, sx, sy, sz,
                sw, sh, sa, 0f, 0.4f, 0xEAF6FF, 0, 3.2f);

        // ---- 2. Spin branches: short secondary strands shot off the spine --------
        for (int b = 0; b < branchAt.length; b++) {
            // Nearest spine index, e.g. 0.5 gives round(11.5) = 12; a is that point's arc angle,
            // so the branch leaves along the radial direction.
            int i = Mth.clamp(Math.round(branchAt[b] * (N - 1)), 0, N - 1);
            float a = (branchAt[b] * 2f - 1f) * ARC;
            // Signed by side; each end is also pushed 0.4·out along forward.
            float out = branchSide[b] * branchLen[b] * r;
            float c = Mth.cos(a), s = Mth.sin(a);
            float ex = sx[i] + (float) (fw.x * c + sd.x * s) * out + (float) fw.x * out * 0.4f;
            float ey = sy[i] + (float) (fw.y * c + sd.y * s) * out + (float) fw.y * out * 0.4f;
            float ez = sz[i] + (float) (fw.z * c + sd.z * s) * out + (float) fw.z * out * 0.4f;
            // The midpoint is bent by jitter[b] in opposite x and z directions, so branches wobble
            // each tick while width and alpha shrink toward the tip.
            float[] bxs = {sx[i], (sx[i] + ex) * 0.5f + jitter[b] * r, ex};
            float[] bys = {sy[i], (sy[i] + ey) * 0.5f, ey};
            float[] bzs = {sz[i], (sz[i] + ez) * 0.5f - jitter[b] * r, ez};
            float[] bw = {sw[i] * 0.6f, sw[i] * 0.4f, sw[i] * 0.15f};
            float[] bh = {-1f, -1f, -1f};
            float[] ba = {sa[i] * 0.9f, sa[i] * 0.7f, sa[i] * 0.3f};
            com.dravozo.client.vfx.render.MeshWriter.strip(lance, 3, bxs, bys, bzs,
                    bw, bh, ba, 0f, 0.4f, 0xEAF6FF, 0, 2.4f);
        }

        // ---- 3. Distortion halo: a screen-space warp band along the arc ----------
        com.mojang.blaze3d.vertex.BufferBuilder d = f.distortion();
        // Without a distortion buffer, only the halo is skipped.
        if (d != null) {
            float lx = -f.left.x, ly = -f.left.y, lz = -f.left.z;
            float w = 0.28f * r;
            for (int i = 0; i < N - 1; i++) {
                for (int q = 0; q < 4; q++) {
                    // One quad per segment: q 0 and 1 run along the inner edge from i to i+1, and
                    // q 2 and 3 return along the outer edge.
                    int k = i + (q == 1 || q == 2 ? 1 : 0);
                    float u = k / (float) (N - 1);
                    float a = (u * 2f - 1f) * ARC;
                    // Inner (0) or outer (1) edge of the band across the arc.
                    float across = q >= 2 ? 1f : 0f;
                    // The band spans r ± 0.28r on the unjittered radius, unlike the spine.
                    float rr = r + (across * 2f - 1f) * w;
                    float c = Mth.cos(a), s = Mth.sin(a);
                    float dx = (float) (fw.x * c + sd.x * s);
                    float dy = (float) (fw.y * c + sd.y * s);
                    float dz = (float) (fw.z * c + sd.z * s);
                    // Radial direction projected onto screen right (negated left) and up gives the
                    // 2D warp direction; the 1e-4 term prevents division by zero when it points
                    // along the view.
                    float ox = dx * lx + dy * ly + dz * lz;
                    float oy = dx * f.up.x + dy * f.up.y + dz * f.up.z;
                    float ol = Mth.sqrt(ox * ox + oy * oy) + 1.0e-4f;
                    // Warp strength peaks at 0.75·fade mid-arc and is zero at both tips.
                    com.dravozo.client.vfx.render.MeshWriter.distortVertex(d,
                            bx + dx * rr, by + dy * rr, bz + dz * rr,
                            ox / ol, oy / ol,
                            0.75f * fade * Mth.sin(u * (float) Math.PI), across, 3);
                }
            }
        }
    }

    @Override
    public double x() {
        return px;
    }

    @Override
    public double y() {
        return py;
    }

    @Override
    public double z() {
        return pz;
    }
}
