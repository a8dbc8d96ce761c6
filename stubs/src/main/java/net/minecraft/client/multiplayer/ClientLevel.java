// Stand-in for Minecraft's ClientLevel: the client's copy of a level, with its players and local sounds.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final TickRateManager tickRateManager = new TickRateManager();

    public ClientLevel(Minecraft minecraft, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        super(dimension, dimensionType, true);
        this.minecraft = minecraft;
    }

    public void setTimeFromServer(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        setDayTime(dayTime);
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entitiesForRendering()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        minecraft.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (except == minecraft.player) playLocalSound(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        // distanceDelay is ignored: the game delays a far sound by its distance from the camera,
        // while this plays it at once.
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z, false));
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return;
        // An entity with an id already here replaces it without removal; the game removes the old
        // entity first.
        entities.put(entity.getId(), entity);
        entity.onAddedToLevel();
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entities.remove(id);
        if (entity == null) return;
        entity.remove(reason);
        entity.onRemovedFromLevel();
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    /**
     * Rain and thunder do not dim the sky here as they do in the game.
     */
    public float getSkyDarken(float partialTick) {
        float angle = ((getDayTime() % 24000L) + partialTick) / 24000.0F - 0.25F;
        float light = 1.0F - ((float) Math.cos(angle * Math.PI * 2.0) * 2.0F + 0.2F);
        light = 1.0F - Math.max(0.0F, Math.min(1.0F, light));
        return light * 0.8F + 0.2F;
    }

    public void disconnect() {
    }
}
