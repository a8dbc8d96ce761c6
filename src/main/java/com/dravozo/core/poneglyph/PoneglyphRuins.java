/*
 * Decides where a small ruin may spawn and then builds it block by block during world generation.
 * findGenerationPoint rejects a candidate chunk by random chance, by water or low ground at its
 * middle, and by a slope across the footprint corners. It then picks a Poneglyph id with a
 * weighted roll seeded from the world seed and the chunk's middle column, and hands one Piece to
 * the generation stub. The Piece keeps its origin, rotation, id and carving variant, and saves
 * them to NBT. It draws everything in local coordinates, which world() turns into world positions.
 * Each write is clipped to the box of the chunk being generated, and the hash in noise() makes
 * every choice repeatable from one chunk to the next.
 */
package com.dravozo.core.poneglyph;

import com.dravozo.DravoZo;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Small overgrown ruin around a Poneglyph monolith, placed on flat dry land. The seed and
 * position choose which Poneglyph it carries.
 */
public class PoneglyphRuins extends Structure {

    /**
     * Builds the structure from its StructureSettings alone; the ruin carries no extra configured
     * fields.
     */
    public static final MapCodec<PoneglyphRuins> CODEC = simpleCodec(PoneglyphRuins::new);
    /**
     * Loot table given to the single chest placed in step 7 of postProcess.
     */
    public static final ResourceKey<LootTable> CHEST =
            ResourceKey.create(Registries.LOOT_TABLE, DravoZo.id("chests/poneglyph_ruins"));

    /** Half-width of the ruin's square footprint, which spans {@code 2*RADIUS+1} blocks. */
    static final int RADIUS = 6;

    /**
     * Settings hold the biomes, step and terrain adaptation that the registered structure uses.
     */
    public PoneglyphRuins(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return Poneglyphs.RUINS.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // Configured spawn chance per candidate chunk.
        if (ctx.random().nextDouble() >= PoneglyphConfig.RUINS_CHANCE.get()) return Optional.empty();

        // The ruin is centred on the chunk's middle block, so at most one ruin is placed per
        // chunk.
        ChunkPos chunk = ctx.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        ChunkGenerator gen = ctx.chunkGenerator();
        LevelHeightAccessor heights = ctx.heightAccessor();
        RandomState rs = ctx.randomState();

        // Equal surface and floor heights mean there is no water on top; also stay above sea level.
        int center = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, heights, rs);
        // OCEAN_FLOOR_WG ignores fluids while WORLD_SURFACE_WG does not, which is why equal values
        // mean dry ground.
        int ground = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, rs);
        if (center != ground || center < gen.getSeaLevel()) return Optional.empty();

        // Reject slopes: the footprint corners must lie within RADIUS blocks of height of each other.
        int min = center, max = center;
        // The step of RADIUS*2 visits only -RADIUS and +RADIUS, so the four corner columns are
        // sampled, not every column.
        for (int dx = -RADIUS; dx <= RADIUS; dx += RADIUS * 2) {
            for (int dz = -RADIUS; dz <= RADIUS; dz += RADIUS * 2) {
                int y = gen.getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG, heights, rs);
                min = Math.min(min, y);
                max = Math.max(max, y);
            }
        }
        // Example: center 70 and corners 67, 70, 72 and 74 give 74 - 67 = 7, which is more than 6,
        // so the chunk is rejected.
        if (max - min > RADIUS) return Optional.empty();

        // Seeding from the world seed and the column makes the chosen id repeatable for that spot;
        // the rotation below comes from the context's random instead.
        ResourceLocation id = pick(ctx.seed() ^ BlockPos.asLong(x, 0, z));
        if (id == null) return Optional.empty();
        // A null definition falls back to carving variant 0 below.
        PoneglyphData.Poneglyph def = PoneglyphData.poneglyph(id);
        Rotation rotation = Rotation.getRandom(ctx.random());

        // The origin sits at surface height, so local y 0 becomes the floor and replaces the top
        // ground block.
        BlockPos origin = new BlockPos(x, center, z);
        return Optional.of(new GenerationStub(origin, builder ->
                builder.addPiece(new Piece(origin, rotation, id, def == null ? 0 : def.carvingVariant()))));
    }

    /**
     * Returns null when no weights are defined or their sum is not positive, so the caller skips
     * the chunk.
     */
    @Nullable
    public static ResourceLocation pick(long seed) {
        int total = 0;
        for (PoneglyphData.Poneglyph p : PoneglyphData.poneglyphs().values()) total += p.weight();
        if (total <= 0) return null;
        // Weighted choice in map iteration order. With weights 3 and 1 the total is 4: a roll of 2
        // drops to -1 at the first entry and returns it, while a roll of 3 drops to 0, then to -1
        // at the second entry.
        int roll = new Random(seed).nextInt(total);
        for (Map.Entry<ResourceLocation, PoneglyphData.Poneglyph> e : PoneglyphData.poneglyphs().entrySet()) {
            roll -= e.getValue().weight();
            if (roll < 0) return e.getKey();
        }
        return null;
    }

    /** Places the whole ruin relative to its origin, turned by its rotation. */
    public static class Piece extends StructurePiece {

        private final BlockPos origin;
        private final Rotation rotation;
        private final ResourceLocation poneglyph;
        private final int carving;

        public Piece(BlockPos origin, Rotation rotation, ResourceLocation poneglyph, int carving) {
            // The box is one block wider than the footprint so that vines hung outside the walls
            // at ±(RADIUS+1) are kept. The range of y -9 to +8 covers the ground fill down to -8
            // and the leaves and slabs up to 6. The footprint is square around the origin, so the
            // box fits every rotation.
            super(Poneglyphs.RUINS_PIECE.get(), 0, new BoundingBox(
                    origin.getX() - RADIUS - 1, origin.getY() - 9, origin.getZ() - RADIUS - 1,
                    origin.getX() + RADIUS + 1, origin.getY() + 8, origin.getZ() + RADIUS + 1));
            this.origin = origin;
            this.rotation = rotation;
            this.poneglyph = poneglyph;
            this.carving = carving;
            // Rotation is applied by world() and by state.rotate in put(), not by the base class
            // orientation.
            this.setOrientation(null);
        }

        /**
         * Reads back what addAdditionalSaveData writes; keys that are missing read as 0.
         */
        public Piece(CompoundTag tag) {
            super(Poneglyphs.RUINS_PIECE.get(), tag);
            this.origin = new BlockPos(tag.getInt("OX"), tag.getInt("OY"), tag.getInt("OZ"));
            // floorMod keeps a stored value such as -1 or 5 inside the four rotation indices.
            this.rotation = Rotation.values()[Math.floorMod(tag.getInt("Rot"), 4)];
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("Poneglyph"));
            // Fall back to a default Poneglyph when the saved id is unreadable.
            this.poneglyph = id != null ? id : DravoZo.id("seastone_refining");
            this.carving = tag.getInt("Carving");
            this.setOrientation(null);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putInt("OX", origin.getX());
            tag.putInt("OY", origin.getY());
            tag.putInt("OZ", origin.getZ());
            tag.putInt("Rot", rotation.ordinal());
            tag.putString("Poneglyph", poneglyph.toString());
            tag.putInt("Carving", carving);
        }

        private BlockPos world(int lx, int ly, int lz) {
            // BlockPos.rotate turns the local offset around (0,0,0) before adding it to the
            // origin, so the layout turns about the monolith's centre column.
            return origin.offset(new BlockPos(lx, ly, lz).rotate(rotation));
        }

        /** Cheap stable noise: scatter without a noise-sampler dependency. */
        private int noise(int lx, int ly, int lz, int salt) {
            // Depends only on the origin, the local position and the salt, not on the
            // RandomSource. The same block is therefore chosen whichever chunk's postProcess call
            // reaches it first.
            long h = origin.asLong() * 0x9E3779B97F4A7C15L + lx * 73856093L ^ ly * 19349663L
                    ^ lz * 83492791L ^ salt * 0x2545F4914F6CDD1DL;
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 32;
            // Clearing the sign bit keeps the result non-negative, so % 100 yields 0 to 99.
            return (int) (h & 0x7fffffff);
        }

        private void put(WorldGenLevel level, BoundingBox box, int lx, int ly, int lz, BlockState state) {
            BlockPos pos = world(lx, ly, lz);
            // Writes outside the current chunk's box are dropped. Flag 2 sends the change to
            // clients without neighbour updates. state.rotate turns directional properties such as
            // stair and vine facing to match the layout.
            if (box.isInside(pos)) level.setBlock(pos, state.rotate(rotation), 2);
        }

        private BlockState brick(int lx, int ly, int lz) {
            // Rolls of 0-44, 45-77, 78-93 and 94-99 give about 45% stone bricks, 33% mossy bricks,
            // 16% cracked bricks and 6% mossy cobblestone.
            int n = noise(lx, ly, lz, 1) % 100;
            return n < 45 ? Blocks.STONE_BRICKS.defaultBlockState()
                    : n < 78 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                    : n < 94 ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                    : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }

        @Override
        @SuppressWarnings("deprecation")
        public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
            final int r = RADIUS;

            // 1. Hollow the footprint, dress the floor, and land on real bottom.
            for (int lx = -r; lx <= r; lx++) {
                for (int lz = -r; lz <= r; lz++) {
                    for (int ly = 1; ly <= 7; ly++) put(level, box, lx, ly, lz, Blocks.AIR.defaultBlockState());

                    // Floor mix: rolls 0-7 give moss, 8-13 give grass, and the rest give bricks
                    // from brick().
                    int n = noise(lx, 0, lz, 2) % 100;
                    put(level, box, lx, 0, lz,
                            n < 8 ? Blocks.MOSS_BLOCK.defaultBlockState()
                                    : n < 14 ? Blocks.GRASS_BLOCK.defaultBlockState()
                                            : brick(lx, 0, lz));

                    // Collapsed ruins meet the hill instead of floating over it.
                    for (int ly = -1; ly >= -8; ly--) {
                        BlockPos pos = world(lx, ly, lz);
                        // This loop calls setBlock directly rather than put(), so the box check is
                        // repeated here.
                        if (!box.isInside(pos)) continue;
                        BlockState there = level.getBlockState(pos);
                        // Stop at the first solid block; air, fluids and replaceable blocks get filled.
                        if (!there.isAir() && there.getFluidState().isEmpty() && !there.canBeReplaced()) break;
                        // Fills at most 8 blocks down with cobblestone, about a third of it mossy.
                        // Deeper gaps stay open.
                        level.setBlock(pos, noise(lx, ly, lz, 3) % 3 == 0
                                ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : Blocks.COBBLESTONE.defaultBlockState(), 2);
                    }
                }
            }

            // 2. Ragged walls of random height, with a gap in the middle of the front wall,
            // some slab tops and vines.
            for (int lx = -r; lx <= r; lx++) {
                for (int lz = -r; lz <= r; lz++) {
                    // At the corners both back or front and side are true; the height formula
                    // below gives back and front priority.
                    boolean back = lz == -r, front = lz == r, side = Math.abs(lx) == r;
                    if (!back && !front && !side) continue;
                    // Leaves a three-block doorway at lx -1, 0 and 1 in the front wall.
                    if (front && Math.abs(lx) <= 1) continue;

                    // Back walls rise 3 to 5 blocks, front walls 0 to 2, and side walls 0 to 3,
                    // where 0 leaves only the floor.
                    int height = back ? 3 + noise(lx, 0, lz, 4) % 3
                            : front ? noise(lx, 0, lz, 4) % 3
                            : noise(lx, 0, lz, 4) % 4;
                    for (int ly = 1; ly <= height; ly++) put(level, box, lx, ly, lz, brick(lx, ly, lz));

                    if (height > 0 && noise(lx, height, lz, 5) % 3 == 0) {
                        put(level, box, lx, height + 1, lz, Blocks.MOSSY_STONE_BRICK_SLAB.defaultBlockState());
                    }
                    // Needs a wall at least 2 high. At corners the side direction wins, so the
                    // vine hangs east or west.
                    if (height > 1 && noise(lx, 1, lz, 6) % 3 == 0) {
                        // Hang vines down the outer face of the wall.
                        Direction out = side ? (lx > 0 ? Direction.EAST : Direction.WEST)
                                : back ? Direction.NORTH : Direction.SOUTH;
                        int lxOut = lx + out.getStepX(), lzOut = lz + out.getStepZ();
                        for (int ly = height; ly >= 1; ly--) {
                            // Vines run down from the wall top and stop at the first roll
                            // divisible by 5, so their lengths vary.
                            if (noise(lx, ly, lz, 7) % 5 == 0) break;
                            // The vine sits in the outer neighbour column and attaches to the face
                            // pointing back at the wall.
                            put(level, box, lxOut, ly, lzOut,
                                    Blocks.VINE.defaultBlockState().setValue(
                                            VineBlock.PROPERTY_BY_DIRECTION.get(out.getOpposite()), true));
                        }
                    }
                }
            }

            // 3. Four pillars with chiseled caps holding the roof.
            for (int lx : new int[]{-3, 3}) {
                // Pillars stand at the roof corners; their chiseled caps at y 4 sit directly under
                // the roof layer at y 5.
                for (int lz : new int[]{-5, -1}) {
                    for (int ly = 1; ly <= 4; ly++) {
                        put(level, box, lx, ly, lz, ly == 4
                                ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                                : brick(lx, ly, lz));
                    }
                }
            }

            // 4. Roof over the monolith, some pieces missing, with stairs along its front edge.
            for (int lx = -3; lx <= 3; lx++) {
                for (int lz = -5; lz <= -1; lz++) {
                    // About one roof position in nine stays empty.
                    if (noise(lx, 5, lz, 8) % 9 == 0) continue;
                    // The front roof row at lz -1 uses stairs facing local north; the other rows
                    // use bottom slabs, about a third of them mossy.
                    BlockState roof = lz == -1
                            ? Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH)
                            : (noise(lx, 5, lz, 9) % 3 == 0 ? Blocks.MOSSY_STONE_BRICK_SLAB : Blocks.STONE_BRICK_SLAB)
                                    .defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
                    put(level, box, lx, 5, lz, roof);
                    // Leaves are set persistent so they do not decay without nearby logs.
                    if (noise(lx, 6, lz, 10) % 4 == 0) {
                        put(level, box, lx, 6, lz,
                                Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));
                    }
                }
            }

            // 5. The monolith: a stone core with a 3x3 carved face on its front.
            for (int lx = -1; lx <= 1; lx++) {
                for (int ly = 1; ly <= 3; ly++) {
                    for (int lz = -4; lz <= -2; lz++) {
                        if (lz == -2) {
                            // Example: lx -1 at ly 3 gives cell 0, lx 1 at ly 1 gives cell 8, so
                            // cells 0-8 read like a 3x3 grid.
                            int cell = (3 - ly) * 3 + (lx + 1);   // rows top-down, columns left-right
                            placeFace(level, box, lx, ly, lz, cell);
                        } else {
                            put(level, box, lx, ly, lz, Poneglyphs.PONEGLYPH_STONE.get().defaultBlockState());
                        }
                    }
                }
            }

            // 5b. Moss carpet on top of the monolith.
            for (int lx = -1; lx <= 1; lx++) {
                for (int lz = -4; lz <= -2; lz++) {
                    // Roughly two thirds of the monolith's top gets a moss carpet.
                    if (noise(lx, 4, lz, 12) % 3 != 0) {
                        put(level, box, lx, 4, lz, Blocks.MOSS_CARPET.defaultBlockState());
                    }
                }
            }

            // 5c. Vines hanging on the monolith's sides.
            for (int lx : new int[]{-2, 2}) {
                // lx ±2 is the column just beside the monolith's sides, so each vine attaches to
                // the face toward it.
                Direction toward = lx < 0 ? Direction.EAST : Direction.WEST;
                for (int lz = -4; lz <= -2; lz++) {
                    for (int ly = 3; ly >= 1; ly--) {
                        // Each vine starts at y 3 and ends at the first roll divisible by 3.
                        if (noise(lx, ly, lz, 13) % 3 == 0) break;
                        put(level, box, lx, ly, lz, Blocks.VINE.defaultBlockState()
                                .setValue(VineBlock.PROPERTY_BY_DIRECTION.get(toward), true));
                    }
                }
            }

            // 6. Plants scattered over the floor.
            for (int lx = -r + 1; lx <= r - 1; lx++) {
                // The inner area runs one block inside the walls, so plants never replace wall
                // blocks.
                for (int lz = -r + 1; lz <= r - 1; lz++) {
                    // Skip the monolith's columns.
                    if (Math.abs(lx) <= 1 && lz >= -4 && lz <= -2) continue;
                    // Skip the pillars' columns.
                    if (Math.abs(lx) == 3 && (lz == -5 || lz == -1)) continue;
                    // Rolls 0-13 give moss carpet, 14-19 short grass, 20-22 fern, and 23-99 place
                    // nothing.
                    int n = noise(lx, 1, lz, 11) % 100;
                    BlockState plant = n < 14 ? Blocks.MOSS_CARPET.defaultBlockState()
                            : n < 20 ? Blocks.SHORT_GRASS.defaultBlockState()
                            : n < 23 ? Blocks.FERN.defaultBlockState() : null;
                    if (plant != null) put(level, box, lx, 1, lz, plant);
                }
            }

            // Two cobwebs under the roof.
            put(level, box, -2, 4, -4, Blocks.COBWEB.defaultBlockState());
            // Both cobwebs sit at y 4, one level under the roof and above the monolith's side
            // vines.
            put(level, box, 2, 4, -2, Blocks.COBWEB.defaultBlockState());

            // 7. The loot chest beside the monolith, facing west.
            BlockPos chest = world(4, 1, -4);
            // The box check means the chest, with its loot roll, is created only in the chunk that
            // contains it.
            if (box.isInside(chest)) {
                createChest(level, box, random, chest, CHEST,
                        Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, rotation.rotate(Direction.WEST)));
            }
        }

        /**
         * Sets the block directly instead of through put(), because FACING is already turned by
         * rotation here and put() would turn it a second time.
         */
        private void placeFace(WorldGenLevel level, BoundingBox box, int lx, int ly, int lz, int cell) {
            BlockPos pos = world(lx, ly, lz);
            if (!box.isInside(pos)) return;

            BlockState state = Poneglyphs.PONEGLYPH_FACE.get().defaultBlockState()
                    .setValue(PoneglyphFaceBlock.FACING, rotation.rotate(Direction.SOUTH))
                    .setValue(PoneglyphFaceBlock.CELL, cell)
                    .setValue(PoneglyphFaceBlock.CARVING, Math.max(0, Math.min(3, carving)));
            level.setBlock(pos, state, 2);
            // The face block entity stores the Poneglyph id on each face cell.
            if (level.getBlockEntity(pos) instanceof PoneglyphFaceBlockEntity be) be.setPoneglyph(poneglyph);
        }
    }
}
