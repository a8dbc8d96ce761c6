// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, registered in the sound event registry.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/**
 * This stub declares only the handful of sounds listed below, while Minecraft's SoundEvents
 * declares every game sound, so a sound not listed here cannot be named.
 */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = holder("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = holder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("item.armor.equip_netherite");
    public static final SoundEvent ALLAY_ITEM_GIVEN = plain("entity.allay.item_given");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = plain("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = plain("block.amethyst_block.resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = plain("block.amethyst_cluster.break");
    public static final SoundEvent BEACON_ACTIVATE = plain("block.beacon.activate");
    public static final SoundEvent BEACON_AMBIENT = plain("block.beacon.ambient");
    public static final SoundEvent BEACON_POWER_SELECT = plain("block.beacon.power_select");
    public static final SoundEvent BELL_BLOCK = plain("block.bell.use");
    public static final SoundEvent BOOK_PAGE_TURN = plain("item.book.page_turn");
    public static final SoundEvent BUCKET_EMPTY = plain("item.bucket.empty");
    public static final SoundEvent CHAIN_PLACE = plain("block.chain.place");
    public static final SoundEvent CHEST_LOCKED = plain("block.chest.locked");
    public static final SoundEvent CHEST_OPEN = plain("block.chest.open");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = plain("block.enchantment_table.use");
    public static final SoundEvent FIRE_EXTINGUISH = plain("block.fire.extinguish");
    public static final SoundEvent HONEY_BLOCK_SLIDE = plain("block.honey_block.slide");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = plain("block.iron_trapdoor.close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = plain("block.iron_trapdoor.open");
    public static final SoundEvent ITEM_PICKUP = plain("entity.item.pickup");
    public static final SoundEvent LEVER_CLICK = plain("block.lever.click");
    public static final SoundEvent PLAYER_LEVELUP = plain("entity.player.levelup");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = plain("ui.toast.challenge_complete");
    public static final SoundEvent VAULT_INSERT_ITEM = plain("block.vault.insert_item");
    public static final SoundEvent VAULT_OPEN_SHUTTER = plain("block.vault.open_shutter");

    private SoundEvents() {}

    private static Holder.Reference<SoundEvent> holder(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return Registry.registerForHolder(BuiltInRegistries.registry(Registries.SOUND_EVENT), id, SoundEvent.createVariableRangeEvent(id));
    }

    private static SoundEvent plain(String path) {
        return holder(path).value();
    }
}
