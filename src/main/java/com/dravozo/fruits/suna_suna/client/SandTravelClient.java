package com.dravozo.fruits.suna_suna.client;

import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.logia.LogiaMovementClient;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.suna_suna.SandTravel;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.dravozo.fruits.suna_suna.client.vfx.CloudCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SandBlastCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SandCinematic;
import com.dravozo.fruits.suna_suna.client.vfx.SandCloudEffect;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side sand travel built on Logia Movement's {@link LogiaMovementClient.Controller} hook:
 * the Cloud hover-flight, its body effect and the take-off and landing bursts.
 */
public final class SandTravelClient {
    /**
     * Both the movement controller and the two effect handlers are keyed by id, so all three must
     * be registered before any Cloud payload arrives.
     */
    public static void register() {
        LogiaMovementClient.register(SandTravel.CLOUD.id(), new CloudController());

        ClientFxRegistry.register(SunaFx.CLOUD, SandTravelClient::cloud);
        ClientFxRegistry.register(SunaFx.CLOUD_END, SandTravelClient::cloudEnd);
    }

    /**
     * Keeps the sand body effect attached to a player in Cloud mode: the cinematic effect normally,
     * the legacy {@link SandCloudEffect} under legacy VFX.
     */
    static void tick(Player player) {
        // Leaving Cloud mode spawns nothing here, and this method never removes a running effect.
        ResourceLocation mode = LogiaMovementClient.modeOf(player);
        if (SandTravel.CLOUD.id().equals(mode) && !VfxSettings.legacy()) {
            // Spawned only while none is running for this player.
            if (CloudCinematic.of(player) == null) {
                // At most one cinematic per player, because CloudCinematic.of is checked first.
                VfxDirector.spawn(new CloudCinematic((ClientLevel) player.level(),
                        VfxAnchor.of(player, player.position()),
                        new VfxParams(player.position(), Vec3.ZERO, 1f, player.getId(), 0)));
            }
        } else if (SandTravel.CLOUD.id().equals(mode)
                && VfxManager.find(SandCloudEffect.class, e -> e.playerId == player.getId()) == null) {
            // Legacy path: at most one effect per player, matched on playerId rather than on the
            // player object.
            VfxManager.add(new SandCloudEffect(player));
        }
    }

    private SandTravelClient() {}

    // ── controller ──────────────────────────────────────────────────

    /** Cloud: fly where you look with WASD + jump/sneak for vertical. */
    private static final class CloudController implements LogiaMovementClient.Controller {
        /** Travel speed, taken from the cloud payload's power. */
        static float speed = 0.6f;

        private Vec3 velocity = Vec3.ZERO;
        /**
         * Each axis is -1, 0 or 1; holding both opposing keys cancels to 0.
         */
        private float forward, strafe, vertical;

        @Override
        public void input(LocalPlayer player, Input input) {
            // Held keys steer relative to the camera instead of driving vanilla movement.
            forward = (input.up ? 1 : 0) - (input.down ? 1 : 0);
            strafe = (input.left ? 1 : 0) - (input.right ? 1 : 0);
            vertical = (input.jumping ? 1 : 0) - (input.shiftKeyDown ? 1 : 0);
            // Steering is ours, not vanilla's.
            input.forwardImpulse = 0f;
            input.leftImpulse = 0f;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
            input.jumping = false;
            input.shiftKeyDown = false;
        }

        @Override
        public void tick(LocalPlayer player) {
            // Cleared every tick so that a landing after flight does not count the whole descent
            // as a fall.
            player.fallDistance = 0;
            // The sprint key is read below as a speed boost, so vanilla sprinting is kept off.
            player.setSprinting(false);

            Vec3 look = player.getLookAngle();
            // A look straight up or down leaves no horizontal aim — fall back to +Z.
            Vec3 flat = new Vec3(look.x, 0, look.z);
            flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            // Horizontal left of the aim, e.g. flat (0,0,1) gives left (1,0,0); it stays
            // horizontal even when looking up or down.
            Vec3 left = new Vec3(flat.z, 0, -flat.x);

            // Forward follows the full look, pitch included, so looking up climbs; strafe stays
            // level and jump/sneak add pure vertical.
            Vec3 want = look.scale(forward).add(left.scale(strafe)).add(0, vertical, 0);
            // For example forward plus strafe has length √2 ≈ 1.41 and is scaled back to 1.
            if (want.lengthSqr() > 1) want = want.normalize(); // hold two keys, don't go faster than one
            boolean hurry = Minecraft.getInstance().options.keySprint.isDown();
            // With the default 0.6 the result is 0.6 blocks per tick, or 0.9 with sprint held.
            want = want.scale(speed * (hurry ? 1.5 : 1.0));

            // Ease towards the wanted velocity so direction changes drift instead of snapping.
            velocity = velocity.lerp(want, 0.2);

            // Gentle bob, only while idle.
            double bob = (want.lengthSqr() < 1e-4) ? Math.sin(player.tickCount * 0.12) * 0.012 : 0;

            // The bob is added here and never stored in velocity, so it does not build up through
            // the lerp. At ±0.012 with a period of about 52 ticks it stays small.
            player.setDeltaMovement(velocity.add(0, bob, 0));
        }

        @Override
        public void leave(LocalPlayer player) {
            // Re-entering Cloud starts from rest instead of the last flight velocity.
            velocity = Vec3.ZERO;
            player.fallDistance = 0;
        }
    }

    // ── effects ─────────────────────────────────────────────────────

    private static void cloud(ClientLevel level, @Nullable Entity entity, FxPayload payload) {
        // Only the local player's own take-off sets the speed. The value is static and stays in
        // force until the next Cloud payload, even after the flight ends.
        if (entity == Minecraft.getInstance().player) {
            CloudController.speed = payload.power();
            CameraEffects.fovPunch(0.03f);
        }
        if (VfxSettings.legacy()) {
            burst(payload.pos(), 18, 0.18);
        } else {
            RandomSource r = Fx.random();
            int tint = SandBlastCinematic.tint(level, payload.pos());
            Vec3 c = payload.pos().add(0, 0.9, 0);
            SandCinematic.burst(r, c, Vec3.ZERO, 1f, 0.30f, 22f, 10f, tint);
            SandCinematic.clouds(r, c.x, c.y, c.z, 0, 0.02, 0, 1.6f, 6f, tint);
        }
        SoundDesign.play(payload.pos(), SunaSounds.DISSOLVE, 0.9f, 0.9f, SoundDesign.layer(SunaSounds.LAYER_GUST, 0.7f, 0.8f));
    }

    private static void cloudEnd(ClientLevel level, @Nullable Entity entity, FxPayload payload) {
        if (VfxSettings.legacy()) {
            burst(payload.pos().add(0, 0.9, 0), 10, 0.10);
        } else {
            RandomSource r = Fx.random();
            int tint = SandBlastCinematic.tint(level, payload.pos());
            // Grains start around the body and drift inwards as they settle.
            Vec3 c = payload.pos().add(0, 0.9, 0);
            for (int i = 0; i < VfxSettings.count(16f); i++) {
                // The offset is up to 1.6 blocks and the velocity is -0.2 of it, so a grain at
                // (1.6,0,0) moves at (-0.32,0,0) towards the centre.
                Vec3 d = SandCinematic.jitter(r, Vec3.ZERO, 1f).scale(1.6);
                SandCinematic.grains(r, c.x + d.x, c.y + d.y, c.z + d.z, -d.x * 0.2, -d.y * 0.2, -d.z * 0.2, tint).life(0.35f);
            }
            SandCinematic.puff(r, c.x, c.y, c.z, 0, 0.01, 0, tint).size(1.4f);
        }
        SoundDesign.play(payload.pos(), SunaSounds.REFORM, 0.8f, 1.0f);
    }

    /** Plain radial sand burst: a mix of grains, clumps and dust puffs. */
    private static void burst(Vec3 at, int count, double speed) {
        RandomSource r = Fx.random();
        // Fx.count may scale the requested count, so the loop counts down from its result.
        for (int i = Fx.count(count); i-- > 0; ) {
            // One in four is dust, one in four is a clump (3/4 × 1/3), and the remaining half are
            // grains.
            Fx.spawn(r.nextInt(4) == 0 ? SunaParticles.DUST.get()
                        : r.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    at.x + Fx.spread(0.4), at.y + Fx.spread(0.6), at.z + Fx.spread(0.4),
                    Fx.spread(speed), Fx.spread(speed) + 0.03, Fx.spread(speed));
        }
    }
}
