// Stand-in for Minecraft's MerchantOffers: the list of a merchant's offers.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers copy() {
        MerchantOffers out = new MerchantOffers();
        for (MerchantOffer o : this) out.add(o.copy());
        return out;
    }
}
