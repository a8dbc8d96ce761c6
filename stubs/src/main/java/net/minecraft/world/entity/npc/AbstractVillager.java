// Stand-in for Minecraft's AbstractVillager: a trading mob, the player trading with it, and the trades made.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends PathfinderMob {
    @Nullable
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Nullable
    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(@Nullable Player player) {
        tradingPlayer = player;
    }

    /** A trade taken: the offer is used once more, and the trading player's villager_trade trigger fires with what it bought. */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        if (tradingPlayer instanceof ServerPlayer player) CriteriaTriggers.TRADE.trigger(player, this, offer.getResult());
    }
}
