package com.dravozo.fruits.bomu_bomu.client;

import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.fruits.bomu_bomu.BomuBomu;
import com.dravozo.fruits.bomu_bomu.client.vfx.AirShotCinematic;
import com.dravozo.fruits.bomu_bomu.client.vfx.ArmedFistCinematic;
import com.dravozo.fruits.bomu_bomu.client.vfx.BomuLook;
import com.dravozo.fruits.bomu_bomu.client.vfx.SelfDestructChargeCinematic;
import com.dravozo.fruits.bomu_bomu.entity.BombBullet;
import com.dravozo.fruits.bomu_bomu.entity.BoogerBomb;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Bomu Bomu client-side effects. With VFX 2.0 the charge, armed fist and shots run as cinematics in the
 * shared {@link VfxDirector}, and the booger trail uses {@link VfxParticles}. When VFX 2.0 is off
 * ({@link VfxSettings#legacy()}) plain vanilla particles are used instead.
 */
final class BomuClientEvents {

    /**
     * Weak keys let the set forget projectiles once nothing else holds them; each tick also drops
     * removed entities and those in another level.
     */
    private static final Set<Entity> PROJECTILES = Collections.newSetFromMap(new WeakHashMap<>());

    /* the local player's charge cinematic, if one is running */
    @Nullable private static SelfDestructChargeCinematic localCharge;
    private static boolean packLoaded;

    static final ChargeVisuals.ChargeVisual SELF_DESTRUCT = new ChargeVisuals.ChargeVisual() {
        @Override
        public void start(ClientLevel level, Entity caster, ChargePayload data) {
            if (!(caster instanceof Player player)) return;
            if (VfxSettings.legacy()) {
                /* legacy charge: a few flame particles at chest height */
                for (int i = 0; i < 6; i++) {
                    level.addParticle(ParticleTypes.FLAME, player.getX(), player.getY() + 1.0, player.getZ(), 0.0, 0.05, 0.0);
                }
            } else {
                var c = VfxDirector.spawn(new SelfDestructChargeCinematic(player, data.duration(), data.seed()));
                // Only the local player's cinematic is kept here; other players' charges live only
                // in the director.
                if (VfxWorld.local(player.getId())) localCharge = c;
            }
            if (VfxWorld.local(player.getId())) {
                chargeStart = level.getGameTime();
                // Clamped to at least 1 so the progress division never divides by zero; a duration
                // of 40 with 20.5 ticks elapsed gives 0.5125.
                chargeDuration = Math.max(1f, data.duration());
            }
        }

        @Override
        public void stop(ClientLevel level, Entity caster, boolean released) {
            // Matched by caster, so another player's charge can be stopped too; in legacy mode
            // nothing is found and only the local state is reset.
            var c = VfxDirector.find(SelfDestructChargeCinematic.class, x -> x.player() == caster);
            if (c != null) c.finish();
            if (VfxWorld.local(caster.getId())) {
                localCharge = null;
                chargeStart = -1L;
            }
        }
    };

    /**
     * A negative start means the local player is not charging; selfDestructProgress then returns
     * -1.
     */
    private static long chargeStart = -1L;
    private static float chargeDuration = 1f;

    /** Live self-destruct charge progress 0..1 for the local player, or -1 if not charging. */
    static float selfDestructProgress(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (chargeStart < 0 || mc.level == null) return -1f;
        // Partial tick keeps the progress smooth between ticks, and the clamp caps it at 1 once
        // the charge outlasts its duration.
        return Mth.clamp((mc.level.getGameTime() - chargeStart + partialTick) / chargeDuration, 0f, 1f);
    }

    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // While paused or without a level nothing is updated, so trails and fist cinematics stop.
        if (level == null || mc.isPaused()) return;

        /* pack texture is registered once, on the render thread, the first time a Bomu user ticks */
        if (!packLoaded && mc.player != null && BomuBomu.isUser(mc.player) && !VfxSettings.legacy()) {
            // Set before scheduling so the texture is queued once per session; onLogout clears it
            // so the next session registers it again.
            packLoaded = true;
            RenderSystem.recordRenderCall(() -> VfxSprites.id(VfxSprites.packTexture()));
        }

        /* armed fist: a small flame in legacy mode, otherwise one fist cinematic per armed player */
        for (Player p : level.players()) {
            if (!FormFlags.has(p, BomuBomu.ID, BomuBomu.ARMED)) continue;
            if (VfxSettings.legacy()) {
                // Every third tick of that player's age, so each armed player sparks at its own
                // rhythm.
                if (p.tickCount % 3 == 0) {
                    Vec3 f = BomuLook.fist(p, 1.0f, true, VfxWorld.firstPersonCaster(p.getId()));
                    level.addParticle(ParticleTypes.SMALL_FLAME, f.x, f.y, f.z, 0, 0.01, 0);
                }
            } else if (VfxDirector.find(ArmedFistCinematic.class, c -> c.anchor().entityId() == p.getId()) == null) {
                VfxDirector.spawn(new ArmedFistCinematic(p));
            }
        }

        /* projectile trails pause while the VFX clock is frozen */
        if (VfxClock.frozen()) return;

        /* booger: a dripping trail that stops once the booger sticks */
        Iterator<Entity> it = PROJECTILES.iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            // Pruned here as well, because a removed or cross-level entity may still be strongly
            // held elsewhere and never leave the weak set.
            if (e.isRemoved() || e.level() != level) {
                it.remove();
                continue;
            }
            if (e instanceof BoogerBomb b) {
                // Roughly 60% of ticks emit a drop, and a stuck booger emits none.
                if (!b.stuck() && level.random.nextFloat() < 0.6f) {
                    if (VfxSettings.legacy()) {
                        level.addParticle(ParticleTypes.ITEM_SLIME, e.getX(), e.getY(), e.getZ(), 0, 0, 0);
                    } else {
                        /* drops falling off the booger, trailing its motion */
                        VfxParticles.emit(BomuLook.DROP, e.getX(), e.getY() - 0.05, e.getZ(),
                                e.getDeltaMovement().x * 0.2, -0.02, e.getDeltaMovement().z * 0.2)
                                .tint(0xB8D040).alpha(0.85f).size(0.8f);
                    }
                }
            } else if (e instanceof BombBullet) {
                /* bomb bullet: white-ash trail in legacy mode */
                if (VfxSettings.legacy() && level.random.nextFloat() < 0.5f) {
                    level.addParticle(ParticleTypes.WHITE_ASH, e.getX(), e.getY(), e.getZ(), 0, 0, 0);
                }
            }
        }
    }

    /** Tracks Bomu projectiles joining the client world; bomb bullets also get an air-shot cinematic. */
    static void onJoin(EntityJoinLevelEvent event) {
        // Only client-side joins are tracked; server entities never enter this set.
        if (!event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof BoogerBomb || event.getEntity() instanceof BombBullet) {
            PROJECTILES.add(event.getEntity());
            if (event.getEntity() instanceof BombBullet shot && !VfxSettings.legacy()) {
                VfxDirector.spawn(new AirShotCinematic(shot));
            }
        }
    }

    /** A vanished player is not rendered; the local vanished player's hand is hidden too. */
    static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Cancelled for any vanished player, not just the local one.
        if (FormFlags.has(event.getEntity(), BomuBomu.ID, BomuBomu.VANISHED)) event.setCanceled(true);
    }

    static void onRenderHand(RenderHandEvent event) {
        Player player = Minecraft.getInstance().player;
        if (player != null && FormFlags.has(player, BomuBomu.ID, BomuBomu.VANISHED)) {
            event.setCanceled(true);
        }
    }

    /** Narrows the FOV as the local self-destruct charge builds. */
    static void onFov(ViewportEvent.ComputeFov event) {
        float p = selfDestructProgress((float) event.getPartialTick());
        // Quadratic narrowing: halfway through the charge the FOV is scaled by 0.965, at full
        // charge by 0.86.
        if (p > 0f) event.setFOV(event.getFOV() * (1.0 - 0.14 * p * p));
    }

    static void onLogout() {
        packLoaded = false;
        chargeStart = -1L;
        localCharge = null;
        // Cleared so no entity from the old world is kept after logout.
        PROJECTILES.clear();
    }

    private BomuClientEvents() {
    }
}
