package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.fruits.suna_suna.SunaFx;
import com.dravozo.fruits.suna_suna.SunaSuna;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.phys.Vec3;

/**
 Base for every Suna Suna technique: id wiring, the sand arm, the sand
 damage type, and one placeholder particle so a technique is visible before
 its own behaviour exists. Real techniques override [#activate] / [#release].
 */
public class SandTechnique extends Ability {

    public SandTechnique(String path, CastType cast, AbilityStats stats) {
        // Every technique id is resolved through SunaSuna.id, so paths are plain names such as
        // "sables".
        super(SunaSuna.id(path), cast, stats);
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() {
        return SunaSuna.SAND_DAMAGE;
    }

    /**
     Turns the caster's arm to sand for the given number of ticks.
     */
    protected static void sandArm(ServerPlayer player, int ticks) {
        LogiaManager.partial(player, 4, ticks);
    }

    /**
     The shared placeholder body: sand arm, a puff at the hand.
     */
    protected void placeholder(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        sandArm(player, 10);
        // 0.8 along the look and 0.4 below the eyes; this is not the same point as
        // SablesPesadoAbility.hand.
        Vec3 hand = player.getEyePosition().add(ctx.look().scale(0.8)).subtract(0, 0.4, 0);
        ServerFx.send(player, SunaFx.SAND_BURST, hand, ctx.look(), 1.0f, ctx.seed(), 0);
    }

    @Override
    public void activate(AbilityContext ctx) {
        // Instant, charged, channelled and toggled casts all fall back to the same placeholder.
        placeholder(ctx);
    }

    @Override
    public void release(AbilityContext ctx) {
        placeholder(ctx);
    }

    @Override
    public void onChannelStart(AbilityContext ctx) {
        placeholder(ctx);
    }

    @Override
    public boolean channelTick(AbilityContext ctx, int ticks) {
        // The channel continues for ticks 0 to 19 and stops once ticks reach 20.
        return ticks < 20; // ~1 s
    }

    @Override
    public void onToggle(AbilityContext ctx, boolean active) {
        // Switching off shows nothing.
        if (active) placeholder(ctx);
    }
}
