package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.fruits.suna_suna.SandFunnel;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.dravozo.fruits.suna_suna.block.QuicksandBlock;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Sands / Sand Funnel — the client-side swirl painted over the ground, cosmetic apart
 * from the local player's pull.
 * <p>
 * The drawn radius follows the {@link SandFunnel} growth and shrinks over the close
 * animation. The paint is a spinning four-armed spiral: a dithered rim band, a shaded
 * throat, and furrowed streaks on the slope between them.
 */
public class SandFunnelEffect extends SandPaintEffect {

    /**
     * Arm count of the spiral. Phase gains ARMS whole cycles per turn, so the wrapped phase
     * repeats ARMS times around the centre.
     */
    private static final int ARMS = 4;
    /** Radial tightening of the spiral arms. */
    private static final float TIGHT = 2.6F;
    /** Spin of the pattern, per tick. */
    private static final float SPIN = 0.045F;
    /**
     * Ticks of the close animation. The drawn radius reaches 0 once closing reaches this.
     */
    private static final int CLOSE_TICKS = 16;

    private final int casterId;
    private final float throat;
    private final float pull;
    private final int depth;
    private final int growTicks;
    private final int maxAge;
    /** Spiral phase per painted texel: the 4-armed spiral (4·θ) warped radially.
     *  Only the spin animates it. */
    private final float[] phase;
    /** Per-texel noisy height of the rim dissolve band. */
    private final float[] lips;
    /** Drawn radius of the latest tick (what the pull and particles key off). */
    private float shown;

    public SandFunnelEffect(ClientLevel level, int casterId, Vec3 centre, float radius, Vec3 params,
                            int maxTicks, long seed) {
        super(level, centre, radius, seed, "funnel", CLOSE_TICKS);
        this.casterId = casterId;
        this.pull = (float) params.x;
        this.throat = (float) params.y;
        // packed params: tens = growth ticks, units = depth
        int packed = (int) Math.round(params.z);
        // Example: params.z = 23.0 gives packed 23, so growTicks 2 and depth 3.
        this.depth = packed % 10;
        // Clamped so a negative packed value reads as no growth.
        this.growTicks = Math.max(0, packed / 10);
        // linger 40 ticks past the cast before the effect ends
        this.maxAge = Math.max(1, maxTicks) + 40;
        this.phase = new float[size * size];
        for (int i = 0; i < phase.length; i++) {
            float r = dist[i];
            // angle[i] is in turns (line 71 scales it by 2π). The +0.6 keeps the log finite at the
            // centre: r = 0 gives log 0.6 ≈ -0.51.
            phase[i] = ARMS * angle[i] + TIGHT * (float) Math.log(r + 0.6) + noise[i] * 0.07F;
        }
        this.lips = new float[size * size];
        for (int i = 0; i < lips.length; i++) {
            // noisy band heights around the rim, fixed per effect by the seed
            float a = angle[i] * (float) (Math.PI * 2);
            // seed & 0xF shifts the noise sample by 0..15, so funnels with different seeds get
            // different rim lumps.
            float fan = SandNoise.lumpy(Mth.cos(a) * 2.5F + (seed & 0xF), Mth.sin(a) * 2.5F, 3.0F);
            // The clamp at 0 keeps every lip at 0.2 or more, so edge / lip in the rim test never
            // divides by zero.
            lips[i] = 0.2F + 0.9F * Math.max(0F, fan * 0.5F + 0.45F);
        }
        Minecraft.getInstance().getSoundManager().play(
                new LoopSound(SunaSounds.GIRASOLE_LOOP.get(), null, centre, 1.6F, 0.8F, 0,
                        () -> !isDone() && closing < 0));
    }

    /** The drawn radius of the latest tick. */
    public float shown() {
        return shown;
    }

    /** The funnel's throat radius. */
    public float throat() {
        return throat;
    }

    @Override
    protected float shownRadius(float partialAge) {
        float r = (float) SandFunnel.currentRadius(new SandFunnel.Shape(radius, throat, depth, pull,
                Math.max(1, growTicks)), growTicks <= 0 ? 1e6F : partialAge);
        // closing < 0 means open. Otherwise the radius shrinks linearly: closing 8 gives half, 16
        // or more gives 0.
        return closing < 0 ? r : r * Math.max(0F, 1F - closing / (float) CLOSE_TICKS);
    }

    @Override
    public void tick(ClientLevel level) {
        // Hard end after maxAge, whether or not the close animation has run.
        if (age > maxAge) {
            finish();
            return;
        }
        // the drawn radius is updated before the paint
        shown = shownRadius(age + 1F);
        super.tick(level);
        // super.tick can finish the effect, and then neither particles nor pull run.
        if (isDone()) return;

        if (VfxSettings.legacy()) particles(shown);
        if (closing < 0) pullLocalPlayer(shown);
    }

    /** Client-side counterpart of {@link SandFunnel#pull} for the local player. */
    private void pullLocalPlayer(float r) {
        LocalPlayer me = Minecraft.getInstance().player;
        // The caster, spectators and flying players are never pulled.
        if (me == null || me.getId() == casterId || me.isSpectator() || me.getAbilities().flying) return;
        // Players standing on quicksand are exempt from the pull.
        if (QuicksandBlock.walksOn(me)) return;
        if (!SandFunnel.caught(centre, me.position(), r, depth)) return;
        Vec3 v = SandFunnel.pull(centre, me.position(), r, throat, pull);
        // Horizontal push only. The vertical component of the pull is dropped.
        me.push(v.x, 0, v.z);
    }

    @Override
    protected void paint(NativeImage img) {
        float r = shown;
        float spin = closing >= 0 ? (age - closing) * SPIN : age * SPIN;
        int[] p = palette;
        // Floored at 0.01 so slope stays finite while the radius is at or inside the throat.
        float span = Math.max(0.01F, r - throat);
        for (int iz = 0; iz < size; iz++) {
            for (int ix = 0; ix < size; ix++) {
                int i = iz * size + ix;
                float d = dist[i];
                int color = 0;
                if (d <= r) {
                    // spiral phase advanced by the spin, wrapped to [0, 1)
                    float v = phase[i] + spin;
                    v -= Mth.floor(v);
                    // 4×4 ordered-dither threshold, repeating every 4 texels on both axes.
                    float b = BAYER[(iz & 3) * 4 + (ix & 3)] / 16F;
                    float edge = r - d;
                    // Legacy mode uses a flat 0.45 band instead of the noisy lips.
                    float lip = VfxSettings.legacy() ? 0.45F : lips[i];

                    // The rim test runs first, so a radius near the throat draws rim over throat
                    // shading.
                    if (edge < lip) {
                        // rim band: dithered coverage fading out towards the edge,
                        // with a highlight stripe riding the spin
                        if (b < 0.15F + edge / lip * 0.85F) {
                            // Phase 0.5..0.6 is the highlight stripe (p[6]). Elsewhere the rim
                            // dithers between p[4] and p[5].
                            color = v < 0.5F || v >= 0.6F ? b < 0.4F ? p[4] : p[5]
                                    : p[6];
                        }
                    } else if (d < throat) {
                        // throat: dithered depth gradient, shifted one step
                        // darker or lighter by the spiral phase
                        float t = d / throat;
                        // Palette steps 0..3 by depth. The inner 35% is solid 0, then it dithers
                        // 0→1 to 70%, then 1→2. Example: t = 0.5 takes 1 when b < 0.43.
                        int base = t < 0.35F ? 0
                                : t < 0.7F ? (b < (t - 0.35F) / 0.35F ? 1 : 0)
                                : (b < (t - 0.7F) / 0.3F ? 2 : 1);
                        // Clamps keep base within p[0]..p[3].
                        if (v < 0.16F) base = Math.max(0, base - 1);
                        else if (v >= 0.5F && v < 0.56F) base = Math.min(3, base + 1);
                        color = p[base];
                    } else {
                        // slope: furrows along the spiral arms, thin streaks in
                        // between, and a dithered shade towards the throat
                        float slope = 1F - (d - throat) / span;
                        // The furrow widens from 0.10 of the phase at the rim to 0.18 at the
                        // throat.
                        float cover = 0.10F + 0.08F * slope;
                        // Fractional part of 2v. The streak at by ≈ 0.5 sits halfway between arms.
                        float by = v * 2F - Mth.floor(v * 2F);
                        if (v < cover + 0.05F) {
                            color = v >= cover ? b < 0.6F ? p[5] : p[4]
                                    : (slope > 0.6F && b < (slope - 0.6F) * 2.5F ? p[1] : p[2]);
                        } else if (v < cover + 0.08F && b < 0.4F) {
                            color = p[6];
                        } else if (by > 0.48F && by < 0.52F + 0.03F * slope && b < 0.7F) {
                            color = p[3];
                        } else if (slope > 0.45F && b < (slope - 0.45F) * 1.3F) {
                            color = p[3];
                        }
                    }
                }
                // Every texel is written each paint, and 0 clears those outside the radius as the
                // funnel shrinks.
                img.setPixelRGBA(ix, iz, color);
            }
        }
    }

    private void particles(float r) {
        // No particles while the drawn radius is under half a block.
        if (r < 0.5F) return;
        RandomSource rand = Fx.random();
        boolean open = closing < 0;
        // grains sliding along the slope, fewer while closing
        int n = Fx.count(open ? r * 0.9F : r * 0.3F);
        for (int i = 0; i < n; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            // The 0.1 floor keeps the band positive while r is at or inside the throat.
            double d = throat + rand.nextDouble() * Math.max(0.1, r - throat);
            double x = centre.x + Math.cos(a) * d;
            double z = centre.z + Math.sin(a) * d;
            float y = surfaceAt(x, z);
            // NaN means no surface at that column, so the particle is skipped.
            if (Float.isNaN(y)) continue;
            double ox = -Math.cos(a), oz = -Math.sin(a);
            double s = 0.05 + rand.nextDouble() * 0.06;
            // inward along the slope, curled by the spin
            Fx.spawn(SunaParticles.GRAIN.get(), x, y + 0.06, z,
                    (ox - oz * 0.7) * s, 0.02, (oz + ox * 0.7) * s);
        }
        // airborne dust kicked off the ring
        int dust = Fx.count(open ? r * 0.12F : r * 0.5F);
        for (int i = 0; i < dust; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            double x = centre.x + Math.cos(a) * r;
            double z = centre.z + Math.sin(a) * r;
            float y = surfaceAt(x, z);
            if (Float.isNaN(y)) continue;
            Fx.spawn(SunaParticles.DUST.get(), x, y + 0.2, z,
                    -Math.sin(a) * 0.03, 0.02, Math.cos(a) * 0.03);
        }
        // grain swirling down into the throat
        if (open) {
            int pour = Fx.count(throat * 1.2F);
            for (int i = 0; i < pour; i++) {
                double a = rand.nextDouble() * Math.PI * 2;
                double d = rand.nextDouble() * throat;
                Fx.spawn(rand.nextInt(3) == 0 ? SunaParticles.CLUMP.get() : SunaParticles.GRAIN.get(),
                        centre.x + Math.cos(a) * d, centre.y + 0.15, centre.z + Math.sin(a) * d,
                        -Math.sin(a) * 0.06, -0.02, Math.cos(a) * 0.06);
            }
        }
    }
}
