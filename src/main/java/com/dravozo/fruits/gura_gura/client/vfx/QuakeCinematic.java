/*
 * Abstract base for Gura cinematics, giving them a shared position and a random source. The
 * constructor takes the position (and the bounding-box height) from the anchor's entity if it is
 * loaded, otherwise from the anchor's fallback point, and probes the ground below. Each `tick`
 * follows the entity again; if it is missing, the last known position is kept, and `groundY` is
 * refreshed every fourth tick. Static helpers compute a lightened dust colour and an approximate
 * hand position, and `y()` reports mid-height rather than the feet.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.fx.VfxWorld;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared anchoring for Gura VFX: follows the anchor entity while it exists,
 * otherwise stays at the anchor's fallback position.
 */
public abstract class QuakeCinematic extends Cinematic {

    /** Crack glow colour. */
    public static final int CRACK = 0xEAF6FF;

    /** Glint colour. */
    public static final int GLINT = 0xD8F2FF;

    /**
     * Created from the params seed, so `spread` produces the same sequence for the same params.
     */
    protected final RandomSource random;
    protected final long seed;

    protected double x;
    protected double y;
    protected double z;
    /**
     * Default height, used when no entity is found at construction.
     */
    protected float height = 1.8f;

    /** Ground beneath the anchor (NaN: unknown). */
    protected double groundY = Double.NaN;

    protected QuakeCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
        super(anchor, params);
        this.seed = params.seed();
        this.random = RandomSource.create(seed ^ 0x5be0cd19L);
        Entity e = anchor.entity(level);
        if (e != null) {
            this.x = e.getX();
            this.y = e.getY();
            this.z = e.getZ();
            this.height = e.getBbHeight();
        } else {
            this.x = anchor.fallback().x;
            this.y = anchor.fallback().y;
            this.z = anchor.fallback().z;
        }
        this.groundY = VfxWorld.ground(level, x, y + 0.5, z, 8);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // If the entity is gone, the position stays at its last value rather than jumping to the
        // fallback.
        Entity e = caster(level);
        if (e != null) {
            x = e.getX();
            y = e.getY();
            z = e.getZ();
            height = e.getBbHeight();
        }
        // Refreshes at ages 1, 5, 9, …, so between refreshes `groundY` can lag behind the entity.
        if (age % 4 == 1) groundY = VfxWorld.ground(level, x, y + 0.5, z, 8);
    }

    @Nullable
    protected Entity caster(ClientLevel level) {
        return anchor.entity(level);
    }

    /**
     * Variant for callers without a level at hand; it reads the client's current level and returns
     * null when there is none.
     */
    @Nullable
    protected Entity caster() {
        ClientLevel level = Minecraft.getInstance().level;
        return level != null ? anchor.entity(level) : null;
    }

    /** Whether this cinematic is anchored to the given entity. */
    public boolean follows(Entity e) {
        // Compares entity ids only.
        return anchor.entityId() == e.getId();
    }

    protected boolean local() {
        return VfxWorld.local(anchor.entityId());
    }

    protected boolean firstPersonCaster() {
        return VfxWorld.firstPersonCaster(anchor.entityId());
    }

    /** Distance exposure around a point (see {@link VfxWorld#exposure}). */
    protected float exposure(Vec3 at) {
        return VfxWorld.exposure(caster(), at, 8.0, 40.0);
    }

    /** Dust colour: the ground colour lightened and shaded by the local light level. */
    public static int dust(Level level, double px, double py, double pz) {
        int c = VfxWorld.groundColour(level, px, py, pz);
        // Each channel becomes (channel + k) / 3, which pulls it toward a pale value. For red, 0
        // gives 102 and 255 gives 187, so every result stays within 0–255 before `shade` is
        // applied.
        int r = ((c >> 16 & 0xff) + 308) / 3;
        int g = ((c >> 8 & 0xff) + 296) / 3;
        int b = ((c & 0xff) + 280) / 3;
        return VfxWorld.shade((r << 16) | (g << 8) | b, VfxWorld.light(level, px, py + 1.0, pz));
    }

    protected double spread(double amount) {
        // Uniform in [-amount, amount).
        return (random.nextDouble() * 2 - 1) * amount;
    }

    /**
     * Approximate hand position of an entity: camera-based for the local
     * player in first person, otherwise derived from body yaw and scaled by
     * the entity's height.
     */
    public static Vec3 fist(Entity e, float partial, float side) {
        Minecraft mc = Minecraft.getInstance();
        Camera cam = mc.gameRenderer.getMainCamera();
        // For the local player in first person, the hand is placed 1.15 ahead of the camera, 0.5
        // to the side and 0.38 down. A positive `side` moves away from the left vector, toward the
        // right.
        if (e == mc.player && !cam.isDetached()) {
            Vector3f look = cam.getLookVector();
            Vector3f left = cam.getLeftVector();
            Vector3f up = cam.getUpVector();
            Vec3 c = cam.getPosition();
            return new Vec3(c.x + look.x * 1.15 - left.x * 0.5 * side - up.x * 0.38,
                    c.y + look.y * 1.15 - left.y * 0.5 * side - up.y * 0.38,
                    c.z + look.z * 1.15 - left.z * 0.5 * side - up.z * 0.38);
        }

        // Living entities use their body yaw, interpolated by `partial`; other entities use their
        // plain yaw.
        float yaw = (e instanceof LivingEntity liv
                ? Mth.rotLerp(partial, liv.yBodyRotO, liv.yBodyRot)
                : e.getYRot()) * Mth.DEG_TO_RAD;
        // Forward is (-sin, cos) and right is (-cos, -sin). At yaw 0 that gives forward +Z and
        // right -X.
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw);
        double rz = -Mth.sin(yaw);
        // Offsets scale with height relative to 1.8, so a 0.9-tall entity gets half-size offsets.
        double scale = e.getBbHeight() / 1.8;
        double px = Mth.lerp(partial, e.xo, e.getX());
        double py = Mth.lerp(partial, e.yo, e.getY());
        double pz = Mth.lerp(partial, e.zo, e.getZ());
        // The hand sits 0.45·side to the right, 0.15 forward, and 1.3 up (1.0 when crouching), all
        // multiplied by `scale`.
        return new Vec3(px + (rx * 0.45 * side + fx * 0.15) * scale,
                py + (e.isCrouching() ? 1.0 : 1.3) * scale,
                pz + (rz * 0.45 * side + fz * 0.15) * scale);
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        // Reports the middle of the bounding box, not the feet position kept in `y`.
        return y + height * 0.5;
    }

    @Override
    public double z() {
        return z;
    }
}
