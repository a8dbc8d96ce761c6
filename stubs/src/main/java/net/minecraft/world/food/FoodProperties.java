// Stand-in for Minecraft's FoodProperties: nutrition and saturation of a food item.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float modifier) {
            this.saturationModifier = modifier;
            return this;
        }

        public Builder alwaysEdible() {
            canAlwaysEat = true;
            return this;
        }

        /** Saturation is nutrition times the modifier times two. */
        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds);
        }
    }
}
