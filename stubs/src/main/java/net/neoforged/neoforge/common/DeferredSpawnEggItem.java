// Stand-in for NeoForge's DeferredSpawnEggItem: a spawn egg whose entity type is looked up only when used.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class DeferredSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;
    private final int backgroundColor;
    private final int highlightColor;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
        super(props);
        this.type = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public EntityType<? extends Mob> getType() {
        return type.get();
    }

    /** Spawns the mob on top of the clicked block; the egg is used up unless the player builds instantly. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        Mob mob = getType().create(level);
        if (mob == null) return InteractionResult.FAIL;
        BlockPos at = context.getClickedPos().above();
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        level.addFreshEntity(mob);
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    /** The egg's colour for a tint layer: 0 is the base, 1 the spots. */
    public int getColor(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }
}
