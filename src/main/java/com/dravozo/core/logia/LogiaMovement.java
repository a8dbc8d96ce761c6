package com.dravozo.core.logia;

import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.registry.DFAttachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Registry of elemental movement modes and the single active movement
 * session per player. All session starts go through {@link #start}.
 */
public final class LogiaMovement {
    private LogiaMovement() {
    }

    /**
     * Registration order defines each mode's index in the sync payload.
     */
    private static final List<LogiaMovementMode> MODES = new ArrayList<>();
    private static final Map<ResourceLocation, Integer> INDEX = new HashMap<>();
    /**
     * At most one session per player, keyed by UUID.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    static {
        register(LogiaDash.MODE);
    }

    /** The single per-player active session. */
    public static final class Session {
        public final LogiaMovementMode mode;
        public final Vec3 start;
        public final long startTick;
        public int ticks;
        /** Last position where the player fit for a reform. */
        public Vec3 lastSafe;
        /** Mode-local state. */
        public final Map<String, Object> data = new HashMap<>();

        Session(LogiaMovementMode mode, Vec3 start, long startTick) {
            this.mode = mode;
            this.start = start;
            this.startTick = startTick;
            // lastSafe starts at the start position, so end() always has a fallback spot.
            this.lastSafe = start;
        }
    }

    /** Register a mode; its index is used in the sync payload. */
    public static synchronized void register(LogiaMovementMode mode) {
        if (INDEX.containsKey(mode.id())) {
            throw new IllegalStateException("Logia movement mode " + mode.id() + " registered twice");
        }
        // Indices run 0..n-1 in registration order, and byIndex maps them back.
        INDEX.put(mode.id(), MODES.size());
        MODES.add(mode);
    }

    public static List<LogiaMovementMode> modes() {
        return Collections.unmodifiableList(MODES);
    }

    public static int index(@Nullable ResourceLocation id) {
        Integer i = id == null ? null : INDEX.get(id);
        // Both null and unregistered ids map to -1.
        return i == null ? -1 : i;
    }

    @Nullable
    public static LogiaMovementMode byIndex(int index) {
        return index >= 0 && index < MODES.size() ? MODES.get(index) : null;
    }

    @Nullable
    public static Session session(ServerPlayer player) {
        return SESSIONS.get(player.getUUID());
    }

    /** Start a movement session, entering elemental form if needed. */
    public static boolean start(ServerPlayer player, LogiaMovementMode mode) {
        // Unregistered modes are refused, and a second session can't start while one is running.
        if (!INDEX.containsKey(mode.id()) || SESSIONS.containsKey(player.getUUID())
                || !mode.canStart(player)) {
            return false;
        }
        PlayerFruitData data = DFAttachments.data(player);
        if (data.logia().state() != LogiaState.ELEMENTAL_BODY) {
            if (mode.forcesBody()) {
                // Modes that force the body enter elemental form directly.
                if (!LogiaManager.bodyReady(player) || player.isSpectator()) {
                    return false;
                }
                data.logia().setState(LogiaState.ELEMENTAL_BODY);
                data.logia().setLimbs(0b111111);
                data.logia().setPartialTicks(0);
            } else if (!LogiaManager.setElemental(player, true)) {
                return false;
            }
        }
        Session session = new Session(mode, player.position(), player.level().getGameTime());
        SESSIONS.put(player.getUUID(), session);
        // The mode is stored before the sync, so the payload carries its index.
        data.logia().setMovementMode(mode.id());
        mode.start(player, session);
        LogiaManager.sync(player, data);
        return true;
    }

    // ---- per-tick -----------------------------------------------------------

    /** Server tick of the active session (called by {@link LogiaManager#tick}). */
    static void tick(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) {
            return;
        }
        // The count rises first, so with maxTicks 20 the mode runs 20 ticks and reforms on the
        // 21st.
        session.ticks++;
        LogiaMovementMode mode = session.mode;
        PlayerFruitData data = DFAttachments.data(player);
        if (mode.drainPerSecond() > 0 && !AbilityManager.freeEnergy(player)) {
            data.setEnergy(Math.max(0F, data.energy() - mode.drainPerSecond() / 20F));
        }
        // Progress tracking for forced reform (last position that FITS).
        if (LogiaReform.fits(player, player.position(), mode.reformInFluid())) {
            session.lastSafe = player.position();
        }
        boolean allowed = data.logia().state() == LogiaState.ELEMENTAL_BODY
                && session.ticks <= mode.maxTicks()
                && (data.energy() > 0 || mode.forcesBody())
                && player.isAlive();
        if (!allowed) {
            // beginReform calls end(player, false), so the mode's end hook sees an abnormal end.
            LogiaManager.beginReform(player);
            return;
        }
        if (!mode.tick(player, session)) {
            // A mode may keep the body elemental after its session ends;
            // otherwise reform.
            boolean stay = mode.staysElemental(player, session);
            // The session is removed before beginReform, which makes the end call inside it a
            // no-op.
            end(player, true);
            if (!stay) {
                LogiaManager.beginReform(player);
            }
        }
    }

    /** End the session: place the player at a reform spot, then run the mode's end hook. */
    public static void end(ServerPlayer player, boolean normal) {
        // Removing the session first makes any nested end() call return at once.
        Session session = SESSIONS.remove(player.getUUID());
        if (session == null) {
            return;
        }
        PlayerFruitData data = DFAttachments.data(player);
        data.logia().setMovementMode(null);
        LogiaMovementMode mode = session.mode;
        // Reform at the mode's target if it fits, else search near it, then
        // near the current position, else fall back to the last safe spot.
        Vec3 here = player.position();
        Vec3 wanted = mode.reformTarget(player, session);
        // Within 1 block (squared distance below 1) of the target, with room to fit, the player
        // stays put.
        if (here.distanceToSqr(wanted) < 1.0 && LogiaReform.fits(player, here, mode.reformInFluid())) {
            // Clearing fall distance keeps a reform from dealing fall damage built up in elemental
            // form.
            player.fallDistance = 0F;
            mode.end(player, session, !normal);
            return;
        }
        Optional<Vec3> spot = LogiaReform.find(player, here, wanted, 2, mode.reformInFluid());
        if (spot.isEmpty() && !wanted.equals(here)) {
            spot = LogiaReform.find(player, here, here, 2, mode.reformInFluid());
        }
        Vec3 at = spot.orElse(session.lastSafe);
        // Placement is skipped when the spot is within 0.01 blocks of the current position.
        if (at.distanceToSqr(here) > 1.0E-4) {
            LogiaReform.place(player, at);
        }
        player.fallDistance = 0F;
        mode.end(player, session, !normal);
    }

    /** Drop the player's session without reforming. */
    public static void forget(ServerPlayer player) {
        // This skips reform placement and the mode's end hook, and leaves the stored movement mode
        // untouched.
        SESSIONS.remove(player.getUUID());
    }
}
