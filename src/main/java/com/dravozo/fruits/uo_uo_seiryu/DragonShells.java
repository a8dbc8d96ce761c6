package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FormManager;
import com.dravozo.fruits.uo_uo_seiryu.entity.SeiryuDragonEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The server-side registry of the Azure Dragon shells, one {@link SeiryuDragonEntity} per player in
 * Dragon form.
 */
public final class DragonShells {
    /** Fruit-specific form flags. */
    public static final int SLITHER = FormFlags.fruit(0);
    public static final int TWISTING = FormFlags.fruit(1);

    /**
     * Keyed by player UUID. An entry is dropped by tick when its shell is removed or in another
     * level, and by forget.
     */
    private static final Map<UUID, SeiryuDragonEntity> SHELLS = new HashMap<>();

    /** Keeps the player's shell and form state in step with the Dragon form. */
    public static void tick(ServerPlayer player) {
        SeiryuDragonEntity shell = SHELLS.get(player.getUUID());
        // Dropping a stale shell lets a new one be created below, in the player's current level.
        if (shell != null && (shell.isRemoved() || shell.level() != player.level())) {
            SHELLS.remove(player.getUUID());
            shell = null;
        }

        // Leaving the form or dying does not discard the shell here; forget does.
        if (!UoUoSeiryu.isIn(player, "dragon") || !player.isAlive()) {
            return;
        }
        // Form flag 2 is set unless slithering.
        FormFlags.set(player, 2, !FormFlags.has(player, SLITHER));
        // Every few ticks, move a body that doesn't fit to room where it does, or revert the form
        // when there is none.
        if (player.tickCount % 5 == 0 && !SeiryuRules.fits(player.level(), player.getBoundingBox())) {
            Optional<Vec3> room = SeiryuRules.findDragonRoom(player);
            if (room.isEmpty()) {
                FormManager.revert(player, FormManager.Reason.CONDITION);
                return;
            }
            Vec3 at = room.get();
            player.teleportTo(at.x, at.y, at.z);
        }

        // The shell is created after any teleport, so it spawns at the player's final position.
        if (shell == null) {
            shell = SeiryuDragonEntity.create(player);
            player.serverLevel().addFreshEntity(shell);
            SHELLS.put(player.getUUID(), shell);
        }
    }

    @Nullable
    public static SeiryuDragonEntity get(ServerPlayer player) {
        SeiryuDragonEntity shell = SHELLS.get(player.getUUID());
        // A removed shell reads as null but stays in the map until tick or forget clears it.
        return shell == null || shell.isRemoved() ? null : shell;
    }

    public static void forget(UUID player) {
        SeiryuDragonEntity shell = SHELLS.remove(player);
        if (shell != null && !shell.isRemoved()) {
            shell.discard();
        }
    }

    private DragonShells() {
    }
}
