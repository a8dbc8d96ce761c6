package com.dravozo.fruits.suna_suna;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.logia.LogiaMovement;
import com.dravozo.core.logia.LogiaMovementMode;
import com.dravozo.registry.DFAttachments;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * Suna Suna's movement modes (see {@link LogiaMovement}): riding the sand.
 *
 * <p>The cloud mode grants flight through a transient
 * {@link AttributeModifier} on {@link NeoForgeMod#CREATIVE_FLIGHT}, which is
 * removed again when the mode ends.
 */
public final class SandTravel {

    /**
     * The same id is used to add and remove the modifier. Adding or updating under it never stacks
     * a second flight grant.
     */
    private static final ResourceLocation FLIGHT_ID = SunaSuna.id("sand_cloud_flight");

    /** Session-data key: the {@link AbilityContext} of the cast that started the mode. */
    public static final String CONTEXT = "context";

    /**
     * The sand cloud: grants flight and cancels fall damage while the sand cloud
     * toggle stays active. Drain and maximum duration come from the ability's
     * config. Ending the mode removes flight and stops the toggle.
     */
    public static final LogiaMovementMode CLOUD = new LogiaMovementMode() {
        @Override
        public ResourceLocation id() {
            return SunaSuna.id("sand_cloud");
        }

        @Override
        public void start(ServerPlayer player, LogiaMovement.Session session) {
            // If the player has no such attribute, the mode runs without granting flight.
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (flight != null) {
                flight.addOrUpdateTransientModifier(new AttributeModifier(
                        FLIGHT_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        @Override
        public boolean tick(ServerPlayer player, LogiaMovement.Session session) {
            // Reset every tick so no fall damage builds up while riding the cloud.
            player.fallDistance = 0.0F;
            // Once the toggle is off, the mode ends.
            return toggled(player, SunaAbilities.SAND_CLOUD);
        }

        @Override
        public void end(ServerPlayer player, LogiaMovement.Session session,
                        boolean interrupted) {
            // Remove the flight capability through the same transient modifier it
            // was granted through.
            AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (flight != null) {
                flight.removeModifier(FLIGHT_ID);
            }
            // A player who may no longer fly is taken out of vanilla flight.
            if (player.getAbilities().flying && !player.mayFly()) {
                player.getAbilities().flying = false;
                // Sends the changed abilities to the client.
                player.onUpdateAbilities();
            }
            ServerFx.sendNear(player.serverLevel(), SunaFx.CLOUD_END, player.getId(),
                    player.position(), Vec3.ZERO, 1.0f, 0L, 0, 64);
            // The toggle is spent in any case, interrupted or not.
            AbilityManager.stopToggle(player, SunaAbilities.SAND_CLOUD);
        }

        @Override
        public float drainPerSecond() {
            // The config value is narrowed to float.
            return (float) SunaAbilities.SAND_CLOUD.config().extra("drainPerSecond");
        }

        @Override
        public int maxTicks() {
            // Seconds to ticks: 30 seconds gives 600. Fractional ticks are truncated.
            return (int) (SunaAbilities.SAND_CLOUD.config().extra("maxSeconds") * 20L);
        }

        @Override
        public boolean forcesBody() {
            return true;
        }
    };

    /**
     * Start a movement mode for a cast's player and keep the context in the
     * session. If the mode cannot start, the ability's toggle is stopped. Returns
     * whether the mode actually started.
     */
    public static boolean begin(AbilityContext ctx, com.dravozo.core.ability.Ability ability,
                                LogiaMovementMode mode) {
        ServerPlayer player = ctx.player();
        // Stopping the toggle here keeps it from staying active without a running mode.
        if (!LogiaMovement.start(player, mode)) {
            AbilityManager.stopToggle(player, ability);
            return false;
        }
        // The context is stored only after the mode has started, so a session holding it always
        // belongs to a started mode.
        LogiaMovement.session(player).data.put(CONTEXT, ctx);
        return true;
    }

    /** Register this fruit's movement modes. */
    public static void register() {
        LogiaMovement.register(CLOUD);
    }

    /** Whether the ability's toggle is active in the player's attachment data. */
    private static boolean toggled(ServerPlayer player, Ability ability) {
        return DFAttachments.data(player).isToggleActive(ability.id());
    }

    private SandTravel() {
    }
}
