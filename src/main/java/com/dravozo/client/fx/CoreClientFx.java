package com.dravozo.client.fx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.StunLabelEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.fx.ExplosionCinematic;
import com.dravozo.core.fx.BombExplosionPayload;
import com.dravozo.core.fx.CoreFx;
import com.dravozo.core.network.FxPayload;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The core effect handlers every devil fruit shares (awaken, levelup, reincarnate, explosion, stun, ...),
 * registered with {@link ClientFxRegistry} via {@link #register()}. Each handler runs on the client
 * after the {@link FxPayload} arrives; local-player cues use {@link ClientFxUtil#isLocal}.
 */
public final class CoreClientFx {

    /** Registers every shipped effect's clientside handler. */
    public static void register() {
        ClientFxRegistry.register(CoreFx.AWAKEN, CoreClientFx::awaken);
        // The payload is ignored here; only the entity matters.
        ClientFxRegistry.register(CoreFx.LEVEL_UP, (level, entity, p) -> levelUp(entity));
        // Uses only the payload position, never the entity.
        ClientFxRegistry.register(CoreFx.REINCARNATE, (level, entity, p) -> reincarnate(p));
        ClientFxRegistry.register(CoreFx.BLOCK_BURST, CoreClientFx::blockBurst);
        ClientFxRegistry.register(CoreFx.EXPLOSION, (level, entity, p) ->
                ExplosionCinematic.play(level, entity, BombExplosionPayload.of(p)));
        ClientFxRegistry.register(CoreFx.SUPPRESSED, (level, entity, p) -> suppressed(entity));
        ClientFxRegistry.register(CoreFx.STUN, CoreClientFx::stun);
        // Driven purely by the payload's position, power and extra; the entity is unused.
        ClientFxRegistry.register(CoreFx.SHAKE, (level, entity, p) -> CameraEffects.shakeAt(p.pos(), p.power(), p.extra()));
        ClientFxRegistry.register(CoreFx.FORM_CHANGE, CoreClientFx::formChange);
        // Structure effects register here too. Calling register() twice throws on the first
        // duplicate id.
        StructureClientFx.register();
    }

    /** Stun label: (re)start a countdown on the entity, or end it when {@code extra <= 0}. */
    private static void stun(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        if (entity == null) return;
        // Only one existing label per entity is looked up and reused.
        StunLabelEffect label = VfxManager.find(StunLabelEffect.class, l -> l.entityId() == entity.getId());
        if (p.extra() <= 0) {
            if (label != null) label.end();
        } else if (label != null) {
            // Passes an absolute end tick. Example: extra 40 at game time 1000 gives 1040.
            label.extend(level.getGameTime() + p.extra());
        } else {
            VfxManager.add(new StunLabelEffect(entity, level.getGameTime() + p.extra()));
        }
    }

    // --- individual handlers ----------------------------------------------------------------------

    /** Awaken: a ground shockwave and spark burst around the eater, camera hit for the local player,
     * chime. {@code extra == 1} marks a death awaken (stronger flash, lower pitch, extra boom). */
    private static void awaken(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Only exactly 1 marks a death awaken; any other value plays the normal variant.
        boolean death = p.extra() == 1;
        // Centred at 55% of the body height. Without a loaded entity it falls back to the payload
        // position.
        Vec3 center = entity != null ? entity.position().add(0, entity.getBbHeight() * 0.55, 0) : p.pos();
        // A fast ground shockwave ring at the eater's feet.
        VfxManager.add(new ShockwaveEffect(
                ShockwaveEffect.Mode.GROUND,
                entity != null ? entity.position() : p.pos(), Vec3.ZERO,
                5.0f, 0.0f, 16, 3, 0.8f));
        // The spark burst around the body.
        for (int i = 0; i < Fx.count(24); i++)
            Fx.spawn(ParticleTypes.END_ROD,
                    center.x + Fx.spread(1.0), center.y + Fx.spread(1.0), center.z + Fx.spread(1.0),
                    Fx.spread(0.08), Fx.spread(0.08), Fx.spread(0.08));

        if (ClientFxUtil.isLocal(entity)) {
            CameraEffects.flash(death ? 1.0f : 0.5f);
            CameraEffects.shake(0.4f);
            CameraEffects.fovPunch(0.1f);
        }

        SoundDesign.play(center, DFSounds.FRUIT_AWAKEN, 1.3f, death ? 0.6f : 0.9f,
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.5f, 0.9f));
        // The death awaken adds a boom under the thunder.
        if (death) SoundDesign.layerOnly(center, DFSounds.LAYER_BOOM, 1.5f, 0.6f);
    }

    /** Mastery level-up: rising end-rod motes around the player. */
    private static void levelUp(@Nullable Entity entity) {
        if (entity == null) return;
        for (int i = 0; i < Fx.count(16); i++)
            Fx.spawn(ParticleTypes.END_ROD,
                    entity.getX() + Fx.spread(0.8), entity.getY() + Fx.random().nextDouble() * 2.0, entity.getZ() + Fx.spread(0.8),
                    0.0, 0.06, 0.0);
        SoundDesign.play(entity.position(), DFSounds.MASTERY_LEVEL_UP, 1.0f, 0.8f);
    }

    /** Reincarnation: a slow rising column of faint motes. */
    private static void reincarnate(FxPayload p) {
        Vec3 c = p.pos();
        for (int i = 0; i < Fx.count(24); i++)
            Fx.spawn(ParticleTypes.END_ROD,
                    c.x + Fx.spread(0.6), c.y + Fx.random().nextDouble(), c.z + Fx.spread(0.6),
                    0.0, 0.05, 0.0);
        SoundDesign.play(c, DFSounds.FRUIT_REINCARNATE, 1.2f, 1.0f);
    }

    /** Form change: a brief shockwave ring at the feet, dust puff rising with the body, a small
     * FOV punch for the local player, and a wind swell. The ring scales with the entity's height;
     * {@code power} above 0.5 lowers the sound's pitch. */
    private static void formChange(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        Vec3 at = entity != null ? entity.position() : p.pos();
        // Without an entity, a height of 1.8 is assumed. The ring radius is then 2.5 + 0.9 = 3.4.
        float height = entity != null ? entity.getBbHeight() : 1.8f;
        // A ring rushing out at the entity's feet, bigger for taller forms.
        VfxManager.add(new ShockwaveEffect(
                ShockwaveEffect.Mode.GROUND, at, Vec3.ZERO,
                2.5f + height * 0.5f, 0.0f, 10, 2, 0.7f));
        // The dust puff rising with the body.
        for (int i = 0; i < Fx.count(20); i++)
            Fx.spawn(DFParticles.DUST_PUFF.get(),
                    at.x + Fx.spread(0.8), at.y + Fx.random().nextDouble() * height, at.z + Fx.spread(0.8),
                    Fx.spread(0.05), 0.04, Fx.spread(0.05));
        if (ClientFxUtil.isLocal(entity)) CameraEffects.fovPunch(0.06f);
        // power above 0.5 plays at pitch 0.8, anything else at 1.1.
        SoundDesign.play(at.add(0, 1.0, 0), DFSounds.FORM_CHANGE, 1.0f, p.power() > 0.5f ? 0.8f : 1.1f,
                SoundDesign.layer(DFSounds.LAYER_WIND, 0.6f, 0.8f));
    }

    /** Flying-rock burst: chunks of the broken block popping off the impact point and a dust puff.
     * {@code extra} carries the broken block's state id, {@code dir} is added to the debris
     * velocity, and {@code power} scales the number of chunks. */
    private static void blockBurst(ClientLevel level, @Nullable Entity entity, FxPayload p) {
        // Unknown state ids resolve to air and are skipped below.
        BlockState state = Block.stateById(p.extra());
        if (state.isAir()) return;
        Vec3 at = p.pos();
        Vec3 carried = p.dir();
        // The chunk count before Fx.count is ceil(10 * power). For example, 1.0 gives 10, 0.35
        // gives 4, and 0 or less gives none.
        int n = Fx.count(Mth.ceil(10f * p.power()));
        for (int i = 0; i < n; i++)
            Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), state),
                    at.x + Fx.spread(0.45), at.y + Fx.spread(0.45), at.z + Fx.spread(0.45),
                    carried.x + Fx.spread(0.15), carried.y + 0.15 + Fx.random().nextDouble() * 0.25,
                    carried.z + Fx.spread(0.15));
        // plus an occasional dust puff so the chunks read as emerging from soil
        if (Fx.random().nextFloat() < 0.5f)
            Fx.spawn(DFParticles.DUST_PUFF.get(), at.x, at.y, at.z, 0.0, 0.03, 0.0);
        // a throttled break sound per burst, not per chunk
        if (Fx.random().nextFloat() < 0.35f) {
            // No entity is passed for the sound lookup.
            SoundType sound = state.getSoundType(level, BlockPos.containing(at), null);
            level.playLocalSound(at.x, at.y, at.z, sound.getBreakSound(), SoundSource.BLOCKS,
                    0.6f, sound.getPitch() * 0.8f, false);
        }
    }

    /** Power suppressed: a sound cue for the local player only. */
    private static void suppressed(@Nullable Entity entity) {
        // isLocal is false for null, so entity is non-null below.
        if (!ClientFxUtil.isLocal(entity)) return;
        SoundDesign.play(entity.position(), DFSounds.POWER_SUPPRESSED, 0.8f, 0.8f);
    }

    private CoreClientFx() {}
}
