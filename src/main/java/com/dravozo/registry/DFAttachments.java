/*
 * Registers two per-player data attachments for the dravozo namespace. Both are saved through
 * their codecs and carried over to the new player entity on death. The data helper fetches the
 * fruit data.
 */
package com.dravozo.registry;

import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.haki.PlayerHakiData;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DFAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "dravozo");

    /**
     * The sync predicate is true only when the receiver is the holder, so fruit data is sent to
     * its owner alone.
     */
    public static final Supplier<AttachmentType<PlayerFruitData>> PLAYER_DATA = ATTACHMENTS.register(
            "player_data",
            () -> AttachmentType.builder(PlayerFruitData::new)
                    .serialize(PlayerFruitData.CODEC)
                    .copyOnDeath()
                    .sync((holder, to) -> holder == to, PlayerFruitData.STREAM_CODEC)
                    .build());

    /**
     * The predicate is always true, so haki data is synced to every client that qualifies, not
     * just the owner.
     */
    public static final Supplier<AttachmentType<PlayerHakiData>> HAKI = ATTACHMENTS.register(
            "haki",
            () -> AttachmentType.builder(PlayerHakiData::new)
                    .serialize(PlayerHakiData.CODEC)
                    .copyOnDeath()
                    .sync((holder, to) -> true, PlayerHakiData.STREAM_CODEC)
                    .build());

    public static PlayerFruitData data(Player player) {
        // NeoForge's getData creates a default PlayerFruitData through the builder's factory when
        // none is attached yet.
        return player.getData(PLAYER_DATA);
    }

    private DFAttachments() {
    }
}
