package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.sound.LoopSound;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.fruits.suna_suna.SunaParticles;
import com.dravozo.fruits.suna_suna.SunaSounds;
import com.dravozo.fruits.suna_suna.ability.GroundSeccoAbility;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Suelo reseco ({@link GroundSeccoAbility}): el terreno se quiebra en baldosas irregulares que crecen desde
 * el centro. Las baldosas salen de un Voronoi con jitter sobre una cuadrícula de {@code CELL} bloques; los
 * píxeles cercanos a los bordes entre celdas se pintan como grietas y su entorno como borde seco.
 * Calculado sobre coordenadas de mundo continuas, así las baldosas no se mueven con el radio.
 */
public class DryGroundEffect extends SandPaintEffect {

    /**
     * Size of one Voronoi cell in blocks. Distances are computed in cell units and multiplied back
     * by CELL to get blocks.
     */
    private static final float CELL = 1.7f;
    private static final int CLOSE_TICKS = 40;

    private final int growTicks;
    private final int maxAge;
    /** Distancia en bloques al borde de Voronoi más cercano (mayor = más hacia el centro de la baldosa). */
    private final float[] edge;
    private float shown;

    public DryGroundEffect(ClientLevel level, Vec3 centre, float radius, int growTicks, int maxTicks, long seed) {
        super(level, centre, radius, seed, "dry", CLOSE_TICKS);
        this.growTicks = Math.max(1, growTicks);
        // Life span is the given ticks plus the closing window plus a 20-tick margin, e.g.
        // maxTicks 100 gives 160.
        this.maxAge = Math.max(1, maxTicks) + CLOSE_TICKS + 20;
        this.edge = new float[size * size];
        int half = Mth.ceil(this.radius) + 1;
        int minX = Mth.floor(centre.x) - half;
        int minZ = Mth.floor(centre.z) - half;
        for (int iz = 0; iz < size; iz++) {
            for (int ix = 0; ix < size; ix++) {
                // Centre of pixel ix in blocks, e.g. ppb 4 and ix 6 gives minX + 1.625, divided by
                // CELL to get cell units.
                double wx = (minX + (ix + 0.5) / ppb) / CELL;
                double wz = (minZ + (iz + 0.5) / ppb) / CELL;
                int gx = Mth.floor(wx), gz = Mth.floor(wz);
                // diferencia entre el primer y el segundo punto de Voronoi más cercanos (0 sobre el borde)
                double f1 = 9, f2 = 9;
                for (int ox = -1; ox <= 1; ox++) for (int oz = -1; oz <= 1; oz++) {
                    long h = hash(gx + ox, gz + oz);
                    // Low 16 bits jitter x and the next 16 bits jitter z. Scaling by 0.8 plus 0.1
                    // keeps each point at least 0.1 cell from its cell's sides.
                    double cx = gx + ox + ((h & 0xFFFFL) / 65536.0) * 0.8 + 0.1;
                    double cz = gz + oz + (((h >>> 16) & 0xFFFFL) / 65536.0) * 0.8 + 0.1;
                    double d = Math.sqrt((wx - cx) * (wx - cx) + (wz - cz) * (wz - cz));
                    if (d < f1) { f2 = f1; f1 = d; } else if (d < f2) f2 = d;
                }
                edge[iz * size + ix] = (float) ((f2 - f1) * CELL); // 0 en el borde de baldosa, grande en su centro
            }
        }
        // crujido de suelo: suena mientras el campo no se cierra.
        Minecraft.getInstance().getSoundManager().play(new LoopSound(SunaSounds.SECCO_LOOP.get(),
                null, centre, 1f, 0.85f, 0, () -> !isDone() && closing < 0));
    }

    /**
     * Depends only on cell coordinates, not on the seed, so effects over the same ground share the
     * same tiles. Overflow wraps in long arithmetic.
     */
    private static long hash(int x, int z) {
        long h = x * 3129871L ^ z * 116129781L;
        h = h * h * 42317861L + h * 11L;
        return h >> 16;
    }

    @Override protected float shownRadius(float partialAge) {
        // mismo radio que la habilidad, con la edad truncada a ticks enteros.
        return (float) GroundSeccoAbility.radius(radius, (int) partialAge, growTicks);
    }
    public float shown() { return shown; }

    @Override public void tick(ClientLevel level) {
        if (age > maxAge) close();
        // The radius freezes once closing starts, so the cracks stop growing while the field
        // fades.
        if (closing < 0) shown = shownRadius(age + 1);
        super.tick(level);
        if (!isDone() && closing < 0 && VfxSettings.legacy()) particles();
    }

    @Override protected void paint(NativeImage img) {
        float r = shown;
        int[] p = palette;
        for (int iz = 0; iz < size; iz++) {
            for (int ix = 0; ix < size; ix++) {
                int i = iz * size + ix;
                float d = dist[i];
                int color = 0;
                // Per-pixel noise pushes the front out or in by half its value, roughening the
                // outline.
                if (d <= r + noise[i] * 0.5f) {
                    float e = edge[i];
                    // 4×4 Bayer threshold in the range 0 to 15/16.
                    float b = BAYER[(iz & 3) * 4 + (ix & 3)] / 16f;
                    // grieta: banda junto al borde; se ensancha cuanto más dentro del frente está el píxel.
                    float width = 0.07f + 0.05f * Mth.clamp((r - d) / 2f, 0f, 1f);
                    if (e < width)            color = e < width * 0.5f ? p[0] : p[1]; // surco de la grieta, relleno
                    else if (e < width + 0.07f) color = b < 0.55f ? p[2] : p[3];       // borde seco, alternado por Bayer
                    else if (e < width + 0.13f && b < 0.35f) color = p[5];             // motas sueltas dentro de la baldosa
                }
                img.setPixelRGBA(ix, iz, color);
            }
        }
    }

    private void particles() {
        RandomSource r = Fx.random();
        int n = Fx.count(shown * 0.5f);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // The square root makes the points uniform over the disc area rather than bunched at
            // the centre.
            double d = Math.sqrt(r.nextDouble()) * shown; // distribuido por área
            double x = centre.x + Math.cos(a) * d, z = centre.z + Math.sin(a) * d;
            float y = surfaceAt(x, z);
            if (Float.isNaN(y)) continue;
            Fx.spawn(r.nextInt(3) == 0 ? SunaParticles.DRY_FLAKE.get() : SunaParticles.DUST.get(),
                    x, y + 0.08, z, Fx.spread(0.015), 0.03 + r.nextDouble() * 0.03, Fx.spread(0.015));
        }
    }
}
