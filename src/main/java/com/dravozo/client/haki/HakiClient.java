/*
 * Client side of Haki: it sets up the client config, the coat layer, particle providers and a HUD
 * layer, and turns each server-sent FX kind into sounds, particles and VFX. Every client tick it
 * advances HakiClientState and HakiSkinCoat, then draws fist embers and, while Ryuo charges,
 * lightning for each visible player with a nonzero Haki mask. The tick loop and the coat FX both
 * place effects at the hand position from hand(). Every camera shake goes through shakeNear, which
 * scales it by the SHAKE setting. Logia reads two hooks from here: limbs() converts part bits to
 * limb bits, and contact() places a flash on the part that was hit.
 */
package com.dravozo.client.haki;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.logia.LogiaRenderState;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.core.haki.HakiFx;
import com.dravozo.core.haki.HakiManager;
import com.dravozo.core.haki.HakiParts;
import com.dravozo.core.network.FxPayload;
import com.dravozo.core.network.LogiaHitPayload;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client side of Haki: the coat layer on every player, the server-sent FX, the
 * particle providers, the HUD and the bridge to Logia.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class HakiClient {

    /**
     * Registers the config file, the mod-bus listeners (coat layer, particle providers, HUD above
     * the hotbar), the FX handlers, the Logia hooks and the autotest script.
     */
    public static void init(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, HakiClientConfig.SPEC,
                "dravozo-haki-client.toml");
        modBus.addListener(HakiClient::addLayers);
        modBus.addListener(HakiParticleProviders::register);
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(VanillaGuiLayers.HOTBAR,
                DravoZo.id("haki"), HakiHud::render));

        // FX kinds sent by the server, and how each of them looks here.
        ClientFxRegistry.register(HakiFx.COAT, HakiClient::coat);
        // UNCOAT only plays a sound at the payload position; it spawns no particles or VFX.
        ClientFxRegistry.register(HakiFx.UNCOAT, (level, entity, m) ->
                SoundDesign.play(m.pos(), DFSounds.HAKI_UNCOAT, 0.6f, 1.0f));
        ClientFxRegistry.register(HakiFx.FLICKER, HakiClient::flicker);
        ClientFxRegistry.register(HakiFx.IMPACT, HakiClient::impact);
        ClientFxRegistry.register(HakiFx.CLASH, HakiClient::clash);
        ClientFxRegistry.register(HakiFx.RYUO, HakiClient::ryuo);
        // LEVEL_UP always gives a 3.5 ring; an UNLOCK with power above 1.5 gives 6, otherwise 4.5,
        // and both unlock sizes use the unlock sound and the larger ember count.
        ClientFxRegistry.register(HakiFx.LEVEL_UP,
                (level, entity, m) -> ripple(m.pos(), 3.5f, false));
        ClientFxRegistry.register(HakiFx.UNLOCK,
                (level, entity, m) -> ripple(m.pos(), m.power() > 1.5f ? 6f : 4.5f, true));

        // Logia: coated regions count as solid limbs, and Haki contact gets its own flash.
        LogiaRenderState.solidLimbs = player -> limbs(HakiClientState.shown(player));
        LogiaRenderState.hakiContact = HakiClient::contact;

        AutoTest.addScript(DravoZo.id("haki"), new HakiAutotest());
    }

    /**
     * Raw types let the coat layer be added to renderers whose generic types are only known as
     * wildcards.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            // Only skin models whose renderer is a LivingEntityRenderer get the layer; any other
            // renderer is skipped.
            if (event.getSkin(model) instanceof LivingEntityRenderer<?, ?> r) {
                LivingEntityRenderer renderer = (LivingEntityRenderer) r;
                renderer.addLayer(new HakiCoatLayer(renderer));
            }
        }
    }

    // ---- ticking ------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded, the per-player state is cleared, so flickers and contacts cannot
        // carry into the next world.
        if (level == null) {
            HakiClientState.clear();
            HakiSkinCoat.clear();
            return;
        }
        // Nothing ticks while the game is paused.
        if (mc.isPaused()) return;
        // State advances before the FX below, so flickers and contacts are aged once per unpaused
        // tick.
        HakiClientState.tick(level);
        HakiSkinCoat.tick();

        // Only HIGH quality spawns embers, which matches the config description; the Ryuo
        // lightning ignores the quality setting.
        boolean high = HakiClientConfig.QUALITY.get() == HakiClientConfig.Quality.HIGH;
        RandomSource random = Fx.random();
        for (var player : level.players()) {
            int mask = HakiManager.mask(player);
            // A zero mask means no part is active; invisible players get no fist FX at all.
            if (mask == 0 || player.isInvisible()) continue;
            // In first person the own hands sit in front of the eyes.
            boolean ownFirstPerson = player == mc.player
                    && mc.options.getCameraType().isFirstPerson();
            // A positive charge means Ryuo is charging; it changes ember frequency and turns the
            // lightning on.
            int charge = HakiManager.data(player).ryuoCharge();
            // i == 0 is the right hand and i == 1 the left; a hand is skipped unless its fist bit
            // is set in the mask.
            for (int i = 0; i < 2; i++) {
                boolean right = i == 0;
                if (!HakiParts.fist(mask, right)) continue;
                Vec3 hand = hand(player, right, ownFirstPerson);
                // Embers around the coated fist: rare, and every tick while Ryuo charges.
                if (high && random.nextInt(charge > 0 ? 1 : 5) == 0) {
                    Fx.spawn(DFParticles.HAKI_EMBER.get(),
                            hand.x + Fx.spread(0.12), hand.y + Fx.spread(0.1),
                            hand.z + Fx.spread(0.12), Fx.spread(0.01), 0.02, Fx.spread(0.01));
                }
                // Thin lightning around the main-hand fist while Ryuo charges.
                if (charge > 0 && right == (player.getMainArm() == HumanoidArm.RIGHT)
                        && player.tickCount % 5 == 0) {
                    Vec3 to = hand.add(Fx.spread(0.9), Fx.spread(0.6), Fx.spread(0.9));
                    VfxManager.add(new BlackLightningEffect(
                            hand, to, 3, 0.05f, 1, random.nextLong()));
                }
            }
        }
    }

    // ---- FX kinds -----------------------------------------------------------------------------

    private static void coat(ClientLevel level, @Nullable Entity entity, FxPayload m) {
        // The sound plays one block above the payload position, with pitch between 0.95 and 1.05
        // and an anvil layer mixed in.
        SoundDesign.play(m.pos().add(0, 1, 0), DFSounds.HAKI_COAT, 0.8f,
                0.95f + Fx.random().nextFloat() * 0.1f,
                SoundDesign.layer(DFSounds.HAKI_LAYER_ANVIL, 0.25f, 1.7f));
        // Embers need a Player entity; m.extra() carries the part mask, and hands always use
        // third-person placement, whatever the camera.
        if (entity instanceof Player) {
            for (int i = 0; i < 2; i++) {
                if (!HakiParts.fist(m.extra(), i == 0)) continue;
                Vec3 hand = hand((Player) entity, i == 0, false);
                for (int k = 0; k < Fx.count(5); k++) {
                    Fx.spawn(DFParticles.HAKI_EMBER.get(), hand.x + Fx.spread(0.2), hand.y + Fx.spread(0.2),
                            hand.z + Fx.spread(0.2), Fx.spread(0.03), 0.04, Fx.spread(0.03));
                }
            }
        }
    }

    private static void flicker(ClientLevel level, @Nullable Entity entity, FxPayload m) {
        // The flicker is keyed by entity id; the sound and shards still play when the entity is
        // null.
        if (entity != null) HakiClientState.flicker(entity.getId());
        SoundDesign.play(m.pos().add(0, 1, 0), DFSounds.HAKI_FLICKER, 0.7f, 1f);
        RandomSource random = Fx.random();
        for (int i = 0; i < Fx.count(8); i++) {
            // Shards rise from a point between 0.6 and 1.4 above the payload position.
            Fx.spawn(DFParticles.HAKI_SHARD.get(), m.pos().x + Fx.spread(0.5),
                    m.pos().y + 0.6 + random.nextDouble() * 0.8, m.pos().z + Fx.spread(0.5),
                    Fx.spread(0.06), 0.05, Fx.spread(0.06));
        }
    }

    /** A landed blow: a flash on the body, motes along the knockback, a light camera shake. */
    private static void impact(ClientLevel level, @Nullable Entity entity, FxPayload m) {
        Vec3 pos = m.pos();
        Vec3 dir = m.dir();
        RandomSource random = Fx.random();
        // Server power is scaled down by 12 and clamped to 0.3–1.4. For example, power 6 gives
        // 0.5: flash size 0.475, particle base 6 + 3 = 9, and a shake of 0.10 within radius 8.
        float power = Mth.clamp(m.power() / 12f, 0.3f, 1.4f);
        VfxManager.add(new ImpactFlashEffect(pos, 0.35f + 0.25f * power, random.nextFloat()));
        for (int i = 0; i < Fx.count(6 + (int) (power * 6)); i++) {
            double speed = 0.12 + random.nextDouble() * 0.2;
            // Every third particle is a spark and the rest are shards; each flies along dir at
            // speed 0.12–0.32 with an upward bias of 0.08.
            Fx.spawn(i % 3 == 0 ? DFParticles.HAKI_SPARK.get() : DFParticles.HAKI_SHARD.get(),
                    pos.x, pos.y, pos.z,
                    dir.x * speed + Fx.spread(0.12), dir.y * speed + 0.08 + Fx.spread(0.08),
                    dir.z * speed + Fx.spread(0.12));
        }
        SoundDesign.play(pos, DFSounds.HAKI_HIT, 0.8f + 0.2f * power,
                0.9f + random.nextFloat() * 0.15f,
                SoundDesign.layer(DFSounds.HAKI_LAYER_ANVIL, 0.35f, 1.5f));
        shakeNear(pos, 0.06f + 0.08f * power, 8);
    }

    /** Haki meeting Haki: a lightning burst, a flash, a ground ring and a heavy shake. */
    private static void clash(ClientLevel level, @Nullable Entity entity, FxPayload m) {
        Vec3 pos = m.pos();
        RandomSource random = Fx.random();
        // Power is clamped to 0.3–1, so bolts = 4 + (int)(power * 4) ranges from 5 (power 0.3) to
        // 8 (power 1).
        float power = Mth.clamp(m.power(), 0.3f, 1f);
        int bolts = 4 + (int) (power * 4);
        for (int i = 0; i < bolts; i++) {
            Vec3 to = pos.add(Fx.spread(2.4 + power * 2.0f), Fx.spread(1.6 + power),
                    Fx.spread(2.4 + power * 2.0f));
            VfxManager.add(new BlackLightningEffect(pos, to, 5 + random.nextInt(4),
                    0.07f + 0.05f * power, 2, random.nextLong()));
        }
        VfxManager.add(new ImpactFlashEffect(pos, 0.7f + 0.5f * power, random.nextFloat()));
        // The ring size grows from 1.9 to 3.6 with power; it has a dark tint and a light shell.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, pos, Vec3.ZERO,
                1.6f + power * 2.0f, 0, 8, 2, 0.8f)
                .tint(21, 21, 29).shell(242, 242, 242));
        for (int i = 0; i < Fx.count(14); i++) {
            Fx.spawn(i % 2 == 0 ? DFParticles.HAKI_SPARK.get() : DFParticles.HAKI_SHARD.get(),
                    pos.x, pos.y, pos.z, Fx.spread(0.4), Fx.spread(0.3) + 0.1, Fx.spread(0.4));
        }
        SoundDesign.play(pos, DFSounds.HAKI_CLASH, 1f, 0.9f + random.nextFloat() * 0.15f,
                SoundDesign.layer(DFSounds.HAKI_LAYER_THUNDER, 0.5f, 1.4f),
                SoundDesign.layer(DFSounds.HAKI_LAYER_ANVIL, 0.5f, 0.9f));
        shakeNear(pos, 0.35f + 0.35f * power, 24);
    }

    /** Ryuo, spent: a lightning bolt along the strike line, a ground ring where it lands, and
     *  a heavy shake. Power is the charge. */
    private static void ryuo(ClientLevel level, @Nullable Entity entity, FxPayload m) {
        Vec3 pos = m.pos();
        // A near-zero direction (squared length below 1e-4) falls back to +Z, so normalize is
        // never called on a vector of about zero length.
        Vec3 dir = m.dir().lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : m.dir().normalize();
        float power = Mth.clamp(m.power(), 0.2f, 1f);
        RandomSource random = Fx.random();
        // One bolt along the strike line, then smaller ones forking off around its end.
        Vec3 far = pos.add(dir.scale(1.6 + 1.6 * power));
        VfxManager.add(new BlackLightningEffect(pos.subtract(dir.scale(0.4)), far, 7,
                0.10f + 0.06f * power, 3, random.nextLong()));
        // The number of forks is 2 + (int)(power * 4): 2 at power 0.2, 6 at power 1. Each runs
        // from pos to a random point near the main bolt's end.
        for (int i = 0; i < 2 + (int) (power * 4); i++) {
            Vec3 to = far.add(Fx.spread(1.6), Fx.spread(1.2), Fx.spread(1.6));
            VfxManager.add(new BlackLightningEffect(pos, to, 5 + random.nextInt(3),
                    0.06f, 1, random.nextLong()));
        }
        VfxManager.add(new ImpactFlashEffect(pos, 0.8f + 0.5f * power, random.nextFloat()));
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, pos, Vec3.ZERO,
                1.4f + power * 2.2f, 0, 9, 3, 0.9f)
                .tint(11, 11, 16).shell(242, 242, 242));
        for (int i = 0; i < Fx.count(18); i++) {
            double speed = 0.2 + random.nextDouble() * 0.3;
            Fx.spawn(i % 3 == 0 ? DFParticles.HAKI_SPARK.get() : DFParticles.HAKI_SHARD.get(),
                    pos.x, pos.y, pos.z, dir.x * speed + Fx.spread(0.15),
                    dir.y * speed + Fx.spread(0.15) + 0.06, dir.z * speed + Fx.spread(0.15));
        }
        SoundDesign.play(pos, DFSounds.HAKI_RYUO, 1f, 0.9f + random.nextFloat() * 0.1f,
                SoundDesign.layer(DFSounds.HAKI_LAYER_SMASH, 0.8f, 0.9f),
                SoundDesign.layer(DFSounds.HAKI_HIT, 0.7f, 0.6f));
        // All nearby players feel the shake below; the FOV punch needs the FX entity to be the
        // local player.
        if (entity == Minecraft.getInstance().player) {
            // Only the striker gets the FOV punch.
            CameraEffects.fovPunch(0.06f + 0.05f * power);
        }
        shakeNear(pos, 0.3f + 0.35f * power, 20);
    }

    /** A rank step: one ground ring and embers; the unlock gets more embers and its own sound. */
    private static void ripple(Vec3 center, float size, boolean autoUnlock) {
        // The ring is raised 0.1 above the centre; embers start on a circle of radius 0.6, at
        // heights 0–1.8, and drift outward along the same angle.
        VfxManager.add(new ShockwaveEffect(ShockwaveEffect.Mode.GROUND, center.add(0, 0.1, 0),
                Vec3.ZERO, size, 0, 14, 2, 0.6f).tint(21, 21, 29).shell(242, 242, 242));
        RandomSource random = Fx.random();
        for (int i = 0; i < Fx.count(autoUnlock ? 24 : 12); i++) {
            double a = random.nextDouble() * Math.PI * 2;
            Fx.spawn(DFParticles.HAKI_EMBER.get(),
                    center.x + Math.cos(a) * 0.6, center.y + random.nextDouble() * 1.8,
                    center.z + Math.sin(a) * 0.6, Math.cos(a) * 0.04, 0.03, Math.sin(a) * 0.04);
        }
        SoundDesign.play(center.add(0, 1, 0),
                autoUnlock ? DFSounds.HAKI_UNLOCK : DFSounds.HAKI_LEVEL_UP, 0.9f, 1f);
    }

    // ---- Logia contact --------------------------------------------------------------------------

    private static void contact(Player player, LogiaHitPayload.Hit hit) {
        VfxManager.add(new ImpactFlashEffect(hit.pos(), 0.45f, Fx.random().nextFloat()));
        // h is the hit height as a fraction of the bounding-box height; the 0.1 floor keeps the
        // division finite for tiny boxes.
        double h = (hit.pos().y - player.getY()) / Math.max(0.1, player.getBbHeight());
        float yaw = player.yBodyRot * ((float) Math.PI / 180f);
        // The offset is projected onto the same right vector that hand() uses, so a positive
        // facing means the player's right side.
        double facing = (hit.pos().x - player.getX()) * -Mth.cos(yaw)
                + (hit.pos().z - player.getZ()) * -Mth.sin(yaw);
        // Haki part hit by height and side: head, right/left arm or body, right/left leg.
        int limb;
        // The values are Haki part bits (see limbs()). A hit 1.0 up on a 1.8-tall player gives h ≈
        // 0.56, the middle band: facing 0.3 gives 4 (right arm), facing 0.1 gives 64 (body).
        if (h > 0.78) limb = 128;
        else if (h > 0.42) limb = Math.abs(facing) > 0.2 ? (facing > 0 ? 4 : 8) : 64;
        else limb = facing > 0 ? 16 : 32;
        HakiClientState.contact(player.getId(), limb, 8);
        SoundDesign.play(hit.pos(), DFSounds.HAKI_HIT, 0.8f, 1.05f,
                SoundDesign.layer(DFSounds.HAKI_LAYER_ANVIL, 0.3f, 1.6f));
    }

    // ---- shared helpers -----------------------------------------------------------------------

    private static void shakeNear(Vec3 at, float strength, int radius) {
        // The SHAKE value (0–2) multiplies the strength; at 0 shakeAt is not called at all.
        float user = HakiClientConfig.SHAKE.get().floatValue();
        if (user > 0) CameraEffects.shakeAt(at, strength * user, radius);
    }

    /** Maps Haki part bits to Logia's limb bits; a coated fist counts as its arm. */
    static int limbs(int mask) {
        int out = 0;
        if ((mask & 0x80) != 0) out |= 1;
        if ((mask & 0x40) != 0) out |= 2;
        if ((mask & 0x5) != 0) out |= 4;
        if ((mask & 0xa) != 0) out |= 8;
        if ((mask & 0x10) != 0) out |= 16;
        if ((mask & 0x20) != 0) out |= 32;
        return out;
    }

    /** The wearer's hand in world space, estimated from body yaw and height. */
    static Vec3 hand(Player player, boolean right, boolean ownFirstPerson) {
        float yaw = player.yBodyRot * ((float) Math.PI / 180f);
        double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double side = right ? 0.36 : -0.36;
        double up = ownFirstPerson ? 1.25 : player.getBbHeight() * 0.42;
        double forward = ownFirstPerson ? 0.45 : 0.08;
        return new Vec3(player.getX() + rx * side + fx * forward, player.getY() + up, player.getZ() + rz * side + fz * forward);
    }

    private HakiClient() {}
}
