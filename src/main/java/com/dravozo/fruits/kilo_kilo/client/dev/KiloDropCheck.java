package com.dravozo.fruits.kilo_kilo.client.dev;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.fruits.kilo_kilo.KiloAbilities;
import com.dravozo.fruits.kilo_kilo.KiloKilo;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/**
 * "vfx_kilo_drop_*": builds two dirt towers, taps Press, then drops the
 * Kilo-Kilo user from 5 and 30 blocks above the tower tops and logs how far
 * below the top they ended up and their weight.
 */
public final class KiloDropCheck implements AutoTest.Script {

    /**
     * The tower tops sit TOWER blocks above the origin.
     */
    private static final int TOWER = 24;

    @Override
    public int write(AutoTest s, int start) {
        int t = start;
        s.add(t, mc -> {
            s.camera(mc, CameraType.THIRD_PERSON_BACK);
            s.refresh(mc, KiloKilo.ID);
            s.server(mc, p -> {
                // The 3x3 towers centered on x 20 and x 26 cover columns 19 to 21 and 25 to 27, so
                // they never touch.
                tower(p.serverLevel(), s.origin(), 20);
                tower(p.serverLevel(), s.origin(), 26);
            });
        });
        s.add(t + 10, mc -> s.tap(KiloAbilities.PRESS));
        // Drops are 100 ticks apart, and each one finishes logging 70 ticks after it starts.
        drop(s, t + 60, 20, 5, "5");
        drop(s, t + 160, 26, 30, "30");
        s.add(t + 260, mc -> s.tap(KiloAbilities.PRESS));
        return t + 270;
    }

    /** Teleports the user height blocks above the tower at x, then shoots and logs 70 ticks later. */
    private static void drop(AutoTest s, int at, int x, int height, String name) {
        s.add(at, mc -> s.server(mc, p -> {
            BlockPos o = s.origin();
            // The + 0.5 centers the player on the tower column. The height is measured from the
            // tower's top surface.
            p.teleportTo(p.serverLevel(), o.getX() + x + 0.5, o.getY() + TOWER + height, o.getZ() + 0.5, 0f, 60f);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            // Fall distance is reset so earlier movement does not count toward this drop.
            p.fallDistance = 0f;
        }));
        s.add(at + 70, mc -> {
            s.shot(mc, "vfx_kilo_drop_" + name);
            s.server(mc, p -> {
                // A positive result means the player ended up below the tower top.
                double top = s.origin().getY() + TOWER;
                DravoZo.LOGGER.info("[dravozo autotest] kilo drop from {} blocks: {} blocks below the tower top (limit 10), weight {} kg",
                        height, top - p.getY(), KiloKilo.weight(p).kg());
            });
        });
    }

    private static void tower(ServerLevel level, BlockPos o, int x) {
        for (int y = 0; y < TOWER; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.setBlockAndUpdate(new BlockPos(o.getX() + x + dx, o.getY() + y, o.getZ() + dz),
                            Blocks.DIRT.defaultBlockState());
                }
            }
        }
    }
}
