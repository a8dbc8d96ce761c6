// Stand-in for NeoForge's DeferredSpawnEggItem: a spawn egg whose entity type is looked up only when used.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

public class DeferredSpawnEggItem extends Item {
    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
        super(props);
    }
}
