/*
 * Turns bare-handed melee combat into haki XP for players who have haki unlocked. onFistHit and
 * onKill apply the same three gates (unlocked, bareFist, worthy), work out an amount and pass it
 * to grant. grant applies the daily soft cap before calling HakiManager.addXp. killXp is not a
 * pure calculation: each call that passes the gates records a timestamp in the killer's
 * recentKills history, and that history lowers later kills of the same entity type.
 */
package com.dravozo.core.haki;

import com.dravozo.core.logia.LogiaManager;

import java.util.ArrayDeque;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.Tags;

public final class HakiTraining {
   public static final String SPAWNER_TAG = "dravozo_spawner";

   /**
    * Bare-fisted only when the player is the direct entity of a player-attack source and the main
    * hand is empty, so projectiles and armed hits never qualify.
    */
   public static boolean bareFist(ServerPlayer player, DamageSource source) {
      return source.getDirectEntity() == player && source.is(DamageTypes.PLAYER_ATTACK) && player.getMainHandItem().isEmpty();
   }

   public static void onKill(ServerPlayer killer, LivingEntity victim, DamageSource source) {
      float xp = killXp(killer, victim, source, killer.level().getGameTime());
      if (xp > 0.0F) {
         grant(killer, xp);
      }
   }

   public static float killXp(ServerPlayer killer, LivingEntity victim, DamageSource source, long now) {
      if (!HakiManager.unlocked(killer) || !bareFist(killer, source) || !worthy(victim)) {
         return 0.0F;
      }
      float xp = victim.getMaxHealth() * HakiConfig.XP_PER_HEALTH.get().floatValue();
      if (victim instanceof Player other) {
         if (LogiaManager.isLogia(other)) {
            xp *= HakiConfig.XP_LOGIA_VICTIM.get().floatValue();
         }
         if (HakiManager.unlocked(other)) {
            xp *= HakiConfig.XP_HAKI_VICTIM.get().floatValue();
         }
      }
      if (victim.getType().is(Tags.EntityTypes.BOSSES)) {
         xp *= HakiConfig.XP_BOSS.get().floatValue();
      }
      if (HakiManager.mask(killer) != 0) {
         xp *= HakiConfig.XP_COATED_MULTIPLIER.get().floatValue();
      }
      PlayerHakiData data = HakiManager.data(killer);
      ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
      ArrayDeque<Long> recent = data.recentKills.computeIfAbsent(type, k -> new ArrayDeque<>());
      // The window setting is multiplied by 20 to compare with game-time ticks, and timestamps
      // older than the window are dropped from the front before counting.
      long window = HakiConfig.XP_SAME_TYPE_WINDOW.get().intValue() * 20L;
      while (!recent.isEmpty() && now - recent.peekFirst() > window) {
         recent.pollFirst();
      }
      // Repeated kills of the same entity type within the window yield less XP.
      xp *= (float)Math.pow(HakiConfig.XP_SAME_TYPE_FALLOFF.get().doubleValue(), recent.size());
      // Falloff example: with a falloff of 0.5 and two kills still in the window, the factor is
      // 0.5^2, a quarter of the XP. This kill is appended only after the count is taken.
      recent.addLast(now);
      // History is capped at 64 entries, so the falloff exponent never exceeds 64.
      if (recent.size() > 64) {
         recent.pollFirst();
      }
      return xp;
   }

   public static void onFistHit(ServerPlayer attacker, LivingEntity victim, DamageSource source) {
      if (!HakiManager.unlocked(attacker) || !bareFist(attacker, source) || !worthy(victim)) {
         return;
      }
      float xp = HakiConfig.XP_PER_FIST_HIT.get().floatValue();
      if (HakiManager.mask(attacker) != 0) {
         xp *= HakiConfig.XP_COATED_MULTIPLIER.get().floatValue();
      }
      grant(attacker, xp);
   }

   static boolean worthy(LivingEntity victim) {
      if (victim.getMaxHealth() < HakiConfig.XP_MIN_VICTIM_HEALTH.get().doubleValue()) {
         return false;
      }
      return HakiConfig.XP_FROM_SPAWNERS.get().booleanValue() || !victim.getPersistentData().getBoolean("dravozo_spawner");
   }

   public static void grant(ServerPlayer player, float xp) {
      PlayerHakiData data = HakiManager.data(player);
      // The day index is day time divided by 24000, so a new day starts the tally at zero. Example
      // with cap 100, today 90, xp 30 and an over-cap factor of 0.25: full is 10 and given is 10 +
      // 20 × 0.25 = 15. Once today passes the cap, cap minus today is negative and full clamps to
      // 0.
      long day = player.level().getDayTime() / 24000L;
      float today = data.xpDay() == day ? data.xpToday() : 0.0F;
      float cap = HakiConfig.XP_DAILY_SOFT_CAP.get().floatValue();
      // XP beyond the daily soft cap is scaled down.
      float full = Math.max(0.0F, Math.min(xp, cap - today));
      float given = full + (xp - full) * HakiConfig.XP_OVER_CAP.get().floatValue();
      // The tally grows by the raw xp, not by the reduced amount given.
      data.setXpToday(day, today + xp);
      HakiManager.addXp(player, given);
   }

   private HakiTraining() {
   }
}
