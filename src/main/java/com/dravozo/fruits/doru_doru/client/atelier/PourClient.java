package com.dravozo.fruits.doru_doru.client.atelier;

import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.fruits.doru_doru.atelier.DoruNetwork;
import com.dravozo.fruits.doru_doru.client.vfx.PourCinematic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * Client side of the pour cinematic. Ends any running pour by the same entity
 * first, then, unless the payload only ends the pour, hands the broadcast path
 * to a new {@link PourCinematic}.
 */
public final class PourClient {
    public static void handle(DoruNetwork.PourPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // End any running pour by this entity first, so it never has two cinematics at once. An
        // end payload therefore only stops.
        PourCinematic running = VfxDirector.find(
                PourCinematic.class, c -> c.entityId() == p.entity());
        if (running != null) {
            running.end();
        }
        if (p.end()) {
            return;
        }
        Entity e = level.getEntity(p.entity());
        // The entity may not be loaded on this client, and an empty path has nothing to draw.
        if (e == null || p.path().length == 0) {
            return;
        }
        VfxDirector.spawn(new PourCinematic(e, p.path(), p.total(), p.rate(),
                p.start(), p.carve(), p.color()));
    }

    private PourClient() {
    }
}
