package com.dravozo.fruits.doru_doru.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruFx;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.atelier.BuildEngine;
import com.dravozo.fruits.doru_doru.atelier.SculptRequest;
import com.dravozo.fruits.doru_doru.atelier.TechniqueGen;
import com.dravozo.fruits.doru_doru.atelier.VoxelSet;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Candle Wall — conjure a wall of wax, or a dome around the caster if crouching.
 *
 * <p>The shape is a {@link TechniqueGen} voxel set raised by the {@link BuildEngine} over several
 * ticks. A technique wall is <b>temporary</b>: it stands for a configured lifetime, and a caster
 * keeps only a few at once. When a new wall pushes the count past the cap, the oldest wall's
 * {@link WaxBlockEntity} blocks of kind 1 have their expiry set to now so they melt away.
 */
public class CandleWallAbility extends Ability {

    /** One live wall: its level and the packed positions it stands at. */
    private record Wall(ResourceKey<Level> level, LongArrayList blocks) {}

    /** Caster → their standing walls, oldest first. */
    private static final Map<UUID, Deque<Wall>> WALLS = new HashMap<>();

    public CandleWallAbility() {
        super(DoruDoru.id("candle_wall"), CastType.INSTANT, AbilityStats.builder()
            .energy(18).cooldown(60).mastery(3).damage(0).range(12)
            .extra("width", 7, 1, 24, "Width of the wall in blocks.")
            .extra("height", 5, 1, 16, "Height of the wall in blocks.")
            .extra("thickness", 1.5, 0.25, 6, "Thickness of the wall in blocks.")
            .extra("bow", 1.0, 0.0, 6, "How far the wall's middle bows towards the enemy.")
            .extra("domeRadius", 3, 1, 10, "Radius of the dome raised while crouching.")
            .extra("lifetimeSeconds", 45, 1, 3600, "Seconds a wall stands before it sags and melts.")
            .extra("maxWalls", 3, 1, 32, "Walls one user keeps at once (a new one melts the oldest).")
            .extra("riseTicks", 6, 1, 60, "Ticks the wall takes to rise.")
            .build());
    }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults()).manual().build();
    }

    @Override
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        return DoruDoru.heatBlock(player);
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        boolean dome = player.isCrouching();
        Vec3 facing = ctx.horizontalLook();

        VoxelSet voxels;
        Vec3 anchor;        // wall: the point it rises from; dome: the floor centre
        if (dome) {
            anchor = player.position();
            voxels = TechniqueGen.dome(anchor, ctx.extra("domeRadius"), 0.75);
        } else {
            Vec3 eye = player.getEyePosition();
            BlockHitResult ground = level.clip(new ClipContext(eye, eye.add(ctx.look().scale(ctx.range())),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // Fall back to a second ray that starts min(range, 6) blocks along the look and goes 8
            // blocks straight down. If that also finds no block, the cast stops before any build
            // or sound.
            if (ground.getType() != HitResult.Type.BLOCK) {
                // Nothing hit along the look — search downward from a point a few blocks ahead.
                Vec3 reach = eye.add(ctx.look().scale(Math.min(ctx.range(), 6)));
                ground = level.clip(new ClipContext(reach, reach.add(0, -8, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (ground.getType() != HitResult.Type.BLOCK) {
                    player.displayClientMessage(Component.translatable("message.dravozo.doru_doru.no_ground"), true);
                    return;
                }
            }
            BlockPos below = ground.getBlockPos();
            // Rise from on top of the hit block only when its top face was struck. A hit on a side
            // or underside keeps that block's own Y. For example, the top of a block at y=64 gives
            // anchor y=65.
            anchor = new Vec3(ground.getLocation().x,
                below.getY() + (ground.getDirection() == Direction.UP ? 1 : 0), ground.getLocation().z);
            voxels = TechniqueGen.wall(anchor, facing, ctx.extra("width"), ctx.extra("height"),
                ctx.extra("thickness"), ctx.extra("bow"));
        }

        // Technique builds skip the structural integrity check.
        SculptRequest request = new SculptRequest(SculptRequest.Tool.SHAPE, 0, List.of(anchor),
            new float[4], 0f, SculptRequest.Symmetry.NONE, 2, Vec3.ZERO, DoruAbilities.color(player), 0f);
        BuildEngine.Spec spec = BuildEngine.Spec.technique(id().getPath(), 1, (int) ctx.extra("riseTicks"))
            .lifetime((long) (ctx.extra("lifetimeSeconds") * 20))
            .integrity(false)
            .hands(dome ? player.position() : anchor);
        // A refused submit returns before the wall is recorded. Rejected casts never count towards
        // maxWalls or push out an older wall.
        if (!BuildEngine.submit(player, request, voxels, spec)) return;

        // The wall is recorded on submit, while it is still rising, so the cap counts walls that
        // are not yet complete.
        remember(player, level, voxels, (int) ctx.extra("maxWalls"));
        level.playSound(null, anchor.x, anchor.y, anchor.z, DoruSounds.WALL_RISE.get(),
            SoundSource.PLAYERS, 1.2f, dome ? 1.1f : 0.9f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), DoruSounds.SLAM.get(),
            SoundSource.PLAYERS, 0.9f, 1f);
        // The size argument is the dome radius or the wall width, and the final flag is 1 for a
        // dome.
        ServerFx.send(player, DoruFx.WALL_RISE, anchor, facing,
            (float) (dome ? ctx.extra("domeRadius") : ctx.extra("width")),
            ctx.seed(), dome ? 1 : 0);
        ServerFx.animate(player, ctx.animation(DoruDoru.id(dome ? "dome_raise" : "wall_slam")));
    }

    /** Track a new wall and, past the cap, sag the oldest one(s) away. */
    private static void remember(ServerPlayer player, ServerLevel level, VoxelSet voxels, int max) {
        Deque<Wall> walls = WALLS.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        // Only block positions are stored, not the wax blocks themselves, so the later melt
        // re-reads the world at each one.
        walls.addLast(new Wall(level.dimension(), new LongArrayList(voxels.blocks().keySet())));
        // This is a loop rather than one removal, so lowering maxWalls in config melts several old
        // walls on the next cast.
        while (walls.size() > max) {
            Wall old = walls.removeFirst();
            ServerLevel at = player.getServer().getLevel(old.level());
            // If the wall's dimension isn't loaded, the record is dropped without touching its
            // blocks. They melt at their own lifetime.
            if (at == null) continue;
            long now = at.getGameTime();
            LongOpenHashSet held = new LongOpenHashSet();
            for (Deque<Wall> standing : WALLS.values()) {
                for (Wall w : standing) {
                    if (w.level().equals(old.level())) held.addAll(w.blocks());
                }
            }
            for (long packed : old.blocks()) {
                BlockPos pos = BlockPos.of(packed);
                // Positions still held by another recorded wall belong to that wall.
                if (held.contains(packed)) continue;
                // Unloaded positions are skipped, and those blocks are left to their own expiry.
                if (!at.isLoaded(pos)) continue;
                // Only wax of kind 1 at the position is aged. Anything since placed there, or wax
                // of another kind, is left alone.
                if (at.getBlockEntity(pos) instanceof WaxBlockEntity be && be.kind() == 1) {
                    be.setExpires(now);                       // age it out
                    WaxHeatService.poke(at, pos);             // and let the heat service act on it now
                }
            }
        }
    }

    /** Drop a player's record. The walls still melt at expiry. */
    public static void forget(UUID player) {
        // Only the cap bookkeeping is lost, so this player's walls no longer push each other out
        // early.
        WALLS.remove(player);
    }
}
