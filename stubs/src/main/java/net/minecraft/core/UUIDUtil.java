// Stand-in for Minecraft's UUIDUtil: UUID codecs and the four-int form NBT uses.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.util.Arrays;
import java.util.UUID;

public final class UUIDUtil {
    /**
     * Built on a list of ints rather than Minecraft's Codec.INT_STREAM, though both accept and
     * produce exactly four ints.
     */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 4 ? DataResult.success(uuidFromIntArray(new int[]{l.get(0), l.get(1), l.get(2), l.get(3)}))
                    : DataResult.error(() -> "Expected 4 ints for a UUID, got " + l),
            u -> Arrays.stream(uuidToIntArray(u)).boxed().toList());
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, u) -> {
                buf.writeLong(u.getMostSignificantBits());
                buf.writeLong(u.getLeastSignificantBits());
            }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {}

    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
