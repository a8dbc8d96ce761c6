// Stand-in for Minecraft's AdvancementRequirements: how criteria combine (all lists must hold, any name in a list).
package net.minecraft.advancements;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public record AdvancementRequirements(List<List<String>> requirements) {
    public static AdvancementRequirements allOf(Collection<String> names) {
        return new AdvancementRequirements(names.stream().map(List::of).toList());
    }

    public static AdvancementRequirements anyOf(Collection<String> names) {
        return new AdvancementRequirements(List.of(List.copyOf(names)));
    }

    /**
     * Empty requirements give true here; Minecraft's test gives false for them.
     */
    public boolean test(Predicate<String> done) {
        return requirements.stream().allMatch(any -> any.stream().anyMatch(done));
    }

    public interface Strategy {
        Strategy AND = AdvancementRequirements::allOf;
        Strategy OR = AdvancementRequirements::anyOf;

        AdvancementRequirements create(Collection<String> names);
    }
}
