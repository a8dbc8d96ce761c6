/*
 * Registers client-side handlers that turn Gura Gura FX payloads into visuals, sound and camera
 * feedback, keyed by FX id, plus charge visuals for two charged abilities. Each handler reads the
 * ClientLevel, an optional caster or subject entity, and an FxPayload, then branches on
 * VfxSettings.legacy(). When legacy is off, it spawns a VfxDirector cinematic or calls a
 * QuakeStrikes routine, plays the sound and returns. When legacy is on, it builds VfxManager
 * effects, Fx particles and CameraEffects by hand. Payload fields mean different things per
 * handler: power is a charge level, radius or sea flag; extra is a range in sixteenths, a victim
 * id or a mystic flag; dir.y carries a tremor interval.
 */
package com.dravozo.fruits.gura_gura.client;

import com.dravozo.client.ClientFruitState;
import com.dravozo.client.fx.ChargeVisuals;
import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.render.vfx.ShockwaveEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraParticles;
import com.dravozo.fruits.gura_gura.GuraSounds;
import com.dravozo.fruits.gura_gura.client.vfx.AuraCinematic;
import com.dravozo.fruits.gura_gura.client.vfx.AuraEffect;
import com.dravozo.fruits.gura_gura.client.vfx.AwakeningCinematic;
import com.dravozo.fruits.gura_gura.client.vfx.BubbleEffect;
import com.dravozo.fruits.gura_gura.client.vfx.FissureEffect;
import com.dravozo.fruits.gura_gura.client.vfx.FistCrackCinematic;
import com.dravozo.fruits.gura_gura.client.vfx.KabutowariCinematic;
import com.dravozo.fruits.gura_gura.client.vfx.KaishinCinematic;
import com.dravozo.fruits.gura_gura.client.vfx.LaunchTrailCinematic;
import com.dravozo.fruits.gura_gura.client.vfx.LaunchTrailEffect;
import com.dravozo.fruits.gura_gura.client.vfx.PlaneCrackEffect;
import com.dravozo.fruits.gura_gura.client.vfx.QuakeDraw;
import com.dravozo.fruits.gura_gura.client.vfx.QuakeStrikes;
import com.dravozo.fruits.gura_gura.client.vfx.ShimaCinematic;
import com.dravozo.fruits.gura_gura.client.vfx.TremorEffect;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Gura Gura의 이펙트 구현을 FX id별로 등록한다 — 클라이언트 전용.
 *
 * 시네마틱 모드에서는 [VfxDirector] 시네마틱/[QuakeStrikes]를, 레거시 모드에서는
 * [VfxManager] 이펙트와 [Fx] 파티클로 된 폴백을 재생한다.
 */
public final class GuraClientFx {

    /**
     * Lambdas that take only some of the three parameters adapt the narrower helpers to the
     * registry's (level, entity, payload) signature; the rest are method references with that full
     * signature.
     */
    public static void register() {
        // 각성
        ClientFxRegistry.register(GuraFx.AWAKEN, GuraClientFx::fruitAwaken);
        // 숙련 레벨업
        ClientFxRegistry.register(GuraFx.LEVEL_UP, (l, e, p) -> levelUp(e, p));
        // 환생
        ClientFxRegistry.register(GuraFx.REINCARNATE, (l, e, p) -> reincarnate(p));
        // 해신
        ClientFxRegistry.register(GuraFx.KAISHIN, GuraClientFx::kaishin);
        // 격신 적중
        ClientFxRegistry.register(GuraFx.GEKISHIN_HIT, GuraClientFx::gekishin);
        // 도약 잔상(레거시 이펙트/시네마틱)
        ClientFxRegistry.register(GuraFx.LAUNCH_TRAIL, (l, e, p) -> {
            // The trail is dropped entirely without an entity, so neither the legacy effect nor
            // the cinematic is built for a missing caster.
            if (e == null) return;
            // The legacy effect takes extra and seed straight from the payload, while the
            // cinematic gets an anchor and VfxParams built from the whole payload.
            if (VfxSettings.legacy()) VfxManager.add(new LaunchTrailEffect(e, p.extra(), p.seed()));
            else VfxDirector.spawn(new LaunchTrailCinematic(l,
                    VfxAnchor.of(e, p.pos()), VfxParams.of(p)));
        });
        // 착지 임팩트 링
        ClientFxRegistry.register(GuraFx.IMPACT_RING, (l, e, p) -> impactRing(l, p));
        // 투구깨기 — 도약
        ClientFxRegistry.register(GuraFx.KABUTOWARI_LEAP, GuraClientFx::kabutowariLeap);
        // 투구깨기 — 착탄
        ClientFxRegistry.register(GuraFx.KABUTOWARI_SLAM, GuraClientFx::kabutowariSlam);
        // 시마 — 손아귀
        ClientFxRegistry.register(GuraFx.SHIMA_GRAB, GuraClientFx::shimaGrab);
        // 시마 — 흔들림 펄스(간격은 dir.y로 전달, 최소 2)
        ClientFxRegistry.register(GuraFx.SHIMA_TREMOR, (l, e, p) -> {
            // The interval arrives as a double in dir.y and is rounded, then clamped to at least
            // 2: dir.y 0.4 rounds to 0 and becomes 2, while 5.6 becomes 6.
            int n = Math.max(2, (int) Math.round(p.dir().y));
            // 트레머 이펙트는 항상 추가 — 시네마틱 모드면 시전자를 따르는 시마 시네마틱을 찾고, 없으면 새로 스폰해 펄스를 전달
            VfxManager.add(new TremorEffect(p.pos(), p.power(), p.extra(), n, p.seed()));
            if (!VfxSettings.legacy()) {
                // Searching for a cinematic that follows the caster lets repeated tremor pulses
                // reuse one Shima cinematic instead of stacking a new one per pulse; with no
                // entity there is nothing to match, so the search is skipped.
                var shima = e != null ? VfxDirector.find(ShimaCinematic.class,
                        c -> c.follows(e)) : null;
                // The fallback spawn passes false as the last constructor argument, whereas
                // shimaGrab passes true; spawn's return value becomes the cinematic that receives
                // the pulse.
                if (shima == null) shima = VfxDirector.spawn(new ShimaCinematic(l,
                        VfxAnchor.of(e, p.pos()), VfxParams.of(p), false));
                // The pulse gets the same position, power, extra and interval as the TremorEffect
                // above, so the legacy effect and the cinematic are driven by identical numbers.
                shima.tremor(p.pos(), p.power(), p.extra(), n);
            }
        });
        // 해소
        ClientFxRegistry.register(GuraFx.KAISHO_CAST, GuraClientFx::kaisho);
        // 기갑 — 토글 ON/OFF
        ClientFxRegistry.register(GuraFx.AURA_ON, (l, e, p) -> auraOn(e));
        // The off handler clears both the legacy effect and the cinematic, as shown in auraOff.
        ClientFxRegistry.register(GuraFx.AURA_OFF, (l, e, p) -> auraOff(e));
        // 기갑 — 튕겨냄/피격
        ClientFxRegistry.register(GuraFx.AURA_DEFLECT, (l, e, p) -> auraDeflect(l, p));
        ClientFxRegistry.register(GuraFx.AURA_HIT, (l, e, p) -> auraHit(l, p));
        // 참격 — 시전/적중
        ClientFxRegistry.register(GuraFx.SLASH_CAST, (l, e, p) -> slashCast(l, e, p));
        ClientFxRegistry.register(GuraFx.SLASH_IMPACT, (l, e, p) -> slashImpact(l, p));
        // 해신/격신 차지 비주얼
        ChargeVisuals.register(GuraAbilities.KAISHIN.id(), bubbleCharge(false));
        ChargeVisuals.register(GuraAbilities.GEKISHIN.id(), bubbleCharge(true));
    }

    /** 해신/격신 차지 비주얼 — 시네마틱 모드는 주먹 크랙 시네마틱, 레거시는 버블 이펙트. */
    private static ChargeVisuals.ChargeVisual bubbleCharge(boolean big) {
        // start runs when a charge begins; stop runs when it ends, with release telling a finished
        // charge apart from a cancelled one.
        return new ChargeVisuals.ChargeVisual() {
            @Override
            public void start(ClientLevel level, Entity caster, ChargePayload p) {
                // A cinematic anchor needs a live caster, so a null caster also takes the legacy
                // chargeStart path, which itself returns early on null.
                if (VfxSettings.legacy() || caster == null) { chargeStart(caster, p, big); return; }
                // 이전 차지의 크랙이 남아 있으면 먼저 정리
                FistCrackCinematic old = FistCrackCinematic.of(caster);
                // Stopping any crack still attached to this caster keeps two overlapping crack
                // cinematics from running on one fist.
                if (old != null) old.stop();

                // Duration is clamped to at least 1, then rounded for the last VfxParams slot: 0
                // becomes 1, and 12.4 becomes 12.
                float dur = Math.max(1f, p.duration());
                // The cinematic's power slot is 0.5 for the big variant and 0.85 otherwise,
                // mirroring chargeStart's 0.45 and 0.8 bubble sizes.
                VfxDirector.spawn(new FistCrackCinematic(level, VfxAnchor.of(caster, caster.position()),
                        new VfxParams(caster.position(), Vec3.ZERO, big ? 0.5f : 0.85f, p.seed(),
                                Math.round(dur))));
                // 차지 사운드 — 격신은 작고 높게
                SoundDesign.play(caster.position().add(0, 1.2, 0), GuraSounds.KAISHIN_CHARGE,
                        big ? 0.6F : 0.9F, big ? 1.4F : 1.0F,
                        SoundDesign.layer(GuraSounds.LAYER_CRACK, 0.5F, 1.3F));
            }

            @Override
            public void stop(ClientLevel level, Entity caster, boolean release) {
                // 릴리스는 발동 이펙트가 정리하고, 취소만 여기서 즉시 정리
                if (!release) {
                    // Both the legacy bubble and the crack cinematic are cleared on cancel, so
                    // whichever one start created is removed.
                    chargeStop(caster);
                    FistCrackCinematic bubble = caster != null ? FistCrackCinematic.of(caster) : null;
                    if (bubble != null) bubble.stop();
                }
            }
        };
    }

    /**
     * Thin delegate kept so the handlers below can write isLocal(...) directly.
     */
    private static boolean isLocal(Entity entity) {
        return ClientFxUtil.isLocal(entity);
    }

    private static boolean firstPersonCaster(Entity caster) {
        return ClientFxUtil.firstPersonCaster(caster);
    }

    // ---- 공용 이펙트 빌딩 블록 ----

    private static void flash(Vec3 at, double scale) {
        // 카메라 거리 감쇠 — 1.6칸 이내는 생략, 그 밖은 0.35에서 시작해 거리에 따라 풀 크기까지
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Distance is measured from the main camera, so the same flash is scaled differently on
        // each client depending on where its camera sits.
        double d = cam.distanceTo(at);
        if (d < 1.6) return;                 // 카메라 바로 앞 — 섬광이 화면을 덮지 않게
        // Scale multiplier example: at d = 1.6 it is 0.35, at d = 3.1 it is 0.35 + 0.5 = 0.85, and
        // from d = 3.55 onward it stays capped at 1.0.
        double falloff = Math.min(1.0, 0.35 + (d - 1.6) / 3.0);
        // The attenuated scale is passed in the slot where the other spawns pass x velocity, with
        // the remaining two slots zero.
        Fx.spawn(GuraParticles.IMPACT_FLASH.get(), at.x, at.y, at.z, scale * falloff, 0, 0);
    }

    // ---- 개별 이펙트 구현 ----

    private static void fruitAwaken(ClientLevel level, Entity entity, FxPayload p) {
        // The cinematic branch plays no sound and no camera effect from here; everything below
        // belongs to the legacy fallback.
        if (!VfxSettings.legacy()) {
            VfxDirector.spawn(new AwakeningCinematic(level,
                    VfxAnchor.of(entity, p.pos()), VfxParams.of(p)));
            return;
        }
        // 폴백 — 버블 + 지면 링 + 크랙 스파크
        boolean mystic = p.extra() == 1;
        // The center sits at 55% of the entity's bounding-box height, or at the payload position
        // when no entity is given.
        Vec3 center = entity != null ? entity.position().add(0, entity.getBbHeight() * 0.55, 0) : p.pos();

        // The bubble needs an entity to attach to, so it is skipped for a null entity while the
        // ring and sparks still play at the payload position.
        if (entity != null) VfxManager.add(new BubbleEffect(entity,
                BubbleEffect.Anchor.BODY, p.seed(), mystic ? 1.6F : 1.35F, 10,
                14, 10, 10));
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.GROUND,
                entity != null ? entity.position() : p.pos(),
                net.minecraft.world.phys.Vec3.ZERO, 6, 0, mystic ? 16 : 16, mystic ? 3 : 3,
                mystic ? 0.8F : 0.8F));
        // Sparks start within plus or minus 1.2 of the center on each axis, with small random
        // velocities of up to plus or minus 0.15.
        for (int i = 0; i < Fx.count(30); i++) {
            Fx.spawn(GuraParticles.CRACK_SPARK.get(), center.x + Fx.spread(1.2), center.y + Fx.spread(1.2),
                    center.z + Fx.spread(1.2), Fx.spread(0.15), Fx.spread(0.15), Fx.spread(0.15));
        }

        // The viewing player gets a direct flash, shake and FOV punch, and the flash is stronger
        // when mystic; other clients only get a shake positioned at the center.
        if (isLocal(entity)) { CameraEffects.flash(mystic ? 1.0F : 0.65F); CameraEffects.shake(0.55F); CameraEffects.fovPunch(0.12F); }
        else CameraEffects.shakeAt(center, 0.4F, 20);

        SoundDesign.play(center, DFSounds.FRUIT_AWAKEN, 1.4F, mystic ? 0.6F : 0.85F,
                SoundDesign.layer(GuraSounds.LAYER_SHATTER, 1.2F, 0.6F),
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 0.6F, 0.9F),
                SoundDesign.layer(GuraSounds.LAYER_CRACK, 1.0F, 0.7F));
        // Mystic awakening adds one more standalone boom layer on top of the layered sound above.
        if (mystic) SoundDesign.layerOnly(center, DFSounds.LAYER_BOOM, 1.5F, 0.6F);
    }

    private static void levelUp(Entity entity, FxPayload p) {
        // Nothing plays without an entity, since the bubble and the spark positions are both
        // derived from it.
        if (entity == null) return;
        // 약한 버블 + 위로 떠오르는 크랙 스파크
        VfxManager.add(new BubbleEffect(entity, BubbleEffect.Anchor.BODY, p.seed(), 1.1F, 6, 10, 7, 7));
        // Sparks are placed at a random height between the feet and two blocks above, and drift
        // straight up at 0.08.
        for (int i = 0; i < Fx.count(16); i++) Fx.spawn(GuraParticles.CRACK_SPARK.get(),
                entity.getX() + Fx.spread(0.8), entity.getY() + Fx.random().nextDouble() * 2,
                entity.getZ() + Fx.spread(0.8), 0, 0.08, 0);

        SoundDesign.play(entity.position(), DFSounds.MASTERY_LEVEL_UP, 1.0F, 0.8F,
                SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.8F, 1.2F));
    }

    /**
     * Only the payload position is used, so this effect plays even when no entity is supplied.
     */
    private static void reincarnate(FxPayload p) {
        Vec3 c = p.pos();
        for (int i = 0; i < Fx.count(24); i++) Fx.spawn(GuraParticles.CRACK_SPARK.get(),
                c.x + Fx.spread(0.6), c.y + Fx.random().nextDouble(), c.z + Fx.spread(0.6),
                0, 0.06, 0);
        flash(c.add(0, 0.5, 0), 1.2);

        SoundDesign.play(c, DFSounds.FRUIT_REINCARNATE, 1.2F, 1.0F,
                SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.8F, 0.8F));
    }

    /** 차지 시작(레거시) — 주먹 자리에 버블 생성. */
    private static void chargeStart(Entity entity, ChargePayload p, boolean gekishin) {
        if (entity == null) return;
        // 이전 버블이 남아 있으면 정리
        BubbleEffect old = VfxManager.find(BubbleEffect.class, b -> b.entityId() == entity.getId());
        if (old != null) old.stop();

        float dur = Math.max(1f, p.duration());
        // The kaishin bubble's lifetime slot is -1, while the gekishin bubble's is the rounded
        // duration plus 8; for example, a duration of 20 gives 28.
        VfxManager.add(new BubbleEffect(entity, BubbleEffect.Anchor.FIST, p.seed(),
                gekishin ? 0.45F : 0.8F, dur,
                gekishin ? (Math.round(dur) + 8) : -1, // 격신 버블만 차지 시간 + 8틱으로 수명 제한
                gekishin ? 5 : 7, gekishin ? 6 : 9));
        // 차지 사운드 — 격신은 작고 높게
        SoundDesign.play(entity.position().add(0, 1.2, 0), GuraSounds.KAISHIN_CHARGE,
                gekishin ? 0.6F : 0.9F, gekishin ? 1.4F : 1.0F,
                SoundDesign.layer(GuraSounds.LAYER_CRACK, 0.5F, 1.3F));
    }

    /** 차지 취소 — 버블 정리. */
    private static void chargeStop(Entity entity) {
        if (entity == null) return;
        // Same id match as chargeStart, so only this entity's bubble is stopped.
        BubbleEffect b = VfxManager.find(BubbleEffect.class, x -> x.entityId() == entity.getId());
        if (b != null) b.stop();
    }

    /** 버블 파열 — 방향 반동으로 버블을 깨고, 로컬 플레이어면 차지 상태를 해제. */
    private static void shatterBubble(Entity entity, Vec3 recoil) {
        if (entity == null) return;
        BubbleEffect b = VfxManager.find(BubbleEffect.class, x -> x.entityId() == entity.getId());
        // The bubble breaks along the release direction at 60% strength: a unit direction yields a
        // recoil of length 0.6.
        if (b != null) b.shatter(recoil.scale(0.6));
        // Charge state is cleared for the local player even when no bubble was found, so a
        // cinematic-mode charge is also ended here.
        if (isLocal(entity)) ClientFruitState.stopCharge();
    }

    private static void kaishin(ClientLevel level, Entity caster, FxPayload p) {
        float charge = p.power();
        Vec3 dir = p.dir().normalize();
        Vec3 fist = p.pos();
        // Range arrives in sixteenths of a block: extra 96 gives a range of 6.
        float range = p.extra() / 16f;
        // The cone half-angle widens with charge, from 28° at charge 0 (tan ≈ 0.53) to 37.8° at
        // charge 1 (tan ≈ 0.78).
        float tanHalf = (float) Math.tan(Math.toRadians(28 * (1 + 0.35 * charge)));
        // The bubble is shattered before the mode branch, so both modes break it and clear the
        // local charge state.
        shatterBubble(caster, dir);
        boolean fp = firstPersonCaster(caster);

        // The cinematic branch still plays the same release sound as the legacy path, but leaves
        // camera effects to the cinematic.
        if (!VfxSettings.legacy()) {
            VfxDirector.spawn(new KaishinCinematic(level,
                    VfxAnchor.of(caster, fist), VfxParams.of(p)));
            kaishinSound(fist, charge);
            return;
        }

        // 주먹 앞 크랙 — 1인칭에서는 더 멀리, 더 작게
        Vec3 back = fist.add(dir.scale(fp ? 2.6 : (1.0 + 0.6 * charge)));
        // The crack faces back toward the caster; its size is 0.8 + 1.6 × charge, scaled by 0.6 in
        // first person, so a full charge gives 2.4, or 1.44 in first person.
        VfxManager.add(new PlaneCrackEffect(back, dir.scale(-1), (0.8f + 1.6f * charge) * (fp ? 0.6f : 1f), p.seed(),
                true, 2, 3 + Math.round(3f * charge), 6, 14 + Math.round(30f * charge), false,
                dir.scale(0.35 + 0.3 * charge)));
        // 원뿔 쇼크 — 사거리/퍼짐이 차지량에 비례
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.CONE, fist, dir, range, tanHalf, 9 + Math.round(6f * charge), 3 + Math.round(2f * charge), 0.7f + 0.3f * charge));
        // The flash sits at the crack point and is halved in first person, matching the smaller
        // crack.
        flash(back, (0.8 + charge) * (fp ? 0.5 : 1));

        // 원뿔을 따라 유리 조각/먼지, 지면이 가까우면 블록 파편
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Samples run from 1 block outward in steps of 1.1 while below range: range 6 visits 1,
        // 2.1, 3.2, 4.3 and 5.4, and a range of 1 or less spawns nothing along the cone.
        for (float d = 1f; d < range; d += 1.1f) {
            Vec3 at = fist.add(dir.scale(d));
            // r is the cone's radius at distance d, so particles spread wider the farther they are
            // from the fist.
            double r = d * tanHalf;
            for (int i = 0; i < Fx.count(2); i++) Fx.spawn(GuraParticles.GLASS_SHARD.get(),
                    at.x + Fx.spread(r), at.y + Fx.spread(r), at.z + Fx.spread(r),
                    dir.x * 0.4, dir.y * 0.4 + 0.05, dir.z * 0.4);
            // Each sample has a 60% chance of adding one dust puff, flattened by spreading only
            // half as far vertically.
            if (Fx.random().nextFloat() < 0.6f) Fx.spawn(DFParticles.DUST_PUFF.get(),
                    at.x + Fx.spread(r), at.y + Fx.spread(r * 0.5), at.z + Fx.spread(r),
                    dir.x * 0.15, 0.02, dir.z * 0.15);
            // The single MutableBlockPos is reused for every sample, and its Y is read after the
            // call to place debris on the surface.
            BlockState ground = Fx.groundAt(level, at.x, at.y - 1, at.z, mp);
            // Debris is skipped when no ground was found, or when the sample is 2.5 or more blocks
            // above the top of the ground block (mp.getY() + 1).
            if (ground == null || at.y - (mp.getY() + 1) >= 2.5) continue;
            // The debris count grows with charge: 2 at charge 0 and 5 at charge 1 are the values
            // passed to Fx.count.
            for (int i = 0; i < Fx.count(2 + Math.round(3f * charge)); i++) Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(),
                    ground), at.x + Fx.spread(r), mp.getY() + 1.05, at.z + Fx.spread(r),
                    dir.x * 0.3 + Fx.spread(0.1), 0.25 + Fx.random().nextDouble() * 0.3 * (1 + charge),
                    dir.z * 0.3 + Fx.spread(0.1));
        }

        if (isLocal(caster)) {
            CameraEffects.shake(0.25f + 0.4f * charge);
            CameraEffects.fovPunch(0.04f + 0.07f * charge);
            // Other viewers get a positional shake whose duration also grows with charge, from 18
            // to 32.
            if (charge > 0.75f) CameraEffects.flash(0.3f * charge); // 거의 풀차지일 때만 섬광
        } else CameraEffects.shakeAt(fist, 0.25f + 0.4f * charge, 18 + 14 * charge);
        kaishinSound(fist, charge);
    }

    /** 해신 릴리스 사운드 — 차지량이 클수록 크고 낮게, 0.6 초과면 음속 레이어 추가. */
    private static void kaishinSound(Vec3 fist, float charge) {
        // At charge 1 the main sound has volume 1.6 and pitch 0.75; at charge 0 it is 1.0 and 1.0,
        // so a stronger charge sounds louder and lower.
        SoundDesign.play(fist, GuraSounds.KAISHIN_RELEASE, 1.0F + 0.6F * charge, 1.0F - 0.25F * charge,
                SoundDesign.layer(GuraSounds.LAYER_SHATTER, 1.0F + 0.5F * charge, 0.85F - 0.2F * charge),
                SoundDesign.layer(DFSounds.LAYER_BOOM, 0.4F + 0.8F * charge, 0.95F - 0.25F * charge),
                SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.5F, 0.9F));
        if (charge > 0.6F)
            SoundDesign.layerOnly(fist, DFSounds.LAYER_SONIC, 0.7F * charge, 1.1F);
    }

    private static void gekishin(ClientLevel level, Entity caster, FxPayload p) {
        Vec3 dir = p.dir().normalize();
        Vec3 tip = p.pos();
        // Any non-negative extra is a hit and is used below as the victim's entity id for
        // level.getEntity.
        boolean hit = p.extra() >= 0; // extra = 맞은 엔티티 id, 음수면 빗나감

        if (!VfxSettings.legacy()) {
            // The cinematic branch does not call shatterBubble; only a local victim receives
            // camera feedback here.
            QuakeStrikes.gekishin(level, caster, tip, dir, hit, p.seed());
            Entity victim = hit ? level.getEntity(p.extra()) : null;
            if (isLocal(victim)) { CameraEffects.shake(0.85f); CameraEffects.flash(0.45f); }
            gekishinSound(tip, hit);
            return;
        }

        // Only the legacy branch shatters the bubble and clears the local charge state.
        shatterBubble(caster, dir);

        // 적중 지점 크랙 + 원뿔 쇼크 — 적중 시 더 크게
        VfxManager.add(new PlaneCrackEffect(tip, dir.scale(-1), hit ? 1.8f : 1f, p.seed(), true, 1, 4, 6, hit ? 36 : 16, false, dir.scale(0.45)));
        // The cone starts half a block behind the tip and reaches 5 blocks on a hit or 3 on a
        // miss.
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.CONE, tip.subtract(dir.scale(0.5)), dir, hit ? 5 : 3, 0.5f, 8, 3, 0.9f));
        flash(tip, hit ? 1.8 : 1);
        for (int i = 0; i < Fx.count(14); i++) Fx.spawn(GuraParticles.CRACK_SPARK.get(), tip.x, tip.y, tip.z,
                dir.x * 0.4 + Fx.spread(0.3), dir.y * 0.4 + Fx.spread(0.3), dir.z * 0.4 + Fx.spread(0.3));

        // 화면 연출 — 시전자, 맞은 로컬 플레이어, 그 외 관전자 순
        Entity victim = hit ? level.getEntity(p.extra()) : null;
        // The checks are ordered, so a local caster never also receives the victim's stronger
        // shake and flash.
        if (isLocal(caster)) {
            CameraEffects.shake(hit ? 0.5f : 0.3f);
            CameraEffects.fovPunch(hit ? 0.09f : 0.05f);
            if (hit) CameraEffects.flash(0.25f);
        } else if (isLocal(victim)) { CameraEffects.shake(0.85f); CameraEffects.flash(0.45f); }
        else CameraEffects.shakeAt(tip, 0.4F, 20);
        gekishinSound(tip, hit);
    }

    /** 격신 사운드 — 적중 시 붐 레이어가 더 크다. */
    private static void gekishinSound(Vec3 tip, boolean hit) {
        SoundDesign.play(tip, GuraSounds.GEKISHIN, 1.3F, 1.0F,
                SoundDesign.layer(DFSounds.LAYER_IMPACT, 1.0F, 0.8F),
                SoundDesign.layer(GuraSounds.LAYER_SHATTER, 1.0F, 0.75F),
                SoundDesign.layer(DFSounds.LAYER_BOOM, hit ? 0.8F : 0.4F, 0.9F));
    }

    /**
     * Here power is the landing radius rather than a charge level.
     */
    private static void impactRing(ClientLevel level, FxPayload p) {
        Vec3 c = p.pos();
        float r = p.power();
        if (!VfxSettings.legacy()) {
            QuakeStrikes.landing(level, c, r, p.seed());
            SoundDesign.play(c, GuraSounds.GEKISHIN, 0.9F, 0.7F,
                    SoundDesign.layer(GuraSounds.LAYER_CRACK, 1.0F, 0.6F),
                    SoundDesign.layer(DFSounds.LAYER_ANVIL, 0.5F, 0.6F));
            return;
        }
        // 지면 링 + 바닥 크랙 + 블록 파편/먼지
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.GROUND, c, Vec3.ZERO, r * 1.6f, 0, 10, 2, 0.9f));
        // XORing the seed gives the floor crack a pattern different from anything else built from
        // the same payload seed.
        VfxManager.add(new PlaneCrackEffect(c.add(0, 0.05, 0), new Vec3(0, 1, 0), r, p.seed() ^ 0x4DL, true,
                2, 14, 10, 10, false, new Vec3(0, 0.15, 0)));
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Ground is looked up at the payload's own height, whereas the leap and slam handlers look
        // one block lower.
        BlockState ground = Fx.groundAt(level, c.x, c.y, c.z, mp);
        // Debris needs a ground block state to copy, so with no ground only dust remains, spawned
        // on every third iteration (i = 0, 3, 6, and so on).
        for (int i = 0; i < Fx.count(18); i++) {
            if (ground != null) Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), ground),
                    c.x + Fx.spread(r), mp.getY() + 1.05, c.z + Fx.spread(r),
                    Fx.spread(0.2), 0.3 + Fx.random().nextDouble() * 0.4, Fx.spread(0.2));
            if (i % 3 == 0) Fx.spawn(DFParticles.DUST_PUFF.get(),
                    c.x + Fx.spread(r), c.y + 0.2, c.z + Fx.spread(r),
                    Fx.spread(0.05), 0.03, Fx.spread(0.05));
        }
        CameraEffects.shakeAt(c, 0.45F, 18);
        SoundDesign.play(c, GuraSounds.GEKISHIN, 0.9F, 0.7F,
                SoundDesign.layer(GuraSounds.LAYER_CRACK, 1.0F, 0.6F),
                SoundDesign.layer(DFSounds.LAYER_ANVIL, 0.5F, 0.6F));
    }

    // ---- 투구깨기 ----

    private static void kabutowariLeap(ClientLevel level, Entity caster, FxPayload p) {
        // The caster's current position is preferred over the payload position when a caster is
        // present.
        Vec3 c = caster != null ? caster.position() : p.pos();

        if (!VfxSettings.legacy()) {
            QuakeStrikes.leap(level, caster, c, p.seed());
            SoundDesign.layerOnly(c, DFSounds.LAYER_WIND, 0.9F, 0.8F);
            return;
        }

        // 폴백 — 도약 지점의 얕은 링 + 먼지
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.GROUND, c, Vec3.ZERO, 2.5f, 0, 7, 1, 0.6f));
        for (int i = 0; i < Fx.count(10); i++) Fx.spawn(DFParticles.DUST_PUFF.get(),
                c.x + Fx.spread(0.8), c.y + 0.1, c.z + Fx.spread(0.8),
                Fx.spread(0.08), 0.02, Fx.spread(0.08));

        SoundDesign.layerOnly(c, DFSounds.LAYER_WIND, 0.9F, 0.8F);
    }

    private static void kabutowariSlam(ClientLevel level, Entity caster, FxPayload p) {
        Vec3 c = p.pos();
        float radius = p.power();

        if (!VfxSettings.legacy()) {
            VfxDirector.spawn(new KabutowariCinematic(level,
                    VfxAnchor.of(caster, c), VfxParams.of(p)));
            kabutowariSound(c);
            return;
        }

        // 폴백 — 균열 + 지면 링 + 바닥 크랙
        VfxManager.add(new FissureEffect(level, c, p.seed(), p.extra(), radius));
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.GROUND, c, Vec3.ZERO, radius * 0.9f, 0, 12, 3, 1f));
        VfxManager.add(new PlaneCrackEffect(c.add(0, 0.06, 0), new Vec3(0, 1, 0), 2.6f,
                p.seed() ^ 0x3DFL, true, 2, 30, 20, 8, false, new Vec3(0, 0.2, 0)));
        flash(c.add(0, 0.3, 0), 2.2);

        // 착탄 지점 반경 2.5칸 안에서 바깥으로 튀는 파편/먼지
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Ground is sampled one block below the impact point, so debris takes the look of the
        // block underfoot.
        BlockState ground = Fx.groundAt(level, c.x, c.y - 1, c.z, mp);
        for (int i = 0; i < Fx.count(40); i++) {
            // Each particle gets a random angle and a uniform radius of up to 2.5; its horizontal
            // velocity follows the same angle, so debris always flies outward from the center.
            double a = Fx.random().nextDouble() * Math.PI * 2;
            double rr = Fx.random().nextDouble() * 2.5;
            if (ground != null) Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(),
                    ground), c.x + Math.cos(a) * rr, c.y + 0.1, c.z + Math.sin(a) * rr,
                    Math.cos(a) * 0.15, 0.4 + Fx.random().nextDouble() * 0.5, Math.sin(a) * 0.15);
            // Dust is added on every fourth iteration at the same point as that iteration's
            // debris.
            if (i % 4 == 0) Fx.spawn(DFParticles.DUST_PUFF.get(), c.x + Math.cos(a) * rr,
                    c.y + 0.2, c.z + Math.sin(a) * rr, Math.cos(a) * 0.12, 0.02, Math.sin(a) * 0.12);
        }
        if (isLocal(caster)) { CameraEffects.shake(0.8f); CameraEffects.fovPunch(0.1f); CameraEffects.flash(0.3f); }
        else CameraEffects.shakeAt(c, 0.75F, 32);
        kabutowariSound(c);
    }

    /** 투구깨기 착탄 사운드. */
    private static void kabutowariSound(Vec3 c) {
        SoundDesign.play(c, GuraSounds.KABUTOWARI, 1.8F, 0.9F,
                SoundDesign.layer(DFSounds.LAYER_BOOM, 1.4F, 0.6F),
                SoundDesign.layer(DFSounds.LAYER_ANVIL, 0.8F, 0.5F),
                SoundDesign.layer(GuraSounds.LAYER_CRACK, 1.5F, 0.6F),
                SoundDesign.layer(DFSounds.LAYER_RUMBLE, 1.0F, 0.6F));
    }

    private static void shimaGrab(ClientLevel level, Entity caster, FxPayload p) {
        Vec3 c = p.pos();
        float radius = p.power();

        if (!VfxSettings.legacy()) {
            // The grab cinematic passes true as the last argument, whereas tremor-spawned Shima
            // cinematics pass false.
            VfxDirector.spawn(new ShimaCinematic(level, VfxAnchor.of(caster, c), VfxParams.of(p), true));
            shimaSound(c);
            return;
        }

        // 폴백 — 먼 거리에서도 보이는 스파크 + 섬광
        for (int i = 0; i < Fx.count(30); i++) Fx.spawnFar(GuraParticles.CRACK_SPARK.get(),
                c.x + Fx.spread(radius * 0.4), c.y + Fx.spread(radius * 0.4), c.z + Fx.spread(radius * 0.4),
                Fx.spread(0.3), Fx.spread(0.3), Fx.spread(0.3));
        Fx.spawnFar(GuraParticles.IMPACT_FLASH.get(), c.x, c.y, c.z, 3, 0, 0);
        // The screen flash has no isLocal check, so every client that handles this payload gets
        // it, while the shake is positional with a reach of 96.
        CameraEffects.flash(0.4F);
        CameraEffects.shakeAt(c, 0.5F, 96);

        shimaSound(c);
    }

    /** 시마 손아귀 사운드. */
    private static void shimaSound(Vec3 c) {
        SoundDesign.play(c, GuraSounds.SHIMA_YURASHI, 4.0F, 0.6F, true,
                SoundDesign.layer(GuraSounds.LAYER_SHATTER, 4.0F, 0.5F),
                SoundDesign.layer(DFSounds.LAYER_ROAR, 3.0F, 0.5F),
                SoundDesign.layer(DFSounds.LAYER_THUNDER, 4.0F, 0.6F),
                SoundDesign.layer(DFSounds.LAYER_SONIC, 2.0F, 0.6F));
    }

    private static void kaisho(ClientLevel level, Entity caster, FxPayload p) {
        // The sea flag is encoded in power: anything above 0.5 selects the sea variant, both for
        // QuakeStrikes and for the sound.
        boolean sea = p.power() > 0.5f; // power > 0.5 = 물 위에서 발동
        Vec3 dir = p.dir().normalize();
        Vec3 c = p.pos();
        boolean fp = firstPersonCaster(caster);

        if (!VfxSettings.legacy()) {
            QuakeStrikes.kaisho(level, caster, c, dir, sea, p.seed());
            kaishoSound(c, sea);
            return;
        }

        // 전방 크랙 + 원뿔 쇼크 + 섬광 — 1인칭에서는 크랙을 더 멀리, 더 작게
        Vec3 out = dir.scale(-1);
        // The blast point is 2.8 blocks ahead in first person and 1.1 otherwise; the crack and
        // flash are both placed there.
        Vec3 blast = c.add(dir.scale(fp ? 2.8 : 1.1));
        VfxManager.add(new PlaneCrackEffect(blast, out, fp ? 1.0F : 1.6F, p.seed(), true, 2,
                4, 6, 24, false, dir.scale(0.4)));
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.CONE, c, dir, 7, 0.75f, 10, 4, 1f));
        flash(blast, fp ? 0.8 : 1.6);

        if (isLocal(caster)) { CameraEffects.shake(0.5f); CameraEffects.fovPunch(0.08f); }
        else CameraEffects.shakeAt(c, 0.5F, 32);
        kaishoSound(c, sea);
    }

    /** 해소 사운드 — 물 위면 물보라 레이어, 아니면 지면 울림 레이어. */
    private static void kaishoSound(Vec3 c, boolean sea) {
        // On land the kabutowari sound is reused at a higher pitch, rather than the dedicated
        // kaisho sound.
        if (sea) {
            SoundDesign.play(c, GuraSounds.KAISHO, 2.0F, 0.6F,
                    SoundDesign.layer(DFSounds.LAYER_SPLASH, 1.5F, 0.6F),
                    SoundDesign.layer(DFSounds.LAYER_BOOM, 1.0F, 0.6F),
                    SoundDesign.layer(DFSounds.LAYER_WIND, 1.0F, 0.5F));
        } else {
            SoundDesign.play(c, GuraSounds.KABUTOWARI, 1.4F, 1.1F,
                    SoundDesign.layer(DFSounds.LAYER_RUMBLE, 1.2F, 0.6F),
                    SoundDesign.layer(DFSounds.LAYER_BOOM, 0.9F, 0.7F),
                    SoundDesign.layer(DFSounds.LAYER_WIND, 1.0F, 0.5F));
        }
    }

    // ---- 기갑 ----

    private static void auraOn(Entity entity) {
        if (entity == null) return;
        // 이미 시네마틱이 붙어 있으면 중복 스폰하지 않는다
        if (!VfxSettings.legacy()) {
            // auraOn receives no level, so it takes the client's current level and skips the
            // cinematic when there is none.
            ClientLevel lvl = net.minecraft.client.Minecraft.getInstance().level;
            // The cinematic and its sound are spawned only when no aura cinematic is already
            // attached to this entity, so a repeated ON does not stack shells.
            if (lvl != null && AuraCinematic.of(entity) == null) {
                VfxDirector.spawn(new AuraCinematic(lvl,
                        VfxAnchor.of(entity, entity.position()),
                        new VfxParams(entity.position(), Vec3.ZERO, 0, entity.getId(), 0)));
                SoundDesign.play(entity.position().add(0, 1.0, 0), GuraSounds.KAISHIN_CHARGE,
                        0.8F, 0.7F, SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.5F, 0.7F));
            }
            return;
        }
        // The legacy path uses the same one-per-entity rule, matched by entity id.
        if (VfxManager.find(AuraEffect.class, a -> a.entityId() == entity.getId()) != null) return;

        VfxManager.add(new AuraEffect(entity));
        VfxManager.add(QuakeDraw.shockwave(ShockwaveEffect.Mode.GROUND, entity.position(), Vec3.ZERO, 3, 0, 8, 2, 0.6f));

        SoundDesign.play(entity.position().add(0, 1.0, 0), GuraSounds.KAISHIN_CHARGE,
                0.8F, 0.7F, SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.5F, 0.7F));
    }

    private static void auraOff(Entity entity) {
        if (entity == null) return;
        // 레거시 이펙트와 시네마틱 둘 다 정리
        AuraEffect a = VfxManager.find(AuraEffect.class, x -> x.entityId() == entity.getId());
        if (a != null) a.stop();
        var shell = AuraCinematic.of(entity);
        if (shell != null) shell.stop();
    }

    private static void auraDeflect(ClientLevel level, FxPayload p) {
        Vec3 c = p.pos();
        // A near-zero direction would break normalization, so it falls back to +Z; the cinematic
        // below still receives the raw direction.
        Vec3 incoming = p.dir().lengthSqr() > 1e-6 ? p.dir().normalize() : new Vec3(0, 0, 1);

        // 시드는 위치에서 파생
        if (!VfxSettings.legacy()) {
            // The seed is derived from the hit position (x × 31 + z as long bits), so deflections
            // at the same point produce the same pattern.
            QuakeStrikes.deflect(level, c, p.dir(), Double.doubleToLongBits(c.x * 31 + c.z));
            // Pitch is randomized between 1.0 and 1.2 so repeated deflections do not sound
            // identical.
            SoundDesign.play(c, GuraSounds.AURA_DEFLECT, 1.0F, 1.0F + Fx.random().nextFloat() * 0.2F,
                    SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.7F, 1.3F));
            return;
        }

        // 폴백 — 작은 크랙 + 섬광
        VfxManager.add(new PlaneCrackEffect(c, incoming, 0.6f, Double.doubleToLongBits(c.x * 31 + c.z),
                false, 1, 3, 4, 10, false, incoming.scale(-0.1)));
        flash(c, 0.6);

        SoundDesign.play(c, GuraSounds.AURA_DEFLECT, 1.0F, 1.0F + Fx.random().nextFloat() * 0.2F,
                SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.7F, 1.3F));
    }

    private static void auraHit(ClientLevel level, FxPayload p) {
        Vec3 c = p.pos();
        // A near-zero direction falls back to straight up before it is used for the crack and the
        // sparks.
        Vec3 dir = p.dir().lengthSqr() > 1e-6 ? p.dir().normalize() : new Vec3(0, 1, 0);
        if (!VfxSettings.legacy()) {
            QuakeStrikes.auraHit(level, c, dir, p.seed());
            SoundDesign.layerOnly(c, GuraSounds.LAYER_CRACK, 0.8F, 1.1F);
            SoundDesign.layerOnly(c, GuraSounds.LAYER_SHATTER_HIGH, 0.5F, 1.2F);
            return;
        }
        VfxManager.add(new PlaneCrackEffect(c, dir.scale(-1), 0.7f, p.seed(), false, 1,
                3, 4, 8, false, dir.scale(0.2)));
        for (int i = 0; i < Fx.count(6); i++) Fx.spawn(GuraParticles.CRACK_SPARK.get(), c.x, c.y, c.z,
                dir.x * 0.3 + Fx.spread(0.2), Fx.spread(0.2), dir.z * 0.3 + Fx.spread(0.2));

        SoundDesign.layerOnly(c, GuraSounds.LAYER_CRACK, 0.8F, 1.1F);
        SoundDesign.layerOnly(c, GuraSounds.LAYER_SHATTER_HIGH, 0.5F, 1.2F);
        // A small, short positional shake is added only in the legacy branch.
        CameraEffects.shakeAt(c, 0.12F, 6);
    }

    // ---- 참격 ----

    private static void slashCast(ClientLevel level, Entity caster, FxPayload p) {
        Vec3 c = p.pos();
        if (!VfxSettings.legacy()) {
            // The cinematic receives a normalized direction, while the legacy sparks below use the
            // raw payload direction.
            QuakeStrikes.slashCast(level, caster, c, p.dir().normalize(), p.seed());
            SoundDesign.play(c, GuraSounds.WEAPON_SLASH, 1.0F, 1.0F,
                    SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.7F, 1.0F),
                    SoundDesign.layer(DFSounds.LAYER_WIND, 0.7F, 1.2F));
            return;
        }
        // 폴백 — 베는 방향으로 크랙 스파크
        for (int i = 0; i < Fx.count(8); i++) Fx.spawn(GuraParticles.CRACK_SPARK.get(), c.x, c.y, c.z,
                p.dir().x * 0.4 + Fx.spread(0.2), Fx.spread(0.2), p.dir().z * 0.4 + Fx.spread(0.2));
        // Only the local caster gets shake and FOV feedback; other viewers get none from the
        // legacy slash.
        if (isLocal(caster)) { CameraEffects.shake(0.15f); CameraEffects.fovPunch(0.03f); }
        SoundDesign.play(c, GuraSounds.WEAPON_SLASH, 1.0F, 1.0F,
                SoundDesign.layer(GuraSounds.LAYER_SHATTER_HIGH, 0.7F, 1.0F),
                SoundDesign.layer(DFSounds.LAYER_WIND, 0.7F, 1.2F));
    }

    private static void slashImpact(ClientLevel level, FxPayload p) {
        Vec3 c = p.pos();
        Vec3 normal = p.dir().normalize();
        // 시드는 위치에서 파생
        if (!VfxSettings.legacy()) {
            // The seed comes from the impact position (y × 17 + x as long bits), as auraDeflect
            // does with its own formula.
            QuakeStrikes.slashImpact(level, c, normal, p.power(), Double.doubleToLongBits(c.y * 17 + c.x));
            SoundDesign.play(c, GuraSounds.AURA_DEFLECT, 1.0F, 0.7F,
                    SoundDesign.layer(GuraSounds.LAYER_CRACK, 1.0F, 0.8F));
            return;
        }
        // The crack size is half of power with a floor of 0.8: power 4 gives 2.0, and power 1
        // gives 0.8.
        VfxManager.add(new PlaneCrackEffect(c, normal.scale(-1), Math.max(0.8f, p.power() * 0.5f),
                Double.doubleToLongBits(c.y * 17 + c.x), true, 1, 4, 6, 14, false, normal.scale(-0.2)));
        flash(c, 1.0);
        SoundDesign.play(c, GuraSounds.AURA_DEFLECT, 1.0F, 0.7F,
                SoundDesign.layer(GuraSounds.LAYER_CRACK, 1.0F, 0.8F));
    }

    /**
     * Holds only static handlers, so instantiation is blocked.
     */
    private GuraClientFx() {
    }
}
