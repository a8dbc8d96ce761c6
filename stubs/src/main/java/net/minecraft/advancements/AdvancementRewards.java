// Stand-in for Minecraft's AdvancementRewards: experience given on completion.
package net.minecraft.advancements;

/**
 * Holds only experience; Minecraft's also carries loot, recipes and a function.
 */
public record AdvancementRewards(int experience) {
    public static final AdvancementRewards EMPTY = new AdvancementRewards(0);

    public static class Builder {
        private int experience;

        public static Builder experience(int experience) {
            return new Builder().addExperience(experience);
        }

        public Builder addExperience(int experience) {
            this.experience += experience;
            return this;
        }

        public AdvancementRewards build() {
            return new AdvancementRewards(experience);
        }
    }
}
