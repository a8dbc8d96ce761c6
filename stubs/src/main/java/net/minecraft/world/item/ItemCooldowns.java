// Stand-in for Minecraft's ItemCooldowns: per-item use cooldowns of a player, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, long[]> cooldowns = new HashMap<>();
    private long tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0F) > 0.0F; }

    public float getCooldownPercent(Item item, float partialTick) {
        long[] c = cooldowns.get(item);
        if (c == null) return 0.0F;
        float total = c[1] - c[0];
        float left = c[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new long[]{tickCount, tickCount + ticks});
        onCooldownStarted(item, ticks);
    }

    protected void onCooldownStarted(Item item, int ticks) {}

    public void tick() {
        tickCount++;
        // Expired cooldowns are dropped without the onCooldownEnded callback the game's
        // ItemCooldowns makes.
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
