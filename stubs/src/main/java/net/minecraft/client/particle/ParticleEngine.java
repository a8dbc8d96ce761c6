// Stand-in for Minecraft's ParticleEngine: providers by particle type, and the live particles it ticks.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private static final int MAX = 16384;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new Sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type))));
    }

    public void add(Particle particle) {
        // The particle joins at once, and the oldest one goes when the cap is reached; Minecraft's
        // queues new particles until the next tick and caps each render type separately.
        if (particles.size() >= MAX) particles.remove(0);
        particles.add(particle);
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd,
                                                               double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    public void tick() {
        for (Particle p : new ArrayList<>(particles)) p.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private static final class Sprites implements SpriteSet {
        private final List<TextureAtlasSprite> frames = new ArrayList<>();

        Sprites(ResourceLocation id) {
            TextureAtlas atlas = Minecraft.getInstance().getTextureManager().getAtlas(TextureAtlas.LOCATION_PARTICLES);
            // Holds one frame, the sprite named by the type's id; Minecraft fills the set from the
            // type's particle description.
            frames.add(atlas.getSprite(id));
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return frames.get(age * (frames.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return frames.get(random.nextInt(frames.size()));
        }
    }
}
