package com.dravozo.core.gacha;

import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.core.rules.WorldFruitData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;

/**
 * Le tirage des <em>fruits</em> de caisselette.
 *
 * <p>Deux niveaux :
 * <ol>
 *   <li>on tire d'abord le <em>tier</em>, pondéré par le poids de chaque tier ;</li>
 *   <li>puis on tire dans le tier avec les poids des entrées.</li>
 * </ol>
 */
public final class GachaRoll {

    private GachaRoll() {
    }

    /** Une entrée du tirage : la valeur, son tier et son poids dans le tier. */
    public record Candidate<T>(T value, GachaTier tier, int weight) {
    }

    /**
     * Tire une entrée dans une liste pondérée en deux temps : le tier d'abord, l'entrée ensuite.
     *
     * <p>Les entrées de poids nul sont écartées avant tout tirage ; seuls les tiers qui gardent des
     * entrées participent. Vide si leurs poids de tier ne donnent aucun total positif.
     */
    public static <T> Optional<Candidate<T>> roll(List<Candidate<T>> candidates,
                                                   ToIntFunction<GachaTier> tierWeight,
                                                   RandomSource random) {
        // An EnumMap iterates in declaration order, so tiers are walked from LEGENDARY to COMMON,
        // matching the summing loop.
        Map<GachaTier, List<Candidate<T>>> byTier = new EnumMap<>(GachaTier.class);
        for (Candidate<T> candidate : candidates) {
            if (candidate.weight() > 0) {
                byTier.computeIfAbsent(candidate.tier(), t -> new ArrayList<>()).add(candidate);
            }
        }

        int total = 0;
        for (GachaTier tier : byTier.keySet()) {
            // Negative tier weights count as zero. The same clamp at the subtraction below keeps
            // the walk equal to this total.
            total += Math.max(0, tierWeight.applyAsInt(tier));
        }
        if (total <= 0) {
            return Optional.empty();
        }

        // For example, with only LEGENDARY (2) and COMMON (65) present, the total is 67. A pick of
        // 0 to 1 chooses legendary, and 2 to 66 chooses common.
        int pick = random.nextInt(total);
        for (Map.Entry<GachaTier, List<Candidate<T>>> entry : byTier.entrySet()) {
            pick -= Math.max(0, tierWeight.applyAsInt(entry.getKey()));
            if (pick < 0) {
                // Each list holds only entries of positive weight, so the total inside within is
                // positive.
                return Optional.of(within(entry.getValue(), random));
            }
        }
        // Inatteignable à moins que la soustraction ne prenne une autre route que la somme.
        throw new IllegalStateException("tier roll ran past its total");
    }

    /** Vrai si au moins une entrée a un poids positif dans un tier de poids positif. */
    public static <T> boolean rollable(List<Candidate<T>> candidates, ToIntFunction<GachaTier> tierWeight) {
        for (Candidate<T> candidate : candidates) {
            // This accepts exactly when roll's tier total would be positive, so a true result
            // means roll will not be empty.
            if (candidate.weight() > 0 && tierWeight.applyAsInt(candidate.tier()) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Pondération à l'intérieur d'un tier. */
    private static <T> Candidate<T> within(List<Candidate<T>> tier, RandomSource random) {
        int total = 0;
        for (Candidate<T> candidate : tier) {
            total += candidate.weight();
        }
        // For example, with weights 3 and 1 the total is 4. A pick of 0 to 2 returns the first
        // entry and 3 returns the second.
        int pick = random.nextInt(total);
        for (Candidate<T> candidate : tier) {
            pick -= candidate.weight();
            if (pick < 0) {
                return candidate;
            }
        }
        throw new IllegalStateException("fruit roll ran past its total");
    }

    /**
     * Les fruits encore tirables : jouables, avec item, activés, de poids positif et, avec
     * {@link CoreConfig#ONE_PER_WORLD un fruit par monde}, libres dans le monde.
     */
    public static List<Candidate<DevilFruit>> candidates(MinecraftServer server) {
        List<Candidate<DevilFruit>> out = new ArrayList<>();
        // With world null, every world state passes the filter below.
        WorldFruitData world = CoreConfig.ONE_PER_WORLD.get() ? WorldFruitData.get(server) : null;
        for (DevilFruit fruit : FruitRegistry.playable()) {
            if (fruit.hasItem() && fruit.config().enabled() && fruit.config().lootWeight() > 0
                    && (world == null || world.state(fruit) == WorldFruitData.State.FREE)) {
                // The tier comes from the fruit's config, not from GachaTier.of.
                out.add(new Candidate<>(fruit, fruit.config().gachaTier(), fruit.config().lootWeight()));
            }
        }
        return out;
    }


    /** Tire un fruit parmi {@link #candidates}, avec les poids de tier de la configuration. */
    public static Optional<Candidate<DevilFruit>> roll(MinecraftServer server, RandomSource random) {
        return roll(candidates(server), CoreConfig::gachaTierWeight, random);
    }

}
