package com.dravozo.client.logia;

import com.dravozo.core.logia.LogiaDash;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Logia movement takeover dispatch.
 *
 * <p>Each movement mode can register a controller. While the player's Logia
 * movement mode is set, its controller may claim the {@link Input} and drive
 * each tick's delta movement; when the mode changes, the previous controller
 * is told to leave.</p>
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class LogiaMovementClient {
    /** Movement-time view of one element's current mode. */
    public interface Controller {
        /** Claim the player's {@link Input} while the mode owns movement. */
        default void input(LocalPlayer player, Input input) {}

        /** Drive this tick's delta movement. */
        default void tick(LocalPlayer player) {}

        /** The claim ended. */
        default void leave(LocalPlayer player) {}
    }

    /**
     * Mode id to controller; register rejects a second controller for the same id.
     */
    private static final Map<ResourceLocation, Controller> CONTROLLERS = new HashMap<>();

    static {
        register(LogiaDash.MODE.id(), new DashController());
    }

    /** Register a controller for a mode. One per mode. */
    public static void register(ResourceLocation modeId, Controller controller) {
        // putIfAbsent returns the existing entry, so a duplicate throws and the first registration
        // stays in place.
        if (CONTROLLERS.putIfAbsent(modeId, controller) != null) {
            throw new IllegalStateException("Duplicate Logia movement controller " + modeId);
        }
    }

    /**
     * Mode seen on the previous player tick; compared with the new mode to know when to call
     * leave.
     */
    private static @Nullable ResourceLocation current;

    /**
     * Null when the player has no data attachment; callers treat that as no mode at all.
     */
    public static @Nullable ResourceLocation modeOf(Player player) {
        return player.hasData(DFAttachments.PLAYER_DATA)
                ? DFAttachments.data(player).logia().movementMode()
                : null;
    }

    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Only the local player is steered; other players' entities on this client are ignored.
        if (!(event.getEntity() instanceof LocalPlayer player)) {
            return;
        }
        ResourceLocation mode = modeOf(player);
        Controller controller = mode == null ? null : CONTROLLERS.get(mode);
        if (controller != null) controller.input(player, event.getInput());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LocalPlayer player)) {
            return;
        }
        ResourceLocation mode = modeOf(player);
        // A change of mode, including to none, calls leave on the old controller before the new
        // one ticks, in the same tick.
        if (current != null && !current.equals(mode)) {
            Controller leaving = CONTROLLERS.get(current);
            if (leaving != null) leaving.leave(player);
        }
        current = mode;
        Controller controller = mode == null ? null : CONTROLLERS.get(mode);
        if (controller != null) controller.tick(player);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropped without calling leave, so the next session starts with no previous mode and no
        // pending dash.
        current = null;
        DashController.path = null;
    }

    /** The dash starting on this client: set the path the glide follows. */
    static void dashStarted(LocalPlayer player, net.minecraft.world.phys.Vec3 to, int ticks) {
        // Ticks are held at 1 or more so the glide fraction age / ticks stays finite.
        DashController.path = new DashController.Path(player.position(), to, Math.max(1, ticks));
    }

    /** Moves the player along the dash path, one lerp step per tick. */
    private static final class DashController implements Controller {
        record Path(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, int ticks) {}

        static @Nullable Path path;
        private static int age;
        private static @Nullable Path running;

        @Override
        public void input(LocalPlayer player, Input input) {
            // The glide owns the motion outright: no steering, no jump, no sneak.
            input.forwardImpulse = 0;
            input.leftImpulse = 0;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
            input.jumping = false;
            input.shiftKeyDown = false;
        }

        @Override
        public void tick(LocalPlayer player) {
            // Reference compare: any new Path, even one with equal values, restarts the glide at
            // age 0.
            if (path != running) {
                running = path;
                age = 0;
            }
            // Cleared every tick the mode owns movement, so the glide never builds up fall damage.
            player.fallDistance = 0;
            player.setSprinting(false);
            if (running == null) {
                // Finished (or never started): stand still.
                player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                return;
            }
            // Incremented before use, so with ticks = 4 the fractions are 0.25, 0.5, 0.75 and 1.0;
            // from age 5 the delta is zero and the player holds at the end.
            age++;
            net.minecraft.world.phys.Vec3 position = running.from().lerp(running.to(),
                    LogiaDash.progress(age / (double) running.ticks()));
            // Aims at the absolute target each tick, so drift from collisions does not add up over
            // the glide.
            player.setDeltaMovement(age > running.ticks()
                    ? net.minecraft.world.phys.Vec3.ZERO
                    : position.subtract(player.position()));
        }

        @Override
        public void leave(LocalPlayer player) {
            // Both are cleared so re-entering the mode does not resume an old glide.
            path = null;
            running = null;
            player.fallDistance = 0;
        }
    }

    private LogiaMovementClient() {}
}
