// Stand-in for Minecraft's IronGolem.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * This extends PathfinderMob directly; Minecraft's IronGolem extends AbstractGolem and adds goals.
 */
public class IronGolem extends net.minecraft.world.entity.PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }
}
