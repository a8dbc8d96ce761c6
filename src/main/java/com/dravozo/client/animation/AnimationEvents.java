/*
 * Hooks the animation controller into client events. Before a player renders, applyRoot may push a
 * pose, and the matching post-render handler pops it for the same player id. Each client tick
 * prunes clips whose entity is gone or whose clip has finished, and logging out drops all of them.
 */
package com.dravozo.client.animation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class AnimationEvents {

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // At LOWEST priority every other handler has already run, so a render cancelled by any of
        // them never gets a pose pushed.
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof AbstractClientPlayer player
                && AnimationController.applyRoot(event.getPoseStack(), player, event.getPartialTick())) {
            // Only one id is held, so each Post must pop before the next player's Pre pushes.
            pushedFor = player.getId();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        if (pushedFor == event.getEntity().getId()) {
            event.getPoseStack().popPose();
            // Integer.MIN_VALUE marks "nothing pushed".
            pushedFor = Integer.MIN_VALUE;
        }
    }

    /** Id of the player whose pose was pushed in Pre and must be popped in Post. */
    private static int pushedFor = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        AnimationController.tick();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        AnimationController.clear();
    }

    private AnimationEvents() {
    }
}
