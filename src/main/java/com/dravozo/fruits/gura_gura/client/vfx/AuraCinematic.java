package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The elevated Tremor Aura: an opening ground wave and chest halo, crack
 * markings around the body, a camera-facing band and a mesh ring, all
 * keyed to the caster.
 */
public class AuraCinematic extends QuakeCinematic {

    /** Age at which stop was requested; negative while active. */
    private int stopped = -1;

    /* Camera-facing band drawn around the body. */
    private final ShockRing.Band band = new ShockRing.Band();

    public AuraCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        if (!Double.isNaN(groundY)) {
            GroundWave.at(x, groundY, z, 3.2f, 9).strength(1.0f).ring(0xEAF6FF, 0.3f).spawn();
        }
        /* Activation collar halo: a quick rim-lit flash band at the chest. */
        ShockRing.at(new Vec3(x, y + height * 0.55, z), new Vec3(0, 1, 0))
                .radius(0.4f, 2.6f).life(9).strength(1.0f).band(0.35f)
                .rim(0.15f, 0xEAF6FF).spawn();
    }

    /** The live aura following {@code e}, if any. */
    public static @Nullable AuraCinematic of(Entity e) {
        // A fading aura is never returned, so activating again while the old one fades creates a
        // fresh aura instead of reviving it.
        return VfxDirector.find(AuraCinematic.class,
                c -> c.follows(e) && c.stopped < 0);
    }

    /** Begin fade-out — lasts at most 6 ticks. */
    public void stop() {
        // Only the first call counts, so repeated stops do not restart the 6-tick fade.
        if (stopped < 0) stopped = age;
    }

    /** 0→1 activation / fade strength multiplier. */
    private float strength(float t) {
        // Example: t = 3 gives in = 0.5; stopped at 20 and t = 23 gives out = 0.5, reaching 0 at t
        // = 26.
        float in = Math.min(1f, t / 6f);
        float out = stopped < 0 ? 1f : Math.max(0f, 1f - (t - stopped) / 6f);
        return in * out;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        // Strength is already 0 once more than 6 ticks have passed since the stop, so the effect
        // ends here; it also ends if the caster is gone.
        if (e == null || (stopped >= 0 && age - stopped > 6)) { finish(); return; }
        if (stopped >= 0) return; // fading — no new markings or pulses
        double cy = y + height * 0.55;
        // Scales the layout to the caster, treating 1.8 blocks as the base height: a 3.6-block
        // caster gives sc = 2.
        float sc = height / 1.8f;
        /* Randomised crack markings on the shell: short jittered bands
           snapping around the body at ragged heights. */
        if (age % 7 == 2 && !firstPersonCaster()) {
            // Runs on ages 2, 9, 16, and so on, and never in first person; each marking sits
            // 0.95·sc out from the axis and faces radially outward.
            double a = random.nextDouble() * Mth.TWO_PI;
            double h = spread(0.7) * sc;
            Vec3 p = new Vec3(x + Math.cos(a) * 0.95 * sc, cy + h,
                    z + Math.sin(a) * 0.95 * sc);
            ShockRing.at(p, new Vec3(Math.cos(a), 0, Math.sin(a)))
                    .radius(0.15f, 0.9f * sc).life(9).strength(1.1f).band(0.5f)
                    .twist((random.nextFloat() - 0.5f) * 2f)
                    .rim(0f, 0xEAF6FF).spawn();
        }
        /* Slow accent pulse on the ground — "still active" tell. */
        if (age % 20 == 10 && !Double.isNaN(groundY) && y - groundY < 2) {
            // Runs on ages 10, 30, 50, and so on, only while the anchor is less than 2 blocks
            // above the ground.
            GroundWave.at(x, groundY, z, 3.0f * sc, 12).strength(0.6f).spawn();
        }
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        float s = strength(t);
        // Skips drawing while the effect is ramping up from nothing or has fully faded.
        if (s <= 0.01f) return;
        /* Follow the interpolated caster position, falling back to the anchor. */
        Entity e = caster();
        float p = f.entityPartial;
        // Uses the entity partial tick rather than the effect's own, so the band stays on the
        // caster's drawn position.
        double ex = e != null ? Mth.lerp(p, e.xo, e.getX()) : x;
        double ey = e != null ? Mth.lerp(p, e.yo, e.getY()) : y;
        double ez = e != null ? Mth.lerp(p, e.zo, e.getZ()) : z;
        float cx = f.rx(ex), cy = f.ry(ey + height * 0.52), cz = f.rz(ez);
        float sc = height / 1.8f;

        // Ranges from 0.5 to 1.1, centred on 0.8.
        float pulse = 0.8f + 0.2f * Mth.sin(t * 0.9f) + 0.1f * Mth.sin(t * 2.3f);
        // Widened 1.6× when the caster is viewed in first person; the mesh ring below is skipped
        // in that case.
        float r = 1.05f * sc * (firstPersonCaster() ? 1.6f : 1f);
        band.draw(f, cx, cy, cz, -f.left.x, -f.left.y, -f.left.z,
                f.up.x, f.up.y, f.up.z, r * 1.25f, r * 0.32f, 0.55f * s * pulse, 0f);
        if (f.allowMesh() && !firstPersonCaster()) {
            BufferBuilder b = f.mesh(MeshTex.LANCE);
            MeshWriter.ring(b, cx, cy, cz, -f.left.x, -f.left.y, -f.left.z, f.up.x, f.up.y, f.up.z,
                    r * 1.25f, 0.025f, 40, t * 0.05f, 1f,
                    MeshWriter.argb(0xEAF6FF, 0.18f * s * pulse), -1f, 0, 1.2f, 0f);
        }
    }

    @Override
    public double y() { return y + height * 0.5; }
}
