package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.ArcStrip;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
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
 * A raised-hands windup charging lightning above the caster, then a fast swing of a lightning
 * crescent in front of her, and then the strike.
 *
 * <p>On "strike":
 * <ul>
 *   <li>A thunder {@link Impact} (flash, wave, sparks, debris, camera trauma).
 *   <li>A fan of lightning bolts along the hit direction.
 *   <li>A forward lightning cone.
 *   <li>Lingering ground thunder that dissipates afterwards.
 * </ul>
 */
public class BaguaCinematic extends HybridCinematic {
    static final int VIOLET = 0xB66CFF;
    static final int LIGHT = 0xF3E8FF;
    /** Post-FX grade pushed while she winds up. */
    private static final int DARK_GRADE = 0x7A6C9E;

    /** Swing sweeps from this blade facing ("held back") ... */
    private static final float SWING_FROM = -0.55f;
    /** ...to this ("thrown forward") — a big ~166° whip. */
    private static final float SWING_TO = 2.35f;
    /** Ticks the aftermath lasts after the strike. */
    private static final int AFTER = 34;

    private final int windup; // rise duration, ticks
    private final int swingStart; // tick the swing begins (at most 7, before the windup ends)
    private float scale;      // 1 normal, 1.7 for hybrid casts

    private boolean hybrid;          // power>0 at cast; replaced on strike
    private int struck = -1;     // age of the strike, -1 until then
    private Vec3 at = Vec3.ZERO; // strike point
    /**
     * Only dirZ takes the initializer and dirX starts at 0, so the hit direction is +Z until a
     * strike brings a usable one.
     */
    private float dirX, dirZ = 1f; // horizontal hit direction (unit)
    private float radius = 4.5f;  // strike radius (at least 2)
    /** Swing plane basis: {@code a} points up and to the right, {@code f} forward. */
    private float ax, ay, az;
    private float fx, fz;
    private boolean planeSet;

    public BaguaCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(level, anchor, params);
        // At least 1, so the progress divisions by windup never divide by zero.
        this.windup = Math.max(1, params.extra());
        // Keeps the swing start inside the windup. Windup 1 gives 0, windup 5 gives 4, and
        // anything above 8 gives 7.
        this.swingStart = Math.max(0, Math.min(7, windup - 1));
        this.hybrid = params.power() > 0f;
        this.scale = hybrid ? 1.7f : 1f;
    }

    @Nullable
    public static BaguaCinematic of(Entity e) {
        // Only cinematics still waiting for their strike match, so a strike never goes to one
        // already in its aftermath.
        return VfxDirector.find(BaguaCinematic.class,
                c -> c.follows(e) && c.struck < 0);
    }

    /** Cache the swing plane from the caster's body yaw — the blade swings out in front of her. */
    private void plane(Entity e) {
        // Uses body yaw for living casters, so the plane follows her body rather than her head.
        // The factor converts degrees to radians.
        float yaw = (e instanceof LivingEntity l ? l.yBodyRot : e.getYRot()) * Mth.DEG_TO_RAD;
        fx = -Mth.sin(yaw);
        fz = Mth.cos(yaw);
        // Right-hand vector (-fz, fx). For yaw 0, forward is +Z and right is -X.
        float rx = -fz, rz = fx;
        // a = 0.6·right + 0.8·up has length √(0.36 + 0.64) = 1 and nothing along the flat forward
        // vector, so {a, f} is an orthonormal basis for the swing plane.
        ax = rx * 0.6f;
        ay = 0.8f;
        az = rz * 0.6f;
        // Set once, so later turning doesn't move the plane.
        planeSet = true;
    }

    /** The blade angle (radians in the swing plane) at time {@code t}, whipping back→forward. */
    private float swing(float t) {
        if (t <= swingStart) return SWING_FROM;
        // The whip takes two ticks after swingStart.
        float s = Mth.clamp((t - swingStart) / 2f, 0f, 1f);
        // Exponential ease-out. At s = 0.5 the whip is 93.75% done, and at s = 1 it reaches 1 -
        // 1/256, settling just short of SWING_TO.
        float e = 1f - (float) Math.pow(2.0, -8f * s);
        return SWING_FROM + (SWING_TO - SWING_FROM) * e;
    }

    /** Blade length, scaled with the caster's height. */
    private double reach() { return 2.4 * height / 1.8; }

    private double chestY() { return y + height * 0.72; }

    /** Blade tip at angle {@code a} in the swing plane. */
    private Vec3 head(float a) {
        double r = reach();
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(x + (ax * c + fx * s) * r, chestY() + ay * c * r, z + (az * c + fz * s) * r);
    }

    /** Hands' position during the rise (raised, hands together). */
    private Vec3 raised(float p) {
        // Offsets are tuned for a 1.8-block caster and scale with height.
        double s = height / 1.8;
        float rx = -fz, rz = fx;
        // Hands sit 0.5 right and 0.25 back, rising from 1.35 to 1.9 (scaled) as p goes from 0 to
        // 1.
        return new Vec3(x + (rx * 0.5 - fx * 0.25) * s, y + (1.35 + 0.55 * p) * s, z + (rz * 0.5 - fz * 0.25) * s);
    }

    /**
     * The strike: {@code impact} is where it landed, {@code dir} the horizontal hit direction,
     * {@code power} the radius, {@code hybrid} the stronger form. Sends the thunder impact plus the
     * directional lightning.
     */
    public void strike(ClientLevel level, Vec3 impact, Vec3 dir, float power, boolean hybrid) {
        // Once struck is set, of() stops matching this cinematic and tick switches from the windup
        // to the aftermath.
        this.struck = age;
        this.hybrid = hybrid;
        this.at = impact;
        double dl = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // A zero or near-vertical dir keeps the previous or default direction, which also avoids
        // dividing by almost zero.
        if (dl > 1e-4) { dirX = (float) (dir.x / dl); dirZ = (float) (dir.z / dl); }
        this.scale = hybrid ? 1.7f : 1f;
        // Radius never drops below 2, even for zero or negative power.
        this.radius = Math.max(2f, power);
        Entity e = caster(level);
        // The swing crescent needs the plane, so it is computed here if no tick has seen the
        // caster yet.
        if (!planeSet && e != null) plane(e);
        float ex = exposure();
        Vec3 c = at.add(0, 0.35, 0);
        // Each effect XORs the seed with its own constant so their randomness differs.
        Impact.at(level, c, seed ^ 0xB1L)
                .caster(e)
                .thunder()
                .flash(1.50f * scale)
                .glow(VIOLET)
                .wave(this.radius * 1.20f * scale, 14, VIOLET)
                .dust(Math.round(18.0f * scale))
                .sparks(Math.round(40.0f * scale), 0.62f)
                .embers(Math.round(26.0f * scale))
                .smoke(Math.round(12.0f * scale), 0x1A1030, 1.25f * scale)
                .debris(Math.round(7.0f * scale), 0.24f)
                .decal(this.radius * 0.90f * scale)
                .trauma(0.55f * scale, 0.085f, 3.2f)
                .hitStop(hybrid ? 3 : 2)
                .fov(0.07f)
                .lens(0.45f)
                .screenFlash(0.32f)
                .play();
        Impact.at(level, c, seed ^ 0xB2L)
                .flash(0.70f * scale)
                .glow(0xFF7A1A)
                .sparks(Math.round(18.0f * scale), 0.50f)
                .embers(Math.round(12.0f * scale))
                .play();
        double floor = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 4);
        // ground gives NaN when it finds no floor, so fall back to the strike height.
        double fy = Double.isNaN(floor) ? at.y : floor;
        ArcBurst.at(new Vec3(at.x, fy + 0.18, at.z), seed ^ 0xB3L)
                .arcs(4)
                .radius(0.5f, this.radius * 1.45f * scale)
                .life(12)
                .spin(0.32f)
                .arc(2.670354f)
                .look(MeshTex.CRACKLE, 1, 0.38f * scale, 1.35f, 2.6f)
                .tilt(0f, 0.06f)
                .fadeIn(0.05f)
                .spawn();
        ArcBurst.at(new Vec3(at.x, fy + 0.12, at.z), seed ^ 0xB4L)
                .arcs(3)
                .radius(0.3f, this.radius * 1.00f * scale)
                .life(9)
                .spin(-0.45f)
                .arc(1.8849558f)
                .look(MeshTex.FLAME_RIBBON, 1, 0.16f * scale, 1.60f, 3.20f)
                .tilt(0f, 0.05f)
                .fadeIn(0.05f)
                .spawn();
        GroundWave.at(at.x, fy, at.z, this.radius * 0.9f * scale, 10)
                .strength(1.2f)
                .air(c.y + 0.6, this.radius * 0.9f * scale)
                .spawn();

        // Slots 0–3 fire on the strike. tick adds 4–6 one tick later and, for hybrid, 7–9 the tick
        // after, so the fan ripples outward.
        fan(level, 4, 0);
        BoltStrike.between(c, c.add(spread(1.2), 9f * scale, spread(1.2)),
                seed ^ 0xB5L).width(0.45f * scale).life(9).forks(4)
                .rough(0.10f).heat(1.25f).endGlow(0f).spawn();
        BoltStrike.between(c, c.add(spread(2.5), 5f * scale, spread(2.5)),
                seed ^ 0xB6L).width(0.16f * scale).life(6).forks(2)
                .rough(0.16f).endGlow(0f).spawn();

        // Softer flash for the caster in first person.
        if (ex > 0) {
            VfxPost.flash(VIOLET, 0.22f * ex * (firstPersonCaster() ? 0.5f : 1f));
            CameraDirector.fovPunch(0.05f * ex);
        }
    }

    /** Fan lightning bolts forward from the strike point ({@code [first, first+n)} of the slot table). */
    private void fan(ClientLevel level, int n, int first) {
        Vec3 c = at.add(0, 0.45, 0);
        int slots = hybridSlots();
        for (int i = first; i < first + n && i < slots; i++) {
            // Spreads slots evenly over [0, 1]. slots is always 7 or 10, so slots - 1 is never
            // zero.
            float f = i / (float) (slots - 1);
            // Maps slots onto ±0.625 rad around the hit direction before jitter. With 7 slots,
            // slot 0 sits at -0.625, slot 3 straight ahead and slot 6 at +0.625.
            float off = (f - 0.5f) * 1.25f + (float) spread(0.08);
            float cs = Mth.cos(off), sn = Mth.sin(off);
            double bx = dirX * cs - dirZ * sn, bz = dirZ * cs + dirX * sn;
            double r = radius * (1.05 + random.nextDouble() * 0.45) * scale;
            // Even slots stay near strike height and odd slots climb 0.6–2.2 blocks, so the fan
            // isn't flat.
            double yy = (i & 1) == 0 ? spread(0.3) : 0.6 + random.nextDouble() * 1.6;
            Vec3 end = c.add(bx * r, yy, bz * r);
            // Seeds stay distinct across the fan calls because each slot index fires once.
            BoltStrike.between(c, end, seed + i * 977L).width((0.22f + random.nextFloat() * 0.10f) * scale)
                    .life(8 + random.nextInt(3)).forks(3).rough(0.17f).heat(1.15f).endGlow(1.1f).spawn();
        }
    }

    /** Fan-slot count for this cast. Base casts fan 4 + 3 = 7; hybrid casts add 3 more (10). */
    private int hybridSlots() {
        // Keyed off scale, which strike resets from its own hybrid flag, so the slot count follows
        // the strike's form rather than the cast's.
        return scale > 1.2f ? 10 : 7;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = caster(level);
        if (e != null && !planeSet) plane(e);
        if (struck < 0) {
            tickWindup(level, e);
            // Times out 12 ticks after the windup if no strike ever arrives.
            if (age > windup + 12) finish(); // never struck
            return;
        }
        int s = age - struck;
        if (s == 1) fan(level, 3, 4);
        else if (s == 2 && hybridSlots() > 7) fan(level, 3, 7);

        // Hybrid casts drop extra bolts from the sky around the ring.
        if (hybrid && (s == 2 || s == 4 || s == 6)) {
            // Staggered around the hit direction; bolts fall from above onto the ground.
            double a = Math.atan2(dirZ, dirX) + (s - 4) * 0.9 + spread(0.3);
            // With the angle above, s = 2, 4 and 6 place bolts at -1.8, 0 and +1.8 rad from the
            // hit direction, plus jitter. The radius spans 0.56–0.88 of radius·scale.
            double r = radius * (0.7 + random.nextDouble() * 0.4) * scale * 0.8;
            // Ground height under the strike point.
            double fyy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 4);
            Vec3 g = new Vec3(at.x + Math.cos(a) * r, Double.isNaN(fyy) ? at.y : fyy, at.z + Math.sin(a) * r);
            // The bolt starts 16 blocks above its ground point, jittered sideways.
            Vec3 sky = g.add(spread(3.0), 16, spread(3.0));
            BoltStrike.between(sky, g, seed + s * 211L).width(0.40f).life(8).forks(4)
                    .rough(0.10f).heat(1.25f).endGlow(1.8f).spawn();
            Impact.at(level, g.add(0, 0.3, 0), seed + s * 223L)
                    .caster(caster(level))
                    .thunder()
                    .flash(0.90f)
                    .glow(VIOLET)
                    .wave(3f, 10, VIOLET)
                    .sparks(18, 0.50f)
                    .debris(4, 0.20f)
                    .decal(2.2f)
                    .trauma(0.20f, 0.10f, 1.5f)
                    .play();
        }
        tickAfter(level, s);
        // The aftermath lasts until s passes AFTER. fade in tickAfter reaches 0 at s = AFTER.
        if (s > AFTER) finish();
    }

    /** The held rise: hands together, sparks skittering, charge gathering above them. */
    private void tickWindup(ClientLevel level, @Nullable Entity e) {
        VfxClock.time();
        // Windup progress from 0 to 1, held at 1 after the windup ends.
        float p = Math.min(1f, age / (float) windup);
        Vec3 head = raised(p);
        Vec3 hands = new Vec3(x + fx * 0.35 * height / 1.8, chestY() - 0.1, z + fz * 0.35 * height / 1.8);
        if (hybrid && e != null) {
            HybridAnchors.get(e, 0, 1f, anchor3);
            // Copy the first anchor out before the second get call reuses anchor3.
            double wx = anchor3.x, wy = anchor3.y, wz = anchor3.z;
            HybridAnchors.get(e, 1, 1f, anchor3);
            hands = new Vec3((wx + anchor3.x) * 0.5, (wy + anchor3.y) * 0.5, (wz + anchor3.z) * 0.5);
            // The hybrid charge floats (0.24 to 0.54)·height/1.8 above the midpoint of the two
            // anchors.
            head = hands.add(0, (0.4 + 0.5 * p) * height / 1.8 * 0.6, 0);
        }
        // The chance of a hand-to-charge bolt rises from 45% to 95% over the windup.
        if (random.nextFloat() < 0.45f + 0.5f * p) {
            BoltStrike.between(hands, head.add(spread(0.25), spread(0.25), spread(0.25)),
                    seed + age * 31L).width(0.06f + 0.05f * p).life(2).forks(2).rough(0.30f)
                    .rejitter(1).endGlow(0.5f + 0.6f * p).spawn();
        }
        if (random.nextFloat() < 0.5f * p) {
            double ba = random.nextDouble() * Mth.TWO_PI;
            BoltStrike.between(head, head.add(Math.cos(ba) * 0.9, spread(0.7), Math.sin(ba) * 0.9),
                    seed + age * 37L).width(0.05f).life(2).forks(1).rough(0.35f).endGlow(0.3f).spawn();
        }
        // Motes drawn in toward the charge point.
        for (int i = 0; i < VfxSettings.count(2f + 4f * p); i++) {
            double ox = spread(1.6), oy = spread(1.2), oz = spread(1.6);
            // Velocity is -0.16 of the offset, so motes drift toward the charge point.
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, head.x + ox, head.y + oy, head.z + oz,
                    -ox * 0.16, -oy * 0.16, -oz * 0.16).life(0.5f);
        }
        VfxParticles.emit(VfxPresets.GLOW, head.x, head.y, head.z, 0, 0, 0)
                .size(0.7f + 1.10f * p).tint(VIOLET).alpha(0.45f + 0.30f * p);
        if (age % 3 == 0) {
            VfxParticles.emit(VfxPresets.THUNDER_FLARE, head.x, head.y, head.z, 0, 0, 0)
                    .size(0.25f + 0.25f * p).rotation(random.nextFloat() * 6.2831855f);
        }
        // Static licking the ground around her feet — the charge grounds itself.
        if (onFloor(1.5) && random.nextFloat() < 0.6f * p) {
            // Ground static runs outward from 0.4 blocks to 0.8–1.6 blocks at a random bearing.
            double ba = random.nextDouble() * Mth.TWO_PI, r = 0.8 + random.nextDouble() * 0.8;
            BoltStrike.between(new Vec3(x + Math.cos(ba) * 0.4, groundY + 0.08, z + Math.sin(ba) * 0.4),
                    new Vec3(x + Math.cos(ba) * r, groundY + 0.08, z + Math.sin(ba) * r),
                    seed + age * 41L).width(0.05f).life(2).forks(1).rough(0.30f).endGlow(0f).spawn();
        }
        float ex = exposure();
        if (local() && ex > 0f) {
            VfxPost.grade(DARK_GRADE, 0.35f * p * ex);
            VfxPost.vignette(0.22f * p * ex);
        }
        // Fires once as the swing begins, provided the strike hasn't landed yet. swingStart is
        // always before the windup ends.
        if (age == swingStart && ex > 0f) CameraDirector.shake(0.12f * ex, 0.12f, 1f, 2.5f); // "snap back"
    }

    /** Lingering, fading afterglow thunder: bolts snake the ground around the strike point, points of
     *  static rise off the field, the glow cools. Dissipates over {@link #AFTER} ticks. */
    private void tickAfter(ClientLevel level, int s) {
        // 1 just after the strike, 0.5 at s = 17 and 0 at s = AFTER.
        float fade = 1f - s / (float) AFTER;
        double fyy = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 4);
        double groundAt = Double.isNaN(fyy) ? at.y : fyy;
        // Ground bolts start at s = 3, once the fan has finished.
        if (s > 2 && random.nextFloat() < 0.75f * fade) {
            double ba = random.nextDouble() * Mth.TWO_PI;
            // Each bolt runs from the inner half of the field outward by 0.8 plus up to 1.4·scale
            // blocks.
            double r0 = random.nextDouble() * radius * 0.5 * scale, r1 = r0 + 0.8 + random.nextDouble() * 1.4 * scale;
            double ba2 = ba + spread(0.6);
            BoltStrike.between(new Vec3(at.x + Math.cos(ba) * r0, groundAt + 0.1, at.z + Math.sin(ba) * r0),
                    new Vec3(at.x + Math.cos(ba2) * r1, groundAt + 0.1, at.z + Math.sin(ba2) * r1),
                    seed + s * 53L).width(0.05f + 0.04f * fade).life(3).forks(1).rough(0.28f).endGlow(0.4f * fade).spawn();
        }
        for (int i = 0; i < VfxSettings.count(3f * fade); i++) { // static rising off the field
            double ba = random.nextDouble() * Mth.TWO_PI, r = random.nextDouble() * radius * 0.8 * scale;
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, at.x + Math.cos(ba) * r, groundAt + 0.1, at.z + Math.sin(ba) * r,
                    spread(0.02), 0.03 + random.nextDouble() * 0.05, spread(0.02));
        }
        // Ground glow lasts the first 14 ticks, its alpha falling linearly to 0.
        if (s < 14) {
            VfxParticles.emit(VfxPresets.GROUND_GLOW, at.x, groundAt + 0.05, at.z, 0, 0, 0)
                    .size(this.radius * (hybrid ? 1.1f : 1.4f) * scale).tint(VIOLET)
                    .alpha((hybrid ? 0.45f : 0.7f) * (1f - s / 14f));
        }
        // Smoke puffs at s = 2, 6, 10 … 22.
        if (s % 4 == 2 && s < 24) {
            VfxParticles.emit(VfxPresets.SMOKE, at.x + spread(radius * 0.4), groundAt + 0.4,
                    at.z + spread(radius * 0.4), spread(0.04), 0.05, spread(0.04))
                    .tint(shade(0x1A1030)).size(1.2f * scale).alpha(0.7f);
        }
    }

    @Override
    public void render(VfxFrame f) {
        // The partial tick keeps the swing and cone smooth between ticks.
        float t = age + f.partial;
        // No blade blooming out of the caster's own first-person view.
        if (this.planeSet && !this.firstPersonCaster()) renderSwing(f, t);
        if (struck >= 0) renderCone(f, t - struck);

        // distortion() may be null. The charge shimmer is skipped then, and also once the strike
        // lands.
        BufferBuilder d = f.distortion(); // charging air
        if (d != null && struck < 0 && this.age > 1) {
            // Clamped so the shimmer holds at the top of the rise after the windup.
            Vec3 h = this.raised(Math.min(1f, t / this.windup));
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            MeshWriter.distortQuad(d, f.rx(h.x), f.ry(h.y), f.rz(h.z), 0.9f, 0.45f, 1, false,
                    f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
                    glow.u0(), glow.v0(), glow.u1(), glow.v1(), f.time * 0.006f, 0.2f);
        }
    }

    /** The swing crescent around her chest: grows as the blade whips forward, then fades out a few
     *  ticks after the swing ends. */
    private void renderSwing(VfxFrame f, float t) {
        float a = swing(t);
        float arc = a - SWING_FROM;
        // Nothing to draw while the blade is held back, because arc is 0 then.
        if (arc < 0.05f) return;
        // The two-tick whip completes here.
        float end = swingStart + 2f;
        // Solid through the swing, then a short, dissipating afterimage.
        float fade = t <= end + 1f ? 1f : Math.max(0f, 1f - (t - end - 1f) / 5f);
        if (fade <= 0.01f) return;

        float r = (float) reach();
        float cx = f.rx(x), cy = f.ry(chestY()), cz = f.rz(z);
        ArcStrip.draw(f, MeshTex.CRACKLE, cx, cy, cz, ax, ay, az, fx, 0f, fz,
                r, a, arc, 0.78f * scale, 1.30f, fade, 1, 2.4f, 0xFFFFFF, -t * 0.3f, 40);
        ArcStrip.draw(f, MeshTex.FLAME_RIBBON, cx, cy, cz, ax, ay, az, fx, 0f, fz,
                r * 0.97f, a, arc * 0.75f, 0.20f * scale, 1.65f, fade, 1, 3.6f, 0xFFFFFF, -t * 0.45f, 32);
        ArcStrip.draw(f, MeshTex.FLAME_RIBBON, cx, cy, cz, ax, ay, az, fx, 0f, fz,
                r * 0.80f, a, arc * 0.9f, 0.40f * scale, 1.00f, fade * 0.55f, 1, 1.6f, 0xFFFFFF, -t * 0.20f, 32);
    }

    /**
     * 3D lightning cones along the hit direction, opening over the first ticks after the strike
     * and fading out by tick 9.
     */
    private void renderCone(VfxFrame f, float s) {
        if (s > 9f || !f.allowMesh()) return;
        // Ease-out on s/4. s = 1 gives 0.4375, s = 2 gives 0.75, and the cone is full from s = 4.
        float g = 1f - (1f - Math.min(1f, s / 4f)) * (1f - Math.min(1f, s / 4f)); // easeOutQuad
        // Full alpha for 3 ticks, then linear to 0 at s = 9, matching the early return.
        float a = s < 3f ? 1f : Math.max(0f, 1f - (s - 3f) / 6f);
        float bx = f.rx(at.x), by = f.ry(at.y + 0.5), bz = f.rz(at.z);
        float dyM = 0.12f;
        // (dirX, dirZ) is unit, so tilting up by 0.12 and dividing by √(1 + 0.0144) keeps the cone
        // axis unit length.
        float dl = Mth.sqrt(1f + dyM * dyM);
        float len = this.radius * 1.5f * scale * g;

        // Lightning core: a narrow brilliant filament with quick forks opening the strike.
        MeshWriter.cone(f.mesh(MeshTex.CRACKLE), bx, by, bz, dirX / dl, dyM / dl, dirZ / dl,
                len, 0.30f * scale, this.radius * 0.78f * scale * g, 28,
                0, 3f, -s * 0.35f, 1.20f, MeshWriter.argb(0xFFFFFF, 0.90f * a),
                MeshWriter.argb(0xFFFFFF, 0.15f * a), 1.45f, 0.85f, 1, 2.6f, 0f, 0.45f);
        // Surrounding energy makes the same strike read as charged rather than flat.
        MeshWriter.cone(f.mesh(MeshTex.NOISE), bx, by, bz, dirX / dl, dyM / dl, dirZ / dl,
                len * 0.80f, 0.20f * scale, this.radius * 0.50f * scale * g, 24,
                s * 0.02f, 2f, -s * 0.20f, 1.50f, MeshWriter.argb(0xFFFFFF, 0.55f * a),
                MeshWriter.argb(0xFFFFFF, 0.05f * a), 1.50f, 1f, 1, 1.8f, 0f, 0.30f);
    }

    @Override
    public double y() {
        // After the strike the effect is centred 1 block above the strike point rather than on the
        // caster.
        return struck >= 0 ? at.y + 1.0 : super.y();
    }
}
