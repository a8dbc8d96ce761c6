// Stand-in for Minecraft's ThrownPotion.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        // Air; Minecraft defaults to a splash potion.
        return Items.AIR;
    }
}
