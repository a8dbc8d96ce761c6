package com.dravozo.fruits.supa_supa.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.core.config.CoreClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * "Filing Charge". Two strings light up with a glint at the rigged point, the camera
 * breathes ~7% closer, and the world is colour-graded near the user. {@link #stop} ends it;
 * when the charge is released it snaps the dolly back.
 */
public class SlashChargeCinematic extends Cinematic {
    private final Player user;
    private final float duration;
    private final RandomSource random;
    private boolean stopped;
    private boolean released;

    public SlashChargeCinematic(Player user, float duration, long seed) {
        super(VfxAnchor.of(user, user.position()), VfxParams.NONE);
        this.user = user;
        // Clamped to at least 1 so progress() never divides by zero; a zero or negative duration
        // then reaches full charge after one tick.
        this.duration = Math.max(1f, duration);
        this.random = RandomSource.create(seed);
    }

    public Player user() {
        return user;
    }

    public void stop(boolean released) {
        this.stopped = true;
        this.released = released;
        if (released && VfxWorld.local(user.getId())) {
            CameraDirector.snapDolly();
        }
    }

    private float progress() {
        return Mth.clamp(age / duration, 0f, 1f);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        if (stopped || user.isRemoved()) {
            finish();
            return;
        }
        float p = progress();

        // --- camera: a slow breath inward while charging ---
        if (VfxWorld.local(user.getId())) {
            // At full charge the dolly target is 0.93, the ~7% breath inward.
            CameraDirector.dolly(1f - 0.07f * p, 0.15f);
        }

        // --- world grade + edge crush, only near the sculptor so far-away charges don't light the whole screen ---
        double near = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceTo(user.position());
        if (near < 40) {
            // Linear falloff: at 10 blocks warm is 0.75, so a full charge grades at 0.22 × 0.75 =
            // 0.165.
            float warm = (float) Mth.clamp(1.0 - near / 40.0, 0.0, 1.0);
            VfxPost.grade(0x0E1428, 0.22f * p * warm);
            VfxPost.vignette(0.25f * p * warm);
        }

        // --- threads: two lines rising from the shoulders toward a glint point above ---
        if (VfxSettings.tier() == CoreClientConfig.CinematicQuality.LOW) {
            // Low quality still keeps the camera and grade above; only the strings are skipped.
            return;
        }
        Vec3 look = user.getLookAngle();
        // Horizontal vector perpendicular to the look direction.
        Vec3 right = new Vec3(-look.z, 0, look.x);
        // Looking straight up or down leaves this vector near zero, so it falls back to +X instead
        // of normalizing a degenerate vector.
        right = right.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : right.normalize();
        for (int side = -1; side <= 1; side += 2) {
            // String lives between the shoulder and a rigged point above it.
            Vec3 hands = user.position().add(0, 1.4, 0).add(right.scale(0.33 * side));
            // The point sits 1.55 above the hands and 0.12 further out, so each string leans away
            // from the body.
            Vec3 markPoint = hands.add(0, 1.55, 0).add(right.scale(0.12 * side));
            // Requests 2 particles per string at the start and 5 at full charge.
            for (int i = 0; i < VfxSettings.count(2 + 3 * p); i++) {
                double t = random.nextDouble();
                Vec3 pt = hands.add(markPoint.subtract(hands).scale(t));
                VfxParticles.emit(SupaLook.FILING, pt.x, pt.y, pt.z, 0, 0.05 + 0.08 * p, 0)
                        .alpha(0.7f).size(0.6f);
            }
            // The rigged point flashes (sparse) so you see *where* it's lodged.
            if (age % 3 == 0) {
                VfxParticles.emit(SupaLook.GLINT, markPoint.x, markPoint.y, markPoint.z, 0, 0, 0)
                        .size(0.5f + 1.2f * p);
            }
        }
    }

    @Override
    public void removed() {
        // Removed without a release: drop the dolly.
        if (!released && VfxWorld.local(user.getId())) {
            CameraDirector.snapDolly();
        }
    }

    @Override
    public double x() { return user.getX(); }

    @Override
    public double y() { return user.getY(); }

    @Override
    public double z() { return user.getZ(); }
}
