// Stand-in for Minecraft's SoundType: the sounds a block makes when broken, stepped on, placed, hit or fallen on.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/**
 * Builds each sound set from "block.<name>." break, place and hit events at volume and pitch 1.
 * Unlike Minecraft's SoundType, it has no step or fall sounds and its constructor is private.
 */
public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType SAND = of("sand");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SNOW = of("snow");
    public static final SoundType CANDLE = of("candle");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = of("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = of("deepslate_tiles");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound, placeSound, hitSound;

    private SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound, SoundEvent hitSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
    }

    private static SoundType of(String name) {
        String b = "block." + name + ".";
        return new SoundType(1.0F, 1.0F, sound(b + "break"), sound(b + "place"), sound(b + "hit"));
    }

    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(net.minecraft.resources.ResourceLocation.withDefaultNamespace(path));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }
}
