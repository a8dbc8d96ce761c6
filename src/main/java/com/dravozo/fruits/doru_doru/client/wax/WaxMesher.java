package com.dravozo.fruits.doru_doru.client.wax;

import com.dravozo.DravoZo;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxMask;
import com.dravozo.fruits.doru_doru.wax.WaxPalette;
import com.dravozo.fruits.doru_doru.wax.WaxSurface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns a wax block and its neighbours into smoothed quads.
 *
 * <p>Every exposed face of the block's 4×4×4 wax cells becomes a quad whose corners are moved by
 * {@link WaxSurface#solve} over the 8³ presence grid, so edges round off and hollows fill in,
 * tinted with the block's {@link WaxPalette} colour. A quad that stays flat on the block's own
 * boundary belongs to that side and is culled with it; every other quad is unculled. Meshes are
 * cached by key, as many blocks share one.</p>
 */
public final class WaxMesher {

    private static final ResourceLocation TEXTURE = DravoZo.id("block/doru_doru/wax");
    /** Past this many meshes the cache starts over rather than grow without bound. */
    private static final int MAX_CACHED = 4096;
    /** The face directions by axis (x, y, z) and sign (negative, positive). */
    private static final Direction[][] FACES = {
            {Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};

    /** Per key: the quads of each side in Direction order, then the unculled ones. */
    private static final Map<Key, List<BakedQuad>[]> CACHE = new ConcurrentHashMap<>();

    /** What a mesh depends on: the presence grid around the block, its dye and whether it is fresh. */
    public record Key(long[] grid, int color, boolean fresh) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.color == color && k.fresh == fresh && Arrays.equals(k.grid, grid);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(grid) * 31 + color * 2 + (fresh ? 1 : 0);
        }
    }

    /**
     * The key of the wax block at pos. Neighbouring wax adds its own cells; any other block that
     * fills its space counts as full, so the wax meets it flush and shows no face against it.
     */
    public static Key key(BlockAndTintGetter level, BlockPos pos, WaxBlockEntity be) {
        long[] masks = new long[27];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int by = -1; by <= 1; by++) {
            for (int bz = -1; bz <= 1; bz++) {
                for (int bx = -1; bx <= 1; bx++) {
                    int i = bx + 1 + 3 * (bz + 1 + 3 * (by + 1));
                    if (i == 13) {
                        masks[i] = be.mask();
                        continue;
                    }
                    p.set(pos.getX() + bx, pos.getY() + by, pos.getZ() + bz);
                    if (level.getBlockEntity(p) instanceof WaxBlockEntity other) {
                        masks[i] = other.mask();
                    } else {
                        BlockState s = level.getBlockState(p);
                        masks[i] = !s.isAir() && s.isSolidRender(level, p) ? WaxMask.FULL : WaxMask.EMPTY;
                    }
                }
            }
        }
        return new Key(WaxSurface.grid(masks), be.color(), !be.cured());
    }

    /** The quads on the given side (culled with it), or the unculled ones for a null side. */
    public static List<BakedQuad> quads(Key key, @Nullable Direction side) {
        if (CACHE.size() > MAX_CACHED) CACHE.clear();
        List<BakedQuad>[] sides = CACHE.computeIfAbsent(key, WaxMesher::mesh);
        return sides[side == null ? 6 : side.ordinal()];
    }

    /** Drops every cached mesh; their sprites belong to the atlas that was just replaced. */
    public static void clear() {
        CACHE.clear();
    }

    @SuppressWarnings("unchecked")
    private static List<BakedQuad>[] mesh(Key key) {
        List<BakedQuad>[] sides = new List[7];
        for (int i = 0; i < sides.length; i++) sides[i] = new ArrayList<>();
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(TEXTURE);
        int rgb = WaxPalette.tint(key.color(), key.fresh());
        // The colour in the vertex data is ABGR.
        int abgr = 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF);
        // Solved corners, one per lattice point 0..4 of the block on each axis.
        float[][] solved = new float[125][];
        long[] grid = key.grid();
        int[] c = new int[3];
        for (c[1] = 2; c[1] < 6; c[1]++) {
            for (c[2] = 2; c[2] < 6; c[2]++) {
                for (c[0] = 2; c[0] < 6; c[0]++) {
                    if (!WaxSurface.filled(grid, c[0], c[1], c[2])) continue;
                    for (int axis = 0; axis < 3; axis++) {
                        for (int sign = -1; sign <= 1; sign += 2) {
                            int[] n = c.clone();
                            n[axis] += sign;
                            if (!WaxSurface.filled(grid, n[0], n[1], n[2])) {
                                face(sides, grid, solved, c, axis, sign, sprite, abgr);
                            }
                        }
                    }
                }
            }
        }
        return sides;
    }

    /** One exposed cell face, its corners counter-clockwise seen from outside. */
    private static void face(List<BakedQuad>[] sides, long[] grid, float[][] solved, int[] cell, int axis, int sign,
                             TextureAtlasSprite sprite, int abgr) {
        int ua = (axis + 1) % 3;
        int va = (axis + 2) % 3;
        // The first edge runs along u for a positive face and along v for a negative one, so the
        // winding turns about the outward normal.
        int a = sign > 0 ? ua : va;
        int b = sign > 0 ? va : ua;
        int plane = cell[axis] + (sign > 0 ? 1 : 0);
        int[] vertices = new int[32];
        boolean flat = plane == 2 || plane == 6;
        for (int k = 0; k < 4; k++) {
            int[] q = cell.clone();
            q[axis] = plane;
            if (k == 1 || k == 2) q[a]++;
            if (k == 2 || k == 3) q[b]++;
            float[] s = solve(grid, solved, q);
            // A corner that leaves the boundary plane takes the quad off that side.
            flat &= s[axis] == 0.0F;
            float[] pos = new float[3];
            for (int i = 0; i < 3; i++) pos[i] = (q[i] - 2 + s[i]) / 4.0F;
            // The texture is projected on the face: x or z across, y (or z on top and bottom) down.
            float u = axis == 0 ? pos[2] : pos[0];
            float v = axis == 1 ? pos[2] : 1.0F - pos[1];
            int o = k * 8;
            vertices[o] = Float.floatToRawIntBits(pos[0]);
            vertices[o + 1] = Float.floatToRawIntBits(pos[1]);
            vertices[o + 2] = Float.floatToRawIntBits(pos[2]);
            vertices[o + 3] = abgr;
            vertices[o + 4] = Float.floatToRawIntBits(sprite.getU(u));
            vertices[o + 5] = Float.floatToRawIntBits(sprite.getV(v));
            vertices[o + 6] = 0;
            vertices[o + 7] = normal(s[3], s[4], s[5]);
        }
        Direction dir = FACES[axis][sign > 0 ? 1 : 0];
        BakedQuad quad = new BakedQuad(vertices, -1, dir, sprite, true);
        // Only the block's outer faces lie on its boundary: plane 6 faces out on the positive
        // side and plane 2 on the negative one.
        sides[flat ? dir.ordinal() : 6].add(quad);
    }

    /** The surface offset (cells) and normal at a lattice point, solved once per mesh. */
    private static float[] solve(long[] grid, float[][] solved, int[] q) {
        int i = (q[0] - 2) + 5 * ((q[2] - 2) + 5 * (q[1] - 2));
        if (solved[i] == null) {
            float[] out = new float[6];
            // The 4-wide window centred on the lattice point starts two cells below it.
            WaxSurface.solve(grid, q[0] - 2, q[1] - 2, q[2] - 2, out);
            solved[i] = out;
        }
        return solved[i];
    }

    /** A normal packed as three signed bytes. */
    private static int normal(float x, float y, float z) {
        return ((int) (x * 127.0F) & 0xFF) | ((int) (y * 127.0F) & 0xFF) << 8 | ((int) (z * 127.0F) & 0xFF) << 16;
    }

    private WaxMesher() {
    }
}
