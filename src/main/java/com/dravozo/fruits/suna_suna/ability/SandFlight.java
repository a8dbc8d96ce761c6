/*
 * A sand projectile that AbilityProjectiles tracks, built only through track(). It keeps the
 * caster, seed, size and a kind code. When the projectile is shattered in flight, it sends one
 * crumble effect at its current position with the push direction, passing the kind in the effect's
 * integer argument.
 */
package com.dravozo.fruits.suna_suna.ability;

import com.dravozo.core.combat.AbilityProjectiles;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.fruits.suna_suna.SunaFx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 A tracked sand projectile. When it is broken in flight it sends one crumble
 effect at its position, tagged with the kind of sand body it was.
 */
final class SandFlight extends AbilityProjectiles.Flight {

    /**
     * The kind codes are plain ints, and they go out unchanged in the crumble effect.
     */
    static final int PESADO = 0;
    static final int LA_SPADA = 1;
    static final int BARJAN = 2;
    static final int SPADA = 3;

    private final ServerPlayer caster;
    private final long seed;
    private final float size;
    private final int kind;

    SandFlight(ServerPlayer caster, Vec3 at, double radius, long seed, float size, int kind) {
        super(caster, at, radius);
        this.caster = caster;
        this.seed = seed;
        this.size = size;
        this.kind = kind;
    }

    static SandFlight track(ServerLevel level, ServerPlayer caster, Vec3 at,
                            double radius, long seed, float size, int kind) {
        // track() builds the flight, registers it, and gives back whatever
        // AbilityProjectiles.track returns.
        return AbilityProjectiles.track(level, new SandFlight(caster, at, radius, seed, size, kind));
    }

    @Override
    protected void shatter(ServerLevel level, Entity by, Vec3 push) {
        // The crumble uses the flight's current position, so it appears where the body was last
        // moved to, not where it was launched.
        ServerFx.sendNear(level, SunaFx.CRUMBLE, caster.getId(),
                position(), push, size, seed, kind, 96.0);
    }
}
