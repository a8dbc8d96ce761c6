// Stand-in for Minecraft's MerchantMenu: trading with a villager: two payment slots, the result of the offer they pay for, and the player's inventory.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final SimpleContainer trade = new SimpleContainer(3) {
        @Override
        public void setChanged() {
            super.setChanged();
            MerchantMenu.this.slotsChanged(this);
        }
    };
    @Nullable
    private final Villager trader;
    private final Inventory inventory;
    private MerchantOffers offers;
    private int selectionHint = -1;
    @Nullable
    private MerchantOffer active;

    public MerchantMenu(int containerId, Inventory inventory) { this(containerId, inventory, null, new MerchantOffers()); }

    public MerchantMenu(int containerId, Inventory inventory, Villager trader) { this(containerId, inventory, trader, trader.getOffers()); }

    private MerchantMenu(int containerId, Inventory inventory, @Nullable Villager trader, MerchantOffers offers) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.inventory = inventory;
        this.offers = offers;
        addSlot(new Slot(trade, 0, 136, 37));
        addSlot(new Slot(trade, 1, 162, 37));
        addSlot(new Slot(trade, 2, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) { return false; }

            @Override
            public void onTake(Player player, ItemStack stack) { takeResult(); }
        });
        for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + y * 9 + 9, 108 + x * 18, 84 + y * 18));
        for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 108 + x * 18, 142));
    }

    public MerchantOffers getOffers() { return offers; }

    public void setOffers(MerchantOffers offers) { this.offers = offers; }

    /** The result slot shows what the payment buys: the chosen offer first, else the first one it covers. */
    @Override
    public void slotsChanged(Container container) {
        if (container == trade) {
            ItemStack a = trade.getItem(0), b = trade.getItem(1);
            active = null;
            // Payment is matched only in the order it sits in the slots here, while Minecraft also
            // tries the two payment slots swapped.
            if (selectionHint >= 0 && selectionHint < offers.size() && usable(offers.get(selectionHint), a, b)) active = offers.get(selectionHint);
            for (int i = 0; active == null && i < offers.size(); i++) if (usable(offers.get(i), a, b)) active = offers.get(i);
            trade.getItems().set(2, active == null ? ItemStack.EMPTY : active.assemble());
        }
        super.slotsChanged(container);
    }

    private static boolean usable(MerchantOffer offer, ItemStack a, ItemStack b) {
        return !offer.isOutOfStock() && offer.satisfiedBy(a, b);
    }

    private void takeResult() {
        if (active != null && active.take(trade.getItem(0), trade.getItem(1))) {
            if (trader != null) trader.notifyTrade(active);
            else active.increaseUses();
        }
        trade.setChanged();
    }

    /** Choosing an offer in the screen: the payment goes back to the inventory and the offer's costs are taken from it into the payment slots. */
    public void setSelectionHint(int index) {
        // Minecraft's setSelectionHint only records the index, and moving the payment is a
        // separate step, while this stub does both in one call.
        selectionHint = index;
        if (index < 0 || index >= offers.size()) return;
        for (int slot = 0; slot < 2; slot++) {
            ItemStack back = trade.removeItemNoUpdate(slot);
            if (!back.isEmpty() && !inventory.add(back)) inventory.player.drop(back, false);
        }
        MerchantOffer offer = offers.get(index);
        fill(0, offer.getCostA());
        fill(1, offer.getCostB());
        trade.setChanged();
    }

    private void fill(int slot, ItemStack cost) {
        if (cost.isEmpty()) return;
        int wanted = cost.getCount();
        for (int i = 0; i < inventory.getContainerSize() && wanted > 0; i++) {
            ItemStack here = inventory.getItem(i);
            if (!ItemStack.isSameItemSameComponents(here, cost)) continue;
            ItemStack taken = here.split(Math.min(wanted, here.getCount()));
            wanted -= taken.getCount();
            ItemStack in = trade.getItem(slot);
            if (in.isEmpty()) trade.getItems().set(slot, taken);
            else in.grow(taken.getCount());
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return trader == null || trader.isAlive() && trader.getTradingPlayer() == player && player.distanceToSqr(trader) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Shift-clicks from the inventory go into the payment slots in this stub, while
        // Minecraft's merchant menu moves them between the main inventory and the hotbar.
        if (index < 3) {
            if (!moveItemStackTo(stack, 3, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 2, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (trader == null) return;
        trader.setTradingPlayer(null);
        trade.removeItemNoUpdate(2);
        clearContainer(player, trade);
    }
}
