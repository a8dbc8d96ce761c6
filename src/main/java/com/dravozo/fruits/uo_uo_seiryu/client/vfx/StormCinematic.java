package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A storm cloud that follows its owner for a fixed span of time, crackling
 * with bolts and shedding mist beneath it.
 */
public class StormCinematic extends HybridCinematic {

    /**
     * The radius is at least 4 blocks and the duration at least 10 ticks.
     */
    private final float radius;
    private final int duration;

    private double sx, sy, sz;
    /** Height kept above the caster while following — from the cast point. */
    private double up = 18;
    /** Tick the cloud stopped following; {@code -1} while not stopped. */
    private int stopped = -1;

    public StormCinematic(ClientLevel level, VfxAnchor anchor, VfxParams p) {
        super(level, anchor, p);
        radius = Math.max(4, p.power());
        duration = Math.max(10, p.extra());
        moveTo(p.pos());
        up = p.pos().y - y;
    }

    /** The live cloud following {@code e}, or {@code null} if there is none. */
    @Nullable
    public static StormCinematic of(Entity e) {
        // Stopped clouds are skipped even though they keep fading for a few ticks.
        return com.dravozo.client.vfx.VfxDirector.find(StormCinematic.class,
                c -> c.follows(e) && c.stopped < 0);
    }

    public void moveTo(Vec3 centre) {
        sx = centre.x;
        sy = centre.y;
        sz = centre.z;
    }

    public void stop() {
        // tick() finishes the cloud 5 ticks after this.
        stopped = age;
    }

    /** One ground strike at {@code ground}, from a point above it at {@code top}. */
    public static void strike(ClientLevel level, @Nullable Entity caster,
                              Vec3 ground, Vec3 top, long seed) {
        // Seeded, so the side bolts land in the same spots for the same seed.
        Random r = new Random(seed);
        // Each piece xors the seed with its own constant so they don't share a random pattern.
        BoltStrike.between(top, ground, seed).width(1.0f).life(10).forks(5)
                .rough(0.08f).heat(1.3f).endGlow(3.0f).spawn();
        // Thinner bolts into the ground beside the trunk.
        BoltStrike.between(
                top.add(r.nextGaussian() * 3, 0, r.nextGaussian() * 3),
                ground.add(r.nextGaussian() * 1.5, 0, r.nextGaussian() * 1.5),
                seed ^ 0x51L).width(0.32f).life(7).forks(3).rough(0.12f)
                .endGlow(1.0f).spawn();
        BoltStrike.between(
                top.add(r.nextGaussian() * 4, -3, r.nextGaussian() * 4),
                ground.add(r.nextGaussian() * 2.5, 0, r.nextGaussian() * 2.5),
                seed ^ 0x52L).width(0.18f).life(5).forks(2).rough(0.15f)
                .endGlow(0.6f).spawn();

        Vec3 c = ground.add(0, 0.5, 0);
        Impact.at(level, c, seed ^ 0x53L).caster(caster).thunder()
                .flash(2.4f).glow(0xB66CFF).wave(6f, 14, 0xB66CFF)
                .dust(24).sparks(56, 0.8f).embers(36)
                .smoke(12, 0x1A1030, 1.8f).debris(8, 0.26f)
                .decal(4.5f).trauma(0.35f, 0.08f, 2.6f).lens(0.3f)
                .screenFlash(0.10f).play();
        // Arcs swelling out along the terrain.
        double g = VfxWorld.ground(level, ground.x, ground.y + 1, ground.z, 4);
        // Searches from 1 block above; if no ground is found, the given ground height is used.
        double gy = Double.isNaN(g) ? ground.y : g;
        ArcBurst.at(new Vec3(ground.x, gy + 0.2, ground.z), seed ^ 0x54L)
                .arcs(4).radius(0.8f, 6.5f).life(12).spin(0.35f)
                .arc((float) (Math.PI * 0.8)).look(MeshTex.CRACKLE, 1, 0.5f, 1.35f, 2.6f)
                .tilt(0, 0.05f).spawn();
        // Ground wave under the strike.
        GroundWave.at(ground.x, gy, ground.z, 4f, 10)
                .strength(1.3f)
                .air(gy + 2, 4f)
                .spawn();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Ends 10 ticks after the duration even if never stopped, or 5 ticks after stop().
        if (age > duration + 10 || (stopped >= 0 && age - stopped > 4)) {
            finish();
            return;
        }

        // Ramps from 0 to 1 over the first 10 ticks, e.g. age 5 halves the bolt chance and the
        // mist count.
        float fade = Math.min(1f, age / 10f);
        Entity e = caster(level);
        // Without a caster, the cloud stays where it was last placed.
        if (e != null) {
            // Ease toward the owner rather than snapping, so a walking caster
            // drags a lagging cloud behind them.
            sx += (e.getX() - sx) * 0.08;
            // Each tick closes 8% of the horizontal gap, e.g. 10 blocks becomes 9.2; height snaps
            // at once.
            sz += (e.getZ() - sz) * 0.08;
            sy = e.getY() + up;
        }

        // --- runs client-side each tick ---
        // An occasional bolt crackling sideways through the cloud.
        if (random.nextFloat() < 0.4f * fade) {
            double a = random.nextDouble() * (float) (Math.PI * 2);
            // Bolts start within 90% of the radius, head roughly outward (±1.2 rad of spread) and
            // run 5 to 15 blocks.
            double d = random.nextDouble() * radius * 0.9;
            double b = a + spread(1.2);
            double len = 5 + random.nextDouble() * 10;
            Vec3 p0 = new Vec3(sx + Math.cos(a) * d, sy - 1 + spread(1.0),
                    sz + Math.sin(a) * d);
            Vec3 p1 = p0.add(Math.cos(b) * len, spread(1.5), Math.sin(b) * len);
            BoltStrike.between(p0, p1, seed + age * 113L).width(0.22f).life(4)
                    .forks(3).rough(0.18f).endGlow(1.8f).spawn();
            VfxParticles.emit(VfxPresets.GLOW, (p0.x + p1.x) * 0.5, p0.y,
                    (p0.z + p1.z) * 0.5, 0, 0, 0).size(14f).tint(0xB66CFF).alpha(0.55f);
        }
        // Mist pouring out under the cloud.
        for (int i = 0; i < VfxSettings.count(2 * fade); i++) {
            double a = random.nextDouble() * (float) (Math.PI * 2);
            double d = random.nextDouble() * radius;
            // Mist starts 2 blocks below the cloud centre and drifts downward.
            VfxParticles.emit(VfxPresets.THUNDER_MOTE, sx + Math.cos(a) * d, sy - 2,
                    sz + Math.sin(a) * d, 0, -0.08, 0).life(1.5f);
        }
    }

    @Override
    public double x() {
        return sx;
    }

    @Override
    public double y() {
        return sy;
    }

    @Override
    public double z() {
        return sz;
    }

    @Override
    public double cullDistance() {
        // A fixed distance, since the cloud moves with its caster.
        return 192;
    }
}
