/*
 * Schedules a screenshot check of weapon icons on the AutoTest timeline: write queues steps at
 * tick offsets from t and returns the tick after the last one. A server step fills a survival
 * inventory with stacks built by of, then client steps capture the hotbar, open the inventory
 * screen, capture it and close it, each spaced so the previous step has taken effect.
 */
package com.dravozo.mobs.pirate.client;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.client.dev.VfxCapture;
import com.dravozo.core.seastone.SeastoneGear;
import com.dravozo.fruits.gura_gura.GuraItems;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuItems;
import com.dravozo.mobs.pirate.Pirates;
import com.dravozo.mobs.pirate.item.FlintlockItem;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Weapon inventory icon check: each weapon icon, firearms unloaded and loaded, in the hotbar plus the
 *  inventory screen. */
public final class WeaponIconCheck implements AutoTest.Script {
    /**
     * Builds one stack, marked loaded through FlintlockItem when asked, so the pistol and musket
     * appear in both states.
     */
    private static ItemStack of(net.minecraft.world.level.ItemLike item, boolean loaded) {
        ItemStack s = new ItemStack(item);
        if (loaded) FlintlockItem.setLoaded(s, true);
        return s;
    }
    @Override public int write(AutoTest s, int t) {
        // A fixed 1920 by 1080 window and a visible GUI give both shots the same framing and a
        // drawn hotbar.
        s.add(t, mc -> { VfxCapture.exactWindow(1920, 1080); mc.options.hideGui = false; });
        s.add(t + 2, mc -> s.server(mc, p -> {
            CaptureStage.command(p, "gamemode survival");
            p.getInventory().clearContent();
            ItemStack[] row = new ItemStack[] {
                    of(SeastoneGear.JITTE.get(), false), of(Pirates.CUTLASS.get(), false),
                    of(Pirates.CAPTAIN_CUTLASS.get(), false), of(Pirates.FLINTLOCK_PISTOL.get(), false),
                    of(Pirates.FLINTLOCK_PISTOL.get(), true), of(Pirates.MUSKET.get(), false),
                    of(Pirates.MUSKET.get(), true), of(GuraItems.BISENTO.get(), false),
                    of(SeiryuItems.HASSAIKAI.get(), false) };
            // The nine stacks fill hotbar slots 0 to 8 and the first inventory row, slots 9 to 17;
            // the second slot gets a copy so the two slots never hold the same stack object.
            for (int i = 0; i < row.length; i++) {
                p.getInventory().setItem(i, row[i]);
                p.getInventory().setItem(9 + i, row[i].copy());
            }
            // Other weapons for comparison.
            p.getInventory().setItem(18, new ItemStack(SeastoneGear.SWORD.get()));
            p.getInventory().setItem(20, new ItemStack(Items.DIAMOND_SWORD));
            p.getInventory().setItem(21, new ItemStack(Items.TRIDENT));
            p.getInventory().selected = 8;
        }));
        s.add(t + 20, mc -> s.shot(mc, "weapon_icons_hotbar"));
        s.add(t + 24, mc -> { if (mc.player != null) mc.setScreen(new InventoryScreen(mc.player)); });
        s.add(t + 34, mc -> s.shot(mc, "weapon_icons_inventory"));
        s.add(t + 38, mc -> mc.setScreen(null));
        // This is the first tick after the last step at t + 38.
        return t + 42;
    }
}
