// Stand-in for Minecraft's ParticleOptions: what a particle spawn carries (its type and parameters).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
