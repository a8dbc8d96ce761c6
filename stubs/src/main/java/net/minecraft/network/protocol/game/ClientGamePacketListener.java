// Stand-in for Minecraft's ClientGamePacketListener: the client handler of the vanilla play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * This declares only a subset of Minecraft's play handlers, and it does not extend the common and
 * pong listeners that Minecraft's interface extends.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet);

    void handleTeleportEntity(ClientboundTeleportEntityPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);

    void handleSetEntityData(ClientboundSetEntityDataPacket packet);

    void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet);

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet);

    void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet);

    void handleGameEvent(ClientboundGameEventPacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleMerchantOffers(ClientboundMerchantOffersPacket packet);

    void handleBossUpdate(ClientboundBossEventPacket packet);

    void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet);

    void handleRespawn(ClientboundRespawnPacket packet);

    void handleSetHealth(ClientboundSetHealthPacket packet);

    void handleSetTime(ClientboundSetTimePacket packet);

    void handleItemCooldown(ClientboundCooldownPacket packet);

    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);

    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);

    void handleUpdateAdvancementsPacket(ClientboundUpdateAdvancementsPacket packet);

    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);

    void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet);
}
