// Stand-in for Minecraft's BlockPos: an integer block position, packed into a long as the host does.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? com.mojang.serialization.DataResult.success(new BlockPos(l.get(0), l.get(1), l.get(2)))
                    : com.mojang.serialization.DataResult.error(() -> "Expected 3 coordinates, got " + l),
            p -> List.of(p.getX(), p.getY(), p.getZ()));
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(
            (buf, pos) -> buf.writeLong(pos.asLong()), buf -> BlockPos.of(buf.readLong()));

    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }

    public static int getX(long packed) {
        return (int) (packed << (64 - XZ_BITS * 2 - Y_BITS) >> (64 - XZ_BITS));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
    }

    public static long offset(long packed, Direction d) {
        return asLong(getX(packed) + d.getStepX(), getY(packed) + d.getStepY(), getZ(packed) + d.getStepZ());
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i v) {
        return offset(v.getX(), v.getY(), v.getZ());
    }

    public BlockPos subtract(Vec3i v) {
        return offset(-v.getX(), -v.getY(), -v.getZ());
    }

    public BlockPos multiply(int k) {
        return new BlockPos(getX() * k, getY() * k, getZ() * k);
    }

    public BlockPos relative(Direction d) {
        return offset(d.getStepX(), d.getStepY(), d.getStepZ());
    }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos above(int n) {
        return offset(0, n, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos below(int n) {
        return offset(0, -n, 0);
    }

    public BlockPos north() {
        return offset(0, 0, -1);
    }

    public BlockPos south() {
        return offset(0, 0, 1);
    }

    public BlockPos east() {
        return offset(1, 0, 0);
    }

    public BlockPos cross(Vec3i o) {
        return new BlockPos(getY() * o.getZ() - getZ() * o.getY(), getZ() * o.getX() - getX() * o.getZ(), getX() * o.getY() - getY() * o.getX());
    }

    public Vec3 getCenter() {
        return new Vec3(getX() + 0.5, getY() + 0.5, getZ() + 0.5);
    }

    public BlockPos rotate(Rotation rotation) {
        return switch (rotation) {
            case NONE -> this;
            case CLOCKWISE_90 -> new BlockPos(-getZ(), getY(), getX());
            case CLOCKWISE_180 -> new BlockPos(-getX(), getY(), -getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(getZ(), getY(), -getX());
        };
    }

    public BlockPos immutable() {
        return this;
    }

    public MutableBlockPos mutable() {
        return new MutableBlockPos(getX(), getY(), getZ());
    }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> out = new ArrayList<>();
        // The list holds a new position for each block and runs x fastest, then z, then y;
        // Minecraft's iterator instead reuses one mutable position and runs x, then y, then z.
        for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    public static Stream<BlockPos> betweenClosedStream(BlockPos a, BlockPos b) {
        return StreamSupport.stream(betweenClosed(a, b).spliterator(), false);
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        public BlockPos offset(int dx, int dy, int dz) {
            return super.offset(dx, dy, dz).immutable();
        }

        public BlockPos relative(Direction d, int n) {
            return super.relative(d, n).immutable();
        }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        public MutableBlockPos set(long packed) {
            return set(getX(packed), getY(packed), getZ(packed));
        }

        public MutableBlockPos set(Vec3i v) {
            return set(v.getX(), v.getY(), v.getZ());
        }

        public MutableBlockPos move(Direction d) {
            return move(d, 1);
        }

        public MutableBlockPos move(Direction d, int n) {
            return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
        }

        public MutableBlockPos move(int dx, int dy, int dz) {
            return set(getX() + dx, getY() + dy, getZ() + dz);
        }

        public MutableBlockPos setX(int x) {
            super.setX(x);
            return this;
        }

        public MutableBlockPos setY(int y) {
            super.setY(y);
            return this;
        }

        public MutableBlockPos setZ(int z) {
            super.setZ(z);
            return this;
        }

        public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
