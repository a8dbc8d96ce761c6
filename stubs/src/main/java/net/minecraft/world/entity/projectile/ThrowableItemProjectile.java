// Stand-in for Minecraft's ThrowableItemProjectile: a ThrowableProjectile showing an item.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile implements ItemSupplier {
    /**
     * A plain field, so neither synced nor saved, unlike Minecraft's item in entity data.
     */
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    protected abstract Item getDefaultItem();

    public void setItem(ItemStack stack) {
        item = stack.copy();
    }

    @Override
    public ItemStack getItem() {
        return item.isEmpty() ? new ItemStack(getDefaultItem()) : item;
    }
}
