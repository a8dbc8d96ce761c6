// Stand-in helper for Minecraft's block ray clipping: walks the blocks a segment crosses and hits their shapes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class Clipper {
    private Clipper() {}

    static BlockHitResult clip(BlockGetter level, ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int ex = Mth.floor(to.x), ey = Mth.floor(to.y), ez = Mth.floor(to.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        // Stops after 4096 blocks and reports a miss; the game's traversal has no such limit.
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = hitBlock(level, ctx, pos, from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz;
                tz += tdz;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, nearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private static BlockHitResult hitBlock(BlockGetter level, ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = level.getBlockState(pos);
        BlockHitResult best = hitShape(ctx.getBlockShape(state, level, pos), pos, from, to, null);
        FluidState fluid = level.getFluidState(pos);
        if (ctx.fluid.canPick(fluid)) {
            // Fluid height is amount / 9 with a floor of 0.1 and ignores the block above; in the
            // game a fluid with the same fluid above fills the whole block, and no floor applies.
            double h = fluid.getAmount() / 9.0;
            best = hitShape(null, pos, from, to, best, new AABB(0, 0, 0, 1, Math.max(h, 0.1), 1));
        }
        return best;
    }

    private static BlockHitResult hitShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to, BlockHitResult best, AABB... extra) {
        java.util.List<AABB> boxes = new java.util.ArrayList<>(java.util.Arrays.asList(extra));
        if (shape != null) boxes.addAll(shape.toAabbs());
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from)) return new BlockHitResult(from, nearest(from.x - to.x, from.y - to.y, from.z - to.z), pos, true);
            var at = box.clip(from, to);
            if (at.isEmpty()) continue;
            Vec3 p = at.get();
            if (best != null && best.getLocation().distanceToSqr(from) <= p.distanceToSqr(from)) continue;
            best = new BlockHitResult(p, face(box, p), pos, false);
        }
        return best;
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static Direction face(AABB box, Vec3 p) {
        double[] d = {Math.abs(p.x - box.minX), Math.abs(p.x - box.maxX), Math.abs(p.y - box.minY),
            Math.abs(p.y - box.maxY), Math.abs(p.z - box.minZ), Math.abs(p.z - box.maxZ)};
        Direction[] dirs = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (d[i] < d[best]) best = i;
        return dirs[best];
    }
}
