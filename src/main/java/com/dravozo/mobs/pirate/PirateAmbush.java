package com.dravozo.mobs.pirate;

import com.dravozo.core.npc.Faction;
import com.dravozo.core.npc.FactionFighter;
import com.dravozo.core.poneglyph.PoneglyphApiEvents;
import com.dravozo.core.poneglyph.PoneglyphConfig;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Rubbing a poneglyph alerts nearby pirates: every pirate without a target turns on the
 * rubbing player (unless that player is in creative mode).
 */
@EventBusSubscriber(modid = "dravozo")
public final class PirateAmbush {

    private PirateAmbush() {}

    @SubscribeEvent
    public static void onRubbed(PoneglyphApiEvents.PoneglyphRubbedEvent event) {
        // The toggle and the creative exemption are checked before the entity search, so a
        // disabled or creative rub costs nothing.
        if (!PoneglyphConfig.RUB_NOISE_AMBUSH.get() || event.getPlayer().isCreative()) return;

        int radius = PoneglyphConfig.AMBUSH_RADIUS.get();
        // The box is the rubbed block inflated by radius on every side, so a radius of 16 gives a
        // 33-block cube. Pirates that already have a target keep it.
        List<FactionFighter> nearby = event.getPlayer().level().getEntitiesOfClass(
            FactionFighter.class, new AABB(event.getPos()).inflate(radius),
            f -> f.faction() == Faction.PIRATE && f.getTarget() == null);
        for (FactionFighter pirate : nearby) {
            pirate.setTarget(event.getPlayer());
        }
    }
}
