// Stand-in for Minecraft's ClampedItemPropertyFunction: an item model property computed from a stack, kept in 0..1.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ClampedItemPropertyFunction {
    float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);

    default float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        return Math.max(0.0F, Math.min(1.0F, unclampedCall(stack, level, entity, seed)));
    }
}
