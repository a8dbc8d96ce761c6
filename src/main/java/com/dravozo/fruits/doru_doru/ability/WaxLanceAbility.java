/*
 * Implements a charged wax-lance attack. Charge start dissolves any held wax tool, binds a lance
 * item in the player's color and plays the forming sound, effect and animation. Cancel dissolves
 * the lance again. On release, the held ticks choose between two paths: a throw removes the lance
 * and spawns a WaxLanceEntity, and a thrust hurts, knocks back and coats targets in a capsule in
 * front of the player, then removes the lance eight ticks later. dropLance is the cleanup path
 * shared by all three exits.
 */
package com.dravozo.fruits.doru_doru.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.entity.WaxLanceEntity;
import com.dravozo.fruits.doru_doru.item.WaxTools;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Charged wax lance. A short hold thrusts and pierces a line of enemies (more
 * of them at higher mastery), coating each one hit; a long hold throws the
 * lance, and thrown lances stuck in a wall stay there as wax pegs for a while.
 */
public class WaxLanceAbility extends Ability {

    public WaxLanceAbility() {
        // Every extra is registered with a default, a minimum and a maximum, and release reads
        // them through the context. With the defaults, a thrust runs through 2 to 5 enemies and a
        // thrown lance stays as a peg for 60 seconds.
        super(DoruDoru.id("wax_lance"), CastType.CHARGED,
                AbilityStats.builder().energy(12).cooldown(30).mastery(5)
                        .damage(9.0).range(6.0).knockback(1.4)
                        .extra("throwChargeTicks", 8.0, 1.0, 100.0,
                                "Hold at least this long (ticks) to throw instead of thrusting.")
                        .extra("chargeTicks", 20.0, 2.0, 200.0, "Ticks to a full wind-up.")
                        .extra("pierceAtMastery5", 2.0, 1.0, 32.0,
                                "Enemies one thrust runs through at mastery 5.")
                        .extra("pierceAtMastery10", 5.0, 1.0, 32.0,
                                "Enemies one thrust runs through at mastery 10.")
                        .extra("throwSpeed", 2.6, 0.5, 6.0, "Speed of the thrown lance (blocks per tick).")
                        .extra("pegLifetimeSeconds", 60.0, 1.0, 3600.0, "Seconds a lance stuck in a wall stays as a wax peg.")
                        .build());
    }

    @Override public boolean coatable() { return true; }
    /**
     * The configured double is truncated to whole ticks, so a chargeTicks of 20.0 gives 20.
     */
    @Override public int maxChargeTicks() { return (int) config().extra("chargeTicks"); }

    @Override
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        // The requirement check is passed unchanged to DoruDoru.heatBlock, the same gate
        // WaxToolsAbility uses.
        return DoruDoru.heatBlock(player);
    }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // Dissolve any held wax tool before forming the lance.
        ItemStack held = player.getMainHandItem();
        if (WaxTools.isWaxTool(held)) WaxTools.dissolve(player, held, player.getInventory().selected, false);
        // The lance takes the player's Doru color, the same value that release later passes to the
        // throw, hit and thrust effects.
        WaxTools.bind(player, new ItemStack(DoruItems.WAX_LANCE.get()), DoruAbilities.color(player));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.LANCE_FORM.get(), SoundSource.PLAYERS, 0.9f, 1.0f);
        ServerFx.send(player, DoruFx.LANCE_FORM, player.getEyePosition(), ctx.look(),
                1.0f, ctx.seed(), DoruAbilities.color(player));
        ServerFx.animate(player, ctx.animation(DoruDoru.id("lance_charge")));
    }

    @Override
    public void onChargeCancel(ServerPlayer player) {
        // Cancel only cleans up: the lance is dissolved wherever it sits in the inventory and the
        // charge animation stops.
        dropLance(player);
        ServerFx.stopAnimation(player);
    }

    @Override
    public void release(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        // Held ticks are rebuilt from the charge scale. With the default 20-tick wind-up, a charge
        // of 0.4 gives round(8.0) = 8, which meets the default throw threshold of 8.
        int held = java.lang.Math.round(ctx.charge() * maxChargeTicks());
        Vec3 look = ctx.look();
        // The lance origin sits 0.6 blocks ahead of the eyes along the look direction and 0.3
        // blocks lower; both the throw and the thrust start there.
        Vec3 hand = player.getEyePosition().add(look.scale(0.6)).add(0, -0.3, 0);
        int dye = DoruAbilities.color(player);

        if (held >= ctx.extra("throwChargeTicks")) {
            // The lance item is removed before the entity spawns, and the return below skips the
            // thrust path entirely.
            dropLance(player);
            // Power scales both throw speed and damage, starting at 0.75 and adding a quarter of
            // the charge. A charge of 0.4 gives 0.85, so the default damage 9.0 becomes 7.65 and
            // the speed factor 2.6 becomes 2.21.
            float power = 0.75f + 0.25f * ctx.charge();
            Vec3 velocity = ctx.aimFrom(hand).scale(ctx.extra("throwSpeed") * power);
            // Peg lifetime is converted from seconds to ticks at 20 per second, so the default 60
            // becomes 1200.
            WaxLanceEntity.shoot(player, hand, velocity, ctx.damage() * power,
                    ctx.knockback(), (int) (ctx.extra("pegLifetimeSeconds") * 20), dye);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    DoruSounds.LANCE_THROW.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
            ServerFx.send(player, DoruFx.LANCE_THROW, hand, velocity, power, ctx.seed(), dye);
            ServerFx.animate(player, ctx.animation(DoruDoru.id("lance_throw")));
            return;
        }

        // Thrust: pierce through every target in the line up to the mastery-based limit.
        double reach = ctx.range();
        Vec3 end = hand.add(ctx.aimFrom(hand).scale(reach));
        List<Entity> hits = Targeting.inCapsule(ctx.level(), player, hand, end, 0.75);
        // Sorting by squared distance from the lance origin makes the nearest targets use up the
        // pierce budget first.
        hits.sort(Comparator.comparingDouble(e -> e.distanceToSqr(hand)));
        // t maps mastery onto 0..1 between mastery 5 and 10 and is clamped, so the pierce count
        // moves between the two extras. With the defaults, mastery 7 gives t = 0.4 and pierce =
        // round(2 + 3 * 0.4) = 3, and mastery 5 or below stays at 2.
        double t = java.lang.Math.max(0.0, java.lang.Math.min(1.0, (ctx.mastery() - 5) / 5.0));
        int pierce = (int) java.lang.Math.round(ctx.extra("pierceAtMastery5")
                + (ctx.extra("pierceAtMastery10") - ctx.extra("pierceAtMastery5")) * t);
        int n = 0;
        for (Entity e : hits) {
            if (n >= pierce) break;
            // Targets that cannot be hurt are skipped without being counted, so they never use up
            // the pierce budget.
            if (!Targeting.canHurt(player, e)) continue;
            ctx.hurt(e, ctx.damage());
            // Knockback uses only the horizontal part of the look direction, rescaled to the
            // knockback stat, plus a fixed upward lift of 0.35.
            Targeting.launch(e, look.multiply(1,0,1).normalize().scale(ctx.knockback()).add(0, 0.35, 0));
            WaxCoating.add(e, 1, player);
            // Each hit effect gets the seed offset by its hit index, so consecutive hits get
            // different seeds.
            ServerFx.sendNear(ctx.level(), DoruFx.LANCE_HIT, e.getId(),
                    e.position().add(0, e.getBbHeight() * 0.6, 0), look, 1.0f,
                    ctx.seed() + n, dye, 64.0);
            n++;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.LANCE_THRUST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        // The thrust effect receives the hit count n as its strength argument.
        ServerFx.send(player, DoruFx.LANCE_THRUST, hand, end.subtract(hand), n, ctx.seed(), dye);
        ServerFx.animate(player, ctx.animation(DoruDoru.id("lance_thrust")));
        // After a thrust, the lance stays in hand for 8 more ticks before dropLance removes it.
        ServerScheduler.later(ctx.level(), 8, () -> dropLance(player));
    }

    /** Remove any wax lance the player still holds. */
    private static void dropLance(ServerPlayer player) {
        // Every inventory slot is scanned, not only the main hand, so a lance moved to another
        // slot is still dissolved.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(DoruItems.WAX_LANCE.get())) WaxTools.dissolve(player, s, i, false);
        }
    }
}
