package com.dravozo.fruits.kilo_kilo.client;

import com.dravozo.fruits.kilo_kilo.KiloKilo;
import com.dravozo.fruits.kilo_kilo.weight.BodyWeight;
import com.dravozo.fruits.kilo_kilo.weight.WeightCurves;
import com.dravozo.fruits.kilo_kilo.weight.WeightManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Body weight as the client knows it.
 *
 * <p>Each tick the attached {@code BodyWeight} is advanced and its kilograms sampled. The last two samples are
 * kept per player, and reads interpolate between them in <em>log</em> space over the partial tick, so the
 * rendered value always lies between two sampled values.
 */
public final class KiloClientState {

    /** {@code [previous, current]} kilograms per player entity id. */
    private static final Int2ObjectMap<double[]> WEIGHTS = new Int2ObjectOpenHashMap<>();

    /** Advances every player's weight once per client tick and records the new sample. */
    static void tick(ClientLevel level) {
        // One rate is read per tick and used for every player.
        double rate = WeightManager.defaultRate();
        for (AbstractClientPlayer p : level.players()) {
            Optional<BodyWeight> w = p.getExistingData(KiloKilo.WEIGHT);
            // A player without weight data loses any stored samples. Reads for that player then
            // fall back to the default.
            if (w.isEmpty()) {
                WEIGHTS.remove(p.getId());
                continue;
            }
            BodyWeight bw = w.get();
            // The weight is advanced before sampling, so the current slot holds this tick's value.
            bw.advance(rate);

            // A new player starts with both slots equal, so the first tick does not interpolate
            // from zero.
            double[] st = WEIGHTS.computeIfAbsent(p.getId(), k -> new double[]{bw.kg(), bw.kg()});
            st[0] = st[1];
            st[1] = bw.kg();
        }
        // This drops the samples of players who are no longer in the level.
        WEIGHTS.keySet().removeIf(id -> level.getEntity(id) == null);
    }

    static void clear() {
        WEIGHTS.clear();
    }

    /**
     * The body's kilograms at {@code partialTick}, interpolated in log space. Falls back to 70 kg for a player
     * with no samples yet.
     */
    public static double kg(Player player, float partialTick) {
        double[] st = WEIGHTS.get(player.getId());
        if (st == null) return 70.0;
        // Interpolation is geometric. From 50 kg to 200 kg at partial tick 0.5 this gives 100 kg,
        // not 125.
        return Math.exp(Mth.lerp(partialTick, Math.log(st[0]), Math.log(st[1])));
    }

    /** {@link #kg} mapped through {@code WeightCurves.scale}. */
    public static double scale(Player player, float partialTick) {
        // A partial tick of 1.0 reads the latest sample with no interpolation.
        return WeightCurves.scale(kg(player, partialTick));
    }

    /** The attached weight, not interpolated; null if the player has none. */
    @Nullable
    public static BodyWeight weight(Player player) {
        return player.getExistingData(KiloKilo.WEIGHT).orElse(null);
    }

    private KiloClientState() {}
}
