/*
 * Holds a player's Logia runtime state and serializes it in two ways: CODEC for saving and
 * writeSync/readSync for network sync. Logic elsewhere in the package changes it through the
 * package-private setters. CODEC stores the state name, limbs, partial ticks, counters and the
 * toggle, so reformTicks and every transient field come back at their defaults after a load. The
 * sync payload carries the state, limbs, counter mask, packed flags, ability power and movement
 * mode, and sameState compares exactly that set so a caller can tell when a resync is needed.
 */
package com.dravozo.core.logia;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;

/**
 * Logia-specific runtime state. The form, limbs, partial ticks, counter timers
 * and intangibility toggle are persisted; the rest is transient.
 */
public final class LogiaData {
    /**
     * Each missing field defaults to the value a new instance starts with, so absent data decodes
     * as the default state.
     */
    public static final Codec<LogiaData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("state", "solid").forGetter(d -> d.state.serializedName()),
            Codec.INT.optionalFieldOf("limbs", 0).forGetter(d -> d.limbs),
            Codec.INT.optionalFieldOf("partial_ticks", 0).forGetter(d -> d.partialTicks),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("counters", Map.of())
                    .forGetter(d -> d.counterTimers),
            Codec.BOOL.optionalFieldOf("intangible", true).forGetter(d -> d.intangible)
    ).apply(i, LogiaData::decode));

    private LogiaState state = LogiaState.SOLID;
    /** 6-bit limb mask. */
    private int limbs;
    /** Ticks remaining in the timed Partial trade state; 0 = none. Persisted. */
    private int partialTicks;
    /** Ticks remaining in the reform phase; 0 = not reforming. */
    private int reformTicks;
    /** Remaining duration per active counter (id → ticks). */
    private final Map<String, Integer> counterTimers = new HashMap<>();
    /** Intangibility toggle. */
    private boolean intangible = true;

    // Transient, never persisted.
    private int activeCounters;
    private boolean intangibilitySuppressed;
    private boolean abilitiesBlocked;
    private float abilityPower = 1.0f;
    private @Nullable ResourceLocation movementMode;

    private static LogiaData decode(String state, int limbs, int partialTicks,
                                    Map<String, Integer> counters, boolean intangible) {
        LogiaData d = new LogiaData();
        // An unrecognised state name keeps the SOLID default instead of failing the decode.
        for (LogiaState s : LogiaState.values()) {
            if (s.serializedName().equals(state)) {
                d.state = s;
            }
        }
        // Keeps only the low six bits: 65 (0b1000001) becomes 1.
        d.limbs = limbs & 0b111111;
        d.partialTicks = Math.max(0, partialTicks);
        // The entries are copied into this object's own map, which stays mutable.
        d.counterTimers.putAll(counters);
        d.intangible = intangible;
        return d;
    }

    public LogiaState state() {
        return state;
    }

    public int limbs() {
        return limbs;
    }

    public int partialTicks() {
        return partialTicks;
    }

    public int reformTicks() {
        return reformTicks;
    }

    /**
     * Returns the live map, so the caller's edits are what CODEC later saves.
     */
    public Map<String, Integer> counterTimers() {
        return counterTimers;
    }

    public boolean intangible() {
        return intangible;
    }

    public int activeCounters() {
        return activeCounters;
    }

    public boolean intangibilitySuppressed() {
        return intangibilitySuppressed;
    }

    public boolean abilitiesBlocked() {
        return abilitiesBlocked;
    }

    public float abilityPower() {
        return abilityPower;
    }

    public @Nullable ResourceLocation movementMode() {
        return movementMode;
    }

    /**
     * Compares persisted fields only; the transient fields never affect the result.
     */
    public boolean isDefault() {
        return state == LogiaState.SOLID && limbs == 0 && counterTimers.isEmpty() && intangible;
    }

    void setState(LogiaState state) {
        this.state = state;
    }

    void setLimbs(int limbs) {
        this.limbs = limbs & 0b111111;
    }

    void setPartialTicks(int ticks) {
        this.partialTicks = ticks;
    }

    void setReformTicks(int ticks) {
        this.reformTicks = ticks;
    }

    void setActiveCounters(int mask) {
        this.activeCounters = mask;
    }

    void setIntangibilitySuppressed(boolean on) {
        this.intangibilitySuppressed = on;
    }

    void setAbilitiesBlocked(boolean on) {
        this.abilitiesBlocked = on;
    }

    void setAbilityPower(float power) {
        this.abilityPower = power;
    }

    void setMovementMode(@Nullable ResourceLocation mode) {
        this.movementMode = mode;
    }

    void setIntangible(boolean on) {
        this.intangible = on;
    }

    /** Compact sync projection of the state. */
    public void writeSync(ByteBuf buf) {
        // Sent as an ordinal, so both ends must agree on LogiaState's constant order for
        // readSync's byId to map it back.
        ByteBufCodecs.VAR_INT.encode(buf, state.ordinal());
        ByteBufCodecs.VAR_INT.encode(buf, limbs);
        ByteBufCodecs.VAR_INT.encode(buf, activeCounters);
        ByteBufCodecs.VAR_INT.encode(buf, flags());
        ByteBufCodecs.FLOAT.encode(buf, abilityPower);
        // The +1 here and the -1 in readSync must stay paired.
        ByteBufCodecs.VAR_INT.encode(
                buf, LogiaMovement.index(movementMode) + 1);
    }

    public void readSync(ByteBuf buf) {
        // Reads must follow writeSync's field order exactly, since the buffer has no field tags.
        state = LogiaState.byId(ByteBufCodecs.VAR_INT.decode(buf));
        limbs = ByteBufCodecs.VAR_INT.decode(buf);
        activeCounters = ByteBufCodecs.VAR_INT.decode(buf);
        setFlags(ByteBufCodecs.VAR_INT.decode(buf));
        abilityPower = ByteBufCodecs.FLOAT.decode(buf);
        var mode = LogiaMovement.byIndex(
                ByteBufCodecs.VAR_INT.decode(buf) - 1);
        // An index with no registered mode clears the movement mode.
        movementMode = mode == null ? null : mode.id();
    }

    private int flags() {
        // Bit 1 is the suppression flag, bit 2 blocks abilities, and bit 4 is set when the toggle
        // is off, so a default instance packs to 0; suppressed with the toggle off gives 5.
        return (intangibilitySuppressed ? 1 : 0) | (abilitiesBlocked ? 2 : 0) | (intangible ? 0 : 4);
    }

    private void setFlags(int flags) {
        intangibilitySuppressed = (flags & 1) != 0;
        abilitiesBlocked = (flags & 2) != 0;
        // The inverted bit restores intangible as true when bit 4 is clear.
        intangible = (flags & 4) == 0;
    }

    /** Applies state received for a remote player. */
    public void applyRemote(LogiaState state, int limbs, int activeCounters, int modeIndex) {
        this.state = state;
        this.limbs = limbs & 0b111111;
        this.activeCounters = activeCounters;
        var mode = LogiaMovement.byIndex(modeIndex);
        this.movementMode = mode == null ? null : mode.id();
    }

    /**
     * Restores every field, transient ones included, to the values of a new instance.
     */
    public void reset() {
        state = LogiaState.SOLID;
        limbs = 0;
        partialTicks = 0;
        reformTicks = 0;
        counterTimers.clear();
        intangible = true;
        activeCounters = 0;
        intangibilitySuppressed = false;
        abilitiesBlocked = false;
        abilityPower = 1.0f;
        movementMode = null;
    }

    /** Whether two views are equivalent for sync dirty-detection. */
    public boolean sameState(LogiaData o) {
        // Covers exactly what writeSync sends, so changes to partialTicks, reformTicks or counter
        // timers alone never count as a difference.
        return state == o.state && limbs == o.limbs && activeCounters == o.activeCounters
                && flags() == o.flags() && abilityPower == o.abilityPower
                && Objects.equals(movementMode, o.movementMode);
    }
}
