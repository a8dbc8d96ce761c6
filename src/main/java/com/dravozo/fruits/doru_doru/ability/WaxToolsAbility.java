/*
 * Forms and dissolves wax tools as an instant cast, and remembers each player's last chosen tool
 * kind in a static map that activate, choose and forget share. activate toggles: with a wax tool
 * in the main hand it dissolves it, and otherwise it forms the remembered kind, or the pickaxe if
 * none is remembered. choose handles palette picks, either forming a Wax Key or recording a new
 * kind and reshaping the wax tool in hand.
 */
package com.dravozo.fruits.doru_doru.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.fruits.doru_doru.DoruAbilities;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.item.WaxTools;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Form a wax tool. Cast again with a wax tool in hand to dissolve it. */
public class WaxToolsAbility extends Ability {
    // Last tool kind each player picked, kept in memory only.
    private static final Map<UUID, WaxTools.Kind> LAST = new HashMap<>();

    public WaxToolsAbility() {
        // Both extras are declared here with their default, lower and upper bounds; neither is
        // read in this class.
        super(DoruDoru.id("wax_tools"), CastType.INSTANT,
                AbilityStats.builder().energy(4).cooldown(6).mastery(1).damage(0.0).range(0.0)
                        .extra("toolDamageBonus", 0.0, -5.0, 20.0, "Attack damage added to every wax tool (they hit like gold tools by default).")
                        .extra("keyEnergy", 15.0, 0.0, 500.0, "Energy the Wax Key costs (cast in the off hand on a Golden Key's mold; it opens a Devil Fruit Casket).")
                        .build());
    }

    @Override public boolean coatable() { return true; }

    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults()).manual().build();
    }

    @Override
    public Component checkRequirements(ServerPlayer player, PlayerFruitData data) {
        return DoruDoru.heatBlock(player);
    }

    @Override
    public void activate(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        ItemStack held = player.getMainHandItem();
        if (WaxTools.isWaxTool(held)) {
            // Dissolving returns early, so a second cast with a wax tool in hand never forms a new
            // one.
            WaxTools.dissolve(player, held, player.getInventory().selected, false);
            return;
        }
        // A player with no entry in LAST, for example after forget, gets the pickaxe.
        WaxTools.form(player, LAST.getOrDefault(player.getUUID(), WaxTools.Kind.PICKAXE), DoruAbilities.color(player));
    }

    /** Apply a tool-palette pick: remembered as the default form, and reshaped for the held tool. */
    public static void choose(ServerPlayer player, int index) {
        WaxTools.Kind[] kinds = WaxTools.Kind.values();
        // Valid picks run from 0 to KEY_CHOICE inclusive. Indices out of range, players who cannot
        // wax and, just below, players under the tools ability's required mastery are all ignored
        // without any feedback.
        if (index < 0 || index > WaxTools.KEY_CHOICE || !DoruDoru.canWax(player)) return;
        PlayerFruitData data = DFAttachments.data(player);
        if (data.mastery() < DoruAbilities.TOOLS.config().requiredMastery()) return;

        if (index == WaxTools.KEY_CHOICE) {
            // The key pick returns before LAST is updated, so it never replaces the remembered
            // tool kind.
            WaxTools.formKey(player, DoruAbilities.color(player));
            return;
        }
        LAST.put(player.getUUID(), kinds[index]);
        // Without a wax tool in the main hand the pick is only remembered, and it takes effect on
        // the next activate.
        if (WaxTools.isWaxTool(player.getMainHandItem())) {
            WaxTools.form(player, kinds[index], DoruAbilities.color(player));
        }
    }

    /** Drop a player's remembered tool so a fresh form starts from the pickaxe. */
    public static void forget(UUID player) {
        LAST.remove(player);
    }
}
