package com.dravozo.fruits.doru_doru.wax;

import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.DoruTags;
import com.dravozo.fruits.doru_doru.DoruTriggers;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * The wax melt clock.
 *
 * <b>Heat is read on demand.</b> A block's heat is the sum of falloffs over heat source blocks
 * within {@link #RADIUS} plus transient {@link #heatBurst heat points}.
 *
 * <b>Checking is queued and spread.</b> Dirty blocks sit in a slot of a small tick ring, each
 * queued once however often it is poked, and {@code maxHeatChecksPerTick} is a hard limit of
 * block checks per dimension per tick — a burst of poking backlogs and catches up a tick later.
 *
 * <b>Melting is wear.</b> A melting block loses tiles from its top layer step by step and each
 * melt step re-schedules only itself; when its mask drains it goes.
 */
public final class WaxHeatService {
    /**
     * At or past this, a block is soft (melt state 1).
     */
    public static final float SOFT_AT = 0.3F;
    /** At or past this (and not cooled), a block drains tiles. */
    public static final float MELT_AT = 0.7F;

    /**
     * Re-check interval in ticks while a block holds or feels heat but is not draining.
     */
    private static final int CHECK = 10;
    private static final int MELT_CHECK = 6;
    /**
     * Ring slots. Delays are clamped to 1..RING-1, so a key always lands in a later slot than the
     * current one.
     */
    private static final int RING = 32;
    private static final int RADIUS = 4;
    /**
     * The squared cutoff is 20.25: an offset (4, 2, 0) with d² = 20 counts, while (4, 2, 1) with
     * d² = 21 does not.
     */
    private static final float REACH = RADIUS + 0.5F;
    /**
     * Created lazily by schedule and heatBurst; heatAt, tick and queued only read it.
     */
    private static final Map<ResourceKey<Level>, State> STATES = new HashMap<>();

    /** A transient heat point — a fading glow rather than a static source block. */
    private record Hot(Vec3 pos, float weight, long until) {}

    private static final class State {
        final LongArrayList[] ring = new LongArrayList[RING];
        final LongOpenHashSet queued = new LongOpenHashSet();
        final List<Hot> points = new ArrayList<>();
        long tick;

        State() {
            for (int i = 0; i < RING; i++) ring[i] = new LongArrayList();
        }
    }

    private static State state(ServerLevel level) {
        return STATES.computeIfAbsent(level.dimension(), k -> new State());
    }

    /** Dimensions tagged too hot give every wax block a fixed high heat. */
    public static boolean tooHot(Level level) {
        return level.dimensionTypeRegistration().is(DoruTags.TOO_HOT);
    }

    /** Heat a block gives off as a source: 1 = full strength, 0 = none. */
    public static float sourceWeight(BlockState state) {
        if (state.isAir() || !state.is(DoruTags.WAX_HEAT)) return 0.0F;
        // A block with a LIT property gives no heat while unlit.
        if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) return 0.0F;
        Block b = state.getBlock();
        if (b == Blocks.LAVA || b == Blocks.FIRE || b == Blocks.SOUL_FIRE) return 1.0F;
        if (b == Blocks.LAVA_CAULDRON || state.is(BlockTags.CAMPFIRES)) return 0.8F;
        if (b == Blocks.MAGMA_BLOCK) return 0.6F;
        if (state.is(BlockTags.CANDLES) || state.is(BlockTags.CANDLE_CAKES)) return 0.12F;
        return 0.5F;
    }

    /** Re-examine this block — cheap, collapsed, and bounded by {@code maxHeatChecksPerTick}. */
    public static void poke(ServerLevel level, BlockPos pos) {
        schedule(level, pos, 1);
    }

    public static void schedule(ServerLevel level, BlockPos pos, int delay) {
        State st = state(level);
        long key = pos.asLong();
        // A key already queued keeps its first slot, so a later, shorter delay does not pull it
        // forward. At tick 40, delay 6 lands in slot 46 % 32 = 14.
        if (st.queued.add(key)) st.ring[(int) ((st.tick + Math.max(1, Math.min(RING - 1, delay))) % RING)].add(key);
    }

    /**
     * Re-examine the wax in a region around a source that just appeared, vanished, or moved —
     * since heat is read on demand, nothing needs propagating through the wax. Everything is
     * queued together; the per-tick budget spreads the work.
     */
    public static void pokeAround(ServerLevel level, BlockPos center, int radius) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Unloaded chunk columns are skipped so the scan never loads them. Since + binds
                // tighter than >>, the offset is added before shifting.
                if (!level.hasChunk(center.getX() + dx >> 4, center.getZ() + dz >> 4)) continue;
                for (int dy = -radius; dy <= radius; dy++) {
                    m.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (level.getBlockState(m).getBlock() instanceof WaxBlock) poke(level, m);
                }
            }
        }
    }

    /** Add a transient point of heat which lasts {@code ticks}. */
    public static void heatBurst(ServerLevel level, Vec3 pos, float weight, int ticks) {
        State st = state(level);
        // The point counts while until >= game time, so it lasts ticks + 1 game ticks.
        st.points.add(new Hot(pos, weight, level.getGameTime() + ticks));
        // Nearby wax must be checked to notice the new heat.
        pokeAround(level, BlockPos.containing(pos), RADIUS);
    }

    /**
     * Melt and remove the wax within {@code radius} of {@code at}, skipping blocks a player
     * source may not interact with.
     */
    public static void sear(ServerLevel level, Vec3 at, double radius, @Nullable Entity source) {
        // The cube is wider than the melt sphere so wax just outside it still sets near and gets
        // the lingering heat.
        int r = Mth.ceil(radius) + 2; // corners included, rounded out past the sphere
        // This is compared against squared centre distance: radius 2 melts blocks whose centres
        // lie within 2.5 of at.
        double melt = (radius + 0.5D) * (radius + 0.5D);
        BlockPos c = BlockPos.containing(at);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        net.minecraft.core.particles.ItemParticleOption drops =
                new net.minecraft.core.particles.ItemParticleOption(ParticleTypes.ITEM, new ItemStack(DoruItems.WAX_LUMP.get()));
        int melted = 0;
        boolean near = false;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!level.hasChunk(c.getX() + dx >> 4, c.getZ() + dz >> 4)) continue;
                for (int dy = -r; dy <= r; dy++) {
                    m.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    if (!(level.getBlockState(m).getBlock() instanceof WaxBlock)) continue;
                    near = true;
                    Vec3 b = Vec3.atCenterOf(m);
                    if (b.distanceToSqr(at) > melt) continue;
                    // Only a player source is permission-checked; a null or non-player source
                    // melts all wax in range.
                    if (source instanceof net.minecraft.server.level.ServerPlayer p && !level.mayInteract(p, m)) continue;
                    level.sendParticles(drops, b.x, b.y, b.z, 4, 0.3D, 0.3D, 0.3D, 0.06D);
                    level.sendParticles(ParticleTypes.CLOUD, b.x, b.y + 0.3D, b.z, 2, 0.25D, 0.2D, 0.25D, 0.02D);
                    WaxWorld.remove(level, m.immutable());
                    melted++;
                }
            }
        }
        if (melted > 0) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.9F, 0.7F + level.random.nextFloat() * 0.3F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.BLOCKS, 0.7F, 0.6F);
        }
        // The strike stays hot — the wax around the hole keeps heating for a while.
        if (near) heatBurst(level, at, 3.0F, 40);
    }

    /** Any heat source block touching {@code pos}. */
    public static boolean nearHeat(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) if (sourceWeight(level.getBlockState(pos.relative(d))) > 0.0F) return true;
        return false;
    }

    /**
     * Is this block cooled? Water on any side except below counts, as does rain falling on the
     * block above.
     */
    public static boolean cooled(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (d != Direction.DOWN && level.getFluidState(pos.relative(d)).is(FluidTags.WATER)) return true;
        }
        return level.isRainingAt(pos.above());
    }

    /**
     * The heat a block feels: the summed falloff of every source within {@link #RADIUS} and of
     * every live heat point. Capped at 3.
     */
    public static float heatAt(ServerLevel level, BlockPos pos) {
        // A too-hot dimension gets a flat 1.5, ignoring both sources and heat points.
        if (tooHot(level)) return 1.5F;
        float heat = 0.0F;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                if (!level.hasChunk(pos.getX() + dx >> 4, pos.getZ() + dz >> 4)) continue;
                for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                    int d2 = dx * dx + dy * dy + dz * dz;
                    // d2 == 0 skips the block's own position.
                    if (d2 > REACH * REACH || d2 == 0) continue;
                    BlockState s = level.getBlockState(m.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz));
                    float w = sourceWeight(s);
                    // A full-strength source two blocks away adds falloff(2) ≈ 0.71.
                    if (w > 0.0F) heat += w * falloff((float) Math.sqrt(d2));
                }
            }
        }
        // Uses get rather than state, so reading heat never creates state.
        State st = STATES.get(level.dimension());
        if (st != null && !st.points.isEmpty()) {
            Vec3 c = Vec3.atCenterOf(pos);
            // Every live point in the dimension is summed; points past REACH add 0.
            for (Hot h : st.points) heat += h.weight * falloff((float) h.pos.distanceTo(c));
        }
        return Math.min(3.0F, heat);
    }

    /** Full strength inside one block of the source, fading to nothing at the edge of reach. */
    private static float falloff(float d) {
        // Linear from 1 at d = 1 down to 0 at d = 4.5, so d = 2.75 gives 0.5.
        return d <= 1.0F ? 1.0F : Math.max(0.0F, 1.0F - (d - 1.0F) / (REACH - 1.0F));
    }

    public static void tick(ServerLevel level) {
        State st = STATES.get(level.dimension());
        if (st == null) return;
        // Advanced before the slot is picked, so a delay-1 key from the previous tick is due now.
        st.tick++;
        long now = level.getGameTime();
        st.points.removeIf(h -> h.until < now);
        LongArrayList due = st.ring[(int) (st.tick % RING)];
        if (due.isEmpty()) return;
        // The slot is detached up front. With delays of 1..RING-1, nothing scheduled below lands
        // back in it.
        st.ring[(int) (st.tick % RING)] = new LongArrayList();

        // Everything due is accounted for — whatever exceeds the budget is re-queued for the next tick.
        int cap = (int) DoruDoru.setting("maxHeatChecksPerTick");
        int done = 0;
        int i;
        for (i = 0; i < due.size() && done < cap; i++) {
            long key = due.getLong(i);
            // The key leaves the queued set before stepping so its own reschedule, or a poke
            // meanwhile, can queue it again.
            st.queued.remove(key);
            BlockPos pos = BlockPos.of(key);
            // Unloaded positions and positions no longer holding wax are dropped without using
            // budget.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof WaxBlockEntity be)) continue;
            done++;
            int next = step(level, pos, be);
            if (next > 0) schedule(level, pos, next); // self-driven: it keeps thinking until it finishes changing
        }
        for (; i < due.size(); i++) {
            long key = due.getLong(i);
            // The key must leave the queued set first, or schedule would treat it as already
            // queued and lose it.
            st.queued.remove(key);
            schedule(level, BlockPos.of(key), 1);
        }
    }

    /** @return ticks until this block should think again; 0 = sleep until next poked. */
    private static int step(ServerLevel level, BlockPos pos, WaxBlockEntity be) {
        long now = level.getGameTime();
        boolean doomed = be.expires() != 0L && now >= be.expires();

        // A doomed block ignores real heat and cooling: it gets a fixed heat of 1.0 at 2.5× the
        // rate.
        float heat = doomed ? 1.0F : heatAt(level, pos);
        boolean cool = !doomed && cooled(level, pos);
        float p = be.heat();
        if (cool) {
            p = Math.max(0.0F, p - 0.25F);
        } else if (heat > 0.0F) {
            Biome biome = level.getBiome(pos).value();
            float biomeMul = biome.getBaseTemperature() >= 1.5F ? (float) DoruDoru.setting("hotBiomeMeltMultiplier") : 1.0F;
            // Capped at 1.5, above MELT_AT, so wax taken off heat keeps draining: at 0.04 per
            // step, 1.5 needs 20 steps to drop below 0.7.
            p = Math.min(1.5F, p + heat * (float) DoruDoru.setting("meltRate") * biomeMul * (doomed ? 2.5F : 1.0F));
        } else {
            p = Math.max(0.0F, p - 0.04F); // it re-sets, slowly, with the heat off it
        }
        // A cooled block never drains. State 2 drains, 1 is soft, 0 is solid.
        int melt = p >= MELT_AT && !cool ? 2 : p >= SOFT_AT ? 1 : 0;
        boolean changed = melt != be.melt();
        be.setHeat(p);
        be.setMelt(melt);

        if (melt == 2) {
            long mask = drain(be.mask(), pos, now);
            if (mask == 0L) {
                // Only kind 1, when melted by heat rather than expiry, reports the wall trigger.
                if (!doomed && be.kind() == 1) wallMelted(level, pos, be.owner());
                // Only a doomed block of kind 0 or 4 may leave a lump.
                gone(level, pos, doomed && (be.kind() == 0 || be.kind() == 4));
                return 0;
            }
            WaxWorld.setMask(level, pos, be, mask);
            if (level.random.nextInt(4) == 0) level.playSound(null, pos, SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.BLOCKS, 0.35F, 0.6F + level.random.nextFloat() * 0.3F);
            return MELT_CHECK;
        }
        // The draining path returns above, so only non-draining changes are synced here.
        if (changed) WaxWorld.sync(level, pos);
        // The block sleeps only when both its held heat and the heat it feels are zero; otherwise
        // it keeps checking.
        return p > 0.0F || heat > 0.0F ? CHECK : 0;
    }

    /**
     * Wear the top layer down by tiles. Each tile of the top layer falls with a fixed chance
     * per step, so a melting block thins over a number of steps rather than vanishing at once.
     */
    static long drain(long mask, BlockPos pos, long now) {
        int top = WaxMask.top(mask);
        if (top < 0) return 0L;
        // Position and game time seed the sequence, so each block and step differ yet repeat for
        // the same pair.
        long seed = pos.asLong() * 0x9E3779B97F4A7C15L ^ now * 0xC2B2AE3D27D4EB6FL;
        long out = mask;
        boolean removed = false;
        for (int i = 0; i < 16; i++) {
            int x = i & 3, z = i >> 2;
            if (!WaxMask.has(out, x, top, z)) continue;
            seed = seed * 6364136223846793005L + 1442695040888963407L; // LCG
            // Takes the top 5 bits, the best-mixed bits of this LCG.
            int r = (int) (seed >>> 59); // 0..31
            // r < 18 holds for 18 of 32 values, so each top tile falls with chance 18/32 per step.
            if (r < 18) {
                out = WaxMask.without(out, x, top, z);
                removed = true;
                // Some removed tiles drip down into the lowest gap of their column.
                if (r < 6) {
                    for (int y = 0; y < top; y++) {
                        if (!WaxMask.has(out, x, y, z)) { out = WaxMask.with(out, x, y, z); break; }
                    }
                }
            }
        }
        // Clearing the whole layer when nothing fell means each call takes at least one top tile,
        // so draining always ends.
        if (!removed) out = WaxMask.withLayer(out, top, 0); // a lone tile cannot hold out forever
        return out;
    }

    private static void gone(ServerLevel level, BlockPos pos, boolean doomed) {
        Vec3 c = Vec3.atBottomCenterOf(pos);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(DoruItems.WAX_LUMP.get())), c.x, c.y + 0.2D, c.z, 6, 0.3D, 0.1D, 0.3D, 0.02D);
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.25F, 1.4F + level.random.nextFloat() * 0.4F);
        WaxWorld.remove(level, pos);
        // A doomed block sometimes leaves a lump behind.
        if (doomed && level.random.nextFloat() < 0.35F) {
            ItemEntity lump = new ItemEntity(level, c.x, c.y + 0.1D, c.z, new ItemStack(DoruItems.WAX_LUMP.get()));
            lump.setDefaultPickUpDelay();
            level.addFreshEntity(lump);
        }
    }

    private static void wallMelted(ServerLevel level, BlockPos pos, int owner) {
        if (owner < 0) return;
        // The trigger fires only with lava somewhere in the 5×5×5 cube around the wall.
        if (BlockPos.betweenClosedStream(pos.offset(-2, -2, -2), pos.offset(2, 2, 2)).noneMatch(p -> level.getFluidState(p).is(FluidTags.LAVA))) return;
        UUID id = WaxOwners.get(level.getServer()).owner(owner);
        // The owner must be online to be credited.
        ServerPlayer player = id == null ? null : level.getServer().getPlayerList().getPlayer(id);
        if (player != null) DoruTriggers.MELT_WALL.get().trigger(player);
    }

    public static void clear(ServerLevel level) {
        STATES.remove(level.dimension());
    }

    /** Dirty blocks waiting to be checked. */
    public static int queued(ServerLevel level) {
        State st = STATES.get(level.dimension());
        return st == null ? 0 : st.queued.size();
    }

    /** Every dimension with heat state in it. */
    static Iterator<ResourceKey<Level>> levels() {
        return STATES.keySet().iterator();
    }

    private WaxHeatService() {
    }
}
