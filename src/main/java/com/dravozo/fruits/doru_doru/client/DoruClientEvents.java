package com.dravozo.fruits.doru_doru.client;

import com.dravozo.client.ClientFruitState;
import com.dravozo.client.input.DFKeys;
import com.dravozo.core.form.FormAbility;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruItems;
import com.dravozo.fruits.doru_doru.atelier.DoruNetwork;
import com.dravozo.fruits.doru_doru.client.render.WaxCoatingLayer;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.item.WaxTools;
import com.dravozo.fruits.doru_doru.wax.WaxPalette;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DoruClientEvents {

    /**
     * Opens the wax-tool wheel when "use" is pressed while the tools ability is selected and
     * unlocked, no screen is open and the main hand holds no wax tool. The key is sampled once
     * per tick at the end of the tick, so only a fresh press opens the wheel.
     */
    static void onClientTickEnd(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // With no player the edge state clears, so a key already held when a player appears counts
        // as a fresh press.
        if (player == null) { useWasDown = false; return; }
        boolean use = DFKeys.USE.isDown();
        if (use && !useWasDown && mc.screen == null) {
            FormAbility selected = ClientFruitState.selectedAbility();
            if (selected != null
                    && selected.ability() == DoruAbilities.TOOLS
                    && !WaxTools.isWaxTool(player.getMainHandItem())
                    && !ClientFruitState.isLocked(DoruAbilities.TOOLS)) {
                mc.setScreen(new WaxToolWheelScreen());
            }
        }
        // This is recorded even when a screen blocked the open, so holding use while a screen
        // closes does not open the wheel.
        useWasDown = use;
    }

    private static boolean useWasDown;
    /**
     * Ticks until another struggle may be sent. It counts down at the start of each pre-tick.
     */
    private static int struggleCooldown;

    /** The shake gesture: a strafe direction reversal within a short window. */
    private static final int SHAKE_WINDOW = 10; // ticks
    /**
     * 0 means no side seen yet. It is also reset whenever shakes stop counting.
     */
    private static int lastSide;   // +1 = left, -1 = right
    private static int sideTicks;

    static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        if (struggleCooldown > 0) struggleCooldown--;

        shake(player, WaxCoating.get(player));

        // The struggle loop: while encased, drain jump and attack clicks as one struggle.
        if (WaxCoating.get(player).encased(player.level().getGameTime())) {
            // Both click queues are drained even during the cooldown, so clicks made then are
            // dropped rather than sent later.
            boolean struggled = false;
            while (mc.options.keyJump.consumeClick()) struggled = true;
            while (mc.options.keyAttack.consumeClick()) struggled = true;
            if (struggled && struggleCooldown == 0) {
                PacketDistributor.sendToServer(new DoruNetwork.StrugglePayload());
                // Because the decrement runs at tick start, a send at tick t allows the next one
                // at t+4, so at most one struggle goes out every 4 ticks.
                struggleCooldown = 4;
                player.swing(InteractionHand.MAIN_HAND);
            }
        }
    }

    /**
     * Because && binds tighter than ||, shakes stop counting when the player is neither coated nor
     * encased, or when any screen is open. Either case clears lastSide.
     */
    private static void shake(LocalPlayer player, WaxCoating.Data d) {
        // Shakes count for coated or encased players, and only with no screen open.
        if (d.stacks() <= 0 && !d.encased(player.level().getGameTime())
                || Minecraft.getInstance().screen != null) { lastSide = 0; return; }
        float strafe = player.input.leftImpulse; // +left / -right
        // A dead zone of 0.3: full strafe reads 1.0, and an impulse of 0.2 reads as neutral.
        int side = strafe > 0.3f ? 1 : strafe < -0.3f ? -1 : 0;
        // This grows on every counted tick and resets only on a non-neutral one, so the window
        // runs from the last tick a side was held. With left last held at tick 0 and right pressed
        // at tick 9, 9 ≤ 10 and a shake is sent.
        sideTicks++;
        if (side == 0) return;
        // Holding one side never resends; each reversal sends one payload.
        if (lastSide == -side && sideTicks <= SHAKE_WINDOW) {
            PacketDistributor.sendToServer(new DoruNetwork.ShakePayload());
        }
        lastSide = side;
        sideTicks = 0;
    }

    static void onItemColors(RegisterColorHandlersEvent.Item event) {
        ItemColor bound = (stack, tintIndex) -> {
            // Only tint layer 0 takes the wax colour; other layers stay untinted.
            if (tintIndex != 0) return 0xFFFFFFFF;
            var b = stack.get(DoruItems.BOUND.get());
            // A stack without the bound component takes colour 0, and the top byte forces full
            // alpha.
            return 0xFF000000 | WaxPalette.tint(b == null ? 0 : b.color(), false);
        };
        event.register(bound,
                DoruItems.WAX_PICKAXE.get(), DoruItems.WAX_SHOVEL.get(),
                DoruItems.WAX_AXE.get(), DoruItems.WAX_HOE.get(),
                DoruItems.WAX_SWORD.get(), DoruItems.WAX_LANCE.get(),
                DoruItems.WAX_KEY.get());
    }

    /** Adds the coating layer to every player skin renderer and every living entity renderer. */
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            // Non-living skin renderers are skipped. The raw cast lets a layer be added despite
            // the wildcard types.
            if (event.getSkin(skin) instanceof LivingEntityRenderer<?, ?> r) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                var raw = (LivingEntityRenderer) r;
                raw.addLayer(new WaxCoatingLayer(raw));
            }
        }
        // The same layer for every living entity type.
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?> renderer = event.getRenderer(type);
            // instanceof is false for null, so types without a renderer are skipped along with
            // non-living ones.
            if (renderer instanceof LivingEntityRenderer<?, ?> r) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                var raw = (LivingEntityRenderer) r;
                raw.addLayer(new WaxCoatingLayer(raw));
            }
        }
    }

    private DoruClientEvents() {}
}
