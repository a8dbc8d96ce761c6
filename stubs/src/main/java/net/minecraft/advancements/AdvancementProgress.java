// Stand-in for Minecraft's AdvancementProgress: the criteria a player has met for one advancement.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final AdvancementRequirements requirements;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(AdvancementRequirements requirements) {
        this.requirements = requirements;
    }

    public boolean isDone() {
        return requirements.test(done::contains);
    }

    /**
     * Accepts names outside the requirements; Minecraft's returns false for unknown criteria.
     */
    public boolean grantProgress(String criterion) {
        return done.add(criterion);
    }

    public boolean isCriterionDone(String criterion) {
        return done.contains(criterion);
    }
}
