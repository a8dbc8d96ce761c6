/*
 * Casts the sandstorm in one instant step: it plays the cast animation, fires the USED_SABLES
 * trigger, turns the arm to sand, and picks a ground point. It packs the extra stats into a
 * SandStorm.Power and builds the storm with the context's budget and seed. The client effect and a
 * screen shake go out at the same point, and the storm's own tick is scheduled one tick later.
 * From then on the storm is driven by its tick rather than by this class, and physics() marks the
 * motion as manual with tangential impact.
 */
package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.fruits.suna_suna.SandStorm;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaGround;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.SunaTriggers;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 Summons a wandering sandstorm on the aimed ground point, or just ahead of
 the caster's feet when nothing is in range. The storm then ticks on its own,
 drifting in the horizontal look direction.
 */
public class SablesAbility extends SandTechnique {

    public SablesAbility() {
        super("sables", CastType.INSTANT, AbilityStats.builder()
                .energy(70).cooldown(900).mastery(8)
                .damage(4.0).range(24.0).knockback(1.5).blockDamage(true)
                .extra("radius", 5.0, 2.0, 16.0, "Radius of the sandstorm.")
                .extra("lifeSeconds", 12.0, 2.0, 60.0, "How long the sandstorm rages.")
                .extra("speed", 0.12, 0.0, 1.0, "How fast the sandstorm wanders, blocks per tick.")
                .extra("pull", 0.3, 0.0, 3.0, "Pull towards the sandstorm.")
                .extra("pullRadius", 8.0, 2.0, 32.0, "How far out the sandstorm drags mobs towards its column.")
                .extra("lift", 0.16, 0.0, 2.0, "Upward lift inside the sandstorm.")
                .extra("hitInterval", 10.0, 1.0, 40.0, "Ticks between the blows of the sandstorm.")
                .extra("blocksPerSecond", 4.0, 0.0, 64.0, "Blocks the sandstorm rips out of the ground per second.")
                .extra("dehydrateSeconds", 3.0, 0.0, 60.0, "Seconds of Dehydrated each blow leaves (up to level III).")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.TANGENTIAL)
                .force(0.5).blockDamage(0.15)
                .manual().build();
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        ServerFx.animate(player, ctx.animation(SunaSuna.id("sables")));
        SunaTriggers.USED_SABLES.get().trigger(player);
        sandArm(player, 30);

        // Where: the aimed ground point, or a drop just ahead of the feet otherwise.
        Vec3 at = DesertGirasoleAbility.ground(player, ctx.range());
        Vec3 dir = ctx.horizontalLook();
        if (at == null) {
            // The fallback spot is six blocks along the horizontal look, so it is level with the
            // caster's feet before the surface lookup.
            Vec3 ahead = player.position().add(dir.scale(6.0));
            double y = SunaGround.surface(level, ahead.x, player.getY(), ahead.z, 3, 8);
            // A NaN surface means none was found, and then the storm sits at the caster's own
            // height instead.
            at = new Vec3(ahead.x, Double.isNaN(y) ? player.getY() : y, ahead.z);
        }

        // The heading is the look's angle in the XZ plane, in radians; a look of (0, 0, 1) gives
        // π/2.
        double heading = Math.atan2(dir.z, dir.x);
        // Seconds become ticks at 20 per second and are truncated, so the default 12 s gives 240
        // ticks.
        int life = (int) (ctx.extra("lifeSeconds") * 20);
        // The arguments are positional and must keep the constructor's order; hitInterval and
        // dehydrateSeconds are cut to whole numbers, so 3.9 seconds of Dehydrated becomes 3.
        SandStorm.Power power = new SandStorm.Power(
                ctx.extra("radius"), life,
                ctx.extra("speed"), ctx.extra("pull"), ctx.extra("lift"),
                ctx.damage(), (int) ctx.extra("hitInterval"), ctx.extra("blocksPerSecond"),
                (int) ctx.extra("dehydrateSeconds"), ctx.knockback(), ctx.blockDamageAllowed(),
                ctx.extra("pullRadius"));

        // One seed goes to both the storm and the client effect.
        long seed = ctx.seed();
        SandStorm storm = new SandStorm(level, player, at, heading, power, ctx.budget(), seed);
        // The effect's velocity is the look scaled by the drift speed, 0.12 blocks per tick by
        // default, and its lifetime in ticks matches the storm's.
        ServerFx.sendNear(level, SunaFx.SABLES, player.getId(), at,
                dir.scale(power.speed()), (float) power.radius(), seed, life, 160);
        ServerFx.shake(level, at, 0.35f, 48);

        // The first storm tick runs one tick after the cast, not during it.
        ServerScheduler.schedule(level, 1, storm::tick);
    }
}
