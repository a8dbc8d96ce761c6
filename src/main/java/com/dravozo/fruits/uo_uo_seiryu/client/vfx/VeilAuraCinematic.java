package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Veil aura on the hybrid cinematic stack — three swirling ribbon wisps
 * around the body, thunder motes rising at its feet, short arcs thrown from
 * the wisp tips, and a brief burst whenever the caster takes a hit.
 * {@link #sheen} boosts the body's own streak shader while the aura is shown.
 */
public class VeilAuraCinematic extends HybridCinematic {

    @Nullable
    public static VeilAuraCinematic of(Entity caster) {
        // The first cinematic on the director that follows this caster, or null. sheen and pulseOf
        // both go through here, so with no aura they return 0 or do nothing.
        return VfxDirector.find(VeilAuraCinematic.class, in -> in.follows(caster));
    }

    /** Cinematic sheen for the body streak shader — 0 when no aura rides. */
    public static float sheen(Entity caster, float pt) {
        VeilAuraCinematic in = of(caster);
        // shown stays false until the stagger delay has passed, so a held-back window adds no
        // sheen.
        if (in == null || !in.shown) return 0.0F;
        float pulse = Mth.lerp(pt, in.prevPulse, in.pulse);
        // At rest this swings between 0.14 and 0.30. A full guard pulse adds 0.7, so the peak is
        // about 1.0.
        return 0.22F + 0.08F * Mth.sin((in.age + pt) * 0.3F) + 0.7F * pulse;
    }

    /** The guard burst: a brighter glow + thunder kick on a raised veil. */
    public static void pulseOf(@Nullable Entity caster) {
        VeilAuraCinematic in = caster != null ? of(caster) : null;
        if (in != null) in.pulse();
    }

    /* Three wisps: body anchor, side offset (units of height) and swirl speed
     * from which each tip's world position is solved every tick. */
    private static final int WISPS = 3;
    private static final int[] WISP_ANCHOR = {4, 4, 3};
    private static final float[] WISP_SIDE = {0.2F, -0.2F, 0.0F};
    private static final float[] WISP_SPEED = {0.42F, -0.38F, 0.55F}; // opposing swirls

    private final int delay; // the director's stagger: held back windows stay invisible
    private final Ribbon[] wisps = new Ribbon[WISPS];
    private final double[] head = new double[WISPS * 3]; // live tip positions

    private float pulse, prevPulse; // guard-burst energy, lerped at read time
    private int lastHurt;
    private boolean shown;

    public VeilAuraCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // A negative extra is clamped to 0, meaning no delay.
        this.delay = Math.max(0, params.extra());
        for (int i = 0; i < WISPS; i++) {
            wisps[i] = Ribbon.create(14);
            // Every later use of a wisp checks for null, so a ribbon that failed to create only
            // drops that wisp.
            if (wisps[i] != null) {
                // Width follows height: at height 3.6 it is 0.11 + 0.02 = 0.13.
                wisps[i].look(0.11F * height / 3.6F + 0.02F, 9.0F, 1.35F, 0.6F, 3.0F, 1)
                        .texture(MeshTex.FLAME_RIBBON, 0.16F);
            }
        }
    }

    public void pulse() {
        // Bursts that arrive before the window is shown are dropped.
        if (!shown) return;
        pulse = 1.0F;
        double cx = x, cy = y + height * 0.55, cz = z;
        for (int i = 0; i < VfxSettings.count(10.0F); i++) {
            VfxParticles.emit(VfxPresets.THUNDER_SPARK, cx + spread(0.4), cy + spread(0.6), cz + spread(0.4),
                    spread(0.35), 0.1 + random.nextDouble() * 0.2, spread(0.35));
        }
        VfxParticles.emit(VfxPresets.GLOW, cx, cy, cz, 0.0, 0.0, 0.0)
                .size(height * 1.4F).tint(0xB66CFF).alpha(0.5F).life(1.5F);
        arc(0.9F, 0.09F);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = caster(level);
        if (caster == null || !VeilAuraEffect.veiled(caster) || VfxSettings.legacy()) {
            finish(); // veil down, caster gone, or modern half off
            return;
        }
        // prevPulse is copied before the decay so sheen can lerp across the drop. Both run before
        // the delay check, so a pending pulse keeps fading while held back.
        prevPulse = pulse;
        // Losing 0.10 per tick, a full burst is gone after 10 ticks.
        pulse = Math.max(0.0F, pulse - 0.10F);
        if (age < delay) return; // staggered window still behind the previous one
        shown = true;
        if (caster instanceof LivingEntity l) {
            // This triggers only on the edge where hurtTime rises from 0, so one hit gives one
            // burst rather than one burst per tick of hurtTime.
            if (l.hurtTime > 0 && lastHurt == 0) pulse(); // the guard catches a hit
            lastHurt = l.hurtTime;
        }
        boolean fp = firstPersonCaster();
        double gy = onFloor(2.5) ? groundY : y;
        // The rate rises from 1.3 at rest to 4.3 at full pulse, before VfxSettings.count scales
        // it.
        for (int i = 0; i < VfxSettings.count(1.3F + pulse * 3.0F); i++) {
            double a = random.nextDouble() * (float) (Math.PI * 2.0), rr = height * (0.14 + random.nextDouble() * 0.16);
            VfxParticles.emit(VfxPresets.THUNDER_MOTE,
                    x + Math.cos(a) * rr, gy + 0.05 + random.nextDouble() * 0.3, z + Math.sin(a) * rr,
                    spread(0.02), 0.03 + random.nextDouble() * 0.05, spread(0.02));
        }
        // Motes still spawn in first person. Returning here leaves head at its last third-person
        // positions, and pulse() arcs start from those.
        if (fp) return; // no wisps or arcs in first person

        float t = VfxClock.time();
        float yaw = (caster instanceof LivingEntity bl ? bl.yBodyRot : caster.getYRot()) * Mth.DEG_TO_RAD;
        for (int i = 0; i < WISPS; i++) {
            HybridAnchors.get(caster, WISP_ANCHOR[i], 1.0F, anchor3);
            double side = WISP_SIDE[i] * height; // body-lateral offset
            // The i * 2.1 phase offset keeps the three wisps from circling in step.
            float ph = t * WISP_SPEED[i] + i * 2.1F;
            float rr = height * (WISP_ANCHOR[i] == 3 ? 0.12F : 0.1F); // tip swirl radius
            // side is applied along the body's lateral axis from yaw. The anchor-3 wisp has side 0
            // and sits on the centre line.
            double hx = anchor3.x - Mth.cos(yaw) * side, hz = anchor3.z - Mth.sin(yaw) * side;
            hx += Mth.cos(ph) * rr;
            double hy = anchor3.y + (WISP_ANCHOR[i] == 3 ? -0.02 : 0.06) * height
                    + Mth.sin(ph * 1.7F) * rr * 0.5;
            hz += Mth.sin(ph) * rr;
            head[i * 3] = hx;
            head[i * 3 + 1] = hy;
            head[i * 3 + 2] = hz;
            if (wisps[i] != null) wisps[i].push(hx, hy, hz, t);
        }
        // Arcs are tried at most once every 7 ticks (ages 3, 10, 17 and so on), with an 80% chance
        // each time.
        if (age % 7 == 3 && random.nextFloat() < 0.8F) arc(0.45F + random.nextFloat() * 0.35F, 0.05F);
    }

    /** A short arc from a random wisp's tip toward a random nearby endpoint. */
    private void arc(float len, float width) {
        int i = random.nextInt(WISPS);
        Vec3 tip = new Vec3(head[i * 3], head[i * 3 + 1], head[i * 3 + 2]);
        // head starts as all zeros, so a tip exactly at the world origin also counts as not yet
        // placed.
        if (tip.lengthSqr() == 0.0) return; // tip not placed yet
        double a = random.nextDouble() * (float) (Math.PI * 2.0);
        // The vertical part ranges from -0.2 to 0.8 times len, so arcs lean upward.
        Vec3 end = tip.add(Math.cos(a) * len, (random.nextDouble() - 0.2) * len, Math.sin(a) * len);
        BoltStrike.between(tip, end, seed + age * 131L).width(width).life(3).forks(1).rough(0.25F).endGlow(0.4F).spawn();
    }

    @Override
    public void render(VfxFrame f) {
        if (!shown || firstPersonCaster()) return; // ribbons + distortion stand down behind the FP camera
        // fade is 0 when the delay ends and reaches 1 six ticks later. For example, 3 ticks in
        // with partial 0 gives 0.5.
        float fade = Math.min(1.0F, (age - delay + f.partial) / 6.0F);            // stagger swell-in
        for (int i = 0; i < WISPS; i++) {
            if (wisps[i] != null) wisps[i].render(f, head[i * 3], head[i * 3 + 1], head[i * 3 + 2],
                    fade * (0.75F + 0.25F * pulse)); // a guard pulse brightens them for a beat
        }
        BufferBuilder d = f.distortion(); // the aura's own faint heat-warp
        // With no distortion buffer, only the heat warp is skipped.
        if (d != null) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            MeshWriter.distortQuad(d, f.rx(rx(f.entityPartial)), f.ry(ry(f.entityPartial) + height * 0.55),
                    f.rz(rz(f.entityPartial)), height * 0.42F, 0.22F + 0.30F * pulse, 1, false,
                    f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    glow.u0(), glow.v0(), glow.u1(), glow.v1(),
                    f.time * 0.004F, 0.7F);
        }
    }

    @Override
    public void removed() {
        for (Ribbon r : wisps) if (r != null) r.release();
    }
}
