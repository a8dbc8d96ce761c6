package com.dravozo.core.poneglyph;

import com.dravozo.DravoZo;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.network.DFNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Server side of rubbing a {@link Poneglyphs#PONEGLYPH_FACE poneglyph face}: holding paper and an ink sac while
 * looking at the face for a while yields a rubbing item of that cell.
 *
 * <p>The session is kept while heartbeats from the client arrive within {@link #HEARTBEAT_GRACE} ticks; a session
 * lost that way can be resumed at the same face within {@link #RESUME_WINDOW} ticks.</p>
 */
public final class RubbingService {

    /** The rubbing pose played on the player for the whole session. */
    public static final ResourceLocation ANIMATION =
            DravoZo.id("poneglyph/rub");

    /** Ticks without a heartbeat before a rubbing is considered lost. */
    static final int HEARTBEAT_GRACE = 6;
    /** A rubbing lost less than this ago can be {@linkplain #tryStart resumed}, keeping its progress. */
    private static final int RESUME_WINDOW = 40;
    /** Reach of the check that the player is looking at the face. */
    private static final double MAX_DISTANCE = 5.0D;
    /** Dark dust particles shown where the paper meets the face. */
    private static final DustParticleOptions INK =
            new DustParticleOptions(new Vector3f(0.06F, 0.05F, 0.08F), 0.8F);

    /** A rubbing under way. ticks rise from zero to {@link #duration}, then it completes. */
    private static final class Session {
        final BlockPos pos;
        final ResourceLocation poneglyph;
        final int cell;
        final int duration;
        final Vec3 start;

        int ticks;
        long lastBeat;

        Session(BlockPos pos, ResourceLocation poneglyph, int cell, int duration, Vec3 start, long now) {
            this.pos = pos;
            this.poneglyph = poneglyph;
            this.cell = cell;
            this.duration = duration;
            this.start = start;
            this.lastBeat = now;
        }
    }

    /**
     * One session per player, keyed by UUID; starting another replaces it only after stop() has
     * sent the end state for the old one.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Sessions lost to a missing heartbeat, kept so they can be resumed. */
    private static final Map<UUID, Session> PAUSED = new HashMap<>();

    private RubbingService() {}
    public static boolean holdsTools(Player player) {
        return player.getMainHandItem().is(Items.PAPER)
                && player.getOffhandItem().is(Items.INK_SAC);
    }

    /** Whether {@code player} is mid-rubbing. */
    public static boolean rubbing(Player player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    /** A heartbeat keeps the player's session alive, or starts one at {@code pos}. */
    public static void heartbeat(ServerPlayer player, BlockPos pos) {
        // lastBeat and the resume window use this server tick counter, which tick() compares
        // against too.
        long now = player.server.getTickCount();
        Session session = SESSIONS.get(player.getUUID());

        if (session != null && session.pos.equals(pos)) {
            session.lastBeat = now;
            return;
        }

        // A heartbeat for another position ends the current session.
        if (session != null) {
            // State 2 ends the old rubbing on the client before the new position is tried.
            stop(player, session, 2);
        }

        tryStart(player, pos, now);
    }

    /**
     * Starts a rubbing at {@code pos} if allowed, telling the player why not when the face cannot be rubbed.
     */
    private static void tryStart(ServerPlayer player, BlockPos pos, long now) {
        ServerLevel level = player.serverLevel();
        if (!level.isLoaded(pos) || player.isSpectator()) return;
        if (!holdsTools(player)) return;
        // 25 is MAX_DISTANCE squared, measured from the eyes to the block centre.
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 25.0D) return;
        if (!level.mayInteract(player, pos)) return;
        if (player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) return;

        BlockState state = level.getBlockState(pos);
        if (!state.is(Poneglyphs.PONEGLYPH_FACE.get())) return;
        if (!lookingAt(player, pos)) return;

        ResourceLocation poneglyph = PoneglyphFaceBlock.poneglyphAt(level, pos, state);
        PoneglyphData.Poneglyph def = poneglyph == null ? null : PoneglyphData.poneglyph(poneglyph);
        if (def == null) {
            player.displayClientMessage(Component.translatable("poneglyph.dravozo.message.unreadable")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (Knowledge.knows(player, def.knowledge())) {
            player.displayClientMessage(Component.translatable("poneglyph.dravozo.message.already_known",
                    Knowledge.name(def.knowledge())).withStyle(ChatFormatting.GRAY), true);
            return;
        }

        int literacy = Literacy.level(player);
        if (literacy < def.minLiteracy()) {
            player.displayClientMessage(Component.translatable("poneglyph.dravozo.message.too_ancient",
                    def.minLiteracy()).withStyle(ChatFormatting.RED), true);
            return;
        }

        int cell = state.getValue(PoneglyphFaceBlock.CELL);
        PoneglyphPlayerData.RubbingProgress progress = player.getData(Poneglyphs.RUBBING_PROGRESS);
        // Cooldowns are kept in overworld game time, so the same clock applies in every dimension.
        long wait = progress.readyAt(poneglyph, cell) - player.server.overworld().getGameTime();
        if (wait > 0L && !player.isCreative()) {
            // Rounds the remaining ticks up to whole seconds: 21 ticks shows 2, 20 shows 1.
            player.displayClientMessage(Component.translatable("poneglyph.dravozo.message.cooldown",
                    (wait + 19L) / 20L).withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Scaled by literacy, never below five ticks.
        int duration = Math.max(5, (int) Math.round(
                PoneglyphConfig.RUB_TICKS.get() * Literacy.rubFactor(literacy)));

        // A copy of the position is stored, so a mutable pos passed in cannot move the session
        // later.
        Session session = new Session(pos.immutable(), poneglyph, cell, duration, player.position(), now);
        // Resume a recently lost session at the same position with its progress; another position starts over.
        Session paused = PAUSED.remove(player.getUUID());
        if (paused != null && paused.pos.equals(pos) && now - paused.lastBeat <= RESUME_WINDOW) {
            // Capped at duration minus one so a resumed rubbing always runs at least one more tick
            // and completes through tick(). With 80 ticks paused and a new duration of 60, it
            // resumes at 59.
            session.ticks = Math.min(paused.ticks, duration - 1);
        }

        SESSIONS.put(player.getUUID(), session);
        // Tell the client the remaining ticks, then start the pose.
        DFNetwork.sendTo(player, new PoneglyphNetwork.RubStatePayload(pos, cell,
                state.getValue(PoneglyphFaceBlock.CARVING), duration - session.ticks, 0));
        ServerFx.animate(player, ANIMATION);
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.7F, 0.8F);
    }

    public static void tick(MinecraftServer server) {
        if (SESSIONS.isEmpty()) return;

        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, Session> entry = it.next();
            Session s = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());

            // A player who left is dropped without any message, since there is no one to send it
            // to.
            if (player == null) {
                it.remove();
                continue;
            }

            // A session without a recent heartbeat is lost and kept for resuming; an invalid one just ends.
            boolean lost = now - s.lastBeat > HEARTBEAT_GRACE;
            if (lost || !valid(player, s)) {
                it.remove();
                // Only a lost heartbeat can be resumed; a failed check discards the progress.
                if (lost) PAUSED.put(entry.getKey(), s);
                send(player, s, 2);
                continue;
            }

            s.ticks++;
            feedback(player, s);
            if (s.ticks >= s.duration) {
                // Removed through the iterator first; stop() inside complete() then finds nothing
                // to remove, so the map is not changed behind the iterator.
                it.remove();
                complete(player, s);
            }
        }
    }

    /** Everything that must stay true for the whole rubbing, checked every tick. */
    private static boolean valid(ServerPlayer player, Session s) {
        if (!player.isAlive() || !holdsTools(player)) return false;
        if (!player.level().getBlockState(s.pos).is(Poneglyphs.PONEGLYPH_FACE.get())) return false;

        // Moving a full block or more from where the rubbing began ends it.
        if (player.position().distanceToSqr(s.start) >= 1.0D) return false;
        return lookingAt(player, s.pos);
    }

    private static boolean lookingAt(ServerPlayer player, BlockPos pos) {
        // Fluids are ignored, so water in front of the face does not block the check.
        HitResult hit = player.pick(MAX_DISTANCE, 1.0F, false);
        return hit instanceof BlockHitResult target
                && target.getType() == HitResult.Type.BLOCK
                && target.getBlockPos().equals(pos);
    }

    private static void feedback(ServerPlayer player, Session s) {
        ServerLevel level = player.serverLevel();

        if (s.ticks % 2 == 0) {
            Direction facing = level.getBlockState(s.pos).getValue(PoneglyphFaceBlock.FACING);
            // 0.52 puts the dust just outside the face on its facing side; the height varies by up
            // to 0.25 either way.
            Vec3 contact = Vec3.atCenterOf(s.pos).add(facing.getStepX() * 0.52D, 0.0D, facing.getStepZ() * 0.52D);
            level.sendParticles(INK, contact.x,
                    contact.y + (level.random.nextDouble() - 0.5D) * 0.5D,
                    contact.z, 2, 0.15D, 0.15D, 0.15D, 0.0D);
        }

        // The scratching rises in pitch as progress builds.
        if (s.ticks % 6 == 1) {
            float progress = (float) s.ticks / s.duration;
            level.playSound(null, s.pos, Poneglyphs.SOUND_RUB.get(), SoundSource.PLAYERS, 0.6F, 0.8F + 0.5F * progress);
        }
    }
    // Consumes the tools, hands over the rubbing and starts the cell's cooldown.
    private static void complete(ServerPlayer player, Session s) {
        // Creative players keep their paper and ink.
        if (!player.isCreative()) {
            if (PoneglyphConfig.CONSUME_PAPER.get()) {
                player.getItemInHand(InteractionHand.MAIN_HAND).shrink(1);
            }
            if (PoneglyphConfig.CONSUME_INK.get()) {
                player.getItemInHand(InteractionHand.OFF_HAND).shrink(1);
            }
        }

        ItemStack rubbing = rubbing(s.poneglyph, s.cell);
        // Whatever the inventory cannot take is dropped at the player.
        if (!player.getInventory().add(rubbing)) {
            player.drop(rubbing, false);
        }
        
        long ready = player.server.overworld().getGameTime() + PoneglyphConfig.CELL_COOLDOWN_SECONDS.get() * 20L;
        player.setData(Poneglyphs.RUBBING_PROGRESS,
                player.getData(Poneglyphs.RUBBING_PROGRESS)
                        .with(s.poneglyph, s.cell, ready));

        Literacy.addXp(player, PoneglyphConfig.XP_RUB.get());
        player.level().playSound(null, s.pos, Poneglyphs.SOUND_RUB_DONE.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        Poneglyphs.FIRST_RUBBING.get().trigger(player);

        // State 1 is sent only here; every other ending sends 2.
        stop(player, s, 1);
        NeoForge.EVENT_BUS.post(new PoneglyphApiEvents.PoneglyphRubbedEvent(player, s.pos, s.poneglyph, s.cell));
    }

    /**
     * A rubbing item of the given poneglyph cell, with the cell plus one as its custom model data.
     */
    public static ItemStack rubbing(ResourceLocation poneglyph, int cell) {
        ItemStack stack = new ItemStack(Poneglyphs.RUBBING_ITEM.get());
        stack.set(Poneglyphs.RUBBING.get(), new BlueprintData.Rubbing(poneglyph, cell));
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(cell + 1));
        return stack;
    }

    /** Ends any session in progress and discards paused progress. */
    public static void cancel(ServerPlayer player) {
        // Clearing the paused entry means a cancelled rubbing cannot be resumed.
        PAUSED.remove(player.getUUID());
        Session s = SESSIONS.remove(player.getUUID());
        if (s != null) send(player, s, 2);
    }

    private static void stop(ServerPlayer player, Session s, int state) {
        SESSIONS.remove(player.getUUID());
        send(player, s, state);
    }

    /** Sends the rub state to the client, then stops the pose. */
    private static void send(ServerPlayer player, Session s, int state) {
        // Carving 0 and the full duration are sent with every end state.
        DFNetwork.sendTo(player, new PoneglyphNetwork.RubStatePayload(s.pos, s.cell, 0, s.duration, state));
        ServerFx.stopAnimation(player);
    }
}
