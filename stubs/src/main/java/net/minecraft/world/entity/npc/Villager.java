// Stand-in for Minecraft's Villager: a trading mob with a profession and level, kept in its VillagerData NBT, and the offers they give it.
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerTrades.ItemListing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    @Nullable
    private MerchantOffers offers;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** Made the first time they are asked for: two of the listings of its profession at its level. */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            ItemListing[] listings = VillagerTrades.TRADES.getOrDefault(villagerData.profession(), Int2ObjectMaps.emptyMap()).get(villagerData.level());
            List<ItemListing> pool = new ArrayList<>(listings == null ? List.of() : List.of(listings));
            while (offers.size() < 2 && !pool.isEmpty()) {
                MerchantOffer offer = pool.remove(random.nextInt(pool.size())).getOffer(this, random);
                if (offer != null) offers.add(offer);
            }
        }
        return offers;
    }

    /** Using a villager with offers opens the merchant menu and sends the offers to the client. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Unlike Minecraft's villager, this ignores sneaking, sleeping and babies, awards no
        // talked-to stat, and falls back to the default interaction when there are no offers.
        if (!isAlive() || getTradingPlayer() != null || getOffers().isEmpty()) return super.mobInteract(player, hand);
        if (player instanceof ServerPlayer sp) {
            setTradingPlayer(player);
            sp.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MerchantMenu(id, inventory, this), getDisplayName()))
                    .ifPresent(id -> sp.sendMerchantOffers(id, getOffers()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("VillagerData")) return;
        CompoundTag data = tag.getCompound("VillagerData");
        ResourceLocation id = ResourceLocation.tryParse(data.getString("profession"));
        VillagerProfession profession = id == null ? null : BuiltInRegistries.registry(Registries.VILLAGER_PROFESSION).get(id);
        villagerData = new VillagerData(profession == null ? villagerData.profession() : profession,
                data.contains("level") ? Math.max(1, data.getInt("level")) : villagerData.level());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Offers and experience are not saved, so a reloaded villager rolls new offers; Minecraft
        // keeps them, and stores the villager type too, which VillagerData here lacks.
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", BuiltInRegistries.registry(Registries.VILLAGER_PROFESSION).getKey(villagerData.profession()).toString());
        data.putInt("level", villagerData.level());
        tag.put("VillagerData", data);
    }
}
