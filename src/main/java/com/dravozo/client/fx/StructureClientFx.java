/*
 * Turns structure impact and decal payloads into client-side dust, debris, sound, camera shake and
 * shock rings. register binds the two handlers; each reads position, direction, power, seed and
 * extra from the payload. An impact spawns particles at the payload position, plays a creak whose
 * pitch falls with the mass carried in extra, then calls aboard, which shakes the camera only for
 * a player on the struck structure. A decal takes its kind from extra and either spawns a
 * HullShockwave or adds a decal effect plus per-kind particles at the point resolved through the
 * physics bridge.
 */
package com.dravozo.client.fx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.fx.CoreFx;
import com.dravozo.core.network.FxPayload;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.PhysicsStructure;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side handlers for structure impact and decal effects: dust, debris, sound, camera shake and hull shock rings.
 */
public final class StructureClientFx {

    /**
     * Binds each effect key to its handler so payloads of these kinds reach impact and decal.
     */
    public static void register() {
        ClientFxRegistry.register(CoreFx.STRUCTURE_IMPACT, StructureClientFx::impact);
        ClientFxRegistry.register(CoreFx.STRUCTURE_DECAL, StructureClientFx::decal);
    }

    // ------------------------------------------------------------------------------------------------------------------------
    // Impacts. power is clamped to 0..1 and scales dust, sound and shake.
    // ------------------------------------------------------------------------------------------------------------------------

    private static void impact(ClientLevel level, @Nullable Entity source, FxPayload fx) {
        Vec3 at = fx.pos();
        Vec3 dir = fx.dir();
        float k = Mth.clamp(fx.power(), 0, 1);
        // The seed carries a packed block position; the block there textures the debris and later
        // identifies the struck structure in aboard.
        BlockPos anchor = BlockPos.of(fx.seed());
        BlockState state = level.getBlockState(anchor);

        // Example: k = 0.5 asks Fx.count for 4 + 8 = 12. Every pass spawns dust, but debris comes
        // only on even i and only for a non-air block, so about half as many debris pieces.
        int n = Fx.count(4.0F + 16.0F * k);
        for (int i = 0; i < n; i++) {
            Fx.spawn(DFParticles.DUST_PUFF.get(),
                    at.x + Fx.spread(0.8), at.y + Fx.spread(0.5), at.z + Fx.spread(0.8),
                    dir.x * 0.06 + Fx.spread(0.05), 0.03 + Fx.random().nextDouble() * 0.04, dir.z * 0.06 + Fx.spread(0.05));
            if (!state.isAir() && (i & 1) == 0) {
                Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), state),
                        at.x + Fx.spread(0.5), at.y + Fx.spread(0.4), at.z + Fx.spread(0.5),
                        dir.x * 0.2 + Fx.spread(0.15), 0.12 + Fx.random().nextDouble() * 0.2, dir.z * 0.2 + Fx.spread(0.15));
            }
        }

        // Heavier structures creak at a lower pitch. mass -> pitch down.
        float mass = Math.max(1, fx.extra());
        // Worked numbers: mass 1 gives about 1.15 - 0.22 * 0.301 ≈ 1.08; mass 99 gives 1.15 - 0.44
        // = 0.71; the 0.45 floor is reached at a mass of roughly 1500.
        float pitch = Mth.clamp(1.15F - 0.22F * (float) Math.log10(mass + 1), 0.45F, 1.15F);
        SoundDesign.play(at, DFSounds.STRUCTURE_CREAK, 0.35F + 0.9F * k, pitch, new SoundDesign.Layer[] {
                SoundDesign.layer(DFSounds.LAYER_ANVIL, 0.25F * k, pitch * 0.55F),
                SoundDesign.layer(DFSounds.LAYER_RUMBLE, 0.6F * k, 0.6F),
        });

        // Hard hits add a low boom.
        if (k > 0.6F) SoundDesign.layerOnly(at, DFSounds.STRUCTURE_THOOM, 0.6F + 0.9F * k, 0.5F + 0.1F * (1F - k));

        // Runs after the sounds, so every impact is heard even when aboard returns early.
        aboard(level, anchor, at, k);
    }

    /**
     * Camera shake, FOV punch and dust at the edges of the view for the local player, but only when the struck structure
     * is the one they are standing on.
     */
    private static void aboard(ClientLevel level, BlockPos anchor, Vec3 at, float k) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) return;
        PhysicsStructure hit = PhysicsWorld.bridge().structureAt(level, anchor);
        PhysicsStructure mine = PhysicsWorld.bridge().structureUnder(me);
        // Both structures must resolve and share an id; a player on a different structure, or on
        // none, gets no shake.
        if (hit == null || mine == null || !hit.id().equals(mine.id())) return;

        double dist = me.position().distanceTo(at);
        // Strength halves at 14 blocks: k = 1, distance 14 and a config value of 1 give 0.5, so a
        // shake of 0.45. A config value of 0 stops it at the threshold below.
        float s = k * (float) (1.0 / (1.0 + dist / 14.0)) * CoreClientConfig.STRUCTURE_SHAKE.get().floatValue();
        if (s <= 0.01F) return;
        CameraEffects.shake(Math.min(1, s * 0.9F));
        if (k > 0.6F) CameraEffects.fovPunch(0.05F * k);

        // Dust drifting down past both edges of the view.
        if (k > 0.45F && CoreClientConfig.STRUCTURE_EDGE_DUST.get()) {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 eye = camera.getPosition();
            Vector3f look = camera.getLookVector();
            Vector3f left = camera.getLeftVector();
            Vector3f up = camera.getUpVector();
            int puffs = Fx.count(6.0F * k);
            for (int i = 0; i < puffs; i++) {
                // Even i goes along the camera's left vector and odd i the opposite way, so puffs
                // alternate between the two edges, 0.7 ahead of the eye, with a random vertical
                // offset.
                float side = (i & 1) == 0 ? 1 : -1;
                double h = Fx.spread(0.35);
                double x = eye.x + look.x() * 0.7 + left.x() * side * 0.55 + up.x() * h;
                double y = eye.y + look.y() * 0.7 + left.y() * side * 0.55 + up.y() * h;
                double z = eye.z + look.z() * 0.7 + left.z() * side * 0.55 + up.z() * h;
                Fx.spawn(DFParticles.DUST_PUFF.get(), x, y, z, Fx.spread(0.01), -0.01, Fx.spread(0.01));
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------
    // Decals.
    // ------------------------------------------------------------------------------------------------------------------------

    private static void decal(ClientLevel level, @Nullable Entity source, FxPayload fx) {
        BlockImpactService.Decal[] kinds = BlockImpactService.Decal.values();
        // Clamping extra keeps the index in range, so out-of-range values fall back to the first
        // or last kind instead of throwing.
        BlockImpactService.Decal kind = kinds[Mth.clamp(fx.extra(), 0, kinds.length - 1)];

        if (kind == BlockImpactService.Decal.CRACK || kind == BlockImpactService.Decal.RING) {
            // Cracks and rings get a shock ring that follows the body instead of a decal.
            VfxDirector.spawn(
                    new HullShockwave(level, fx.pos(), fx.dir(), fx.power(), fx.seed()));
            // Returning here skips both the decal effect and the per-kind particles for these two
            // kinds.
            return;
        }

        // A setting of zero or below turns off only the decal effect; the particles below still
        // spawn.
        if (CoreClientConfig.STRUCTURE_DECALS.get() > 0) {
            VfxManager.add(new StructureDecalEffect(level, fx.pos(), fx.dir(), kind, fx.power(), fx.seed()));
        }

        // Per-kind particles at the strike point's current world position.
        Vec3 at = PhysicsWorld.bridge().renderPosition(level, fx.pos(), 1F);
        // If the strike point no longer resolves to a world position, no particles spawn, though a
        // decal effect may already have been added.
        if (at == null) return;
        switch (kind) {
            case LIGHTNING -> {
                for (int i = 0; i < Fx.count(10); i++) {
                    Fx.spawn(ParticleTypes.ELECTRIC_SPARK, at.x + Fx.spread(0.6), at.y + Fx.spread(0.3), at.z + Fx.spread(0.6),
                            Fx.spread(0.2), 0.1 + Fx.random().nextDouble() * 0.2, Fx.spread(0.2));
                }
            }
            case HAKI -> {
                for (int i = 0; i < Fx.count(8); i++) {
                    Fx.spawn(ParticleTypes.SMOKE, at.x + Fx.spread(0.5), at.y + Fx.spread(0.3), at.z + Fx.spread(0.5),
                            Fx.spread(0.04), 0.03, Fx.spread(0.04));
                }
            }
            // Scorch gets a single smoke puff lifted 0.2 above the point; other kinds with no case
            // add no particles.
            case SCORCH -> Fx.spawn(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.2, at.z, 0, 0.03, 0);
            default -> {
            }
        }
    }

    private StructureClientFx() {
    }
}
