package com.dravozo.core.logia;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The per-ability half of the movement framework: how this element is ridden. One
 * implementation per mode.
 */
public interface LogiaMovementMode {

    ResourceLocation id();

    /**
     * Whether the cast is allowed at all.
     */
    default boolean canStart(ServerPlayer player) {
        // By default every cast may start; override this to gate on the player's state.
        return true;
    }

    /**
     * Runs once, when the cast starts.
     */
    default void start(ServerPlayer player, LogiaMovement.Session session) {}

    /**
     * One step of movement. Return false to end the cast.
     */
    boolean tick(ServerPlayer player, LogiaMovement.Session session);

    /**
     * Where the player reforms. Defaults to the player's current position.
     */
    default Vec3 reformTarget(ServerPlayer player, LogiaMovement.Session session) {
        return player.position();
    }

    /**
     * Whether the reform may be placed in fluid.
     */
    default boolean reformInFluid() {
        // By default a reform spot whose box touches any liquid is rejected.
        return false;
    }

    /** Called when the cast ends. */
    default void end(ServerPlayer player, LogiaMovement.Session session, boolean interrupted) {}

    /**
     * Extra resource drained per second while moving in this mode.
     */
    default float drainPerSecond() {
        // Zero means this mode adds no drain of its own while moving.
        return 0f;
    }

    /** Ceiling for a cast nothing ended, in ticks. */
    default int maxTicks() {
        // Counted in server ticks: 200 at 20 ticks per second gives the 10 seconds noted, so a
        // longer ceiling must be scaled the same way.
        return 200; // 10s
    }

    /** Whether this mode forces the elemental body. */
    default boolean forcesBody() {
        return false;
    }

    /** Whether the player stays elemental instead of reforming on their own. */
    default boolean staysElemental(ServerPlayer player, LogiaMovement.Session session) {
        return false;
    }
}
