// Stand-in for Minecraft's GameTestHelper: a running game test's level, positions and assertions.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private static final int SIZE = 8;
    private final GameTestInfo info;

    public GameTestHelper(GameTestInfo info) {
        this.info = info;
    }

    public ServerLevel getLevel() {
        return info.getLevel();
    }

    /**
     * Adds the origin offset only, unlike Minecraft's helper, which also turns relative positions
     * by the test structure's rotation.
     */
    public BlockPos absolutePos(BlockPos relative) {
        return info.origin().offset(relative);
    }

    /**
     * Shifts by the origin without rotation here, unlike Minecraft, which rotates the vector
     * first.
     */
    public Vec3 absoluteVec(Vec3 relative) {
        BlockPos o = info.origin();
        return relative.add(o.getX(), o.getY(), o.getZ());
    }

    /**
     * Always an 8-block cube from the origin in this stub, unlike Minecraft, which returns the
     * bounds of the test's structure.
     */
    public AABB getBounds() {
        BlockPos o = info.origin();
        return new AABB(o.getX(), o.getY(), o.getZ(), o.getX() + SIZE, o.getY() + SIZE, o.getZ() + SIZE);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        getLevel().setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(getLevel());
        if (entity == null) {
            throw new NullPointerException("Failed to create entity " + EntityType.getKey(type));
        }
        Vec3 at = absoluteVec(pos);
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        getLevel().addFreshEntity(entity);
        return entity;
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos pos) {
        E mob = spawn(type, pos);
        mob.removeFreeWill();
        return mob;
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getLevel().getBlockState(absolutePos(pos));
        if (!state.is(block)) {
            throw new GameTestAssertException("Expected " + block + " at " + pos + ", got " + state.getBlock());
        }
    }

    public void assertBlockPresent(Block block, int x, int y, int z) {
        assertBlockPresent(block, new BlockPos(x, y, z));
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        info.succeed();
    }

    public void succeedWhen(Runnable condition) {
        info.succeedWhen(condition);
    }

    public void runAfterDelay(long delay, Runnable task) {
        info.schedule(delay, task);
    }

    public void onEachTick(Runnable task) {
        info.onEachTick(task);
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence(info);
    }
}
