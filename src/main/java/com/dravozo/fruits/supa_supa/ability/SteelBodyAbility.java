package com.dravozo.fruits.supa_supa.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.haki.HakiCombat;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.fruits.supa_supa.BladeLimbs;
import com.dravozo.fruits.supa_supa.SupaAbilities;
import com.dravozo.fruits.supa_supa.SupaFx;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.fruits.supa_supa.SupaSupa;
import com.dravozo.fruits.supa_supa.SupaTriggers;
import com.dravozo.registry.DFAttachments;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;

/**
 * STEEL BODY : a held stance that turns the body to steel. While it lasts the user is slowed and
 * cannot be knocked back, blades and projectiles are stopped entirely, other blows are reduced,
 * and energy drains over time and for every point of damage turned aside. Haki and Seastone pass.
 */
public class SteelBodyAbility extends Ability {
  /**
   * Fixed ids let the modifiers be replaced and removed by id instead of stacking.
   */
  private static final ResourceLocation SLOW = SupaSupa.id("steel_body_slow");
  private static final ResourceLocation STEADY = SupaSupa.id("steel_body_steady");

  /// Damage turned aside in one hit that triggers the steel wall advancement.
  public static final float STEEL_WALL_DAMAGE = 20f;

  public SteelBodyAbility() {
    super(SupaSupa.id("steel_body"), CastType.HELD,
        AbilityStats.builder().energy(10).cooldown(60).mastery(2)
            .extra("damageMultiplier", 0.05, 0.0, 1.0,
                "Share of other blows (fists, falls, explosions) that still reaches a body of steel; blades, bullets and arrows never do.")
            .extra("drainPerSecond", 5.0, 0.0, 100.0, "Energy Steel Body drains every second.")
            .extra("drainPerDamage", 1.2, 0.0, 20.0, "Energy drained for every point of damage the steel turns aside.")
            .extra("speedMultiplier", 0.25, 0.0, 1.0, "Walking speed in Steel Body (x normal).")
            .extra("maxSeconds", 30.0, 1.0, 600.0, "Longest Steel Body lasts in one go, seconds.")
            .build());
  }

  @Override
  public int maxChannelTicks() {
    return (int) (config().extra("maxSeconds") * 20.0);
  }

  @Override
  public void onChannelStart(AbilityContext ctx) {
    ServerPlayer player = ctx.player();
    // Steel Body ends Blade Skates.
    if (ctx.data().isToggleActive(SupaAbilities.BLADE_SKATES.id())) {
      AbilityManager.stopToggle(player, SupaAbilities.BLADE_SKATES);
    }
    BladeLimbs.arms(player, BladeLimbs.ArmMode.NONE, false, false, 0);
    BladeLimbs.steel(player, true);
    // ADD_MULTIPLIED_TOTAL multiplies speed by 1 + amount. A speedMultiplier of 0.25 gives -0.75,
    // so a quarter of normal speed.
    modifier(player, Attributes.MOVEMENT_SPEED, SLOW,
        config().extra("speedMultiplier") - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    // Adds a full 1.0 of knockback resistance.
    modifier(player, Attributes.KNOCKBACK_RESISTANCE, STEADY, 1.0, AttributeModifier.Operation.ADD_VALUE);
    ServerFx.animate(player, ctx.animation(SupaSupa.id("steel_guard")));
    player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
        SupaSounds.STEEL_ON.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
  }

  @Override
  public boolean channelTick(AbilityContext ctx, int ticks) {
    ServerPlayer player = ctx.player();
    PlayerFruitData data = ctx.data();
    if (!AbilityManager.freeEnergy(player)) {
      data.setEnergy(Math.max(0f, data.energy() - (float) config().extra("drainPerSecond") / 20f));
    }
    // Unlike the drain in absorb, this check ends the channel once energy is at 0, unless energy
    // is free.
    return data.energy() > 0f || AbilityManager.freeEnergy(player);
  }

  @Override
  public void onChannelEnd(AbilityContext ctx, int ticks, boolean interrupted) {
    ServerPlayer player = ctx.player();
    remove(player, Attributes.MOVEMENT_SPEED, SLOW);
    remove(player, Attributes.KNOCKBACK_RESISTANCE, STEADY);
    BladeLimbs.steel(player, false);
    ServerFx.stopAnimation(player);
    player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(),
        SupaSounds.STEEL_OFF.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
  }

  /// Whether this player is currently channelling Steel Body.
  public static boolean active(Player player) {
    // Only server players are tracked, so this is always false for client-side player objects.
    return player instanceof ServerPlayer
        && AbilityManager.channellingAbility(player) == SupaAbilities.STEEL_BODY;
  }

  /// Damage the steel does not reduce at all. Returns true to let the damage through in full.
  public static boolean passes(DamageSource source) {
    if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) || source.is(DamageTypes.STARVE)
        || source.is(DamageTypes.DROWN) || source.is(DamageTypes.IN_WALL)) {
      return true;
    }
    // Haki-infused hits go straight through.
    if (HakiCombat.coatedStrike(source) || HakiCombat.ryuo(source)) {
      return true;
    }
    // Seastone weapons and arrows pass as well.
    ItemStack weapon = source.getWeaponItem();
    // A Seastone weapon only counts when the attacker hit directly, not through another entity.
    if (source.getDirectEntity() == source.getEntity()
        && weapon != null && weapon.is(SeastoneGear.GEAR)) {
      return true;
    }
    return source.getDirectEntity() instanceof AbstractArrow arrow && SeastoneGear.isSeastoneArrow(arrow);
  }

  /**
   * Checks a hurt against the steel. Blades and projectiles are stopped entirely, other blows are
   * reduced by the damage multiplier; the part turned aside drains energy and plays the clang.
   * Returns the damage that gets through.
   */
  public static float absorb(ServerPlayer player, DamageSource source, float amount) {
    // Zero or negative damage, and damage that passes, goes through unchanged with no drain and no
    // clang.
    if (amount <= 0f || passes(source)) {
      return amount;
    }
    SteelBodyAbility ability = SupaAbilities.STEEL_BODY;
    // Example: 10 damage at 0.05 lets 0.5 through and turns 9.5 aside, draining 9.5 * 1.2 = 11.4
    // energy. A steel-proof hit turns all of it aside.
    float through = steelProof(source) ? 0f : amount * (float) ability.config().extra("damageMultiplier");
    float aside = amount - through;
    PlayerFruitData data = DFAttachments.data(player);
    if (!AbilityManager.freeEnergy(player)) {
      // Energy stops at 0 here. The channel itself ends in channelTick.
      data.setEnergy(Math.max(0f, data.energy() - aside * (float) ability.config().extra("drainPerDamage")));
    }
    // A big enough hit turned aside triggers the steel wall advancement.
    if (aside >= STEEL_WALL_DAMAGE) {
      SupaTriggers.STEEL_WALL.get().trigger(player);
    }
    clang(player, strikePoint(player, source), aside);
    return through;
  }

  /// True for projectiles and for direct hits with swords, axes or tridents.
  public static boolean steelProof(DamageSource source) {
    if (source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile) {
      return true;
    }
    ItemStack weapon = source.getWeaponItem();
    // A missing or empty weapon, or a hit through another entity, does not count as a blade.
    if (weapon == null || weapon.isEmpty() || source.getDirectEntity() != source.getEntity()) {
      return false;
    }
    return weapon.is(ItemTags.SWORDS) || weapon.is(ItemTags.AXES)
        || weapon.getItem() instanceof SwordItem || weapon.getItem() instanceof AxeItem
        || weapon.getItem() instanceof TridentItem;
  }

  /// Where the blow met the body: on the side facing the damage source. Without a source
  /// position, dead centre.
  static Vec3 strikePoint(ServerPlayer player, DamageSource source) {
    Vec3 centre = player.getBoundingBox().getCenter();
    Vec3 from = source.getSourcePosition();
    if (from == null && source.getDirectEntity() != null) {
      from = source.getDirectEntity().position();
    }
    if (from == null) {
      return centre;
    }
    Vec3 dir = from.subtract(centre);
    Vec3 flat = new Vec3(dir.x, 0, dir.z);
    // A source straight above or below has no horizontal side, so the point sits 0.6 above centre.
    if (flat.lengthSqr() < 1.0e-4) {
      return centre.add(0, 0.6, 0);
    }
    // 0.55 of the body width puts the point just outside the surface: 0.33 from centre for a width
    // of 0.6.
    flat = flat.normalize().scale(player.getBbWidth() * 0.55);
    // The vertical offset is 0.4 of the height difference, clamped to plus or minus 0.7.
    double y = Math.max(-0.7, Math.min(0.7, dir.y * 0.4));
    return centre.add(flat).add(0, y, 0);
  }

  /// Sparks and a clang at the contact point; bigger hits ring louder and lower.
  public static void clang(ServerPlayer player, Vec3 at, float damage) {
    ServerFx.sendNear(player.serverLevel(), SupaFx.CLANG, player.getId(), at,
        at.subtract(player.getBoundingBox().getCenter()), damage, player.tickCount, 0, 48);
    // Pitch falls from 1.3 down to 0.7 at 30 damage. Volume grows by 0.05 per point and caps at
    // 1.4 from 18 damage.
    float pitch = 1.3f - Math.min(0.6f, damage * 0.02f);
    player.level().playSound(null, at.x, at.y, at.z, SupaSounds.STEEL_CLANG.get(),
        SoundSource.PLAYERS, Math.min(1.4f, 0.5f + damage * 0.05f), pitch);
  }

  /// Reflects a projectile off the body, halving an arrow's base damage.
  /// Seastone arrows are the exception: they are not bounced and hit for real.
  public static boolean bounce(ServerPlayer player, Projectile projectile) {
    if (projectile instanceof AbstractArrow arrow && SeastoneGear.isSeastoneArrow(arrow)) {
      return false;
    }
    Vec3 v = projectile.getDeltaMovement();
    // The normal runs from the body centre to the projectile, with its vertical part flattened to
    // 0.3.
    Vec3 normal = projectile.position().subtract(player.getBoundingBox().getCenter()).multiply(1, 0.3, 1);
    // A projectile at the centre has no usable normal, so it is sent back along its own path.
    normal = normal.lengthSqr() < 1.0e-4 ? v.scale(-1).normalize() : normal.normalize();
    // Mirrors the velocity about the normal (v - 2(v.n)n), keeps 35% of it, and adds a small lift
    // and jitter.
    Vec3 out = v.subtract(normal.scale(2.0 * v.dot(normal))).scale(0.35)
        .add((player.getRandom().nextDouble() - 0.5) * 0.12, 0.08, (player.getRandom().nextDouble() - 0.5) * 0.12);
    projectile.setDeltaMovement(out);
    // Marks the changed motion so it is sent to clients.
    projectile.hasImpulse = true;
    if (projectile instanceof AbstractArrow arrow) {
      arrow.setBaseDamage(arrow.getBaseDamage() * 0.5);
    }
    // Clang strength follows the incoming speed: a speed of 3 rings like 7.5 damage.
    clang(player, projectile.position(), (float) v.length() * 2.5f);
    return true;
  }

  private static void modifier(ServerPlayer player, Holder<Attribute> attribute,
                               ResourceLocation id, double amount, AttributeModifier.Operation op) {
    AttributeInstance instance = player.getAttribute(attribute);
    if (instance != null) {
      // Adding a modifier whose id is already present fails, so any old one is removed first.
      instance.removeModifier(id);
      instance.addTransientModifier(new AttributeModifier(id, amount, op));
    }
  }

  private static void remove(ServerPlayer player, Holder<Attribute> attribute,
                             ResourceLocation id) {
    AttributeInstance instance = player.getAttribute(attribute);
    if (instance != null) {
      instance.removeModifier(id);
    }
  }

  /// Removes the Steel Body attribute modifiers.
  public static void clear(ServerPlayer player) {
    // Removes the same modifiers as onChannelEnd, without the sound or animation.
    remove(player, Attributes.MOVEMENT_SPEED, SLOW);
    remove(player, Attributes.KNOCKBACK_RESISTANCE, STEADY);
  }
}
