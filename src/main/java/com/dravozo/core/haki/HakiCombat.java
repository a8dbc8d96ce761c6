package com.dravozo.core.haki;

import com.dravozo.DravoZo;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.logia.DamageCategory;
import com.dravozo.core.logia.LogiaBypass;
import com.dravozo.core.logia.LogiaBypassSource;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.util.Targeting;
import com.dravozo.registry.DFDamageTypes;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Haki-coated and Ryuo strikes.
 *
 * <ul>
 *   <li><b>Coated strikes</b> — a coated hand or weapon adds a bonus scaled by the attacker's haki level.</li>
 *   <li>The <b>colour clash</b> — a coated attack into a hardened defender resolves by level/coverage,
 *       the loser knocked back and slowed.</li>
 *   <li><b>Per-part defence</b> — the victim's mask reduces damage by how much of the hit part is covered.</li>
 *   <li><b>Ryuo strike</b> — a charged surface blow plus an internal Ryuo hit and a launch.</li>
 *   <li><b>Logia bypass</b> — coated attacks and Ryuo connect through a logia body.</li>
 * </ul>
 */
public final class HakiCombat {

    private HakiCombat() {}

    /** Player whose coated technique is currently dealing damage on this thread. */
    private static final ThreadLocal<Player> COATED_TECHNIQUE = new ThreadLocal<>();
    /** Player whose Ryuo strike is currently dealing damage on this thread. */
    private static final ThreadLocal<Player> RYUO = new ThreadLocal<>();

    public static void init() {
        // Coated attacks and Ryuo strikes connect through a logia body.
        LogiaBypass.register((victim, src) -> {
            // Non-player sources and self-damage get no bypass.
            if (!(src.getEntity() instanceof Player attacker) || attacker == victim) return null;
            // Checked before coatedStrike because a Ryuo strike also counts as coated; Ryuo passes
            // at full fraction 1.
            if (ryuo(src)) return new LogiaBypass.Result(LogiaBypassSource.HAKI, 1F);
            // A coated hit passes at a fraction set by the attacker's haki level.
            return coatedStrike(src)
                    ? new LogiaBypass.Result(LogiaBypassSource.HAKI, HakiManager.logiaFraction(HakiManager.level(attacker)))
                    : null;
        });
    }

    /** Whether the player's striking hand, or held weapon, is coated. */
    public static boolean coatedHand(Player attacker) {
        int mask = HakiManager.mask(attacker);
        // An empty mask means nothing is coated, whether armed or not.
        if (mask == 0) return false;
        if (attacker.getMainHandItem().isEmpty()) {
            // Bare-handed: the fist bit is picked by which arm is the main arm.
            return HakiParts.fist(mask, attacker.getMainArm() == HumanoidArm.RIGHT);
        }
        return (mask & 0x100) != 0;   // armed: the weapon bit
    }

    /**
     * Runs a technique's hurt call ({@code target.hurt}) marked as this player's coated technique.
     */
    public static boolean techniqueHurt(Player caster, BooleanSupplier shot) {
        // The previous marker is saved and restored in finally, so nested calls and exceptions
        // bring back the outer caster instead of clearing it.
        Player prev = COATED_TECHNIQUE.get();
        COATED_TECHNIQUE.set(caster);
        try {
            return shot.getAsBoolean();
        } finally {
            COATED_TECHNIQUE.set(prev);
        }
    }

    /** Whether any of the player's coating bits that count for techniques is set. */
    public static boolean coatsTechnique(Player caster) {
        int mask = HakiManager.mask(caster);
        // A mask that holds only bits 64 and/or 128 returns false here.
        return (mask & 0x13f) != 0;
    }

    /**
     * Whether a strike counts as coated: Ryuo strikes, coated techniques, and coated direct melee hits.
     */
    public static boolean coatedStrike(DamageSource src) {
        if (!(src.getEntity() instanceof Player attacker)) return false;
        // Checked before the mask, so a Ryuo strike counts as coated even with mask 0.
        if (RYUO.get() == attacker) return true;
        int mask = HakiManager.mask(attacker);
        if (mask == 0) return false;

        // Techniques count only while the caster still coats something.
        if (COATED_TECHNIQUE.get() == attacker) return coatsTechnique(attacker);
        // Outside a technique, only direct PLAYER_ATTACK hits from the attacker themselves count;
        // projectiles and other damage types do not.
        if (src.getDirectEntity() != attacker || !src.is(DamageTypes.PLAYER_ATTACK)) return false;

        ItemStack weapon = attacker.getMainHandItem();
        return weapon.isEmpty()
                ? HakiParts.fist(mask, attacker.getMainArm() == HumanoidArm.RIGHT)
                : (mask & 0x100) != 0;
    }

    /** Whether a strike is a Ryuo strike (connects fully through a logia body). */
    public static boolean ryuo(DamageSource src) {
        // The surface blow uses an ordinary playerAttack source and matches only through the RYUO
        // marker.
        return src.is(DFDamageTypes.HAKI_RYUO)
                || (src.getEntity() instanceof Player p && RYUO.get() == p);
    }

    /**
     * The clash + defence layer on {@code LivingIncomingDamageEvent}.
     * Order: attack bonus → clash → per-part defence.
     */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Non-living entities and client-side levels are skipped.
        if (!((Object) event.getEntity() instanceof LivingEntity victim)
                || !(victim.level() instanceof ServerLevel level)) return;
        DamageSource src = event.getSource();
        // ALWAYS damage skips all three layers untouched.
        if (DamageCategory.of(src) == DamageCategory.ALWAYS) return;

        float amt = event.getAmount();
        Player attacker = src.getEntity() instanceof Player p ? p : null;
        boolean coated = attacker != null && coatedStrike(src);
        // True only for the internal HAKI_RYUO hit. The surface blow is coated without being
        // ryuoStrike, so it still gets the bonus and can clash.
        boolean ryuoStrike = coated && src.is(DFDamageTypes.HAKI_RYUO);

        // 1. Attack bonus by the attacker's haki level; coated techniques and internal Ryuo hits are skipped.
        if (coated && COATED_TECHNIQUE.get() != attacker && !src.is(DFDamageTypes.HAKI_RYUO)) {
            // With a per-level value of 0.1 at level 5, damage is multiplied by 1.5.
            amt *= 1F + HakiConfig.ATTACK_PER_LEVEL.get().floatValue()
                    * HakiManager.level(attacker);
        }

        // 2. Colour clash between two coated fighters (internal Ryuo hits never clash).
        int defenceMask = victim instanceof Player vp ? HakiManager.mask(vp) : 0;
        // defenceMask is nonzero only for a Player victim, and coated implies an attacker, so both
        // casts hold.
        if (coated && defenceMask != 0 && !ryuoStrike) {
            amt = clash(level, attacker, (Player) victim, amt);
        }

        // 3. Per-part defence.
        if (defenceMask != 0) {
            // A result of -1 means no direct entity other than the victim.
            int part = hitPart(victim, src);
            // Untargeted/indirect damage leans on the mask's whole surface coverage;
            // a targeted hit scales with how much of that part is actually covered.
            float covered = part < 0
                    ? HakiParts.coverage(defenceMask) / HakiParts.coverage(255)
                    : partCovered(defenceMask, part);
            // Defence is the per-level value times the victim's level times the covered fraction.
            float def = HakiConfig.DEFENSE_PER_LEVEL.get().floatValue()
                    * HakiManager.level((Player) victim) * covered;
            // A hardened body also blunts a logia attacker's non-melee hit on the same covered
            // fraction. Shares the 80% ceiling below.
            if (attacker != null && attacker != victim && LogiaManager.isLogia(attacker)
                    && !src.is(DamageTypes.PLAYER_ATTACK)) {
                def += HakiConfig.LOGIA_ELEMENT_REDUCTION.get().floatValue() * covered;
            }
            // Reduction is capped at 80%: a def of 1.2 still leaves 20% of the damage.
            amt *= 1F - Math.min(0.8F, def);
        }

        // Impact effects fire only for coated hits and carry the damage after the clash and
        // defence layers.
        if (coated) {
            Vec3 at = contact(attacker, victim);
            // Streak from the attacker's eyes toward the victim's centre.
            Vec3 dir = victim.getBoundingBox().getCenter().subtract(attacker.getEyePosition()).normalize();
            ServerFx.sendNear(level, HakiFx.IMPACT, attacker.getId(),
                    at, dir, amt, 0L, victim.getId(), 48);
        }
        // The amount is written once, after all three layers have compounded it.
        event.setAmount(amt);
    }

    /** Runs the clash between two coated fighters; returns the attacker's damage, boosted on a win and reduced on a loss. */
    private static float clash(ServerLevel level, Player attacker, Player victim, float amt) {
        PlayerHakiData ad = HakiManager.data(attacker);
        PlayerHakiData dd = HakiManager.data(victim);
        // The Ryuo bonus comes only from the marker; the defender is rolled without it.
        HakiClash.Result r = HakiClash.resolve(ad.level(), HakiParts.coverage(ad.mask()),
                RYUO.get() == attacker, dd.level(), HakiParts.coverage(dd.mask()),
                HakiConfig.CLASH_JITTER.get().floatValue(), attacker.getRandom());

        // Loser: knocked back away from the winner and slowed.
        Player loser = r.attackerWins() ? victim : attacker;
        Player shove = r.attackerWins() ? attacker : victim;
        // Flattened to the horizontal plane, so the shove never points up or down.
        Vec3 push = loser.position().subtract(shove.position()).multiply(1, 0, 1);
        // Below 1e-4 squared, which is under 0.01 blocks apart, the push is zeroed instead of
        // normalised, and the loser just gets the 0.25 upward lift.
        push = push.lengthSqr() < 1e-4 ? Vec3.ZERO : push.normalize();
        // 0.55 horizontal away from the winner plus 0.25 up.
        Targeting.launch(loser, push.scale(0.55).add(0, 0.25, 0));
        // Slowness for 10 ticks at amplifier 1, not ambient, with no particles.
        loser.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 1, false, false));
        if (loser instanceof ServerPlayer lsp) ServerFx.animate(lsp, DravoZo.id("haki/clash_recoil"));

        // The clash flash — debounced per victim so a multi-hit combo clashes once.
        long now = level.getGameTime();
        // A default of -100 lets the first clash against any victim pass the gap test.
        long last = ad.lastClash.getOrDefault(victim.getId(), -100L);
        // A hit exactly 6 ticks after the last flash is suppressed and one at 7 shows. Only the
        // effects are debounced; the damage multiplier below applies on every hit.
        if (now - last > 6) {
            ad.lastClash.put(victim.getId(), now);
            ServerFx.sendNear(level, HakiFx.CLASH, attacker.getId(),
                    contact(attacker, victim), victim.getEyePosition().subtract(attacker.getEyePosition()),
                    r.strength(), attacker.getRandom().nextLong(), loser.getId(), 64);
            HakiStructures.clash(level, attacker, victim, r.strength());
        }
        // A win multiplies by 1 plus the bonus; a loss multiplies by the penalty directly.
        return r.attackerWins() ? amt * (1F + HakiConfig.CLASH_BONUS.get().floatValue())
                : amt * HakiConfig.CLASH_PENALTY.get().floatValue();
    }

    /** Where the attacker's look ray meets the victim's box, or else a point between its centre and the eye. */
    static Vec3 contact(Entity attacker, LivingEntity victim) {
        Vec3 eye = attacker.getEyePosition();
        // Clips an 8-block look ray against the victim's box; the result is empty when the ray
        // misses.
        Optional<Vec3> hit = victim.getBoundingBox().clip(eye, eye.add(attacker.getLookAngle().scale(8)));
        // Otherwise the point lies 30% of the way from the box centre toward the eye.
        return hit.orElseGet(() -> victim.getBoundingBox().getCenter().lerp(eye, 0.3));
    }

    /** Maps the hit point to a part bit by height and side: 128 high, 64 mid-centre, 4/8 mid
     *  right/left, 16/32 low right/left. Returns {@code -1} without a direct entity other than the victim. */
    static int hitPart(LivingEntity victim, DamageSource src) {
        Entity direct = src.getDirectEntity();
        Vec3 at;
        // A living attacker uses its look-ray contact; any other direct entity, such as a
        // projectile, uses its own position.
        if (direct instanceof LivingEntity attacker && direct != victim) at = contact(attacker, victim);
        else if (direct != null && direct != victim) at = direct.position();
        else return -1;

        // Height as a fraction of the victim's height; the 0.1 floor keeps a zero height from
        // dividing by zero. A hit 1.5 up a 1.8-tall victim gives 0.83, so 128.
        double h = (at.y - victim.getY()) / Math.max(0.1, victim.getBbHeight());
        float yaw = victim.yBodyRot * Mth.DEG_TO_RAD;
        // Offset from the victim's centre projected on (-cos yaw, -sin yaw) of the body rotation;
        // a positive value counts as right.
        double side = (at.x - victim.getX()) * (-Mth.cos(yaw)) + (at.z - victim.getZ()) * (-Mth.sin(yaw));
        boolean right = side > 0;
        if (h > 0.78) return 128;
        if (h > 0.42) {
            // In the mid band, an offset beyond 0.32 of the width goes to a side part; width 0.6
            // puts the edge at 0.192.
            if (Math.abs(side) > victim.getBbWidth() * 0.32) {
                return right ? 4 : 8;
            }
            return 64;
        }
        // Everything below 0.42 of the height is low, split only by side.
        return right ? 16 : 32;
    }

    /** Covered fraction of the hit part: full for its own bit, partial for parts 4/8 through bits 1/2. */
    static float partCovered(int mask, int part) {
        // The part's own bit covers it fully.
        if ((mask & part) != 0) return 1F;
        // Parts 4 and 8 are partly covered by coating bits 1 and 2.
        if (part == 4 && (mask & 1) != 0) return 0.35F;
        if (part == 8 && (mask & 2) != 0) return 0.35F;
        return 0F;
    }

    /**
     * Casts a Ryuo blow at the targeted entity: a surface hit scaled by charge, an internal Ryuo
     * hit, and a launch.
     */
    static void ryuo(ServerPlayer player, PlayerHakiData data, float charge) {
        ServerLevel level = player.serverLevel();
        ServerFx.animate(player, DravoZo.id("haki/ryuo_strike"));
        LivingEntity target = target(player);
        Vec3 look = player.getLookAngle();
        // With no target the effect point sits 2.2 blocks ahead of the eyes.
        Vec3 at = target != null ? contact(player, target) : player.getEyePosition().add(look.scale(2.2));
        // The effect is sent whether or not a target was struck.
        ServerFx.sendNear(level, HakiFx.RYUO, player.getId(),
                at, look, charge, player.getRandom().nextLong(), target == null ? -1 : target.getId(), 64);
        // The target is passed on only when canHurt allows it, matching the damage branch below.
        HakiStructures.ryuo(player, charge, target != null && Targeting.canHurt(player, target) ? target : null);

        if (target != null && Targeting.canHurt(player, target)) {
            // Charge 0 gives plain attack damage; with a multiplier of 3, charge 0.5 gives double
            // and charge 1 gives triple.
            float base = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE)
                    * (1f + (HakiConfig.RYUO_MULTIPLIER.get().floatValue() - 1f) * charge);
            float internal = base * (data.tier() == HakiTier.MASTER
                    ? HakiConfig.RYUO_INTERNAL_MASTER.get().floatValue()
                    : HakiConfig.RYUO_INTERNAL.get().floatValue());

            // Both hits run marked as this player's Ryuo strike.
            Player prev = RYUO.get();
            // The outer marker is saved and restored in finally, as in techniqueHurt.
            RYUO.set(player);
            try {
                // Surface blow.
                target.invulnerableTime = 0;
                // The playerAttack source plus the marker makes this coated, so onIncomingDamage
                // applies the level bonus and the clash.
                target.hurt(player.damageSources().playerAttack(player), base);
                // Internal Ryuo hit; invulnerability is reset so it lands after the surface blow.
                target.invulnerableTime = 0;
                // The HAKI_RYUO type skips both the level bonus and the clash in onIncomingDamage.
                target.hurt(DFDamageTypes.source(level, DFDamageTypes.HAKI_RYUO, player), internal);
            } finally {
                RYUO.set(prev);
            }

            // Knock the target back along the horizontal look direction.
            Targeting.launch(target, look.multiply(1, 0, 1).normalize()
                    .scale(0.7 + 0.7 * charge).add(0, 0.35, 0));
            // Shake of 0.35 at charge 0, rising to 0.70 at charge 1.
            ServerFx.shake(level, at, 0.35f + 0.35f * charge, 20);
        }
    }

    /** The living entity under the crosshair within interaction reach, or {@code null}. */
    @Nullable
    static LivingEntity target(ServerPlayer player) {
        // Half a block beyond the player's interaction range.
        double reach = player.entityInteractionRange() + 0.5;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        // The swept box is inflated by 1 so entities just beside the ray are still tested.
        AABB box = player.getBoundingBox().expandTowards(player.getLookAngle().scale(reach)).inflate(1);
        // The last argument is the squared reach, matching the squared distances the search
        // compares.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity && e != player && !e.isSpectator() && e.isPickable(),
                reach * reach);
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }
}
