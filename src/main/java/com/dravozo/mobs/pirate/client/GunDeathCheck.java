/*
 * Scripts a client-side test that reloads the flintlock, fires, dies partway through a second
 * reload, respawns and reloads and fires again. write queues each step on the AutoTest at a tick
 * offset from t and returns the tick at which the next script may begin. The first step runs with
 * the server player to set game rules, survival mode and a fixed hotbar of pistol, balls and
 * powder. Later steps press and release the use and attack keys, run the kill and the respawn, and
 * call log every few ticks to write the player's use, load and cooldown state.
 */
package com.dravozo.mobs.pirate.client;

import com.dravozo.DravoZo;
import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.item.FlintlockItem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Holds use to reload the pistol, shoots, dies mid-reload, respawns and reloads and shoots
 *  again. Logs the use, load and cooldown state at each step so a stuck "using item" is
 *  visible in {@code latest.log}. */
public final class GunDeathCheck implements AutoTest.Script {

    @Override
    public int write(AutoTest s, int t) {
        // keepInventory keeps the pistol and ammunition across the death, so the second life
        // reloads the same item; with doImmediateRespawn off the death screen stays up, and the
        // step at +220 closes it.
        s.add(t, mc -> s.server(mc, p -> {
            CaptureStage.command(p, "gamerule keepInventory true");
            CaptureStage.command(p, "gamerule doImmediateRespawn false");
            CaptureStage.command(p, "gamemode survival");
            p.getInventory().clearContent();
            p.getInventory().setItem(0, new ItemStack(Pirates.FLINTLOCK_PISTOL.get()));
            p.getInventory().setItem(1, new ItemStack(Pirates.MUSKET_BALL.get(), 8));
            p.getInventory().setItem(2, new ItemStack(Items.GUNPOWDER, 8));
            // Slot 0 holds the pistol, and log reads the main hand, so selecting it makes every
            // log line report the gun.
            p.getInventory().selected = 0;
        }));
        s.add(t + 10, mc -> mc.options.keyUse.setDown(true));
        for (int k = 10; k <= 120; k += 10) {
            // The lambda needs an effectively final copy of the loop counter.
            int kk = k;
            s.add(t + k, mc -> log(mc, "life1 reload +" + kk));
        }
        s.add(t + 120, mc -> mc.options.keyUse.setDown(false));
        s.add(t + 125, mc -> KeyMapping.click(mc.options.keyAttack.getKey()));
        s.add(t + 130, mc -> log(mc, "life1 after shot"));
        // Use is held again at +150 and the kill lands at +172, so the player dies 22 ticks into a
        // reload with the key still down.
        s.add(t + 150, mc -> mc.options.keyUse.setDown(true));
        s.add(t + 170, mc -> log(mc, "life1 mid reload"));
        s.add(t + 172, mc -> s.server(mc, p -> CaptureStage.command(p, "kill @s")));
        s.add(t + 180, mc -> log(mc, "dead"));
        s.add(t + 190, mc -> {
            // Releasing use before the respawn keeps the new player from starting with the key
            // held.
            mc.options.keyUse.setDown(false);
            if (mc.player != null) mc.player.respawn();
        });
        s.add(t + 220, mc -> {
            if (mc.screen != null) mc.setScreen(null);
            log(mc, "respawned");
        });
        s.add(t + 230, mc -> s.server(mc, p -> p.getInventory().selected = 0));
        s.add(t + 235, mc -> mc.options.keyUse.setDown(true));
        // These offsets count from t, not from +235, so the labels match the first life's format.
        for (int k = 240; k <= 350; k += 10) {
            int kk = k;
            s.add(t + k, mc -> log(mc, "life2 reload +" + kk));
        }
        s.add(t + 350, mc -> mc.options.keyUse.setDown(false));
        s.add(t + 360, mc -> KeyMapping.click(mc.options.keyAttack.getKey()));
        s.add(t + 366, mc -> log(mc, "life2 after shot"));
        // Leaves 14 ticks after the last log before the next script starts.
        return t + 380;
    }

    /**
     * Between the death and the respawn the client may have no player, so that case logs only the
     * label.
     */
    private static void log(Minecraft mc, String what) {
        if (mc.player == null) {
            DravoZo.LOGGER.info("[gun] {} (no player)", what);
            return;
        }
        ItemStack gun = mc.player.getMainHandItem();
        DravoZo.LOGGER.info(
                "[gun] {} t{} alive {} using {} remaining {} loaded {} item {} cooldown {}",
                what, mc.player.tickCount, mc.player.isAlive(),
                mc.player.isUsingItem(), mc.player.getUseItemRemainingTicks(),
                FlintlockItem.isLoaded(gun), gun.getItem(),
                mc.player.getCooldowns().isOnCooldown(gun.getItem()));
    }
}
