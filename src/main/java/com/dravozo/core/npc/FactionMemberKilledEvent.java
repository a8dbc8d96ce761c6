/*
 * Carries a faction fighter's death to event bus listeners. FactionFighter.die posts it on the
 * server once per death, and only when the death is not cancelled. The killer is the damage
 * source's entity and may be null.
 */
package com.dravozo.core.npc;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/**
 * Fired server-side once when a faction mob dies. {@code killer} is the damage source's
 * entity, if there is one.
 */
public class FactionMemberKilledEvent extends Event {
    private final FactionFighter victim;
    @Nullable
    private final Entity killer;
    private final DamageSource source;

    public FactionMemberKilledEvent(FactionFighter victim, @Nullable Entity killer, DamageSource source) {
        this.victim = victim;
        this.killer = killer;
        this.source = source;
    }

    public FactionFighter victim() {
        return victim;
    }

    @Nullable
    public Entity killer() {
        return killer;
    }

    public DamageSource source() {
        return source;
    }

    /**
     * Faction, rank and bounty are read from the victim each time they are asked for, not stored
     * when the event is built.
     */
    public Faction faction() {
        return victim.faction();
    }

    public int rank() {
        return victim.rank();
    }

    public int bounty() {
        return victim.bounty();
    }
}
