package com.dravozo.core.fx;

import com.dravozo.core.network.FxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Payload of one bomb-explosion FX event: where it happened, which {@link ExplosionProfile} to
 * play at what {@code power}, and the {@code seed} for the effect's randomness.
 * The profile and the block state travel packed in the transport's
 * {@code extra} int, so a bomb explosion stays a single {@link CoreFx#EXPLOSION} network event.
 *
 * <p>{@link #send} broadcasts to clients within the profile's {@link ExplosionProfile#sendRadius};
 * {@link #of(FxPayload)} recovers the payload on the receiving side.
 */
public record BombExplosionPayload(Vec3 pos, Vec3 normal, ExplosionProfile profile, float power, long seed, int blockState) {

    /** Broadcast this explosion to nearby clients as a {@link CoreFx#EXPLOSION} event. */
    public void send(ServerLevel level, int entityId) {
        ServerFx.sendNear(level, CoreFx.EXPLOSION, entityId, pos, normal, power, seed, extra(), profile.sendRadius);
    }

    /** {@code extra} layout: 3 profile bits, then the block state (negative sent as 0) above. */
    public int extra() {
        // Example: MEDIUM (ordinal 1) with block state 5 packs to 1 | (5 << 3) = 41. Clamping to 0
        // keeps the sign bit clear, so the unsigned shift in of() gives the state back.
        return profile.ordinal() | (Math.max(0, blockState) << 3);
    }

    /** Recover the typed payload from a received {@link FxPayload}. */
    public static BombExplosionPayload of(FxPayload p) {
        // This must mirror extra(): the low 3 bits pick the profile and the rest is the block
        // state, so 41 decodes to MEDIUM and 5.
        return new BombExplosionPayload(p.pos(), p.dir(), ExplosionProfile.of(p.extra() & 0b111),
                p.power(), p.seed(), p.extra() >>> 3);
    }
}
