// Stand-in for Minecraft's SpawnEggItem: used on a spawner it sets the spawner's entity; used on another block it spawns its mob there.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.EventHooks;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    /**
     * The colours are ignored here; Minecraft keeps them for tinting the egg.
     */
    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.type = type;
    }

    /**
     * Ignores the stack; Minecraft first reads an entity type from the stack's entity data.
     */
    public EntityType<?> getType(ItemStack stack) { return type; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        EntityType<?> type = getType(stack);
        if (level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner) {
            spawner.getSpawner().setEntityId(type, level, level.getRandom(), pos);
            spawner.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            stack.consume(1, context.getPlayer());
            return InteractionResult.CONSUME;
        }
        BlockPos at = state.getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(context.getClickedFace());
        // Unlike Minecraft's spawn, the stack's custom name and entity data are not applied to the
        // new entity.
        Entity entity = type.create(level);
        if (entity == null) return InteractionResult.PASS;
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.SPAWN_EGG, null);
        level.addFreshEntityWithPassengers(entity);
        stack.consume(1, context.getPlayer());
        return InteractionResult.CONSUME;
    }
}
