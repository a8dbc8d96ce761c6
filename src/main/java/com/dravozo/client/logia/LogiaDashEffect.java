package com.dravozo.client.logia;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.core.logia.LogiaDash;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The persistent part of a dash: the trail the player leaves in the air.
 *
 * <p>It follows the player and ends when the player leaves the dash movement mode, is removed,
 * or the effect outlives the dash plus a short decay.
 */
public class LogiaDashEffect extends VfxEffect {

    private final Player player;
    private final int maxAge;
    /**
     * Starts at the dash origin, so the first tick's segment runs from there to the player.
     */
    private double px, py, pz;

    public LogiaDashEffect(Player player, Vec3 from, int dashTicks) {
        this.player = player;
        // Dash length plus 10 ticks of decay plus 2 ticks of grace; a 6-tick dash lasts at most 18
        // ticks.
        this.maxAge = dashTicks + 10 + 2;
        this.px = from.x;
        this.py = from.y;
        this.pz = from.z;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);

        // For the first two ticks the trail survives even before the dash mode shows up.
        ResourceLocation mode = LogiaMovementClient.modeOf(player);
        // Ends on removal, on passing maxAge, or after tick 2 once the movement mode is no longer
        // the dash.
        if (player.isRemoved() || age > maxAge
                || age > 2 && (mode == null || !mode.equals(LogiaDash.MODE.id()))) {
            finish();
            return;
        }

        LogiaTheme theme = LogiaThemes.current(player);
        Vec3 prev = new Vec3(px, py, pz);
        Vec3 now = player.position();
        px = now.x;
        py = now.y;
        pz = now.z;

        Vec3 step = now.subtract(prev);
        double len = step.length();
        // Below 1e-4 blocks the direction is the exact Vec3.ZERO constant, which avoids dividing
        // by a near-zero length and makes rushPast return at once.
        Vec3 along = len > 1.0e-4 ? step.scale(1.0 / len) : Vec3.ZERO;

        Minecraft mc = Minecraft.getInstance();
        boolean ownFirstPerson = player == mc.player && mc.options.getCameraType().isFirstPerson();
        RandomSource r = Fx.random();
        float h = player.getBbHeight();

        if (ownFirstPerson) {
            // In first person the particles rush past the camera instead of trailing behind.
            rushPast(theme, mc, along, r);
        } else {
            // Spread along the segment crossed this tick; more distance, more puffs.
            int n = Fx.count((float) (2.0 + len * 9.0));
            double spin = age * 0.9;

            // Puffs too close to the camera are skipped.
            Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
            for (int i = 0; i < n; i++) {
                // The square root biases t toward 1, placing more puffs near the current position.
                double t = Math.sqrt(r.nextDouble());
                Vec3 at = prev.lerp(now, t);
                // Spin rotates the ring start with age, so successive ticks do not line up.
                double a = spin + r.nextDouble() * (float) (Math.PI * 2);
                double rad = 0.15 + r.nextDouble() * 0.3;
                double y = 0.15 + r.nextDouble() * h * 0.75;
                double ox = Math.cos(a) * rad;
                double oz = Math.sin(a) * rad;
                double s = 0.05 + r.nextDouble() * 0.1;

                // Skips puffs within 1.5 blocks of the camera.
                if (camera.distanceToSqr(at.x + ox, at.y + y, at.z + oz) < 1.5 * 1.5) continue;

                // A little of the dash direction plus a sideways swirl.
                Fx.spawn(r.nextInt(5) == 0
                                ? theme.burst(r)
                                : theme.shed(r),
                        at.x + ox, at.y + y, at.z + oz,
                        along.x * s - oz * 0.12, along.y * s + 0.01, along.z * s + ox * 0.12);
            }
        }

        theme.hooks().dashing(player, prev, now);
    }

    /** Particles ahead of the camera, flying back past it against the dash direction. */
    private static void rushPast(LogiaTheme theme, Minecraft mc, Vec3 along, RandomSource r) {
        // Identity comparison holds because tick() passes the Vec3.ZERO constant itself when the
        // player barely moved.
        if (along == Vec3.ZERO) return;

        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 side = new Vec3(-along.z, 0, along.x);
        // A dash straight up or down has no horizontal perpendicular, so the x axis is used
        // instead.
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(along).normalize();

        int n = Fx.count(5f);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * (float) (Math.PI * 2);
            double rad = 1.3 + r.nextDouble() * 0.8;
            // Spawns 2.5 to 4.5 blocks ahead on a ring of radius 1.3 to 2.1, flattened vertically
            // to 0.7.
            Vec3 at = eye.add(along.scale(2.5 + r.nextDouble() * 2.0))
                    .add(side.scale(Math.cos(a) * rad))
                    .add(up.scale(Math.sin(a) * rad * 0.7));

            double s = 0.6 + r.nextDouble() * 0.4;
            // Moves against the dash at 0.6 to 1.0 blocks per tick.
            Fx.spawn(theme.shed(r), at.x, at.y, at.z, -along.x * s, -along.y * s, -along.z * s);
        }
    }

    @Override
    public double x() {
        // Reports the player position sampled on the last tick, not the dash origin.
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
