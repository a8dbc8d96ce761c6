// Stand-in for NeoForge's BlockEvent: a block is broken, placed by an entity, or notifies its neighbours.
package net.neoforged.neoforge.event.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, @Nullable Entity entity) {
            // placedAgainst is ignored here, while NeoForge stores it for getPlacedAgainst.
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getState());
            this.entity = entity;
        }

        @Nullable
        public Entity getEntity() {
            return entity;
        }
    }

    public static class NeighborNotifyEvent extends BlockEvent implements ICancellableEvent {
        public NeighborNotifyEvent(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }
    }
}
