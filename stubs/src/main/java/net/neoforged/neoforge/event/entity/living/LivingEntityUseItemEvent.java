// Stand-in for NeoForge's LivingEntityUseItemEvent: a living entity starts, keeps, stops or finishes using an item.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntityUseItemEvent extends LivingEvent {
    private final ItemStack item;

    /**
     * The duration argument is dropped here, while NeoForge stores it and offers getDuration and
     * setDuration.
     */
    protected LivingEntityUseItemEvent(LivingEntity entity, ItemStack item, int duration) {
        super(entity);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public static class Finish extends LivingEntityUseItemEvent {
        private final ItemStack result;

        public Finish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
            super(entity, item, duration);
            this.result = result;
        }

        public ItemStack getResultStack() {
            return result;
        }
    }
}
