package com.dravozo.core.physics;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A physics structure free of Sable API vocabulary: everything the reaction code needs,
 * expressed in world and local coordinates, including per-point velocity.
 *
 * <p>Sable keeps no owner of a structure, so eligibility of the casting player rests on
 * whether the player is aboard.
 */
public interface PhysicsStructure {

    /** Id of the structure. */
    UUID id();

    /**
     * This is the level the structure lives in; every world point or direction passed to or
     * returned by the methods below belongs to it. addVelocity does nothing unless overridden, so
     * callers cannot rely on it, while applyImpulse must always be implemented.
     */
    Level level();

    /** False once the structure no longer exists. */
    boolean isValid();

    /** Total structure mass. */
    double mass();

    /** Local (sub-level frame) point → world. */
    Vec3 toWorld(Vec3 local);

    /** World point → local (sub-level frame). */
    Vec3 toLocal(Vec3 world);

    /** Local direction → world direction (rotation only). */
    Vec3 dirToWorld(Vec3 local);

    /** World direction → local direction (rotation only). */
    Vec3 dirToLocal(Vec3 world);

    /** Total (linear + angular-lever) velocity of a WORLD point in blocks/s. */
    Vec3 velocityAt(Vec3 worldPoint);

    /** Local bounds, or null while unknown. */
    @Nullable AABB localBounds();

    /** World bounds. */
    AABB worldBounds();

    /** Center of mass in WORLD coordinates, or null while unknown. */
    @Nullable Vec3 centerOfMassWorld();

    /** Applies an impulse at a WORLD point. */
    void applyImpulse(Vec3 worldPoint, Vec3 impulse);

    /**
     * Adds linear and angular velocity to the structure. Ignored by default.
     */
    default void addVelocity(Vec3 linear, Vec3 angular) {}
}
