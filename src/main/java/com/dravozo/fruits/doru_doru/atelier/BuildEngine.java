package com.dravozo.fruits.doru_doru.atelier;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.rules.Mastery;
import com.dravozo.core.rules.Weakness;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.DoruTriggers;
import com.dravozo.fruits.doru_doru.ability.WaxAtelierAbility;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;
import com.dravozo.fruits.doru_doru.wax.WaxMask;
import com.dravozo.fruits.doru_doru.wax.WaxOwners;
import com.dravozo.fruits.doru_doru.wax.WaxWorld;
import com.dravozo.registry.DFAttachments;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The build path for wax. A request becomes a {@link VoxelSet}, is validated, costs energy, and is
 * laid a few voxels per tick; refused builds are refused before the first voxel goes in.
 *
 * <p>Jobs run on the server tick and stop when their player leaves, dies, changes level, is
 * suppressed, or the level is too hot; the blocks that went in stay.
 */
public final class BuildEngine {

    /** Slot for the atelier's own builds: only one runs at a time per player. */
    public static final String ATELIER = "atelier";

    /**
     * What a build takes and is allowed to do.
     *
     * <p>{@code energy} negative means cost by the blocks built; {@code 0} means free.
     * {@code integrity} runs the accepted set through {@link WaxIntegrity} together with the
     * world it will rest on.
     */
    public static final class Spec {
        /** Build slot; {@link #ATELIER} is the default and is limited to one job per player. */
        String slot = ATELIER;
        /** Wax kind passed to the poured blocks. */
        int kind = 0;
        /** Wax lifetime in ticks; 0 = forever. */
        long lifetime;
        /** Pour time override in ticks; 0 = by rate. */
        int duration;
        /** Energy override; negative = by mastery block cost. */
        float energy = -1;
        /** Refuse the build if any added cell is unsupported. */
        boolean integrity = true;
        /** Carve: remove instead of lay, refund part of the wax's cost. */
        boolean carve;
        /** Writes one undo step on completion. */
        boolean undoable = true;
        /** Hands start for path ordering; null = resolved from the player. */
        @Nullable
        Vec3 hands;
        /** Per-block colors for mixed requests; null = the request color. */
        @Nullable
        Long2IntOpenHashMap colors;

        public static Spec atelier() {
            return new Spec();
        }

        /**
         * A technique's wax: its own slot so it never counts as the atelier's job; free, skipped
         * by reach and limits, and written no undo step.
         */
        public static Spec technique(String slot, int kind, int duration) {
            // The reach and limits flags are declared at the end of the class but set here as
            // usual.
            Spec spec = new Spec();
            spec.slot = slot;
            spec.kind = kind;
            spec.duration = duration;
            spec.energy = 0;
            spec.reach = false;
            spec.limits = false;
            spec.undoable = false;
            return spec;
        }

        public Spec lifetime(long ticks) {
            this.lifetime = ticks;
            return this;
        }

        public Spec integrity(boolean on) {
            this.integrity = on;
            return this;
        }

        public Spec carve() {
            this.carve = true;
            return this;
        }

        public Spec hands(Vec3 hands) {
            this.hands = hands;
            return this;
        }

        public Spec duration(int ticks) {
            this.duration = ticks;
            return this;
        }

        public Spec colors(@Nullable Long2IntOpenHashMap colors) {
            this.colors = colors;
            return this;
        }

        /** Check that the swept points are within the atelier's reach. */
        boolean reach = true;
        /** Enforce the mastery job size limit. */
        boolean limits = true;
    }

    /** A build in flight, with its voxels in pour order. */
    static final class Job {
        final UUID player;
        final ServerLevel level;
        final Spec spec;
        final SculptRequest request;
        /**
         * keys and cells are parallel arrays in pour order; cursor is the index of the next voxel
         * to pour.
         */
        final long[] keys; // per voxel, path order
        final byte[] cells;
        final int total;
        final int rate;
        final int color;
        final int owner;
        final float energy; // paid
        final Vec3 hands;
        /**
         * Game time at submission, sent to clients along with the rate.
         */
        final long start;
        /** Pre-build masks recorded for undo, per block position. */
        final Long2LongOpenHashMap before = new Long2LongOpenHashMap();
        final Long2IntOpenHashMap beforeColor = new Long2IntOpenHashMap();
        int cursor;
        int entityId;

        Job(UUID player, ServerLevel level, Spec spec, SculptRequest request, long[] keys, byte[] cells,
                int rate, int color, int owner, float energy, Vec3 hands, long start) {
            this.player = player;
            this.level = level;
            this.spec = spec;
            this.request = request;
            this.keys = keys;
            this.cells = cells;
            this.total = keys.length;
            this.rate = rate;
            this.color = color;
            this.owner = owner;
            this.energy = energy;
            this.hands = hands;
            this.start = start;
        }

        boolean done() {
            return cursor >= total;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    private BuildEngine() {
    }

    // ---------------------------------------------------------------- hand actions

    /** A sculpt request: shapes are generated and built here, other tools go to {@link AtelierTools}. */
    public static void handle(ServerPlayer player, SculptRequest request) {
        // Requests that fail the sanity check or have no points are dropped without a message.
        if (!request.sane() || request.points().isEmpty()) {
            return;
        }
        if (!DFAttachments.data(player).isToggleActive(DoruAbilities.ATELIER.id())) {
            return;
        }
        // The color is saved before the tool runs, even if the build is then refused.
        DoruAbilities.setColor(player, request.color());

        switch (request.tool()) {
            case SHAPE -> {
                VoxelSet shape = ShapeGen.generate(request);
                if (shape == null) {
                    refuse(player, "too_big");
                    return;
                }
                submit(player, request, shape, Spec.atelier());
            }
            default -> AtelierTools.handle(player, request);
        }
    }

    /** Canvas commands: 0 undo, 1 redo, 2 cancel. */
    public static void command(ServerPlayer player, int action) {
        switch (action) {
            case 0 -> AtelierTools.undo(player);
            // Any other action value is ignored.
            case 1 -> AtelierTools.redo(player);
            case 2 -> cancel(player, true);
            default -> {
            }
        }
    }

    /** Whether the player has an atelier pour running: a second one finds the forge busy. */
    public static boolean busy(ServerPlayer player) {
        for (Job job : JOBS) {
            if (job.player.equals(player.getUUID()) && job.spec.slot.equals(ATELIER)) {
                return true;
            }
        }
        return false;
    }

    /** Tells the player why a build was refused, with a denial sound. */
    static void refuse(ServerPlayer player, String reason, Object... args) {
        player.displayClientMessage(Component.translatable("message.dravozo.doru_doru.sculpt." + reason, args)
                .withStyle(ChatFormatting.GOLD), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                DoruSounds.SCULPT_DENY.get(), SoundSource.PLAYERS, 0.6f, 1.0f);
    }

    // ---------------------------------------------------------------- submission

    /**
     * Validate and start a build. Refuses when the player can't wax, the atelier is busy, a point
     * is out of reach, nothing can be placed, the job is too large, the block cap is hit, a block
     * is protected, the result would be unsupported, or the energy is short.
     */
    public static boolean submit(ServerPlayer player, SculptRequest request, VoxelSet set, Spec spec) {
        ServerLevel level = player.serverLevel();
        PlayerFruitData data = DFAttachments.data(player);
        if (!DoruDoru.canWax(player)) {
            refuse(player, WaxHeatService.tooHot(level) ? "too_hot" : "cannot");
            return false;
        }
        // Only the atelier slot is limited; technique slots may run alongside it.
        if (spec.slot.equals(ATELIER) && busy(player)) {
            refuse(player, "busy");
            return false;
        }
        int mastery = data.mastery();

        if (spec.reach) {
            // reach is measured from the swept points to the eye, with a 1.5 block margin
            double reach = WaxAtelierAbility.reach(mastery) + 1.5;
            Vec3 eye = player.getEyePosition();
            for (Vec3 point : request.points()) {
                if (point.distanceTo(eye) > reach) {
                    refuse(player, "too_far");
                    return false;
                }
            }
        }

        WaxOwners owners = WaxOwners.get(level.getServer());
        int owner = owners.index(player.getUUID());

        // keep the cells that can be written: new cells in own wax or free space, or own cells to carve
        Long2LongOpenHashMap accepted = new Long2LongOpenHashMap();
        int newBlocks = 0;
        int cells = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Long2LongMap.Entry entry : set.blocks().long2LongEntrySet()) {
            long key = entry.getLongKey();
            m.set(key);
            // Unloaded, out-of-height or non-interactable blocks are dropped without a refusal.
            // Only an empty result refuses.
            if (!level.isLoaded(m) || level.isOutsideBuildHeight(m) || !level.mayInteract(player, m)) {
                continue;
            }
            long mask = entry.getLongValue();
            long kept;
            if (level.getBlockEntity(m) instanceof WaxBlockEntity be) {
                if (be.owner() != owner) {
                    continue; // other owners' wax is never ours to write on
                }
                // Carving keeps cells the wax has; laying keeps cells it lacks. A block with no
                // such cells drops out below.
                kept = spec.carve ? (mask & be.mask()) : (mask & ~be.mask());
            } else if (spec.carve || !WaxWorld.replaceable(level.getBlockState(m))) {
                continue; // carving air is nothing to remove
            } else {
                kept = mask;
                // Counts blocks that are not wax yet. Adding cells to existing own wax does not
                // count toward the block cap.
                newBlocks++;
            }
            if (kept != 0) {
                accepted.put(key, kept);
                cells += WaxMask.count(kept);
            }
        }
        if (cells == 0) {
            refuse(player, spec.carve ? "nothing_to_carve" : "no_room");
            return false;
        }
        // 64 cells make one block, so 96 cells cost 1.5 blocks. The 0.001 margin keeps float
        // rounding from refusing a job that is exactly at the limit.
        float blocks = cells / 64f;
        if (spec.limits && blocks > WaxAtelierAbility.jobSize(mastery) + 0.001) {
            refuse(player, "too_big_mastery", String.format("%.0f", blocks),
                    String.format("%.0f", WaxAtelierAbility.jobSize(mastery)));
            return false;
        }
        // The cap covers owned blocks already placed plus the new ones. Carving is never capped.
        if (!spec.carve && owners.count(player.getUUID()) + newBlocks > DoruDoru.setting("maxWaxBlocksPerPlayer")) {
            refuse(player, "block_cap", (int) DoruDoru.setting("maxWaxBlocksPerPlayer"));
            return false;
        }

        // every block through the protection events before anything is placed
        LongIterator keyIter = accepted.keySet().iterator();
        while (keyIter.hasNext()) {
            long key = keyIter.nextLong();
            m.set(key);
            BlockState state = level.getBlockState(m);
            if (spec.carve) {
                if (NeoForge.EVENT_BUS.post(
                        new BlockEvent.BreakEvent(level, m.immutable(), state, player)).isCanceled()) {
                    refuse(player, "protected");
                    return false;
                }
            } else if (level.getBlockEntity(m) instanceof WaxBlockEntity) {
                // adding cells to existing own wax posts no place event
            } else if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, m.immutable()),
                    level.getBlockState(m.below()), player)).isCanceled()) {
                refuse(player, "protected");
                return false;
            }
        }

        // Carves skip the support check.
        if (spec.integrity && !spec.carve) {
            WaxIntegrity.Result result = WaxIntegrity.check(WaxViews.of(level, accepted, null),
                    accepted.keySet(), WaxAtelierAbility.rules());
            if (result.anyUnsupported()) {
                refuse(player, "unsupported", result.count(WaxIntegrity.Stress.UNSUPPORTED));
                return false;
            }
        }

        // A carve always costs 0, even with an energy override.
        float cost = spec.energy >= 0 ? spec.energy : (float) (blocks * DoruDoru.blockCost(mastery));
        if (spec.carve) {
            cost = 0;
        }
        boolean free = AbilityManager.freeEnergy(player);
        // The 0.001 margin lets a cost equal to the stored energy pass despite float rounding.
        if (!free && cost > data.energy() + 0.001f) {
            refuse(player, "no_energy", String.format("%.1f", cost));
            return false;
        }
        if (!free && cost > 0) {
            data.setEnergy(data.energy() - cost);
        }

        Vec3 hands = spec.hands != null ? spec.hands : hands(player);
        long[] keys;
        byte[] bytes;
        {
            Ordered ordered = order(accepted, hands);
            keys = ordered.keys();
            bytes = ordered.cells();
        }
        int rate;
        if (spec.duration > 0) {
            // fixed duration: spread the voxels evenly over it
            rate = Math.max(1, (int) Math.ceil(keys.length / (double) spec.duration));
        } else {
            int top = WaxAtelierAbility.voxelsPerTick(mastery);
            rate = Math.min(top, (int) Math.ceil(keys.length / (double) WaxAtelierAbility.minBuildTicks()));
            // The job is raised so it finishes within maxBuildTicks, which overrides the mastery
            // cap above.
            rate = Math.max(rate, (int) Math.ceil(keys.length / (double) WaxAtelierAbility.maxBuildTicks()));
            rate = Math.max(1, rate);
        }
        // Maps any int into 0..15; -1 becomes 15.
        int color = Math.floorMod(request.color(), 16);

        Job job = new Job(player.getUUID(), level, spec, request, keys, bytes, rate, color, owner,
                free ? 0 : cost, hands, level.getGameTime());
        job.entityId = player.getId();
        JOBS.add(job);
        // Start time, rate and total let clients time the pour animation. The end payload in stop
        // sets the flag left false here.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new DoruNetwork.PourPayload(player.getId(), hands, rate, job.start, job.total, color,
                        path(keys, bytes), false, spec.carve), new CustomPacketPayload[0]);
        if (spec.slot.equals(ATELIER)) {
            ServerFx.animate(player, DoruDoru.id(spec.carve ? "atelier_carve" : "atelier_pour"));
            if (!spec.carve && request.tool() == SculptRequest.Tool.SHAPE && request.shape() == ShapeKind.ARCH) {
                DoruTriggers.FIRST_ARCH.get().trigger(player);
            }
            if (!spec.carve && request.symmetry() != SculptRequest.Symmetry.NONE) {
                DoruTriggers.SYMMETRY.get().trigger(player);
            }
        }
        return true;
    }

    /** Where the builder's hands are for this pour: starting points for both ordering and the model. */
    public static Vec3 hands(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 eye = player.getEyePosition();
        return eye.add(look.x * 0.55, look.y * 0.55 - 0.45, look.z * 0.55);
    }

    /**
     * Up to 96 voxels sampled evenly along the fill order, as quarter-block positions, for the
     * client's pour animation.
     */
    static long[] path(long[] keys, byte[] cells) {
        int n = Math.min(96, keys.length);
        long[] path = new long[n];
        for (int i = 0; i < n; i++) {
            // Spreads n samples from the first to the last voxel, both included. With 200 voxels
            // and n 96, i 95 maps to index 199. The long cast keeps i*(length-1) from overflowing.
            int idx = n == 1 ? 0 : (int) ((long) i * (keys.length - 1) / (n - 1));
            long key = keys[idx];
            int cell = cells[idx];
            // Quarter-block coordinates are block*4 plus the cell's x, y and z bits, as in
            // order().
            path[i] = BlockPos.asLong(BlockPos.getX(key) * 4 + (cell & 3),
                    BlockPos.getY(key) * 4 + (cell >> 4),
                    BlockPos.getZ(key) * 4 + ((cell >> 2) & 3));
        }
        return path;
    }

    /** A voxel set flattened to painter order: keys and cells stay paired, path order first. */
    public record Ordered(long[] keys, byte[] cells) {}

    /** Path order: in layers bottom-up, then by distance from the hands in the XZ plane. */
    public static Ordered order(Long2LongMap set, Vec3 from) {
        int n = 0;
        LongIterator values = set.values().iterator();
        while (values.hasNext()) {
            n += WaxMask.count(values.nextLong());
        }
        long[] keys = new long[n];
        byte[] cells = new byte[n];
        long[] sort = new long[n];
        int i = 0;
        for (Long2LongMap.Entry entry : set.long2LongEntrySet()) {
            long key = entry.getLongKey();
            int bx = BlockPos.getX(key);
            int by = BlockPos.getY(key);
            int bz = BlockPos.getZ(key);
            long mask = entry.getLongValue();
            while (mask != 0) {
                int bit = Long.numberOfTrailingZeros(mask);
                mask &= mask - 1;
                // Cell bit layout is x + 4*z + 16*y, with 64 cells per block. For example, bit 37
                // gives cx 1, cz 1, cy 2.
                int cx = bit & 3;
                int cz = (bit >> 2) & 3;
                int cy = bit >> 4;
                double x = bx + (cx + 0.5) / 4;
                double z = bz + (cz + 0.5) / 4;
                int sy = by * 4 + cy;
                double d = Math.sqrt((x - from.x) * (x - from.x) + (z - from.z) * (z - from.z));
                // layers low→high, then nearest→farthest within a layer, deterministic
                long k = ((long) (sy + 4096) << 16) | Math.min(0xFFFF, (int) (d * 64));
                keys[i] = key;
                cells[i] = (byte) bit;
                // The voxel index sits in the low 24 bits, so a set must stay under 16,777,216
                // voxels. The shifted sort key never reaches those bits, and equal keys break ties
                // by insertion order, so the result is deterministic.
                sort[i] = (k << 24) | i; // index in low bits, untouched by the sort key
                i++;
            }
        }
        Arrays.sort(sort);
        long[] outKeys = new long[n];
        byte[] outCells = new byte[n];
        for (int j = 0; j < n; j++) {
            // Recovers the original index from the low 24 bits, so keys and cells are copied as a
            // pair.
            int idx = (int) (sort[j] & 0xFFFFFF);
            outKeys[j] = keys[idx];
            outCells[j] = cells[idx];
        }
        return new Ordered(outKeys, outCells);
    }

    /** Advance every job by one step; jobs that can no longer run are stopped as cancelled. */
    public static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) {
            return;
        }
        Iterator<Job> it = JOBS.iterator();
        List<Job> finished = new ArrayList<>();
        while (it.hasNext()) {
            Job job = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(job.player);
            // Any of these conditions ends the job as cancelled, which refunds its unbuilt share.
            if (player == null || !player.isAlive() || player.serverLevel() != job.level
                    || Weakness.isSuppressed(player) || WaxHeatService.tooHot(job.level)) {
                // The job is taken out of JOBS before stop, so it is never stepped again.
                it.remove();
                stop(job, player, true);
                continue;
            }
            step(job);
            if (job.done()) {
                it.remove();
                finished.add(job);
            }
        }
        // Completed jobs are stopped only after the loop over JOBS has ended.
        for (Job job : finished) {
            stop(job, server.getPlayerList().getPlayer(job.player), false);
        }
    }

    private static void step(Job job) {
        ServerLevel level = job.level;
        // this tick's cells, grouped per block so each block is written once
        Long2LongOpenHashMap batch = new Long2LongOpenHashMap();
        int end = Math.min(job.total, job.cursor + job.rate);
        for (int i = job.cursor; i < end; i++) {
            long key = job.keys[i];
            // A block not yet in the batch reads as 0, so its first cell starts a fresh mask.
            batch.put(key, batch.get(key) | (1L << job.cells[i]));
        }
        job.cursor = end;

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        // Expiry is taken per step, so voxels poured later also expire later. A lifetime of 0
        // stores 0.
        long expires = job.spec.lifetime > 0 ? level.getGameTime() + job.spec.lifetime : 0;
        for (Long2LongMap.Entry entry : batch.long2LongEntrySet()) {
            long key = entry.getLongKey();
            m.set(key);
            BlockState state = level.getBlockState(m);
            WaxBlockEntity be = level.getBlockEntity(m) instanceof WaxBlockEntity existing ? existing : null;
            // remember the first (pre-build) state this job touched, for undo
            if (!job.before.containsKey(key)) {
                job.before.put(key, be == null ? 0 : be.mask());
                job.beforeColor.put(key, be == null ? -1 : be.color());
            }
            if (job.spec.carve) {
                // Carving removes cells only while the block is still this owner's wax.
                if (be != null && be.owner() == job.owner) {
                    WaxWorld.setMask(level, m.immutable(), be, be.mask() & ~entry.getLongValue());
                }
            } else {
                // The world may have changed since submit, so blocks now held by another owner or
                // no longer replaceable are skipped here. Their pre-build state is still recorded
                // above.
                if (be != null ? be.owner() != job.owner : !WaxWorld.replaceable(state)) {
                    continue;
                }
                int colorBits = job.spec.colors == null ? job.color
                        : job.spec.colors.getOrDefault(key, job.color);
                WaxWorld.pour(level, m.immutable(), entry.getLongValue(), colorBits, job.owner,
                        job.spec.kind, expires);
            }
            minX = Math.min(minX, m.getX());
            minY = Math.min(minY, m.getY());
            minZ = Math.min(minZ, m.getZ());
            maxX = Math.max(maxX, m.getX() + 1.0);
            maxY = Math.max(maxY, m.getY() + 1.0);
            maxZ = Math.max(maxZ, m.getZ() + 1.0);
        }
        // The bounds stay at their sentinel when every block in the batch was skipped, and then
        // nothing is lifted. Carves widen the bounds but never lift.
        if (!job.spec.carve && minX != Double.MAX_VALUE) {
            liftOut(level, new AABB(minX, minY, minZ, maxX, maxY, maxZ));
        }
        // Plays a sound on about one step in five. With rate 8 the modulus is 40, and the cursor
        // lands below 8 only every fifth step.
        if (job.cursor % Math.max(1, job.rate * 5) < job.rate && end > 0) {
            long key = job.keys[end - 1];
            level.playSound(null, BlockPos.getX(key) + 0.5, BlockPos.getY(key) + 0.5, BlockPos.getZ(key) + 0.5,
                    job.spec.carve ? DoruSounds.DISSOLVE.get() : DoruSounds.POUR.get(),
                    SoundSource.PLAYERS, 0.55f, 0.85f + level.random.nextFloat() * 0.3f);
        }
    }

    /**
     * Raise living entities and items out of a pour AABB to the nearest clear height within 6
     * blocks, checked against real collision.
     */
    private static void liftOut(ServerLevel level, AABB box) {
        // Spectators are left alone; only living entities and items are moved.
        for (Entity e : level.getEntities((Entity) null, box.inflate(0.05),
                x -> !x.isSpectator() && (x instanceof LivingEntity || x instanceof ItemEntity))) {
            AABB bb = e.getBoundingBox();
            if (!level.noCollision(e, bb)) {
                // Tries heights in 0.25 steps up to 6 blocks. An entity with no clear height
                // within that range stays where it is.
                for (double dy = 0.25; dy <= 6.0; dy += 0.25) {
                    if (level.noCollision(e, bb.move(0, dy, 0))) {
                        if (e instanceof ServerPlayer sp) {
                            // Players are moved with teleportTo so the client follows; other
                            // entities are moved with setPos.
                            sp.teleportTo(sp.getX(), sp.getY() + dy, sp.getZ());
                        } else {
                            e.setPos(e.getX(), e.getY() + dy, e.getZ());
                        }
                        break;
                    }
                }
            }
        }
    }

    /** End a job: close the pour animation, refund the unbuilt part, refund carves, write undo. */
    private static void stop(Job job, @Nullable ServerPlayer player, boolean cancelled) {
        // With the player gone, nothing is refunded and no undo step is written. The blocks
        // already poured stay.
        if (player != null) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new DoruNetwork.PourPayload(player.getId(), Vec3.ZERO, 0, 0, 0, 0, new long[0], true, job.spec.carve),
                    new CustomPacketPayload[0]);
            if (job.spec.slot.equals(ATELIER)) {
                ServerFx.stopAnimation(player);
            }
            float paid = job.energy;
            if (cancelled && paid > 0 && job.total > 0) {
                // Refunds the unbuilt share in proportion to the cursor. For example, 10 paid with
                // 30 of 120 voxels poured gives 7.5 back, and the undo step records 2.5. This
                // refund is not capped at max energy, unlike the carve refund below.
                float back = paid * (1f - (float) job.cursor / job.total);
                PlayerFruitData data = DFAttachments.data(player);
                data.setEnergy(data.energy() + back);
                paid -= back;
            }
            if (job.spec.carve && job.cursor > 0) {
                // The carve refund counts every voxel stepped, including cells that were already
                // gone. 128 voxels count as 2 blocks times the block cost times the share.
                float share = (float) DoruAbilities.ATELIER.config().extra("carveRefundShare");
                float back = (float) ((job.cursor / 64.0) * DoruDoru.blockCost(
                        DFAttachments.data(player).mastery()) * share);
                PlayerFruitData data = DFAttachments.data(player);
                data.setEnergy(Math.min(Mastery.maxEnergy(data), data.energy() + back));
            }
            // The set sound only plays on completion, at the last voxel in pour order.
            if (!cancelled && job.total > 0) {
                long key = job.keys[job.total - 1];
                job.level.playSound(null, BlockPos.getX(key) + 0.5, BlockPos.getY(key) + 0.5,
                        BlockPos.getZ(key) + 0.5, DoruSounds.SET.get(),
                        SoundSource.PLAYERS, 0.8f, 0.9f + job.level.random.nextFloat() * 0.2f);
            }
            if (job.spec.undoable) {
                UndoHistory.push(player.getUUID(), change(job, paid),
                        (int) DoruAbilities.ATELIER.config().extra("undoDepth"));
            }
        }
    }

    /** The job's net effect as an undo step: what it found versus what the world holds now. */
    private static UndoHistory.Change change(Job job, float energy) {
        Long2LongOpenHashMap after = new Long2LongOpenHashMap();
        Long2IntOpenHashMap afterColor = new Long2IntOpenHashMap();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The after state is read only at positions the job touched, and uses the same 0 and -1
        // encoding as before.
        for (long key : job.before.keySet()) {
            m.set(key);
            WaxBlockEntity be = job.level.getBlockEntity(m) instanceof WaxBlockEntity w ? w : null;
            after.put(key, be == null ? 0 : be.mask());
            afterColor.put(key, be == null ? -1 : be.color());
        }
        return new UndoHistory.Change(job.level.dimension(), job.before, job.beforeColor, after,
                afterColor, energy);
    }

    /** Cancel this player's running jobs, refunding the unbuilt share. */
    public static void cancel(ServerPlayer player, boolean atelierOnly) {
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // With atelierOnly false, technique jobs are cancelled too.
            if (job.player.equals(player.getUUID())
                    && (!atelierOnly || job.spec.slot.equals(ATELIER))) {
                it.remove();
                stop(job, player, true);
            }
        }
    }

    public static int running() {
        return JOBS.size();
    }

    /** Tick until every job has finished, up to 100000 ticks. */
    public static void flush(MinecraftServer server) {
        // Jobs whose players are gone are cancelled on the first tick. The bound stops the loop if
        // a job never finishes.
        for (int i = 0; i < 100_000 && !JOBS.isEmpty(); i++) {
            tick(server);
        }
    }

    public static void clear() {
        JOBS.clear();
    }

    /** Unsupported cells in a set against the world as it stands. */
    public static LongOpenHashSet unsupported(ServerLevel level, VoxelSet set) {
        WaxIntegrity.Result result = WaxIntegrity.check(WaxViews.of(level, set.blocks(), null),
                set.blocks().keySet(), WaxAtelierAbility.rules());
        LongOpenHashSet out = new LongOpenHashSet();
        for (Long2IntMap.Entry entry : result.stress().long2IntEntrySet()) {
            // Stress is stored as the enum's ordinal.
            if (entry.getIntValue() == WaxIntegrity.Stress.UNSUPPORTED.ordinal()) {
                out.add(entry.getLongKey());
            }
        }
        return out;
    }
}
