/*
 * Stores three optional CastData entries per player as a data attachment that is saved with the
 * player, copied over on death, and synced only to the player who holds it. Both codecs turn the
 * fixed array into a list of optionals and back. of(Player) fetches or creates the instance
 * through TYPE, so init must first register the attachment types on the mod bus.
 */
package com.dravozo.fruits.doru_doru.atelier;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The player's three cast slots, kept across death and synced only to their owner. */
public final class CastSlots {

    public static final int SLOTS = 3;

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
        DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "dravozo");

    /**
     * Empty slots are saved as entries without a cast field, so each cast keeps its slot position.
     */
    private static final Codec<CastSlots> CODEC = Codec.list(CastData.CODEC.optionalFieldOf("cast").codec())
        .xmap(CastSlots::of, CastSlots::list);

    /**
     * list(SLOTS) limits the decoded list to three entries.
     */
    private static final StreamCodec<ByteBuf, CastSlots> STREAM_CODEC =
        ByteBufCodecs.optional(CastData.STREAM_CODEC).apply(ByteBufCodecs.list(SLOTS))
            .map(CastSlots::of, CastSlots::list);

    public static final Supplier<AttachmentType<CastSlots>> TYPE = ATTACHMENTS.register(
        "doru_doru/casts",
        () -> AttachmentType.builder(CastSlots::new)
            .serialize(CODEC)
            .copyOnDeath()
            .sync((holder, to) -> holder == to, STREAM_CODEC)
            .build()
    );

    /** Registers the attachment types on the mod bus. */
    public static void init(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static CastSlots of(Player player) {
        return player.getData(TYPE);
    }

    private final CastData[] slots = new CastData[SLOTS];

    @Nullable
    public CastData get(int slot) {
        // Out-of-range slots read as empty instead of throwing, and set ignores them the same way.
        return slot >= 0 && slot < SLOTS ? slots[slot] : null;
    }

    public void set(int slot, @Nullable CastData data) {
        if (slot >= 0 && slot < SLOTS) slots[slot] = data;
    }

    private static CastSlots of(List<Optional<CastData>> list) {
        CastSlots s = new CastSlots();
        // A shorter list leaves the remaining slots null, and entries past SLOTS are dropped.
        for (int i = 0; i < Math.min(SLOTS, list.size()); i++) s.slots[i] = list.get(i).orElse(null);
        return s;
    }

    private List<Optional<CastData>> list() {
        List<Optional<CastData>> out = new ArrayList<>(SLOTS);
        // The result always has exactly SLOTS entries, with empty slots as Optional.empty.
        for (CastData c : slots) out.add(Optional.ofNullable(c));
        return out;
    }
}
