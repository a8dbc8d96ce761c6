package com.dravozo.core.poneglyph;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Lead Maps: explorer maps that lead a decipherer to the nearest poneglyph ruins nobody has found
 * yet.
 */
public final class LeadMaps {

    private LeadMaps() {
    }

    /**
     * A filled map centred on the nearest undiscovered ruins within
     * {@link PoneglyphConfig#LEAD_MAP_RADIUS}, marked with a red X, or an empty stack when there is
     * none in range.
     */
    public static ItemStack create(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // true skips ruins already found, as vanilla explorer maps do.
        BlockPos ruins = level.findNearestMapStructure(Poneglyphs.RUINS_TAG, player.blockPosition(),
                PoneglyphConfig.LEAD_MAP_RADIUS.get(), true);
        if (ruins == null) return ItemStack.EMPTY;
        // Scale 2 (1 pixel for 4 blocks), with the player's position and the biomes shown.
        ItemStack map = MapItem.create(level, ruins.getX(), ruins.getZ(), (byte) 2, true, true);
        MapItem.renderBiomePreviewMap(level, map);
        MapItemSavedData.addTargetDecoration(map, ruins, "+", MapDecorationTypes.RED_X);
        map.set(DataComponents.ITEM_NAME, Component.translatable("item.dravozo.lead_map"));
        return map;
    }
}
