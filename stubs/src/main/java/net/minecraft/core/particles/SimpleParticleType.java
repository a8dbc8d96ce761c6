// Stand-in for Minecraft's SimpleParticleType: a particle type without parameters, its own options.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        // Dropped by this stub's ParticleType; Minecraft keeps it for getOverrideLimiter.
        super(overrideLimiter);
    }

    public SimpleParticleType getType() {
        return this;
    }

    public MapCodec<SimpleParticleType> codec() {
        return MapCodec.unit(this);
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() {
        return StreamCodec.unit(this);
    }
}
