package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.core.data.PlayerFruitData;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The room rules of the Azure Dragon. The dragon passes through leaves, so only blocks with a
 * collision shape that are not leaves take room from it.
 */
public final class SeiryuRules {

    /** How far up, and then around, a squeezed dragon looks for room. */
    private static final int SEARCH_UP = 8;
    private static final int SEARCH_SIDE = 3;

    /** The Dragon form's condition: null when the dragon fits where the player stands. */
    @Nullable
    public static Component dragonHasRoom(ServerPlayer player, PlayerFruitData data) {
        EntityDimensions size = UoUoSeiryu.fruit().form("dragon").dimensions();
        double w = size.width() * 0.5;
        AABB box = new AABB(player.getX() - w, player.getY(), player.getZ() - w,
                player.getX() + w, player.getY() + size.height(), player.getZ() + w);
        return fits(player.level(), box) ? null : UoUoSeiryu.fruit().message("no_room");
    }

    /** Whether no solid block other than leaves overlaps the box. */
    public static boolean fits(Level level, AABB box) {
        // Deflating keeps a box that only touches a block face from counting as overlapping it.
        AABB b = box.deflate(1.0E-7);
        for (int x = Mth.floor(b.minX); x <= Mth.floor(b.maxX); x++) {
            for (int y = Mth.floor(b.minY); y <= Mth.floor(b.maxY); y++) {
                for (int z = Mth.floor(b.minZ); z <= Mth.floor(b.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState s = level.getBlockState(pos);
                    if (!s.isAir() && !s.is(BlockTags.LEAVES) && !s.getCollisionShape(level, pos).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The nearest feet position where the player's current box fits: straight up first, since the
     * dragon flies, then up to three blocks aside at each height. Empty when there is none.
     */
    public static Optional<Vec3> findDragonRoom(ServerPlayer player) {
        AABB box = player.getBoundingBox();
        Level level = player.level();
        for (int dy = 0; dy <= SEARCH_UP; dy++) {
            for (int r = 0; r <= SEARCH_SIDE; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only the ring at distance r; the inner squares were tried before.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        if (fits(level, box.move(dx, dy, dz))) {
                            return Optional.of(player.position().add(dx, dy, dz));
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    private SeiryuRules() {
    }
}
