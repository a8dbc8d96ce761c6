// Stand-in for Minecraft's Fluid: a kind of fluid with its default state.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    protected Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this, 8);
    }

    public final FluidState defaultFluidState() { return defaultState; }

    public boolean is(TagKey<Fluid> tag) {
        // Matches only a minecraft tag whose path equals the fluid's name, unlike Minecraft, which
        // checks the fluid's real tag membership.
        return tag.location().getNamespace().equals("minecraft") && tag.location().getPath().equals(name);
    }

    protected float getExplosionResistance() { return this == Fluids.EMPTY ? 0.0F : 100.0F; }

    @Override
    public String toString() { return name; }
}
