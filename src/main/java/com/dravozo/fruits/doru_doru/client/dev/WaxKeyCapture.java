package com.dravozo.fruits.doru_doru.client.dev;

import com.dravozo.client.dev.AutoTest;
import com.dravozo.client.dev.CaptureStage;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.client.WaxToolWheelScreen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Captures the Wax Tools key: the tool wheel and casting with a casket.
 *
 * <pre>
 *   wheel_plain / wheel_key                         first-person, keyless / keyed
 *   held_fp / unlock_fp / reveal_fp / after_fp      first-person casting
 *   held_side                                        third-person casting
 * </pre>
 */
public final class WaxKeyCapture extends CaptureStage {

    public WaxKeyCapture() {
        super("vfx_waxkey_");
    }

    @Override protected ResourceLocation fruit() {
        return DoruDoru.ID;
    }

    /** Survival with an empty inventory, plus a gold key in slot 9 when {@code key} is set. */
    private static java.util.function.Consumer<ServerPlayer> hands(boolean key) {
        return player -> {
            command(player, "gamemode survival");
            player.getInventory().clearContent();
            if (key) player.getInventory().setItem(9, new ItemStack(com.dravozo.registry.DFItems.GOLD_KEY.get()));
        };
    }

    /** Opens the tool wheel in first person. */
    private static java.util.function.Consumer<net.minecraft.client.Minecraft> wheel() {
        return mc -> {
            mc.options.hideGui = false;
            CaptureStage.firstPerson().accept(mc);
            mc.setScreen(new WaxToolWheelScreen() {
                @Override public void tick() { /* no ticking, so the frame holds still */ }
            });
        };
    }

    @Override protected int takes(AutoTest s, int tick) {
        // Starts 30 ticks after the stage's first tick. Each take hands back the tick the next one
        // starts from, so t carries the shots in order.
        int t = tick + 30;

        // --- the selection wheel --------------------------------------------
        // Without a key.
        t = take(s, t, 20, hands(false), 4, none(), wheel(), 12, cap -> {
            shot(s, cap + 4, "wheel_plain");
            // Closes the wheel 8 ticks in, after the shot at +4, so the next take does not start
            // with it still open.
            s.add(cap + 8, mc -> mc.setScreen(null));
        });

        // With a key in the inventory
        t = take(s, t, 20, hands(true), 4, none(), wheel(), 12, cap -> {
            shot(s, cap + 4, "wheel_key");
            s.add(cap + 8, mc -> mc.setScreen(null));
        });

        // --- casting with the casket ----------------------------------------
        // Torches in the off hand, the key tool chosen, the casket in the main hand.
        int useTicks = com.dravozo.core.gacha.CasketItem.useTicks();

        // hands(true) runs first and clears the inventory, so the torches, the tool choice and the
        // casket set here survive. The key in slot 9 stays.
        java.util.function.Consumer<ServerPlayer> prepare = hands(true).andThen(player -> {
            player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                    new ItemStack(net.minecraft.world.item.Items.TORCH, 8));
            com.dravozo.fruits.doru_doru.ability.WaxToolsAbility.choose(player,
                    com.dravozo.fruits.doru_doru.item.WaxTools.KEY_CHOICE);
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(com.dravozo.registry.DFItems.CASKET.get()));
        });

        java.util.function.Consumer<net.minecraft.client.Minecraft> first = mc -> {
            mc.options.hideGui = false;
            CaptureStage.firstPerson().accept(mc);
        };

        // First-person — what the player holding it sees
        t = take(s, t, 8, prepare, 10, none(), first, useTicks + 70, cap -> {
            // Two ticks before the use key goes down, so the casket is still only held.
            shot(s, cap - 2, "held_fp");
            // Use is held for the whole cast plus 16 ticks. With useTicks of 40: press at cap,
            // unlock_fp at cap+20, release at cap+56, reveal_fp at cap+70, after_fp at cap+108.
            s.add(cap,                 mc -> mc.options.keyUse.setDown(true));
            s.add(cap + useTicks + 16, mc -> mc.options.keyUse.setDown(false));
            shot(s, cap + useTicks / 2,     "unlock_fp");
            shot(s, cap + useTicks + 30,    "reveal_fp");
            shot(s, cap + useTicks + 68,    "after_fp");
        });

        // Third-person
        t = take(s, t, 8, prepare, 10, none(),
                CaptureStage.rig(2.3, 140, 10, 0.5), 20, cap -> shot(s, cap + 2, "held_side"));

        // Puts the player back in creative on the server once the last take is done.
        s.add(t, mc -> s.server(mc, player -> command(player, "gamemode creative")));
        // Leaves two ticks for the gamemode command before the next stage.
        return t + 2;
    }
}
