/*
 * Decides how a hit on a Logia player resolves: it connects fully, connects at a reduced factor,
 * or passes through. decide() checks in a fixed order: the damage category and global toggle
 * first, then LogiaBypass results, then the tag, config and weapon bypasses in bypasses(), then
 * the attacker's element against the victim's, and finally the per-fruit or global rule from
 * rule() when the victim is intangible. The returned Decision carries the rule, category and
 * damage factor, and cost() turns that plus the incoming amount into an energy drain. No state is
 * kept here; every input comes from the victim's attachments, tags and config values.
 */
package com.dravozo.core.logia;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.config.LogiaFruitConfig;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFMobEffects;
import com.dravozo.registry.DFTags;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Single source of truth for Logia intangibility decisions. */
public final class LogiaDamage {
    private LogiaDamage() {
    }

    /**
     * The full interaction decision: the rule applied, the damage factor, and
     * the bypass source that let the hit through, if any.
     */
    public record Decision(HitRule rule, DamageCategory category, float factor,
                           @Nullable LogiaBypassSource bypass) {
        /**
         * Used by the branches of decide() that have no bypass source to report.
         */
        public Decision(HitRule rule, DamageCategory category, float factor) {
            this(rule, category, factor, null);
        }

        /**
         * PARTIAL also counts as negated even though its factor lets part of the damage through.
         */
        public boolean negated() {
            return rule != HitRule.CONNECT;
        }
    }

    /**
     * Layered resolution: category → explicit bypass sources → opposing-element
     * interaction → per-fruit override → global default → fallbacks.
     */
    public static Decision decide(ServerPlayer victim, DamageSource source) {
        DamageCategory category = DamageCategory.of(source);
        LogiaProfile profile = LogiaManager.profile(victim);
        // A non-Logia victim, intangibility disabled in config, or an ALWAYS-category hit connects
        // at factor 1 before any bypass or element logic runs.
        if (profile == null || !CoreConfig.LOGIA_INTANGIBILITY.get() || category == DamageCategory.ALWAYS) {
            return connect(category);
        }
        // A bypass source lets the hit through, fully or as a partial fraction.
        LogiaBypass.Result bypass = LogiaBypass.check(victim, source);
        if (bypass != null) {
            // A fraction of 1 or more becomes CONNECT and anything lower becomes PARTIAL, with the
            // factor capped at 1: fraction 1.5 gives CONNECT at 1.0, and 0.4 gives PARTIAL at 0.4.
            return new Decision(bypass.fraction() >= 1.0f ? HitRule.CONNECT : HitRule.PARTIAL,
                    category, Math.min(1.0f, bypass.fraction()), bypass.source());
        }
        // Reached only when LogiaBypass found nothing, so a partial LogiaBypass result takes
        // precedence over a full bypass from tags or weapons.
        if (bypasses(source)) {
            return connect(category);
        }
        // A Logia attacker meets the defender's element: BYPASS connects,
        // RESISTED negates outright.
        LogiaInteractionRegistry.Interaction interaction = LogiaInteractionRegistry.Interaction.NEUTRAL;
        // Only a different player counts as a Logia attacker; self-inflicted hits and non-player
        // sources stay NEUTRAL.
        if (source.getEntity() instanceof Player attacker && attacker != victim) {
            LogiaProfile theirs = LogiaManager.profile(attacker);
            if (theirs != null) {
                interaction = LogiaInteractionRegistry.get(theirs.element(), profile.element());
            }
        }
        if (interaction == LogiaInteractionRegistry.Interaction.BYPASS) {
            return connect(category);
        }
        // A victim whose body is not ready falls through to the final connect, whatever the toggle
        // or element.
        if (LogiaManager.bodyReady(victim)) {
            // The Elemental Body is intangible even with the toggle off.
            LogiaState state = DFAttachments.data(victim).logia().state();
            boolean intangible = DFAttachments.data(victim).logia().intangible()
                    || state == LogiaState.ELEMENTAL_BODY;
            if (intangible) {
                // RESISTED negates at factor 0 before the configured rule is consulted, so no
                // override can let such a hit through.
                if (interaction == LogiaInteractionRegistry.Interaction.RESISTED) {
                    return new Decision(HitRule.PASS, category, 0.0f);
                }
                HitRule rule = rule(victim, profile, category);
                // In the Elemental Body a partial hit passes through fully.
                if (rule == HitRule.PARTIAL && state == LogiaState.ELEMENTAL_BODY) {
                    rule = HitRule.PASS;
                }
                return switch (rule) {
                    case PASS -> new Decision(HitRule.PASS, category, 0.0f);
                    // The partial factor comes from global config and not from the fruit.
                    case PARTIAL -> new Decision(HitRule.PARTIAL, category,
                            CoreConfig.LOGIA_PARTIAL_FACTOR.get().floatValue());
                    case CONNECT -> connect(category);
                };
            }
        }
        return connect(category);
    }

    /**
     * Precedence: when the fruit has a Logia config, its rule is used; otherwise the profile
     * override applies. A null from whichever source was chosen falls back to the global rule, and
     * a non-null fruit config returning null skips the profile entirely.
     */
    public static HitRule rule(ServerPlayer victim, LogiaProfile profile, DamageCategory category) {
        LogiaFruitConfig config = DFAttachments.data(victim).fruit().config().logia();
        HitRule fromConfig = config == null ? profile.override(category) : config.rule(category);
        HitRule override = fromConfig;
        return override != null ? override : CoreConfig.logiaRule(category);
    }

    public static boolean bypasses(DamageSource source) {
        if (source.is(DFTags.LOGIA_BYPASS_DAMAGE)) {
            return true;
        }
        Entity attacker = source.getEntity();
        // Entries are compared against the damage type's registry id in its "namespace:path"
        // string form.
        List<? extends String> listed = CoreConfig.LOGIA_BYPASS_DAMAGE_TYPES.get();
        if (!listed.isEmpty()) {
            // A type holder without a registry key yields null and can never match the list.
            ResourceLocation type = source.typeHolder()
                    .unwrapKey().map(ResourceKey::location).orElse(null);
            if (type != null && listed.contains(type.toString())) {
                return true;
            }
        }
        // Armament coating on the attacker bypasses only while the config toggle is on.
        if (attacker instanceof LivingEntity living
                && CoreConfig.LOGIA_ARMAMENT_BYPASS.get()
                && living.hasEffect(DFMobEffects.ARMAMENT_COATING)) {
            return true;
        }
        // Without a recorded weapon, only a direct hit falls back to the
        // attacker's main hand item.
        ItemStack weapon = source.getWeaponItem();
        // Projectiles and other indirect hits with no recorded weapon get no item, so the
        // shooter's held item is never checked.
        if (weapon == null || weapon.isEmpty()) {
            weapon = attacker instanceof LivingEntity living
                    && source.getDirectEntity() == attacker
                    ? living.getMainHandItem()
                    : ItemStack.EMPTY;
        }
        if (weapon.isEmpty()) {
            return false;
        }
        // Items in the bypass tag always bypass, while seastone weapons bypass only when their
        // config toggle is on.
        return weapon.is(DFTags.LOGIA_BYPASS_ITEMS)
                || (CoreConfig.LOGIA_SEASTONE_WEAPONS_BYPASS.get()
                && weapon.is(DFTags.SEASTONE_WEAPONS));
    }

    /** Energy drained to counter a hit, scaled by incoming damage; half for a partial. */
    public static float cost(Decision decision, float amount) {
        // Example: base 2, per-damage 0.5 and amount 10 give 7; a PASS pays 7, and every other
        // rule, CONNECT included, pays 3.5.
        float full = (float) (CoreConfig.LOGIA_NEGATE_ENERGY.get()
                + CoreConfig.LOGIA_NEGATE_ENERGY_PER_DAMAGE.get() * amount);
        return decision.rule() == HitRule.PASS ? full : full * 0.5f;
    }

    /**
     * Shared full-damage result with no bypass source attached.
     */
    private static Decision connect(DamageCategory category) {
        return new Decision(HitRule.CONNECT, category, 1.0f);
    }
}
