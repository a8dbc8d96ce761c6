// Stand-in for Minecraft's ByteBufCodecs: the stream codecs for primitives and collections.
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength), buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, a) -> {
            // Size checks here throw IllegalArgumentException, where Minecraft throws netty's
            // EncoderException on write and DecoderException on read; the same holds in list.
            if (a.length > maxSize) throw new IllegalArgumentException("ByteArray with size " + a.length + " is bigger than allowed " + maxSize);
            VarInt.write(buf, a.length);
            buf.writeBytes(a);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > maxSize) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
            byte[] a = new byte[n];
            buf.readBytes(a);
            return a;
        });
    }

    // Codec-backed values travel as their JSON text.
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // There is no size cap here, unlike Minecraft, which sends codec values as an NBT tag that
        // is read under a byte budget.
        return StreamCodec.of(
                (buf, v) -> FriendlyByteBuf.writeUtf(buf, codec.encodeStart(JsonOps.INSTANCE, v).getOrThrow().toString(), Integer.MAX_VALUE),
                buf -> codec.parse(JsonOps.INSTANCE, JsonParser.parseString(FriendlyByteBuf.readUtf(buf, Integer.MAX_VALUE))).getOrThrow());
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, o) -> {
            buf.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, l) -> {
            if (l.size() > maxSize) throw new IllegalArgumentException("List of size " + l.size() + " is larger than allowed " + maxSize);
            VarInt.write(buf, l.size());
            l.forEach(v -> codec.encode(buf, v));
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > maxSize) throw new IllegalArgumentException(n + " elements exceeded max size of: " + maxSize);
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(codec.decode(buf));
            return out;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return StreamCodec.of((buf, m) -> {
            VarInt.write(buf, m.size());
            m.forEach((k, v) -> {
                keys.encode(buf, k);
                values.encode(buf, v);
            });
        }, buf -> {
            int n = VarInt.read(buf);
            M m = factory.apply(n);
            for (int i = 0; i < n; i++) m.put(keys.decode(buf), values.decode(buf));
            return m;
        });
    }
}
