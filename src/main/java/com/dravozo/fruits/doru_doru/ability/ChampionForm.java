package com.dravozo.fruits.doru_doru.ability;

import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormManager;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.EntityMass;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.DoruTags;
import com.dravozo.fruits.doru_doru.DoruTriggers;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;
import com.dravozo.registry.DFAttachments;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Champion Form — a suit of hardened wax.
 *
 * <p>The suit's plating is absorption health, filled when the form starts and drained by heat;
 * heat damage is also tripled. When the plating is gone the form reverts. Melee hits splash wax
 * damage onto entities around the target, and falls of three blocks or more stomp an area.
 */
public final class ChampionForm {

    /** Players currently wearing the suit, to spot when it goes on or off. */
    private static final Set<UUID> SUITED = new HashSet<>();

    /** Re-entrancy guard so splash and stomp damage don't trigger another splash. */
    private static boolean splashing;

    public static boolean in(Player player) {
        if (!player.hasData(DFAttachments.PLAYER_DATA)) return false;
        PlayerFruitData data = DFAttachments.data(player);
        return DoruDoru.ID.equals(data.fruitId()) && "champion".equals(data.formName());
    }

    /** Register the suit's mass. */
    public static void init() {
        // Suited players report a mass of 250, and every other entity gets NaN from this provider.
        EntityMass.register(e -> e instanceof Player p && in(p) ? 250.0 : Double.NaN);
    }

    public static void tick(ServerPlayer player) {
        boolean in = in(player);
        boolean was = SUITED.contains(player.getUUID());

        // On the tick the suit goes on, return before the depletion check. A championIntegrity of
        // 0.01 or less still reverts on the next tick.
        if (in && !was) {
            // Suit just put on — fill the plating and fire the trigger.
            SUITED.add(player.getUUID());
            player.setAbsorptionAmount((float) DoruDoru.setting("championIntegrity"));
            DoruTriggers.CHAMPION.get().trigger(player);
            return;
        }
        if (!in) {
            if (was) {
                SUITED.remove(player.getUUID());
                // This clears all absorption, including any from other sources.
                player.setAbsorptionAmount(0f);
            }
            return;
        }

        // Broke through to bare body (absorption emptied by heat or plain hits) -> integrity gone.
        if (player.getAbsorptionAmount() <= 0.01f) {
            player.displayClientMessage(Component.translatable("message.dravozo.doru_doru.suit_melted")
                .withStyle(ChatFormatting.GOLD), true);
            FormManager.revert(player, FormManager.Reason.DEPLETED);
            return;
        }

        ServerLevel level = player.serverLevel();

        // Heat drains the armor.
        if (player.tickCount % 10 == 0) {
            // Heat adds 1 if burning and 3 in lava, and is drained every 10 ticks. Burning in lava
            // with no ambient heat takes 4 × 1.5 = 6 plating every half second.
            float heat = WaxHeatService.heatAt(level, player.blockPosition()) + (player.isOnFire() ? 1f : 0f) + (player.isInLava() ? 3f : 0f);
            if (heat > 0.05f) {
                player.setAbsorptionAmount(Math.max(0f, player.getAbsorptionAmount() - heat * 1.5f));
                ServerFx.send(player, DoruFx.HEAT_WARNING, player.position(), Vec3.ZERO, 1f, 0L, 0);
            }
        }

        // Heavy footstep sound while walking.
        if (player.onGround() && player.getDeltaMovement().horizontalDistanceSqr() > 0.004 && player.tickCount % 9 == 0) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), DoruSounds.STEP.get(),
                SoundSource.PLAYERS, 0.7f, 0.8f + player.getRandom().nextFloat() * 0.2f);
        }
    }

    /**
     * Handles incoming damage for every living entity: heat damage to a suited player is tripled,
     * and a suited player's direct melee hit splashes wax onto entities around the target.
     */
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();

        // Heat is the armor's one weakness.
        if (target instanceof ServerPlayer sp && in(sp) && event.getSource().is(DoruTags.HEAT_DAMAGE)) {
            event.setAmount(event.getAmount() * 3f);
        }

        // A champion's melee hit cracks wax into everyone around the target.
        if (!splashing && event.getSource().getEntity() instanceof ServerPlayer sp && in(sp)
                && event.getSource().is(DamageTypes.PLAYER_ATTACK) && event.getSource().getDirectEntity() == sp) {
            ServerLevel level = sp.serverLevel();
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.55, 0);
            Vec3 kick = new Vec3(target.getX() - sp.getX(), 0, target.getZ() - sp.getZ());
            // If attacker and target share a column, use the flattened look direction instead.
            kick = kick.lengthSqr() < 1e-4 ? sp.getLookAngle().multiply(1, 0, 1) : kick.normalize();
            // This is 60% of the amount as it stands here, so a 10-damage punch splashes 6.
            float blast = event.getAmount() * 0.6f;

            // The flag is static, so it is shared by all players. The finally block clears it even
            // if a hurt call throws.
            splashing = true;
            try {
            for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(3.0, 1.5, 3.0),
                    e -> e != sp && e != target && e.isAlive() && Targeting.canHurt(sp, e))) {
                // The box is only a coarse search, and this trims the hits to a 3-block sphere
                // around the target.
                if (nearby.distanceTo(target) > 3f) continue;
                Targeting.hurt(sp, nearby, blast, DoruDoru.WAX_DAMAGE);
                Vec3 sway = new Vec3(nearby.getX() - sp.getX(), 0, nearby.getZ() - sp.getZ());
                Targeting.launch(nearby, (sway.lengthSqr() < 1e-4 ? kick : sway.normalize()).scale(0.7).add(0, 0.3, 0));
            }
            } finally {
                splashing = false;
            }

            // The target is launched after the loop, outside the guard.
            Targeting.launch(target, kick.scale(0.5).add(0, 0.2, 0));
            level.playSound(null, at.x, at.y, at.z, DoruSounds.PUNCH.get(), SoundSource.PLAYERS, 1f, 0.8f + sp.getRandom().nextFloat() * 0.2f);
            ServerFx.sendNear(level, DoruFx.CHAMPION_PUNCH, target.getId(), at, kick, 1f, sp.getRandom().nextLong(), 0, 64);
        }
    }

    /** Falls in the suit deal no damage; falls of three blocks or more stomp the area. */
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !in(sp)) return;
        float fall = event.getDistance();
        // The multiplier is zeroed before the three-block check, so every fall in the suit is
        // damage-free, not only stomps.
        event.setDamageMultiplier(0f);      // cancels fall damage entirely (multiplier, not amount)
        if (fall < 3) return;

        ServerLevel level = sp.serverLevel();
        // Fall 5 gives radius 3.5 and force 8. The radius caps at 6 from a fall of about 13.3, and
        // force caps at 16 from a fall of 15.
        double radius = Math.min(6.0, 2.0 + fall * 0.3);
        float force = Math.min(16f, 4f + fall * 0.8f);

        splashing = true;
        try {
            for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class,
                    sp.getBoundingBox().inflate(radius, 1.5, radius), e -> e != sp && e.isAlive() && Targeting.canHurt(sp, e))) {
                double d = near.distanceTo(sp);
                if (d > radius) continue;
                // Damage falls linearly from full force at the centre to half at the radius edge.
                Targeting.hurt(sp, near, force * (float) (1 - 0.5 * d / radius), DoruDoru.WAX_DAMAGE);
                Vec3 out = new Vec3(near.getX() - sp.getX(), 0, near.getZ() - sp.getZ());
                out = out.lengthSqr() < 1e-4 ? Vec3.ZERO : out.normalize();
                // The outward push is 1.1 at the centre and 0.3 at the edge, plus 0.45 upward.
                // Entities directly above or below get only the upward part.
                Targeting.launch(near, out.scale(0.3 + 0.8 * (1 - d / radius)).add(0, 0.45, 0));
            }
        } finally {
            splashing = false;
        }

        level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), DoruSounds.STOMP.get(), SoundSource.PLAYERS, 1.4f, 0.8f);
        ServerFx.send(sp, DoruFx.CHAMPION_STOMP, sp.position(), Vec3.ZERO, (float) radius, sp.getRandom().nextLong(), 0);
        ServerFx.animate(sp, DoruDoru.id("champion/stomp"));
    }

    /**
     * Absorption is left as it is here; only the tracking is dropped.
     */
    public static void forget(UUID player) {
        SUITED.remove(player);
    }

    private ChampionForm() {}
}
