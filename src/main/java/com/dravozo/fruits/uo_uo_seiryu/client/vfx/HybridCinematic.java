package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Common base for Seiryu cinematics: follows the anchored caster each tick (keeping the previous
 * position for interpolation), samples ground height and light every few ticks, and hands out
 * caster-bound {@link HybridAnchors} points.
 */
public abstract class HybridCinematic extends Cinematic {

    protected final RandomSource random;
    protected final long seed;

    protected double x, y, z;
    protected double ox, oy, oz;
    protected float height = 3.6f;
    protected double groundY = Double.NaN;
    protected float light = 1f;
    protected final Vector3d anchor3 = new Vector3d();

    protected HybridCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(anchor, params);
        this.seed = params.seed();
        // Random seeded from the params seed mixed with a fixed constant, so one seed always
        // replays the same sequence.
        this.random = RandomSource.create(seed ^ 0x6a09e667L);
        Entity caster = anchor.entity(level);
        if (caster != null) {
            follow(caster);
            // Previous equals current so the first frame doesn't interpolate from the origin.
            ox = x; oy = y; oz = z;
        } else {
            // No caster loaded: start at the anchor's fallback point.
            x = ox = anchor.fallback().x; y = oy = anchor.fallback().y; z = oz = anchor.fallback().z;
        }
        // Sampled now so onFloor works before the first periodic refresh.
        groundY = VfxWorld.ground(level, x, y + 0.5, z, 8);
    }

    protected void follow(Entity caster) {
        // Current must shift into previous before the new position is read, or interpolation is
        // lost.
        ox = x; oy = y; oz = z;
        x = caster.getX(); y = caster.getY(); z = caster.getZ();
        height = caster.getBbHeight();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity caster = caster(level);
        // Without a caster, previous collapses to current so rendering holds still at the last
        // position.
        if (caster != null) follow(caster); else { ox = x; oy = y; oz = z; }
        // Ground and light are resampled every 4 ticks, at ages 1, 5, 9…
        if (age % 4 == 1) {
            groundY = VfxWorld.ground(level, x, y + 0.5, z, 8);
            light = VfxWorld.light(level, x, y + 1.0, z);
        }
    }

    @Nullable
    protected Entity caster(ClientLevel level) { return anchor.entity(level); }

    @Nullable
    protected Entity caster() { ClientLevel l = Minecraft.getInstance().level; return l == null ? null : anchor.entity(l); }

    /** True when this cinematic was spawned against {@code e}. */
    public boolean follows(Entity e) { return anchor.entityId() == e.getId(); }

    protected boolean local() { return VfxWorld.local(anchor.entityId()); }

    protected boolean firstPersonCaster() { return VfxWorld.firstPersonCaster(anchor.entityId()); }

    /** Caster exposure around the body center, used for fades. */
    protected float exposure() {
        return VfxWorld.exposure(caster(), new Vec3(x, y + height * 0.5, z), 8.0, 40.0);
    }

    /** Caster-bound anchor point (see {@link HybridAnchors}); falls back to a fixed point on the last known body. */
    protected Vector3d bodyPoint(int point, float partial) {
        Entity caster = caster();
        if (caster != null) return HybridAnchors.get(caster, point, partial, anchor3);
        // Fallback: point 3 sits at full body height, others at 0.55 height. The shared anchor3 is
        // returned, so callers must copy it before the next call.
        return anchor3.set(x, y + height * (point == 3 ? 1.0 : 0.55), z);
    }

    /** Position interpolated between the previous and current tick. */
    protected double rx(float partial) { return Mth.lerp(partial, ox, x); }
    protected double ry(float partial) { return Mth.lerp(partial, oy, y); }
    protected double rz(float partial) { return Mth.lerp(partial, oz, z); }

    /** True when the anchor sits within {@code maxAbove} blocks of the last-sampled floor. */
    protected boolean onFloor(double maxAbove) {
        // A NaN ground sample counts as off the floor.
        return !Double.isNaN(groundY) && (y - groundY) < maxAbove;
    }

    protected int shade(int rgb) { return VfxWorld.shade(rgb, light); }

    /**
     * Uniform in [−amount, amount).
     */
    protected double spread(double amount) { return (random.nextDouble() * 2 - 1) * amount; }

    @Override public double x() { return x; }
    @Override public double y() { return y + height * 0.5; }
    @Override public double z() { return z; }
}
