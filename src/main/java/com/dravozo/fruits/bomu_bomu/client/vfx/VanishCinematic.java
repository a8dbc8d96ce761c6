/*
 * Client-side effect that plays at a fixed point where a player vanishes. Each tick it emits dark
 * smoke, sometimes an ember, and a shrinking glow. For the local player it also flashes the screen
 * on construction, then fades a colour grade and vignette over the first 12 ticks. It finishes
 * after ticks + 10 ticks. It can end sooner once its age passes 4, if the player no longer carries
 * the VANISHED form flag.
 */
package com.dravozo.fruits.bomu_bomu.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.core.form.FormFlags;
import com.dravozo.fruits.bomu_bomu.BomuBomu;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Smoke burst at the spot where the player vanishes. */
public class VanishCinematic extends Cinematic {

    private final Player player;
    private final Vec3 at;
    private final int ticks;
    private final RandomSource random;

    public VanishCinematic(Player player, Vec3 at, int ticks, long seed) {
        super(VfxAnchor.of(player, at), VfxParams.NONE);
        this.player = player;
        this.at = at;
        // The floor of 4 keeps the later division by ticks away from zero and tiny fade spans.
        this.ticks = Math.max(4, ticks);
        random = RandomSource.create(seed);
        if (VfxWorld.local(player.getId())) VfxPost.flash(0xFFFFFF, 1.0f);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The flag check only applies after age 4, so the effect runs at least that long even if
        // the flag is already absent.
        if (age > ticks + 10 || (age > 4 && !FormFlags.has(player, BomuBomu.ID, BomuBomu.VANISHED))) {
            finish();
            return;
        }

        // k falls from 1 at age 0 to 0 at age == ticks. With ticks 8 and age 6 it is 0.25. The
        // glow size is floored at 20% of its full value.
        float k = 1f - (float) age / ticks;
        float light = VfxWorld.light(level, at.x, at.y, at.z);

        // Brief dark smoke cloud.
        for (int i = 0; i < VfxSettings.count(1.2f); i++) {
            double h = random.nextDouble();
            VfxParticles.emit(VfxPresets.BLAST_SMOKE,
                            at.x + spread(0.3), at.y - 0.6 + h * 1.4, at.z + spread(0.3),
                            spread(0.015), 0.006, spread(0.015))
                    .size(0.9f + random.nextFloat() * 0.6f)
                    .tint(VfxWorld.shade(0x3C3632, light)).alpha(0.75f).life(0.35f).unflipped();
        }
        // About four ticks in five also emit one ember.
        if (random.nextFloat() < 0.8f) {
            VfxParticles.emit(VfxPresets.BLAST_EMBER,
                    at.x + spread(0.35), at.y + spread(0.8), at.z + spread(0.35),
                    spread(0.03), 0.03, spread(0.03));
        }
        VfxParticles.emit(VfxPresets.GLOW, at.x, at.y, at.z, 0, 0, 0)
                .size(2.2f * Math.max(0.2f, k)).tint(0xFFB060).alpha(0.4f * k);

        if (VfxWorld.local(player.getId())) {
            // w fades linearly over 12 ticks whatever ticks is. At age 3 it is 0.75, giving a
            // grade strength of 0.45 and a vignette of 0.2625.
            float w = Mth.clamp(1f - age / 12f, 0f, 1f);
            VfxPost.grade(0xFFF4E6, 0.6f * w);
            VfxPost.vignette(0.35f * w);
        }
    }

    /**
     * Returns a uniform offset in [-a, a) drawn from the seeded random, so a given seed repeats
     * the same scatter.
     */
    private double spread(double a) {
        return (random.nextDouble() * 2 - 1) * a;
    }

    /**
     * The cinematic reports the fixed vanish point rather than following the player.
     */
    @Override
    public double x() {
        return at.x;
    }

    @Override
    public double y() {
        return at.y;
    }

    @Override
    public double z() {
        return at.z;
    }
}
