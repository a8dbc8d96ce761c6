// Stand-in for Minecraft's WorldOpenFlows: creating a new single-player world; here it records the request.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
                                 Function<RegistryAccess, WorldDimensions> dimensions, Screen parent) {
        minecraft.setScreen(null);
    }
}
