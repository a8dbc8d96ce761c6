// Stand-in for NeoForge's CommonHooks: the player whose crafting grid is being worked out.
package net.neoforged.neoforge.common;

import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;

public final class CommonHooks {
    @Nullable
    private static Player craftingPlayer;

    private CommonHooks() {}

    @Nullable
    public static Player getCraftingPlayer() { return craftingPlayer; }

    public static void setCraftingPlayer(@Nullable Player player) { craftingPlayer = player; }
}
