// Stand-in for Minecraft's Biome: the climate of an area.
package net.minecraft.world.level.biome;

public class Biome {
    private final float temperature;

    public Biome(float temperature, boolean hasPrecipitation) {
        this.temperature = temperature;
    }

    public float getBaseTemperature() { return temperature; }
}
