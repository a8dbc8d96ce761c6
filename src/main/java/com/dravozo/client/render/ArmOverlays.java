package com.dravozo.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Overlays drawn over a player's arm and sleeve. Every registered overlay is
 * rendered in registration order.
 */
public final class ArmOverlays {

    /**
     * One overlay pass. Return {@code true} from {@link #hideSleeve} to
     * suppress the player-skin sleeve on the given side.
     */
    public interface Overlay {

        void render(AbstractClientPlayer player, ModelPart arm, ModelPart sleeve,
                boolean right, PoseStack pose, MultiBufferSource buffers, int light);

        default boolean hideSleeve(AbstractClientPlayer player, boolean right) {
            return false;
        }
    }

    /**
     * Overlays are kept in the order registered and duplicates are not checked, so registering the
     * same overlay twice draws it twice.
     */
    private static final List<Overlay> OVERLAYS = new ArrayList<>();

    public static void register(Overlay overlay) {
        OVERLAYS.add(overlay);
    }

    public static void render(AbstractClientPlayer player, ModelPart arm,
            ModelPart sleeve, boolean right, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Every overlay draws with no early exit, so a later registration draws on top of an
        // earlier one.
        for (int i = 0; i < OVERLAYS.size(); i++) {
            OVERLAYS.get(i).render(player, arm, sleeve, right, pose, buffers, light);
        }
    }

    public static boolean hideSleeve(AbstractClientPlayer player, boolean right) {
        // One overlay asking to hide is enough. The scan stops at the first true, so overlays
        // after it are not asked.
        for (int i = 0; i < OVERLAYS.size(); i++) {
            if (OVERLAYS.get(i).hideSleeve(player, right)) {
                return true;
            }
        }
        return false;
    }

    private ArmOverlays() {}
}
