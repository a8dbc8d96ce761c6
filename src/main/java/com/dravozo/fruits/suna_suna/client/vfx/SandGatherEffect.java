/*
 * Spawns sand particles around the caster's hand while a Sands ability charges, following the hand
 * as it moves. The hand point comes from hand(), which other Sands effects such as the grip's arm
 * and grain stream also use as their source. Each tick re-reads the hand, ramps a charge from 0 to
 * 1 over the duration, and scales particle counts and the whirl radius by it. The effect ends once
 * the caster is removed or 40 ticks after the duration runs out.
 */
package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.suna_suna.SunaParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class SandGatherEffect extends VfxEffect {
    private final Entity caster;
    private final int duration;
    private final RandomSource random = RandomSource.create();

    private double x;
    private double y;
    private double z;

    public SandGatherEffect(Entity caster, int duration) {
        this.caster = caster;
        // Clamped to at least 1 so the charge division in tick never divides by zero.
        this.duration = Math.max(1, duration);
        Vec3 hand = hand(caster, 1F);
        x = hand.x;
        y = hand.y;
        z = hand.z;
    }

    public boolean follows(Entity entity) {
        // Compares by reference, so only the exact caster instance matches.
        return caster == entity;
    }

    /** Hand position — the shared source point of Sands. In first person it sits
     *  further forward, right and lower so it shows on screen; seen from outside
     *  the hand sits just in front of the body. */
    public static Vec3 hand(Entity entity, float partialTick) {
        Vec3 look = entity.getViewVector(partialTick);
        // The look vector turned 90 degrees about the vertical and kept horizontal; looking
        // straight up or down leaves it near zero, so +X is used instead.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        right = right.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : right.normalize();
        if (ownFirstPerson(entity)) {
            return entity.getEyePosition(partialTick)
                    .add(look.scale(1.1D)).add(right.scale(0.5D)).add(0.0D, -0.5D, 0.0D);
        }
        return entity.getEyePosition(partialTick)
                .add(look.scale(0.55D)).add(right.scale(0.32D)).add(0.0D, -0.3D, 0.0D);
    }

    /** Whether the entity is the local player viewed in first person. */
    private static boolean ownFirstPerson(Entity entity) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return entity == mc.player && mc.options.getCameraType().isFirstPerson();
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // Example: with duration 20, the effect finishes at age 61.
        if (caster.isRemoved() || age > duration + 40) {
            finish();
            return;
        }
        Vec3 hand = hand(caster, 1F);
        x = hand.x;
        y = hand.y;
        z = hand.z;

        // Example: with duration 20 and age 10, charge is 0.5; past the duration it stays at 1.
        float charge = Mth.clamp(age / (float) duration, 0F, 1F);
        // in first person the hand is close to the eye — keep the particles sparse
        boolean firstPerson = ownFirstPerson(caster);
        float scale = firstPerson ? 0.4F : 1F;

        // No inbound grains in first person. Otherwise the count grows from 2 to 5 with the
        // charge, passed through Fx.count.
        int in = firstPerson ? 0 : Fx.count(2.0F + 3.0F * charge);
        for (int i = 0; i < in; i++) {
            double a = random.nextDouble() * Math.PI * 2.0D;
            // The elevation lies in [-π/2, π/2]. With the azimuth a, it places each grain on a
            // sphere shell of radius 1.2 to 2 around the hand.
            double b = (random.nextDouble() - 0.5D) * Math.PI;
            double d = 1.2D + random.nextDouble() * 0.8D;
            double ox = Math.cos(a) * Math.cos(b) * d;
            double oy = Math.sin(b) * d;
            double oz = Math.sin(a) * Math.cos(b) * d;
            // The velocity is 0.16 of the offset back toward the hand, plus a small lift, so the
            // grains converge on it.
            Fx.spawn(SunaParticles.GRAIN.get(), x + ox, y + oy, z + oz,
                    -ox * 0.16D, -oy * 0.16D + 0.05D, -oz * 0.16D);
        }

        // the whirl around the hand widens and thickens with the charge
        double r = 0.12D + 0.28D * charge;
        // Example: at full charge outside first person, this is Fx.count(7); in first person,
        // Fx.count(2.8).
        int whirl = Fx.count((2.0F + 5.0F * charge) * scale);
        for (int i = 0; i < whirl; i++) {
            // The angle steps 2.1 rad per index, spreading the particles around the circle, and
            // advances 0.8 rad per tick to rotate the ring. The velocity is tangent to the circle.
            double a = age * 0.8D + i * 2.1D;
            Fx.spawn(i % 3 == 0 && !firstPerson ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                    x + Math.cos(a) * r, y + Fx.spread(r * 0.5D), z + Math.sin(a) * r,
                    -Math.sin(a) * 0.08D, 0.03D, Math.cos(a) * 0.08D);
        }
    }

    @Override
    public double x() {
        return x;
    }

    @Override
    public double y() {
        return y;
    }

    @Override
    public double z() {
        return z;
    }
}
