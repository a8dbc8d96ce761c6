/*
 * Turns a cast into a crescent projectile aimed along the player's look, with a main-hand quake
 * weapon required by checkRequirements. activate computes the damage, a width scaled by the cast's
 * range and a random tilt. It then spawns the QuakeSlashEntity and sends the matching cast effect.
 * onRightClickItem is a separate static entry point: a main-hand right-click with a bisento or
 * sword runs its own checks, then goes through AbilityManager.press.
 */
package com.dravozo.fruits.gura_gura.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.rules.Weakness;
import com.dravozo.fruits.gura_gura.GuraAbilities;
import com.dravozo.fruits.gura_gura.GuraFx;
import com.dravozo.fruits.gura_gura.GuraGura;
import com.dravozo.fruits.gura_gura.GuraItems;
import com.dravozo.fruits.gura_gura.entity.QuakeSlashEntity;
import com.dravozo.registry.DFAttachments;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * <b>Quake Slash</b>: infuses the held weapon with vibration and looses a crescent-shaped
 * {@link QuakeSlashEntity} along the line of aim. Requires a quake weapon in the main hand; part of
 * the weapon's attack damage is added to the slash.
 */
public class QuakeInfusionAbility extends Ability {

    /**
     * activate reads slashSpeed, slashWidth and weaponDamageFactor back by these exact keys, so a
     * key renamed here must also be renamed there.
     */
    public QuakeInfusionAbility() {
        super(
                GuraGura.id("quake_infusion"),
                CastType.INSTANT,
                AbilityStats.builder()
                        .energy(12)
                        .cooldown(24)
                        .mastery(3)
                        .damage(9.0)
                        .range(18.0)
                        .knockback(1.0)
                        .extra(
                                "slashSpeed",
                                1.3,
                                0.2,
                                5.0,
                                "Travel speed of the crescent in blocks per tick.")
                        .extra(
                                "slashWidth",
                                3.2,
                                0.5,
                                16.0,
                                "Width of the crescent in blocks.")
                        .extra(
                                "weaponDamageFactor",
                                0.8,
                                0.0,
                                10.0,
                                "Fraction of the held weapon's attack damage added to the slash.")
                        .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.DIRECTIONAL)
                .force(0.8)
                .blockDamage(1.0)
                .manual()
                .build();
    }

    /** Needs a quake weapon in the main hand. */
    @Override
    @Nullable
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        // A null return means the requirement is met; otherwise the translatable message is
        // returned.
        return player.getMainHandItem().is(GuraGura.QUAKE_WEAPONS)
                ? null
                : Component.translatable("message.dravozo.gura_gura.needs_weapon");
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        Vec3 look = ctx.look();
        // ATTACK_DAMAGE includes the bare-hand base of 1, which is subtracted.
        float weaponDamage = (float) Math.max(0.0, player.getAttributeValue(Attributes.ATTACK_DAMAGE) - 1.0);
        // Worked example: base damage 9 and ATTACK_DAMAGE 7 give weaponDamage 6, so 9 + 6 × 0.8 =
        // 13.8; the max keeps an attribute below 1 from lowering the damage.
        float damage = ctx.damage() + weaponDamage * (float) ctx.extra("weaponDamageFactor");

        // Ratio of this cast's range to the configured range; only the width is scaled by it. With
        // range 27 against 18, mul is 1.5 and a 3.2 width becomes 4.8, while speed stays unscaled.
        float mul = ctx.range() / (float) ctx.config().range();
        // Random diagonal per cast, tilted either way.
        float roll = (player.getRandom().nextBoolean() ? 1 : -1) * (0.25f + player.getRandom().nextFloat() * 0.45f);

        // Spawned slightly below eye height and in front of the player.
        Vec3 eye = ctx.eye().add(0, -0.35, 0).add(look.scale(1.1));

        ServerFx.animate(player, ctx.animation(GuraGura.anim("quake_slash")));
        // With the second argument true, the swing is also sent back to the acting player, not
        // only to others.
        player.swing(InteractionHand.MAIN_HAND, true);

        // The same roll goes to the entity and to SLASH_CAST below, so the visual tilt matches the
        // spawned crescent; its magnitude lies between 0.25 and 0.70.
        QuakeSlashEntity slash =
                new QuakeSlashEntity(
                                ctx.level(),
                                player,
                                eye,
                                look,
                                (float) ctx.extra("slashSpeed"),
                                (float) ctx.extra("slashWidth") * mul,
                                roll,
                                damage,
                                ctx.knockback(),
                                ctx.range())
                        .withDestruction(GuraGura.destruction(ctx.mastery()));
        // Add the velocity of whatever carries the player so the slash keeps pace with it.
        slash.setDeltaMovement(slash.getDeltaMovement().add(PhysicsWorld.carrierVelocity(player)));
        // The carrier velocity is added before spawning, so the entity starts with the combined
        // motion.
        ctx.level().addFreshEntity(slash);

        ServerFx.send(player, GuraFx.SLASH_CAST, eye, look, roll, ctx.seed(), 0);
    }

    /**
     * Casts the infusion on a main-hand right-click with a bisento or sword; a successful cast
     * consumes the click.
     */
    public static void onRightClickItem(ServerPlayer player, PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        ItemStack stack = event.getItemStack();
        // Other items return without touching the event, so their normal right-click use goes
        // ahead.
        if (!stack.is(GuraItems.BISENTO.get()) && !stack.is(ItemTags.SWORDS)) {
            return;
        }
        PlayerFruitData d = DFAttachments.data(player);
        QuakeInfusionAbility ability = GuraAbilities.QUAKE_INFUSION;
        // Every check here returns early and leaves the event uncancelled, so a non-user, a
        // suppressed player or a cast still on cooldown just gets the item's ordinary use.
        if (!GuraGura.isUser(player)
                || Weakness.isSuppressed(player)
                || d.mastery() < ability.config().requiredMastery()
                || d.isOnCooldown(ability.id(), player.level().getGameTime())
                || !ability.config().enabled()) {
            return;
        }
        // The click is consumed only when the press succeeds; a failed press leaves the event
        // untouched.
        if (AbilityManager.press(player, ability).succeeded()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
