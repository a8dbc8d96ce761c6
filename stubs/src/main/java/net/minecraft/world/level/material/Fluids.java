// Stand-in for Minecraft's Fluids: empty, water and lava.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final FlowingFluid WATER = new FlowingFluid("water");
    public static final FlowingFluid LAVA = new FlowingFluid("lava");

    private Fluids() {}
}
