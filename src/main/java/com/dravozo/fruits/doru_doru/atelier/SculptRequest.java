/*
 * Describes one edit the client asks the server to make and defines how it travels: a tool and a
 * symmetry enum, a shape kind id, up to 64 points, four shape numbers and scalar settings. The
 * stream codec writes the fields in a fixed order, and the decoder reads them back in that order,
 * wrapping enum ordinals and clamping the point count. After decoding, sane checks that the
 * floating-point fields are finite, and shape maps the kind id through ShapeKind.
 */
package com.dravozo.fruits.doru_doru.atelier;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/**
 * One unit of Atelier work sent by the client: the tool, its points and shape parameters,
 * symmetry, colour and viscosity.
 */
public record SculptRequest(
    Tool tool,
    int kind,                   // ShapeKind id
    List<Vec3> points,
    float[] params,             // shape numbers, four on the wire
    float shell,
    Symmetry symmetry,
    int folds,                  // radial fold count
    Vec3 origin,                // symmetry centre
    int color,
    float viscosity
) {

    public enum Tool { SHAPE, BRUSH, CAST, DISSOLVE }

    public enum Symmetry { NONE, MIRROR_X, MIRROR_Z, MIRROR_XZ, RADIAL }

    /**
     * Both encoder and decoder clamp to this, so points beyond the 64th are never sent.
     */
    public static final int MAX_POINTS = 64;

    /**
     * Written as three raw doubles, 24 bytes per vector.
     */
    private static final StreamCodec<ByteBuf, Vec3> VEC = StreamCodec.of(
        (buf, v) -> { buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z); },
        buf -> new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));

    /**
     * Enum ordinals are wrapped into range and the point count is clamped to MAX_POINTS on decode;
     * params always travel as four floats.
     */
    public static final StreamCodec<ByteBuf, SculptRequest> STREAM_CODEC = StreamCodec.of(
        (buf, r) -> {
            ByteBufCodecs.VAR_INT.encode(buf, r.tool.ordinal());
            ByteBufCodecs.VAR_INT.encode(buf, r.kind);
            int n = Math.min(MAX_POINTS, r.points.size());
            ByteBufCodecs.VAR_INT.encode(buf, n);
            for (int i = 0; i < n; i++) VEC.encode(buf, r.points.get(i));
            // A shorter params array is padded with 0 and a longer one is cut to four, so the
            // decoder can always read exactly four floats.
            for (int i = 0; i < 4; i++) buf.writeFloat(i < r.params.length ? r.params[i] : 0f);
            buf.writeFloat(r.shell);
            ByteBufCodecs.VAR_INT.encode(buf, r.symmetry.ordinal());
            ByteBufCodecs.VAR_INT.encode(buf, r.folds);
            VEC.encode(buf, r.origin);
            ByteBufCodecs.VAR_INT.encode(buf, r.color);
            buf.writeFloat(r.viscosity);
        },
        buf -> {
            // floorMod keeps any received ordinal in range: with four tools, 6 becomes 2 (CAST)
            // and −1 becomes 3 (DISSOLVE).
            Tool tool = Tool.values()[Math.floorMod(ByteBufCodecs.VAR_INT.decode(buf), Tool.values().length)];
            int kind = ByteBufCodecs.VAR_INT.decode(buf);
            // A negative count becomes 0 and anything above MAX_POINTS becomes 64 before the list
            // is allocated.
            int n = Math.min(MAX_POINTS, Math.max(0, ByteBufCodecs.VAR_INT.decode(buf)));
            List<Vec3> points = new ArrayList<>(n);
            for (int i = 0; i < n; i++) points.add(VEC.decode(buf));
            float[] params = new float[4];
            for (int i = 0; i < 4; i++) params[i] = buf.readFloat();
            float shell = buf.readFloat();
            Symmetry symmetry = Symmetry.values()[Math.floorMod(ByteBufCodecs.VAR_INT.decode(buf), Symmetry.values().length)];
            int folds = ByteBufCodecs.VAR_INT.decode(buf);
            Vec3 origin = VEC.decode(buf);
            int color = ByteBufCodecs.VAR_INT.decode(buf);
            float viscosity = buf.readFloat();
            return new SculptRequest(tool, kind, points, params, shell, symmetry, folds, origin, color, viscosity);
        });

    /**
     * Indices past the array return 0, and decoded requests always have four params.
     */
    public float param(int i) { return i < params.length ? params[i] : 0f; }

    public ShapeKind shape() { return ShapeKind.of(kind); }

    /** Rejects requests carrying non-finite numbers. */
    public boolean sane() {
        for (Vec3 p : points) {
            if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)) return false;
        }
        // A single NaN or infinity in any point, param, shell, viscosity or origin fails the whole
        // request; the integer fields are not examined here.
        for (float f : params) if (!Float.isFinite(f)) return false;
        return Float.isFinite(shell) && Float.isFinite(viscosity)
            && Double.isFinite(origin.x) && Double.isFinite(origin.y) && Double.isFinite(origin.z);
    }
}
