// Stand-in for Minecraft's RangedAttribute: an Attribute clamped to a range.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min;
    private final double max;

    /**
     * Nothing checks that min, default and max are in order, whereas Minecraft's constructor
     * throws on such a range.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.min = min;
        this.max = max;
    }

    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }
}
