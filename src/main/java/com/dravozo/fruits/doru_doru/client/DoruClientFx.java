package com.dravozo.fruits.doru_doru.client;

import com.dravozo.client.fx.ClientFxRegistry;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.core.network.FxPayload;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.client.vfx.DoruLook;
import com.dravozo.fruits.doru_doru.client.vfx.ServiceClient;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

/**
 * Client FX renderers for Doru. Each effect uses the custom VFX particles,
 * or vanilla item particles of the wax lump and white smoke when the legacy
 * look is selected.
 */
public final class DoruClientFx {
    private DoruClientFx() {
    }

    static void register() {
        // Small particle flourishes around the caster.
        ClientFxRegistry.register(DoruFx.ABSORB, DoruClientFx::absorb);
        ClientFxRegistry.register(DoruFx.HEAT_WARNING, DoruClientFx::heatWarning);
        // toolForm: wax gathering onto the held tool.
        ClientFxRegistry.register(DoruFx.TOOL_FORM, DoruClientFx::toolForm);

        // The wall rises at the position it was raised on, not at the player.
        ClientFxRegistry.register(DoruFx.WALL_RISE, DoruClientFx::wallRise);

        // The lance effects start at the caster's hand when the caster is a player.
        ClientFxRegistry.register(DoruFx.LANCE_FORM, DoruClientFx::lanceForm);
        ClientFxRegistry.register(DoruFx.LANCE_THRUST, DoruClientFx::lanceThrust);
        ClientFxRegistry.register(DoruFx.LANCE_THROW, DoruClientFx::lanceThrow);
        // impact: splat at the point of contact.
        ClientFxRegistry.register(DoruFx.LANCE_HIT, DoruClientFx::splat);
        // embed: the same splat as a hit.
        ClientFxRegistry.register(DoruFx.LANCE_EMBED, DoruClientFx::splat);

        // encase: rings of wax closing around the entity.
        ClientFxRegistry.register(DoruFx.ENCASE, DoruClientFx::encase);
        // breakFree: the shell cracks open and flakes fly off.
        ClientFxRegistry.register(DoruFx.BREAK_FREE, DoruClientFx::breakFree);
        // meltOff: wax dripping off the body.
        ClientFxRegistry.register(DoruFx.MELT_OFF, DoruClientFx::meltOff);
        // struggle: the held entity fighting against the shell.
        ClientFxRegistry.register(DoruFx.STRUGGLE, DoruClientFx::struggle);

        // Automated service pulses and their end are drawn by ServiceClient.
        ClientFxRegistry.register(DoruFx.SERVICE, (level, e, p) -> ServiceClient.pulse(level, p));
        ClientFxRegistry.register(DoruFx.SERVICE_END, (level, e, p) -> ServiceClient.end(level, p));

        // Champion: rings of wax and steam. The melt also runs the melt-off drip.
        ClientFxRegistry.register(DoruFx.CHAMPION_RISE, DoruClientFx::championRise);
        ClientFxRegistry.register(DoruFx.CHAMPION_MELT, DoruClientFx::championMelt);
        ClientFxRegistry.register(DoruFx.CHAMPION_PUNCH, DoruClientFx::championPunch);
        ClientFxRegistry.register(DoruFx.CHAMPION_STOMP, DoruClientFx::championStomp);
    }

    /**
     * A uniform offset in [-a, a), since nextDouble is in [0, 1).
     */
    private static double jit(RandomSource r, double a) {
        return (r.nextDouble() * 2 - 1) * a;
    }

    /** Item particle of the wax lump, used by the legacy look. */
    private static ItemParticleOption lump() {
        return new ItemParticleOption(ParticleTypes.ITEM, new ItemStack((ItemLike) DoruItems.WAX_LUMP.get()));
    }

    /** The player's hand position, or the fallback for anything that is not a player. */
    private static Vec3 hand(@Nullable Entity e, Vec3 fallback) {
        return e instanceof Player p
                ? DoruLook.hand(p, 1f, true, VfxWorld.firstPersonCaster(p.getId()))
                : fallback;
    }

    /** Wax drops at a point, shared by most effects. */
    private static void beads(ClientLevel level, Vec3 at, float n, double spread, double up, int tint) {
        RandomSource r = level.random;
        if (VfxSettings.legacy()) {
            ItemParticleOption wax = lump();
            // The legacy look spawns half the requested count, and at least one. n = 2.5 gives 1
            // and n = 7 gives 3.
            for (int i = 0; i < Math.max(1, (int) (n / 2)); i++) {
                level.addParticle(wax, at.x, at.y, at.z,
                        jit(r, spread), up * r.nextDouble(), jit(r, spread));
            }
            return;
        }
        float light = VfxWorld.light(level, at.x, at.y, at.z);
        // The modern look takes its count from VfxSettings.count, not from n directly.
        for (int i = 0; i < VfxSettings.count(n); i++) {
            VfxParticles.emit(DoruLook.BEAD, at.x, at.y, at.z,
                            jit(r, spread), up * (0.4 + 0.6 * r.nextDouble()), jit(r, spread))
                    .tint(VfxWorld.shade(tint, light))
                    .size(0.7f + r.nextFloat() * 0.7f);
        }
    }

    /**
     * A liquid splat at a point, plus a puddle on the ground below it when the
     * ground is close enough.
     */
    private static void splash(ClientLevel level, Vec3 at, float size, int tint) {
        RandomSource r = level.random;
        if (VfxSettings.legacy()) {
            // The legacy look draws one smoke puff and no puddle or glint.
            level.addParticle(ParticleTypes.WHITE_SMOKE, at.x, at.y, at.z, 0, 0.02, 0);
            return;
        }
        float light = VfxWorld.light(level, at.x, at.y, at.z);
        VfxParticles.emit(DoruLook.SPLASH, at.x, at.y, at.z, 0, 0, 0)
                .tint(VfxWorld.shade(tint, light))
                .size(size).rotation(r.nextFloat() * (float) Math.PI * 2f);
        // A glint just above the splat.
        VfxParticles.emit(DoruLook.GLINT, at.x, at.y + 0.1, at.z, 0, 0.01, 0)
                .size(size).rotation(r.nextFloat() * (float) Math.PI * 2f);
        // A wax puddle on the ground itself, lit by the surface.
        double ground = VfxWorld.ground(level, at.x, at.y, at.z, 3);
        // A NaN ground is treated as no ground found. The puddle is drawn only when the ground is
        // less than 2.5 below the splat.
        if (!Double.isNaN(ground) && at.y - ground < 2.5) {
            VfxParticles.emit(DoruLook.PUDDLE, at.x + jit(r, 0.2), ground + 0.02, at.z + jit(r, 0.2), 0, 0, 0)
                    .tint(VfxWorld.shade(tint, VfxWorld.surfaceLight(level, at.x, ground, at.z)))
                    .size(size * 0.9f).rotation(r.nextFloat() * (float) Math.PI * 2f);
        }
    }

    /** Steam off hot wax: a cooling body, or an object after impact. */
    private static void steam(ClientLevel level, Vec3 at, float n, double spread) {
        RandomSource r = level.random;
        // The legacy look always gives two smoke puffs, whatever n is.
        for (int i = 0; i < (VfxSettings.legacy() ? 2 : VfxSettings.count(n)); i++) {
            double x = at.x + jit(r, spread);
            // Steam is only offset upward, never below the given point.
            double y = at.y + r.nextDouble() * spread;
            double z = at.z + jit(r, spread);
            if (VfxSettings.legacy()) {
                level.addParticle(ParticleTypes.WHITE_SMOKE, x, y, z, 0, 0.03, 0);
            } else {
                VfxParticles.emit(DoruLook.STEAM_PUFF, x, y, z, 0, 0.02, 0)
                        .tint(0xF2F0EC).alpha(0.35f);
            }
        }
    }

    /**
     * Uses vanilla wax-lump particles in both looks.
     */
    private static void absorb(ClientLevel level, @Nullable Entity e, FxPayload p) {
        Vec3 at = p.pos();
        ItemParticleOption wax = lump();
        for (int i = 0; i < 8; i++) {
            level.addParticle(wax,
                    at.x + jit(level.random, 0.25), at.y + jit(level.random, 0.2), at.z + jit(level.random, 0.25),
                    0, 0.03, 0);
        }
    }

    /**
     * Uses vanilla particles in both looks, like absorb.
     */
    private static void heatWarning(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // Effects bound to an entity draw nothing when that entity is not on this client.
        if (e == null) return;
        // Wax dripping down and the body steaming.
        ItemParticleOption wax = lump();
        for (int i = 0; i < 10; i++) {
            level.addParticle(wax,
                    e.getX() + jit(level.random, 0.35), e.getY() + 0.4 + level.random.nextDouble() * 1.3,
                    e.getZ() + jit(level.random, 0.35), 0, -0.04, 0);
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    e.getX() + jit(level.random, 0.4), e.getY() + level.random.nextDouble() * 1.8,
                    e.getZ() + jit(level.random, 0.4), 0, 0.03, 0);
        }
    }

    private static void toolForm(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // Drops funnel in from around the hand onto the tool.
        Vec3 at = hand(e, p.pos().add(p.dir().scale(0.6)));
        // A caster in first person gets fewer beads, a smaller glint and less steam than others
        // watching.
        boolean fp = e != null && VfxWorld.firstPersonCaster(e.getId());
        RandomSource r = level.random;
        if (!VfxSettings.legacy()) {
            for (int i = 0; i < VfxSettings.count(fp ? 5 : 9); i++) {
                Vec3 from = at.add(jit(r, 0.35), jit(r, 0.3), jit(r, 0.35));
                Vec3 v = at.subtract(from).scale(0.18);
                VfxParticles.emit(DoruLook.BEAD, from.x, from.y, from.z, v.x, v.y + 0.04, v.z)
                        .tint(0xFFFDF8).size(0.6f).life(0.6f);
            }
            VfxParticles.emit(DoruLook.GLINT, at.x, at.y, at.z, 0, 0, 0).size(fp ? 0.6f : 1f);
        } else {
            beads(level, at, 6, 0.05, 0.05, 0xFFFDF8);
        }
        steam(level, at, fp ? 1f : 2f, 0.15);
    }

    /**
     * The wall comes up at the footprint it was raised on. A wall rises
     * perpendicular to where its caster faces; a dome is a ring of risers.
     */
    private static void wallRise(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // Seeded from the payload rather than level.random, so the jitter and sizes picked here
        // come out the same for a given seed. The splash, bead and steam helpers still draw from
        // level.random.
        RandomSource r = RandomSource.create(p.seed());
        Vec3 base = p.pos().add(0, 0.1, 0);
        boolean dome = p.extra() == 1;
        // A dome always has 14 risers. A wall has one per unit of power, rounded up, with at least
        // 3, so power 4.2 gives 5.
        int n = dome ? 14 : Math.max(3, Mth.ceil(p.power()));
        Vec3 f = new Vec3(p.dir().x, 0, p.dir().z);
        // Only the horizontal part of the aim counts. A vertical or zero aim falls back to +Z
        // instead of normalizing a near-zero vector.
        f = f.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : f.normalize();
        // The facing turned 90 degrees in the horizontal plane, so the wall runs across the
        // caster's view.
        Vec3 side = new Vec3(-f.z, 0, f.x);

        for (int i = 0; i < n; i++) {
            Vec3 at;
            if (dome) {
                double a = i * 2 * (float) Math.PI / n;
                // For a dome, power is the ring radius, not a count.
                at = base.add(Math.cos(a) * p.power(), 0, Math.sin(a) * p.power());
            } else {
                // Centres the risers on the base along the side axis. For n = 4 the offsets are
                // -1.5, -0.5, 0.5 and 1.5.
                at = base.add(side.scale((i + 0.5) - n / 2.0));
            }
            // Wax spreading at the foot, risers throwing wax upward.
            splash(level, at.add(jit(r, 0.2), 0, jit(r, 0.2)), 0.9f + r.nextFloat() * 0.4f, 0xFFFDF8);
            beads(level, at.add(0, 0.3, 0), 2.5f, 0.06, 0.28, 0xFFFDF8);
            // Steam rises on every other riser only.
            if (i % 2 == 0) steam(level, at.add(0, 0.6, 0), 1.5f, 0.5);
        }
    }

    private static void lanceForm(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // The lance forms in the hand: beads along its length from the hand outward.
        Vec3 at = hand(e, p.pos());
        Vec3 look = p.dir().normalize();
        RandomSource r = level.random;
        if (VfxSettings.legacy()) {
            beads(level, at, 4, 0.03, 0.03, 0xFFFDF8);
            return;
        }
        // The tint comes from the payload's extra value, as in the other lance effects.
        int tint = DoruLook.tint(p.extra());
        for (int i = 0; i < VfxSettings.count(10); i++) {
            // Beads are spread over the first 1.5 blocks from the hand.
            double t = r.nextDouble() * 1.5;
            Vec3 q = at.add(look.scale(t)).add(jit(r, 0.05), jit(r, 0.05), jit(r, 0.05));
            VfxParticles.emit(DoruLook.BEAD, q.x, q.y, q.z, look.x * 0.05, look.y * 0.05 + 0.02, look.z * 0.05)
                    .tint(tint).size(0.5f).life(0.5f);
        }
        VfxParticles.emit(DoruLook.GLINT, at.x, at.y, at.z, 0, 0, 0).size(0.8f);
    }

    private static void lanceThrust(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // The stream leaves the hand and goes to the impact: a column along
        // the aim, not a burst at the far end.
        int tint = DoruLook.tint(p.extra());
        Vec3 from = hand(e, p.pos());
        Vec3 d = p.dir();
        double len = d.length();
        // A zero-length aim gives a zero direction instead of dividing by zero. All beads then sit
        // at the hand.
        Vec3 dir = len < 1e-4 ? Vec3.ZERO : d.scale(1.0 / len);
        RandomSource r = level.random;
        if (!VfxSettings.legacy()) {
            for (int i = 0; i < VfxSettings.count(12); i++) {
                // Beads lie between 0.3 and len along the aim, so the first 0.3 by the hand stays
                // clear. With len 5, t falls in [0.3, 5).
                double t = 0.3 + r.nextDouble() * (len - 0.3);
                Vec3 q = from.add(dir.scale(t));
                VfxParticles.emit(DoruLook.BEAD, q.x, q.y, q.z,
                                dir.x * 0.12 + jit(r, 0.04), dir.y * 0.12 + 0.05, dir.z * 0.12 + jit(r, 0.04))
                        .tint(tint).size(0.6f + r.nextFloat() * 0.5f);
            }
            // A glow at the tip of the thrust.
            Vec3 tip = from.add(d);
            VfxParticles.emit(DoruLook.FRONT_GLOW, tip.x, tip.y, tip.z, 0, 0, 0)
                    .tint(0xFFD9A8).alpha(0.4f);
        }
        // Runs in both looks. The legacy look gets only this burst at the tip.
        beads(level, from.add(d), 4, 0.08, 0.15, tint);
    }

    private static void lanceThrow(ClientLevel level, @Nullable Entity e, FxPayload p) {
        int tint = DoruLook.tint(p.extra());
        Vec3 at = hand(e, p.pos());
        // Scales the raw direction, so the spray speed grows with the payload direction's length.
        Vec3 v = p.dir().scale(0.15);
        RandomSource r = level.random;
        if (VfxSettings.legacy()) {
            beads(level, at, 4, 0.05, 0.05, tint);
            return;
        }
        // A small spray of wax leaving the hand along the throw.
        for (int i = 0; i < VfxSettings.count(8); i++) {
            VfxParticles.emit(DoruLook.BEAD, at.x, at.y, at.z,
                            v.x + jit(r, 0.05), v.y + 0.03, v.z + jit(r, 0.05))
                    .tint(tint).size(0.6f);
        }
    }

    /**
     * An impact: a splash at the hit point, beads thrown back against the
     * travel direction, and steam.
     */
    private static void splat(ClientLevel level, @Nullable Entity e, FxPayload p) {
        int tint = DoruLook.tint(p.extra());
        Vec3 at = p.pos();
        // A point 0.12 back along the travel direction. It is doubled below, so the beads start
        // 0.24 short of the hit point. A zero direction means no offset.
        Vec3 back = p.dir().lengthSqr() < 1e-6 ? Vec3.ZERO : p.dir().normalize().scale(-0.12);
        splash(level, at, 1.2f, tint);
        beads(level, at.add(back.scale(2)), 7, 0.12, 0.22, tint);
        steam(level, at, 2f, 0.3);
    }

    private static void encase(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (e == null) return;
        RandomSource r = level.random;
        double w = e.getBbWidth() * 0.6;
        double h = e.getBbHeight();
        // One ring per half block of height, and never fewer than 2. A 1.8-tall entity gets 4
        // rings, centred at 0.225, 0.675, 1.125 and 1.575 above its feet.
        int rings = Math.max(2, Mth.ceil(h / 0.5));
        for (int ring = 0; ring < rings; ring++) {
            double y = e.getY() + (ring + 0.5) * h / rings;
            for (int k = 0; k < 4; k++) {
                // Four points per ring, 90 degrees apart. Each ring turns 0.7 rad further, plus up
                // to 0.4 rad of jitter, so the points spiral up the body.
                double a = k * (float) Math.PI / 2 + ring * 0.7 + r.nextDouble() * 0.4;
                Vec3 at = new Vec3(e.getX() + Math.cos(a) * w, y, e.getZ() + Math.sin(a) * w);
                if (VfxSettings.legacy()) {
                    level.addParticle(lump(), at.x, at.y, at.z, 0, 0, 0);
                } else {
                    VfxParticles.emit(DoruLook.SPLASH, at.x, at.y, at.z, 0, 0, 0)
                            .tint(VfxWorld.shade(0xFFFDF8, VfxWorld.light(level, at.x, at.y, at.z)))
                            .size(0.8f).life(1.4f).rotation(r.nextFloat() * (float) Math.PI * 2f);
                }
            }
        }
        if (!VfxSettings.legacy()) {
            VfxParticles.emit(DoruLook.GLINT, e.getX(), e.getY() + h * 0.7, e.getZ(), 0, 0, 0).size(1.6f);
        }
        // Steam off the closing shell.
        steam(level, e.position().add(0, h * 0.5, 0), 4f, w + 0.2);
    }

    private static void breakFree(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (e == null) return;
        RandomSource r = level.random;
        double h = e.getBbHeight();
        Vec3 mid = e.position().add(0, h * 0.5, 0);
        if (!VfxSettings.legacy()) {
            // Cracks on the shell, then flakes flying off it.
            for (int i = 0; i < VfxSettings.count(5); i++) {
                VfxParticles.emit(DoruLook.CRACK,
                                mid.x + jit(r, 0.3), mid.y + jit(r, h * 0.4), mid.z + jit(r, 0.3),
                                0, 0, 0)
                        .tint(0xFFFDF8).rotation(r.nextFloat() * (float) Math.PI * 2f);
            }
            for (int i = 0; i < VfxSettings.count(14); i++) {
                // Each flake picks one of the flake sprites at random.
                VfxParticles.emit(DoruLook.FLAKES[r.nextInt(DoruLook.FLAKES.length)],
                                mid.x, mid.y + jit(r, h * 0.4), mid.z,
                                jit(r, 0.2), 0.05 + r.nextDouble() * 0.15, jit(r, 0.2))
                        .tint(0xFFFDF8).life(0.4f).size(1.6f);
            }
        }
        beads(level, mid, 10, 0.18, 0.25, 0xFFFDF8);
    }

    private static void meltOff(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (e == null) return;
        RandomSource r = level.random;
        double h = e.getBbHeight();
        for (int i = 0; i < 6; i++) {
            Vec3 at = e.position().add(jit(r, e.getBbWidth() * 0.5), r.nextDouble() * h,
                    jit(r, e.getBbWidth() * 0.5));
            // A negative up makes the beads fall, so the wax drips off.
            beads(level, at, 1.5f, 0.02, -0.02, 0xFFFDF8);
        }
        steam(level, e.position().add(0, h * 0.4, 0), 6f, 0.5);
    }

    private static void struggle(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (e == null) return;
        // A small outward spit of wax from the shell.
        Vec3 at = e.position().add(0, e.getBbHeight() * (0.4 + level.random.nextDouble() * 0.4), 0);
        beads(level, at, 3, 0.12, 0.15, 0xFFFDF8);
        if (!VfxSettings.legacy() && !VfxWorld.firstPersonCaster(e.getId())) {
            // A hairline crack on the shell, hidden from the entity's own first-person view.
            VfxParticles.emit(DoruLook.CRACK, at.x, at.y, at.z, 0, 0, 0)
                    .tint(0xFFFDF8).size(0.5f).rotation(level.random.nextFloat() * (float) Math.PI * 2f);
        }
    }

    /** A ring of splashes and beads around {@code at}. */
    private static void ring(ClientLevel level, Vec3 at, double radius, int n, float size, double up) {
        RandomSource r = level.random;
        for (int i = 0; i < n; i++) {
            // Each splash is pushed up to half an angular step forward, so the ring is not
            // perfectly even.
            double a = (i + r.nextDouble() * 0.5) * 2 * (float) Math.PI / n;
            // Lifted 0.05 so the splash sits just above the surface.
            Vec3 q = at.add(Math.cos(a) * radius, 0.05, Math.sin(a) * radius);
            splash(level, q, size * (0.8f + r.nextFloat() * 0.4f), 0xFFFDF8);
            beads(level, q.add(0, 0.2, 0), 2.0f, 0.05, up, 0xFFFDF8);
        }
    }

    private static void championRise(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (e == null) return;
        Vec3 at = e.position();
        // Two rings of wax, a burst of beads upward, steam and a glint overhead.
        ring(level, at, 1.2, 8, 1.3f, 0.25);
        ring(level, at, 2.2, 12, 1.0f, 0.18);
        // Many beads thrown steeply up from waist height.
        beads(level, at.add(0, 0.5, 0), 16f, 0.12, 0.45, 0xFFFDF8);  // the mass exploding up
        steam(level, at.add(0, 1.2, 0), 10f, 1.2);
        if (!VfxSettings.legacy()) {
            VfxParticles.emit(DoruLook.GLINT, at.x, at.y + 2.2, at.z, 0, 0.02, 0).size(2.5f);
        }
    }

    private static void championMelt(ClientLevel level, @Nullable Entity e, FxPayload p) {
        if (e == null) return;
        Vec3 at = e.position();
        // Steam and a wide slump of wax rings, then the standard melt-off drip.
        ring(level, at, 1.0, 8, 1.4f, 0.08);
        ring(level, at, 2.0, 12, 1.2f, 0.05);
        steam(level, at.add(0, 0.8, 0), 12f, 1.4);
        // Reuses the plain melt-off drip. The null check above also covers it.
        meltOff(level, e, p);
    }

    private static void championPunch(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // A splash at the point of impact with beads thrown along the punch.
        Vec3 at = p.pos();
        splash(level, at, 1.8f, 0xFFFDF8);
        // A zero direction places the beads at the impact point itself.
        Vec3 d = p.dir().lengthSqr() < 1e-6 ? Vec3.ZERO : p.dir().normalize();
        beads(level, at.add(d.scale(0.4)), 9f, 0.16, 0.25, 0xFFFDF8);
        if (!VfxSettings.legacy()) {
            VfxParticles.emit(DoruLook.FRONT_GLOW, at.x, at.y, at.z, 0, 0, 0)
                    .tint(0xFFD9A8).alpha(0.35f).size(1.6f);
        }
    }

    private static void championStomp(ClientLevel level, @Nullable Entity e, FxPayload p) {
        // Ground slam: rings of wax and a puff shockwave pushing outward.
        Vec3 at = p.pos();
        // The radius is never below 2. The rings sit at 0.4r and 0.8r, and the puff ring sits at
        // 0.6r between them. With power 5 they land at 2, 4 and 3.
        double r = Math.max(2.0, p.power());
        // An inner ring with fewer, larger splashes and a higher throw than the outer ring.
        ring(level, at, r * 0.4, 8, 1.6f, 0.30);
        ring(level, at, r * 0.8, 14, 1.2f, 0.22);
        for (int i = 0; i < 16; i++) {
            // 16 puffs spaced evenly, each pushed outward at 0.12 along its own angle.
            double a = i * (float) Math.PI * 2 / 16;
            level.addParticle(ParticleTypes.POOF,
                    at.x + Math.cos(a) * r * 0.6, at.y + 0.1, at.z + Math.sin(a) * r * 0.6,
                    Math.cos(a) * 0.12, 0.02, Math.sin(a) * 0.12);
        }
        steam(level, at.add(0, 0.4, 0), 6f, r * 0.5);
    }
}
