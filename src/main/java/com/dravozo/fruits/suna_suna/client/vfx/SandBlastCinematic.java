package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.render.MeshTex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * A short sand blast: one particle burst on spawn, then a swelling dome and, on the
 * ground, an expanding ring for {@link #LIFE} ticks.
 */
public class SandBlastCinematic extends SandCinematic {
    private static final int LIFE = 11;

    private final float radius;
    private final boolean onGround;

    private SandBlastCinematic(ClientLevel level, Vec3 origin, float radius, long seed) {
        super(level, new VfxAnchor(-1, origin), new VfxParams(origin, Vec3.ZERO, radius, seed, 0));
        this.radius = radius;
        // Counts as a ground blast when ground was found and the origin is under 1.6 blocks above
        // it; same rule as onFloor.
        this.onGround = !Double.isNaN(groundY) && origin.y - groundY < 1.6D;
    }

    /**
     * The blast stays where it was spawned.
     */
    @Override
    protected boolean followsCaster() {
        return false;
    }

    public static void at(ClientLevel level, Vec3 origin, Vec3 outward, float radius, long seed) {
        SandBlastCinematic c = VfxDirector.spawn(
                new SandBlastCinematic(level, origin, radius, seed));
        // The burst runs once, on the instance returned by spawn.
        c.burst(level, origin, outward);
    }


    private void burst(ClientLevel level, Vec3 origin, Vec3 outward) {
        RandomSource r = random;
        int tint = tint(level, origin);
        // Scales by radius relative to 3. Radius 3 gives k = 1, so the surge asks for 18 plumes
        // before VfxSettings.count.
        float k = radius / 3F;
        // A zero outward gives no push; otherwise every plume drifts 0.12 per tick along it.
        Vec3 push = outward.lengthSqr() < 1.0E-6D ? Vec3.ZERO : outward.normalize().scale(0.12);
        // Ground bursts start at the floor, others at the blast point.
        double base = onGround ? groundY : origin.y;

        // The surge: on the ground it spreads out along the floor; in the air it is
        // thrown in all directions.
        int surge = VfxSettings.count(10F + 8F * k);
        for (int i = 0; i < surge; i++) {
            // Even angular slots, each jittered within 60% of its width, so plumes stay spread
            // around the circle.
            double a = (i + r.nextDouble() * 0.6) * (float) (Math.PI * 2) / surge;
            double s = (0.16 + r.nextDouble() * 0.14) * (0.6 + 0.4 * k);
            // In the air the vertical speed runs from -0.4s to 0.6s, biased upward.
            double up = onGround ? 0.02 + r.nextDouble() * 0.05 : (r.nextDouble() - 0.4) * s;
            plume(r,
                    origin.x + Math.cos(a) * radius * 0.2, base + (onGround ? 0.35 : 0) + r.nextDouble() * 0.3, origin.z + Math.sin(a) * radius * 0.2,
                    Math.cos(a) * s + push.x, up, Math.sin(a) * s + push.z,
                    tint).size((0.8F + r.nextFloat() * 0.5F) * (0.6F + 0.5F * k));
        }

        // Updraft plumes straight up from the heart.
        int up = VfxSettings.count(5F + 4F * k);
        for (int i = 0; i < up; i++) {
            Vec3 d = jitter(r, new Vec3(0, 1, 0), 0.6F);
            // Operator precedence applies the k factor only to the random part.
            double s = 0.08 + r.nextDouble() * 0.12 * (0.6 + 0.4 * k);
            plume(r, origin.x, base + 0.3, origin.z,
                    d.x * s + push.x, d.y * s, d.z * s + push.z,
                    tint).size((0.7F + r.nextFloat() * 0.5F) * (0.5F + 0.5F * k));
        }

        // Flying grain, spread wide and fast.
        int grains = VfxSettings.count(18F + 14F * k);
        for (int i = 0; i < grains; i++) {
            Vec3 d = jitter(r, new Vec3(0, 1, 0), onGround ? 0.75F : 1F);
            double s = (0.25 + r.nextDouble() * 0.35) * (0.7 + 0.3 * k);
            grains(r,
                    origin.x, base + 0.3, origin.z,
                    d.x * s, Math.abs(d.y) * s * (onGround ? 1.2 : 1) + 0.08, d.z * s,
                    tint).life(1.2F + r.nextFloat() * 0.6F)
                    .size(1F + r.nextFloat() * 0.5F);
        }

        // Long streaks shot outward.
        int streaks = VfxSettings.count(6F + 6F * k);
        for (int i = 0; i < streaks; i++) {
            double a = r.nextDouble() * (float) (Math.PI * 2);
            double s = 0.5 + r.nextDouble() * 0.4;
            streak(origin.x, base + 0.25 + r.nextDouble() * 0.6, origin.z,
                    Math.cos(a) * s,  0.04 + r.nextDouble() * 0.1, Math.sin(a) * s,
                    tint).size(1F + k * 0.5F);
        }

        // A rolling sand cloud.
        clouds(r,
                origin.x, base + (onGround ? 0.6 : 0), origin.z,
                0, 0.03, 0,
                1.4F + 0.8F * k, 4F + 3F * k, tint);

        // A ground burst leaves two decals on the floor.
        if (onGround) {
            decal(r, origin.x, groundY, origin.z,
                    radius * 2.2F, tint);
            // Raised 0.005 so the two decals don't z-fight.
            decal(r, origin.x, groundY + 0.005, origin.z,
                    radius * 1.2F, tint);
        }

        // Faint haze so the blast reads as a soft puff.
        int haze = VfxSettings.count(2F + 2F * k);
        for (int i = 0; i < haze; i++) {
            haze(r,
                    origin.x + spread(radius * 0.5), base + 0.6 + r.nextDouble() * radius * 0.4, origin.z + spread(radius * 0.5),
                    spread(0.02),  0.01, spread(0.02),
                    tint).alpha(0.55F).size(0.6F + 0.4F * k);
        }

        // Shockwave ring.
        Vec3 c = new Vec3(origin.x, base + (onGround ? 0.4 : 0), origin.z);
        ShockRing.at(c, new Vec3(0, 1, 0))
                .radius(radius * 0.3F, radius * 1.8F).life(8).strength(0.7F)
                .band(0.3F).rim(0F, 0xFFFFFF).spawn();

    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The cinematic ends once age passes LIFE.
        if (age > LIFE) {
            finish();
        }
    }

    @Override
    public void render(VfxFrame f) {
        float t = age + f.partial;
        // q is the progress through LIFE, from 0 to 1.
        float q = Math.min(1F, t / LIFE);
        if (q >= 1F) {
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, white is used.
        int tint = level != null ? tint(level, new Vec3(x, y, z)) : 0xFFFFFF;
        // Ease-out for the dome and ring growth.
        float ease = 1F - (1F - q) * (1F - q) * (1F - q);

        // On the ground the dome sits on the floor.
        double cy = onGround ? groundY : y;
        float dome = radius * (0.25F + 0.95F * ease);
        // Quadratic fade: q = 0.5 gives 0.2125.
        float alpha = 0.85F * (1F - q) * (1F - q);
        SandDraw.sphere(f, MeshTex.SAND_STREAM, x, cy, z, dome, 0, 1, 0, onGround ? 0.7F : 1F,
                -t * 0.25F, 1.6F, t * 0.02F,
                3F, tint, alpha,
                7, 22, true, onGround ? 1.8207964F : (float) Math.PI);

        if (onGround) {
            // An expanding ring on the floor that thins and fades as it grows.
            float rr = radius * (0.35F + 1.05F * ease);
            // The ring thins from 0.45 to 0.25 of radius as q goes to 1.
            SandDraw.loop(f, x, groundY + 0.12, z,
                    1, 0, 0, 0, 0, 1,
                    rr, radius * (0.45F - 0.2F * q), 40,
                    t * 0.1F, 6F, tint, 0.8F * (1F - q));
        }
    }

    @Override
    public double y() {
        return y;
    }

    /**
     * The lit sand colour half a block above the given point.
     */
    public static int tint(ClientLevel level, Vec3 at) {
        return lit(level, at.x, at.y + 0.5, at.z);
    }

    /**
     * Whether the point is less than 1.6 blocks above the ground.
     */
    static boolean onFloor(ClientLevel level, Vec3 at) {
        double g = VfxWorld.ground(level, at.x, at.y + 0.5, at.z, 4);
        return !Double.isNaN(g) && at.y - g < 1.6D;
    }
}
