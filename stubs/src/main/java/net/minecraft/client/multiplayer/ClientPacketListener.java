// Stand-in for Minecraft's ClientPacketListener: the client end of the connection; what the player does goes to its server player's connection in process, and what the server sends is applied here.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Map<UUID, GameProfile> playerInfo = new HashMap<>();

    /** The server let the player in (the host's login packet): a client level of the player's level and the local player where the server put it, then LoggingIn. Client messages are printed, as the host logs its chat. */
    public void handleLogin(ServerPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(mc, player.level().dimension(), player.serverLevel().dimensionTypeRegistration());
        LocalPlayer local = new LocalPlayer(mc, level, this, player.getGameProfile()) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                System.out.println((actionBar ? "[action bar] " : "[client] ") + message.getString());
            }
        };
        local.setId(player.getId());
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        mc.setConnection(this);
        mc.gameMode = new MultiPlayerGameMode(mc);
        mc.level = level;
        mc.particleEngine.setLevel(level);
        mc.player = local;
        level.addEntity(local);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** The client leaves the server. */
    public void close() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    /** Sends to the server: the action runs on the server player's connection in the server's next tick. */
    public void send(Consumer<ServerGamePacketListenerImpl> packet) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        ServerPlayer player = server == null || mc.player == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
        // With no integrated server, no local player, or no server player of that UUID, the action
        // is dropped without error.
        if (player != null) server.execute(() -> packet.accept(player.connection));
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        MenuScreens.create(packet.type(), Minecraft.getInstance(), packet.containerId(), packet.title(), packet.extraData());
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        if (packet.containerId() == ClientboundContainerSetSlotPacket.CARRIED_ITEM) player.containerMenu.setCarried(packet.item());
        else if (packet.containerId() == 0) player.inventoryMenu.setItem(packet.slot(), packet.item());
        else if (packet.containerId() == player.containerMenu.containerId) player.containerMenu.setItem(packet.slot(), packet.item());
    }

    @Override
    public void handleMerchantOffers(ClientboundMerchantOffersPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the offers are applied; the game also sets the villager xp, level, progress bar and
        // restock flag on the menu.
        if (player != null && packet.containerId() == player.containerMenu.containerId && player.containerMenu instanceof MerchantMenu menu) {
            menu.setOffers(packet.offers());
        }
    }

    @Override
    public void handleBossUpdate(ClientboundBossEventPacket packet) {
        Minecraft.getInstance().gui.getBossOverlay().update(packet);
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && packet.containerId() == player.containerMenu.containerId) player.clientSideCloseContainer();
    }

    private ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        // A second add for an id already present is ignored here, where the game replaces the old
        // entity.
        if (level() == null || level().getEntity(packet.id()) != null) return;
        // A player is made from the profile its player info brought; one the client has no info of is not added.
        GameProfile profile = playerInfo.get(packet.uuid());
        Entity entity = packet.type() != EntityType.PLAYER ? packet.type().create(level())
                : profile == null ? null : new RemotePlayer(level(), profile);
        if (entity == null) return;
        entity.setId(packet.id());
        entity.setUUID(packet.uuid());
        entity.moveTo(packet.pos().x, packet.pos().y, packet.pos().z, packet.yRot(), packet.xRot());
        entity.setYHeadRot(packet.yHeadRot());
        entity.setYBodyRot(packet.yHeadRot());
        entity.setDeltaMovement(packet.motion());
        level().addEntity(entity);
    }

    @Override
    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        for (int id : packet.entityIds()) level().removeEntity(id, Entity.RemovalReason.DISCARDED);
    }

    @Override
    public void handleTeleportEntity(ClientboundTeleportEntityPacket packet) {
        Entity entity = level().getEntity(packet.id());
        // The position is set at once here, where the game interpolates other entities toward it
        // over a few ticks and skips any entity the local client controls.
        if (entity == null || entity == Minecraft.getInstance().player) return;
        entity.setPos(packet.pos());
        entity.setYRot(packet.yRot());
        entity.setXRot(packet.xRot());
        entity.setYHeadRot(packet.yHeadRot());
        entity.setOnGround(packet.onGround());
    }

    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Coordinates are taken as absolute and no teleport confirmation is sent back; the game
        // applies the packet's relative flags and answers the server.
        player.moveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        player.setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = level().getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    @Override
    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        Entity entity = level().getEntity(packet.id());
        if (entity != null) entity.setDeltaMovement(packet.motion());
    }

    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        Entity vehicle = level().getEntity(packet.vehicle());
        if (vehicle == null) return;
        vehicle.ejectPassengers();
        for (int id : packet.passengers()) {
            Entity passenger = level().getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle, true);
        }
    }

    @Override
    public void handleUpdateAttributes(ClientboundUpdateAttributesPacket packet) {
        if (!(level().getEntity(packet.entityId()) instanceof LivingEntity living)) return;
        for (ClientboundUpdateAttributesPacket.AttributeSnapshot s : packet.values()) {
            AttributeInstance instance = living.getAttribute(s.attribute());
            instance.setBaseValue(s.base());
            instance.removeModifiers();
            for (AttributeModifier m : s.modifiers()) instance.addTransientModifier(m);
            if (s.attribute().equals(Attributes.SCALE)) living.refreshDimensions();
        }
    }

    @Override
    public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket packet) {
        // The packet's walking speed is not applied here, unlike the game.
        Abilities abilities = Minecraft.getInstance().player.getAbilities();
        abilities.flying = packet.isFlying();
        abilities.instabuild = packet.canInstabuild();
        abilities.invulnerable = packet.invulnerable();
        abilities.mayfly = packet.canFly();
        abilities.flyingSpeed = packet.flyingSpeed();
    }

    @Override
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        ClientboundGameEventPacket.Type event = packet.event();
        // Only game mode, rain level and thunder level events act here; every other event is
        // ignored, unlike the game.
        if (event == ClientboundGameEventPacket.CHANGE_GAME_MODE) Minecraft.getInstance().gameMode.setLocalMode(GameType.byId((int) packet.param()));
        else if (event == ClientboundGameEventPacket.RAIN_LEVEL_CHANGE) level().setRainLevel(packet.param());
        else if (event == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE) level().setThunderLevel(packet.param());
    }

    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        level().setBlock(packet.pos(), packet.state(), 19);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity be = level().getBlockEntity(packet.getPos());
        // Passes null where the game passes the connection, and the game also checks that the
        // block entity's type matches the packet.
        if (be != null) be.onDataPacket(null, packet, level().registryAccess());
    }

    @Override
    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || packet.playerId() != mc.player.getId()) return;
        // The integrated server's doImmediateRespawn stands for the host's IMMEDIATE_RESPAWN game event.
        if (mc.getSingleplayerServer() != null && mc.getSingleplayerServer().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DO_IMMEDIATE_RESPAWN)) mc.player.respawn();
        else mc.setScreen(new DeathScreen(packet.message()));
    }

    /** The server respawned the client's player or moved it to another level: for another level the client makes a new ClientLevel and moves its player into it; the death screen closes and the player lets go of what it was using. */
    @Override
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != packet.dimension()) {
            ClientLevel level = new ClientLevel(mc, packet.dimension(), packet.dimensionType());
            mc.level = level;
            mc.particleEngine.setLevel(level);
            if (mc.player != null) level.addEntity(mc.player);
        }
        if (mc.screen instanceof DeathScreen) mc.setScreen(null);
        if (mc.player != null) {
            mc.player.stopUsingItem();
            mc.player.deathTime = 0;
            // The host's respawn makes a new client player: the effects it knows are those the server sends again.
            mc.player.removeAllEffects();
        }
    }

    @Override
    public void handleSetHealth(ClientboundSetHealthPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only health is applied; the game also sets the food level and saturation from this
        // packet.
        if (player != null) player.setHealth(packet.health());
    }

    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        if (level() != null) level().setTimeFromServer(packet.gameTime(), packet.dayTime());
    }

    @Override
    public void handleItemCooldown(net.minecraft.network.protocol.game.ClientboundCooldownPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        // A zero duration still adds a cooldown here; the game removes the item's cooldown
        // instead.
        if (player != null) player.getCooldowns().addCooldown(packet.item(), packet.duration());
    }

    @Override
    public void handleUpdateMobEffect(net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket packet) {
        if (level().getEntity(packet.entityId()) instanceof LivingEntity living) {
            // The packet's ambient, visible, icon and blend flags are dropped and addEffect is
            // used; the game builds the effect with those flags and force-adds it.
            living.removeEffect(packet.effect());
            living.addEffect(new net.minecraft.world.effect.MobEffectInstance(packet.effect(), packet.duration(), packet.amplifier()));
        }
    }

    @Override
    public void handleRemoveMobEffect(net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket packet) {
        if (level().getEntity(packet.entityId()) instanceof LivingEntity living) living.removeEffect(packet.effect());
    }

    /** A completed advancement that shows a toast draws the host's advancement toast. */
    @Override
    public void handleUpdateAdvancementsPacket(net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket packet) {
        for (net.minecraft.advancements.AdvancementHolder a : packet.completed()) {
            if (a.value().display().filter(net.minecraft.advancements.DisplayInfo::showToast).isPresent()) {
                Minecraft.getInstance().getToasts().addToast(new net.minecraft.client.gui.components.toasts.AdvancementToast(a));
            }
        }
    }

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        for (GameProfile profile : packet.profiles()) playerInfo.put(profile.getId(), profile);
    }

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        for (UUID id : packet.profileIds()) playerInfo.remove(id);
    }
}
