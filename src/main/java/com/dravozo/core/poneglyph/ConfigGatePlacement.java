/*
 * Placement modifier that either passes the incoming position through unchanged or drops it,
 * depending on a config switch chosen by the key string stored in its codec. The config value is
 * read on every getPositions call, not when the modifier is built, so the switch is checked each
 * time placement runs.
 */
package com.dravozo.core.poneglyph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

/**
 * Placement step that passes its position through only while the config switch named by its key is on; unknown keys
 * always pass.
 */
public class ConfigGatePlacement extends PlacementModifier
{
    /**
     * The serialized form is a single "key" string; decoding builds the modifier straight from it.
     */
    public static final MapCodec<ConfigGatePlacement> CODEC =
        Codec.STRING.fieldOf("key").xmap(ConfigGatePlacement::new, p -> p.key);

    private final String key;

    public ConfigGatePlacement(String key)
    {
        this.key = key;
    }

    private boolean enabled()
    {
        // Only "seastone_ore" maps to a switch, so a misspelt key lets every position through.
        return switch (key)
        {
            case "seastone_ore" -> PoneglyphConfig.SEASTONE_ORE.get();
            default -> true;
        };
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos)
    {
        return enabled() ? Stream.of(pos) : Stream.empty();
    }

    @Override
    public PlacementModifierType<?> type()
    {
        return Poneglyphs.CONFIG_GATE.get();
    }
}
