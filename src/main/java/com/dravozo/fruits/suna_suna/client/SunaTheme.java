/*
 * Builds the sand fruit's two looks, dry and wet, from one shared base builder, and drives its
 * client-side effects. Both built themes carry this same hooks object, and `create` stores the wet
 * theme on it, so `look` can swap to wet whenever the player's "wet" counter is active. Impacts,
 * per-tick particles and dash dust all stop or change while the body is wet. The impact effects
 * place a cloud where the blow lands and another where it leaves the body.
 */
package com.dravozo.fruits.suna_suna.client;

import com.dravozo.client.logia.LogiaRenderState;
import com.dravozo.client.logia.LogiaTheme;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.logia.DamageCategory;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.network.LogiaHitPayload;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.dravozo.fruits.suna_suna.client.vfx.SandCinematic;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Looks for the sand body, dry and wet. */
public final class SunaTheme implements LogiaTheme.Hooks {

    public static final int SAND     = 0xD9BE82;
    public static final int SAND_EDGE = 0x9C7440;
    public static final int WET_SAND = 0x8A6E46;
    public static final int WET_EDGE = 0x54402A;

    /**
     * Set only by `create`. On an instance made any other way it stays null, and `look` then
     * returns the theme it was given.
     */
    private LogiaTheme wet;

    public static LogiaTheme create() {
        SunaTheme hooks = new SunaTheme();
        // The wet theme is built first and stored before the dry one is returned. Each call to
        // `base` makes a fresh builder, so the two builds share no builder state.
        hooks.wet = base(hooks).colors(WET_SAND, WET_EDGE)
                .shed(r -> SunaParticles.WET_CLUMP.get())
                .burst(r -> r.nextInt(3) == 0 ? SunaParticles.CLUMP.get()
                                              : SunaParticles.WET_CLUMP.get())
                .shedding(4, 1f).rates(0.16f, 0.30f).build();
        return base(hooks).colors(SAND, SAND_EDGE)
                .shed(r -> r.nextInt(5) == 0 ? SunaParticles.CLUMP.get()
                                             : SunaParticles.GRAIN.get())
                .burst(r -> r.nextInt(4) == 0 ? SunaParticles.DUST.get()
                             : r.nextInt(3) == 0 ? SunaParticles.CLUMP.get()
                                                 : SunaParticles.GRAIN.get())
                .clumps(r -> r.nextInt(3) == 0 ? SunaParticles.CLUMP.get()
                                               : SunaParticles.WET_CLUMP.get())
                .shedding(10, 4f).rates(0.30f, 0.22f).build();
    }

    private static LogiaTheme.Builder base(SunaTheme hooks) {
        return LogiaTheme.builder()
                .partialLevel(0.9f)
                .holeTicks(26)
                .sounds(SunaSounds.DISSOLVE, SunaSounds.REFORM, SunaSounds.PASS,
                        SunaSounds.WET, SunaSounds.REFORM_STEP)
                .passLayers(SoundDesign.layer(SunaSounds.LAYER_SAND, 0.6f, 1.3f))
                .stateIcons("suna_suna")
                .hooks(hooks);
    }

    @Override
    public LogiaTheme look(Player player, LogiaTheme theme) {
        // Both themes share these hooks, so asking the wet theme for its look while wet also
        // returns `wet`.
        return wet != null && LogiaManager.counterActive(player, "wet") ? wet : theme;
    }

    // -----------------------------------------------------------------------
    // Impacts: a body falling apart as it connects.
    // -----------------------------------------------------------------------

    @Override
    public void onHit(Player player, LogiaHitPayload.Hit hit) {
        // Legacy VFX mode and haki hits get none of these effects.
        if (VfxSettings.legacy() || hit.haki()) {
            return;
        }
        // A wetted body is not a sand body.
        if (LogiaManager.counterActive(player, "wet")) {
            return;
        }
        RandomSource r = Fx.random();
        int tint = SandCinematic.lit(player.level(), hit.pos().x, hit.pos().y, hit.pos().z);
        // A direction with almost no length becomes zero instead of being normalized. The clouds
        // then get no sideways drift, and the exit point is the hit point itself.
        Vec3 dir = hit.dir().lengthSqr() < 1.0e-6 ? Vec3.ZERO : hit.dir().normalize();
        float k = hit.partial() ? 0.7f : 1f;
        // The size is clamped to 0.6–2.5 before the partial factor is applied. Size 1 gives 0.5 +
        // 1.2 = 1.7, or 1.19 for a partial hit. Size 0 clamps up to 0.6, which becomes 0.42 when
        // partial.
        float s = Math.max(0.6f, Math.min(2.5f, 0.5f + hit.size() * 1.2f)) * k;

        // The blow strikes a cloud that was not there an instant ago.
        SandCinematic.clouds(r, hit.pos().x, hit.pos().y, hit.pos().z,
                -dir.x * 0.03, 0.01, -dir.z * 0.03, s * 0.9f, 3f + 2f * s, tint);
        // It rolls through and replaces itself on the far side —
        // the only sign that there is nothing in there.
        Vec3 exit = hit.pos().add(dir.scale(player.getBbWidth()));
        // The exit point lies one bounding-box width along the blow's direction. Its clouds are
        // larger and drift forward four times faster than the entry cloud, which drifts back
        // toward the attacker.
        SandCinematic.clouds(r, exit.x, exit.y, exit.z,
                dir.x * 0.12, 0.01, dir.z * 0.12, s * 1.1f, 4f + 3f * s, tint);
        SandCinematic.burst(r, exit, dir, 0.45f, 0.22f, 6f * s, 0f, tint);

        // The payload carries the category as an int, so it is compared against the enum ordinal.
        if (hit.category() == DamageCategory.MELEE.ordinal()) {
            // The attacker finds nothing to hit.
            for (int i = 0; i < Fx.count(10 * s); i++) {
                // Each offset falls within ±0.25·s blocks. It also feeds the grain's velocity, so
                // grains spread outward from the hit.
                double ox = (r.nextDouble() - 0.5) * 0.5 * s;
                double oy = (r.nextDouble() - 0.5) * 0.5 * s;
                double oz = (r.nextDouble() - 0.5) * 0.5 * s;
                SandCinematic.grains(r, hit.pos().x + ox, hit.pos().y + oy, hit.pos().z + oz,
                        dir.x * 0.05 + ox * 0.15, 0.02 + r.nextDouble() * 0.05, dir.z * 0.05 + oz * 0.15, tint);
            }
            // Sand spilling downward from the point of contact.
            for (int i = 0; i < Fx.count(4 * s); i++) {
                SandCinematic.plume(r, hit.pos().x + (r.nextDouble() - 0.5) * 0.4,
                        hit.pos().y - r.nextDouble() * 0.5,
                        hit.pos().z + (r.nextDouble() - 0.5) * 0.4,
                        dir.x * 0.03, -0.03 - r.nextDouble() * 0.03, dir.z * 0.03, tint)
                        .size(0.6f + 0.3f * s);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Loose sand on the body, and the kicks that raise it.
    // -----------------------------------------------------------------------

    @Override
    public void tick(Player player, LogiaRenderState state) {
        SandTravelClient.tick(player);

        RandomSource r = Fx.random();
        // Soaking is worth seeing.
        if (LogiaManager.counterActive(player, "wet") && state.visiblyChanged()) {
            int n = Fx.count(0.35f);
            for (int i = 0; i < n; i++) {
                Fx.spawn(SunaParticles.WET_CLUMP.get(),
                        player.getX() + Fx.spread(0.3), player.getY() + 0.4
                        + r.nextDouble() * player.getBbHeight() * 0.8,
                        player.getZ() + Fx.spread(0.3), 0, -0.05, 0);
            }
        }
        // The elemental body trails dust unless it is invisible.
        if (state.state() == LogiaState.ELEMENTAL_BODY && !player.isInvisible()) {
            int n = Fx.count(0.6f);
            for (int i = 0; i < n; i++) {
                // The dust spawns on a ring of radius 0.5 around the player. Its velocity (−sin a,
                // cos a)·0.04 is tangent to that ring, so the dust circles the body.
                double a = r.nextDouble() * Math.PI * 2;
                Fx.spawn(SunaParticles.DUST.get(), player.getX() + Math.cos(a) * 0.5,
                        player.getY() + r.nextDouble() * player.getBbHeight(), player.getZ() + Math.sin(a) * 0.5,
                        -Math.sin(a) * 0.04, 0.01, Math.cos(a) * 0.04);
            }
        }
    }

    @Override
    public void dashing(Player player, Vec3 from, Vec3 to) {
        // A dash over empty air raises no dust.
        if (player.level().getBlockState(BlockPos.containing(to.x, to.y - 0.6, to.z)).isAir()) {
            // Only the block 0.6 below the dash's end point is checked. Points along the rest of
            // the path are not.
            return;
        }
        RandomSource r = Fx.random();
        // The requested amount grows with distance: a 4-block dash asks for 1 + 4·2.5 = 11.
        int n = Fx.count((float) (1 + from.distanceTo(to) * 2.5));
        for (int i = 0; i < n; i++) {
            // Dust spreads at random along the straight line from start to end. Its height is then
            // pinned to just above the floor at the end point's y, wherever along the path it
            // sits.
            Vec3 at = from.lerp(to, r.nextDouble());
            Fx.spawn(SunaParticles.DUST.get(),
                    at.x + Fx.spread(0.35), Math.floor(to.y + 0.01) + 0.1, at.z + Fx.spread(0.35),
                    0, 0.015, 0);
        }
    }
}
