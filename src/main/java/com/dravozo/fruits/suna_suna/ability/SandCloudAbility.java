/*
 * Toggles a sand-cloud flight. checkRequirements() refuses the cast with a message while another
 * movement session is running or LogiaManager reports the body as not ready. On switch-on,
 * SandTravel.begin takes over the flight with the CLOUD mode, and a sand burst goes out at the
 * caster only if that start succeeds. physics() turns off contact, reaction and block damage for
 * this ability.
 */
package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaMovement;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.suna_suna.SandTravel;
import com.dravozo.fruits.suna_suna.SunaFx;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 "Sand cloud": a toggled flight riding a cloud of sand, handled by
 [SandTravel].
 */
public class SandCloudAbility extends SandTechnique {

    public SandCloudAbility() {
        super("sand_cloud", CastType.TOGGLE, AbilityStats.builder()
                .energy(10).cooldown(40).mastery(2)
                .damage(0.0).range(0.0).knockback(0.0)
                .extra("speed", 0.6, 0.1, 2.0, "Flying speed of the cloud, blocks per tick (sprinting: half as fast again).")
                .extra("drainPerSecond", 4.0, 0.0, 100.0, "Energy per second while it flies.")
                .extra("maxSeconds", 30.0, 1.0, 600.0, "Longest flight in seconds.")
                .build());
    }

    @Override
    public PhysicsProfile physics() {
        // Manual motion, no contact and no reaction.
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.NONE)
                .reaction(PhysicsProfile.Reaction.NONE)
                .blockDamage(0.0)
                .manual().build();
    }

    @Override
    @Nullable
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        // Only when no other movement session runs and the body is ready.
        if (LogiaMovement.session(player) == null && LogiaManager.bodyReady(player)) return null;
        // A non-null message means the requirement failed, and it is the text given back for the
        // refusal.
        return Component.translatable("message.dravozo.suna_suna.body_busy");
    }

    @Override
    public void onToggle(AbilityContext ctx, boolean active) {
        // This method handles only the switch-on; switching off does nothing here.
        if (!active) return;
        // If SandTravel refuses to start the flight, no burst is sent.
        if (!SandTravel.begin(ctx, this, SandTravel.CLOUD)) return;
        // A burst where he lifts off.
        ServerFx.sendNear(ctx.level(), SunaFx.CLOUD, ctx.player().getId(),
                ctx.player().position().add(0, 0.9, 0), Vec3.ZERO,
                (float) ctx.extra("speed"), ctx.seed(), 0, 64);
    }
}
