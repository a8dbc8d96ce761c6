package com.dravozo.core.fx;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.network.AnimationPayload;
import com.dravozo.core.network.ChargePayload;
import com.dravozo.core.network.DFNetwork;
import com.dravozo.core.network.FormStatePayload;
import com.dravozo.core.network.FxPayload;
import com.dravozo.registry.DFAttachments;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side emitter: visuals fan out from here to clients. */
public final class ServerFx {

    private ServerFx() {
    }

    public static void send(Entity anchor, ResourceLocation fx, Vec3 pos, Vec3 dir, float power, long seed, int extra) {
        // On a client level nothing is sent and no error is raised.
        if (anchor.level() instanceof ServerLevel) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(anchor,
                    new FxPayload(fx, anchor.getId(), pos, dir, power, seed, extra));
        }
    }

    /**
     * Broadcast to clients within {@code radius} of {@code pos}, with the given entity id
     * ({@code -1} for pure world effects). Used where no single entity anchors the event.
     */
    public static void sendNear(ServerLevel level, ResourceLocation fx, int entityId,
                                Vec3 pos, Vec3 dir, float power, long seed, int extra, double radius) {
        // A null excluded player means nobody within the radius is skipped.
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, radius,
                new FxPayload(fx, entityId, pos, dir, power, seed, extra));
    }

    /** Send to one player only. */
    public static void sendTo(ServerPlayer player, ResourceLocation fx, Entity subject, Vec3 pos, Vec3 dir, float power, long seed, int extra) {
        // The subject's id is sent, not the recipient's, so subject must be non-null.
        DFNetwork.sendTo(player, new FxPayload(fx, subject.getId(), pos, dir, power, seed, extra));
    }

    public static void simple(Entity anchor, ResourceLocation fx) {
        // Each call uses power 1, no direction, extra 0 and a fresh seed from the anchor's random.
        send(anchor, fx, anchor.position(), Vec3.ZERO, 1f, anchor.getRandom().nextLong(), 0);
    }

    /** Broadcast to clients within {@code radius} of {@code around}, with the effect placed at {@code pos}. */
    public static void sendAround(ServerLevel level, Vec3 around, double radius, ResourceLocation fx,
                                  int entityId, Vec3 pos, Vec3 dir, float power, long seed, int extra) {
        // Unlike sendNear, the audience is centred on around, which may differ from pos, where the
        // effect is drawn.
        PacketDistributor.sendToPlayersNear(level, null, around.x, around.y, around.z, radius,
                new FxPayload(fx, entityId, pos, dir, power, seed, extra));
    }

    /** Shorthand without carried motion. */
    public static void blockBurst(ServerLevel level, Vec3 pos, BlockState state, float intensity) {
        blockBurst(level, pos, state, intensity, Vec3.ZERO);
    }

    /**
     * Client-side block shattering at {@code pos}. The {@code extra} field carries the block state id
     * so the client can sample the right texture and colour.
     *
     * @param carried the thrown block's travel, sent as the direction; {@link Vec3#ZERO} for none
     */
    public static void blockBurst(ServerLevel level, Vec3 pos, BlockState state, float intensity, Vec3 carried) {
        // The radius is fixed at 64 blocks, the seed is 0 and the entity id is -1. Block.getId is
        // the numeric state id the client reads back from extra.
        sendNear(level, CoreFx.BLOCK_BURST, -1, pos, carried, intensity, 0L, Block.getId(state), 64.0);
    }

    /**
     * Screen-shake for players within {@code radius} blocks ({@link FxPayload#power()} is the amplitude,
     * {@link FxPayload#extra()} the radius).
     */
    public static void shake(ServerLevel level, Vec3 pos, float strength, int radius) {
        // The radius is passed twice: as the extra int the client reads and as the send radius.
        // Only players inside the shake radius receive it.
        sendNear(level, CoreFx.SHAKE, -1, pos, Vec3.ZERO, strength, 0L, radius, radius);
    }

    /**
     * Broadcast an animation to everyone tracking {@code player} (including themselves).
     *
     * <p>Fire-and-forget — to stop a take early use {@link #stopAnimation}.
     *
     * @param animation animation id
     */
    public static void animate(ServerPlayer player, ResourceLocation animation) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new AnimationPayload(player.getId(), animation, false));
    }

    /** Immediately stop whatever is animating {@code player}. */
    public static void stopAnimation(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new AnimationPayload(player.getId(), ResourceLocation.withDefaultNamespace("empty"), true));
    }

    /** Open the charge channel for {@code ability}. */
    public static void chargeStart(ServerPlayer player, Ability ability, float maxSeconds, long seed) {
        chargeStart(player, ability.id(), maxSeconds, seed);
    }

    /** Open the charge channel for {@code skill}. */
    public static void chargeStart(ServerPlayer player, ResourceLocation skill, float maxSeconds, long seed) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ChargePayload(player.getId(), skill, true, maxSeconds, seed, false));
    }

    /** Close the charge channel; {@code fired} marks a release rather than a cancel. */
    public static void chargeStop(ServerPlayer player, Ability ability, boolean fired) {
        chargeStop(player, ability.id(), fired);
    }

    /** Close the charge channel by skill; {@code fired} marks a release rather than a cancel. */
    public static void chargeStop(ServerPlayer player, ResourceLocation skill, boolean fired) {
        // A close sends 0 for maxSeconds and seed; only skill and fired describe it.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new ChargePayload(player.getId(), skill, false, 0f, 0L, fired));
    }

    /** Show {@code user}'s open charge of {@code ability} to one {@code tracker} only. */
    public static void chargeTo(ServerPlayer tracker, ServerPlayer user, Ability ability, float maxSeconds, long seed) {
        // The payload names user, not tracker, so only the tracker is shown user's charge.
        DFNetwork.sendTo(tracker, new ChargePayload(user.getId(), ability.id(), true, maxSeconds, seed, false));
    }

    /** Broadcast the player's fruit, transformation form and flags. */
    public static void formState(ServerPlayer player) {
        // A value of 0 adds no flags to the stored ones.
        formState(player, 0);
    }

    /** Same, with extra flags OR-ed into the payload's flags. */
    public static void formState(ServerPlayer player, int extraFlags) {
        // Flags are OR-ed, so extraFlags can add bits but never clears the stored ones.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, formPayload(player, extraFlags));
    }

    /** Same payload, one recipient — e.g. a tracker that starts watching {@code user}. */
    public static void formStateTo(ServerPlayer tracker, ServerPlayer user) {
        DFNetwork.sendTo(tracker, formPayload(user, 0));
    }

    /** Current attachment state in wire form. */
    private static FormStatePayload formPayload(ServerPlayer player, int extraFlags) {
        var data = DFAttachments.data(player);
        // A player without a fruit has a null fruitId, which is sent as an empty Optional.
        return new FormStatePayload(player.getId(), Optional.ofNullable(data.fruitId()),
                data.formName(), data.flags() | extraFlags);
    }
}
