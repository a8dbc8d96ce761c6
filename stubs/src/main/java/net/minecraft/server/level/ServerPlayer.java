// Stand-in for Minecraft's ServerPlayer: a Player on the server with a connection, a game mode and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.level.GameType;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.attachment.AttachmentStore;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/**
 * Behaves as the server side of a player, but chat and action-bar text is only kept in the
 * messages list and never reaches the client, unlike Minecraft, which sends it as a system chat
 * packet.
 */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private final List<Message> messages = new ArrayList<>();
    private int containerCounter;
    private int spawnInvulnerableTime = 60;
    private float lastSentHealth = -1.0F;
    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
        initMenu(inventoryMenu);
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return server.getAdvancements().getPlayerAdvancements(this);
    }

    /** For its first ticks a joined or respawned player takes no damage that does not bypass invulnerability. */
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (spawnInvulnerableTime > 0 && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        if (spawnInvulnerableTime > 0) {
            spawnInvulnerableTime--;
        }
        gameMode.tick();
        // Here tick also runs the Player tick and doTick just calls tick, whereas in Minecraft
        // tick keeps to server-side steps such as the game mode and open menus, and doTick runs
        // the Player tick.
        super.tick();
        if (getHealth() != lastSentHealth && connection != null) {
            lastSentHealth = getHealth();
            connection.send(new ClientboundSetHealthPacket(lastSentHealth));
        }
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    /** The drop key: the selected stack, or one of it, leaves the inventory as an item entity unless the item refuses to be dropped. */
    public boolean drop(boolean fullStack) {
        ItemStack selected = getInventory().getSelected();
        if (selected.isEmpty() || !selected.getItem().onDroppedByPlayer(selected, this)) return false;
        ItemStack dropped = fullStack ? getInventory().removeItemNoUpdate(getInventory().selected) : selected.split(1);
        return drop(dropped, false) != null;
    }

    /** A death that no listener cancelled is told to the client (its death screen opens) and, as a system message, to every player. */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !dead) return;
        Component message = source.getLocalizedDeathMessage(this);
        send(new ClientboundPlayerCombatKillPacket(getId(), message));
        // Every first death is announced to all players here, while Minecraft does so only when
        // the showDeathMessages game rule is on.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(message);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    @Override
    protected GameType gameMode() {
        return gameMode == null ? GameType.SURVIVAL : gameMode.getGameModeForPlayer();
    }

    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        send(new ClientboundGameEventPacket(ClientboundGameEventPacket.CHANGE_GAME_MODE, mode.getId()));
        return true;
    }

    /** A message sent to this player: chat, or the action bar above the hotbar. */
    public record Message(Component text, boolean actionBar) {}

    /** The messages sent to this player, chat and action bar, in order. */
    public List<Message> messages() {
        return messages;
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(new Message(message, false));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    @Override
    public boolean acceptsSuccess() {
        // Always true in this stub, whereas Minecraft returns the sendCommandFeedback game rule.
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    public CommandSourceStack createCommandSourceStack() {
        // The permission level is fixed at 0 here, whereas Minecraft takes the profile's operator
        // level from the server.
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), 0,
                getGameProfile().getName(), getDisplayName(), server, this);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            changeDimension(level, x, y, z, yRot, xRot);
            return;
        }
        if (connection != null) connection.teleport(x, y, z, yRot, xRot);
        else moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }

    /** The player leaves its level and joins the other; its client switches levels (the same player, attachments kept) and is sent the new level's time and weather, the place and the synced data; then PlayerChangedDimensionEvent. */
    private void changeDimension(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        send(new ClientboundRespawnPacket(to.dimensionTypeRegistration(), to.dimension()));
        from.removeEntity(this);
        moveTo(x, y, z, yRot, xRot);
        to.addFreshEntity(this);
        server.getPlayerList().sendLevelInfo(this, to);
        if (connection != null) connection.teleport(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
        for (var effect : getActiveEffects()) send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect));
        AttachmentStore.syncAll(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), to.dimension()));
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        teleportTo(serverLevel(), x, y, z, getYRot(), getXRot());
    }

    public net.minecraft.stats.ServerRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public int awardRecipes(java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        return recipeBook.addRecipes(recipes);
    }

    public int resetRecipes(java.util.Collection<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes) {
        return recipeBook.removeRecipes(recipes);
    }

    /** The client moves its player; the server player follows its move packets (ServerGamePacketListenerImpl). */
    @Override
    public boolean isControlledByLocalInstance() {
        return false;
    }

    @Override
    protected void checkFallDamage(double dy, boolean onGround) {
    }

    /** The fall of a move the client reported: landing deals the fall damage. */
    public void doCheckFallDamage(double dy, boolean onGround) {
        super.checkFallDamage(dy, onGround);
    }

    @Override
    public void onUpdateAbilities() {
        send(new net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket(getAbilities()));
    }

    @Override
    protected net.minecraft.world.item.ItemCooldowns createItemCooldowns() {
        return new net.minecraft.world.item.ServerItemCooldowns(this);
    }

    @Override
    public void awardKillScore(net.minecraft.world.entity.Entity killed, int score, net.minecraft.world.damagesource.DamageSource source) {
        // Only the kill criterion fires here, while Minecraft also counts the kill in statistics
        // and scoreboard objectives.
        net.minecraft.advancements.CriteriaTriggers.PLAYER_KILLED_ENTITY.trigger(this, killed, source);
    }

    @Override
    protected void onEffectAdded(net.minecraft.world.effect.MobEffectInstance effect, net.minecraft.world.entity.Entity source) {
        send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect));
    }

    @Override
    protected void onEffectUpdated(net.minecraft.world.effect.MobEffectInstance effect, net.minecraft.world.entity.Entity source) {
        send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect));
    }

    @Override
    protected void onEffectRemoved(net.minecraft.world.effect.MobEffectInstance effect) {
        send(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(getId(), effect.getEffect()));
    }

    /** Runs one player tick by hand (the host does this when the client's movement packet arrives). */
    public void doTick() {
        tick();
    }

    /** Closes an open menu, makes the provider's menu, and opens its screen on the client with the extra data written. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraData.accept(buf);
        send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), buf));
        containerMenu = menu;
        initMenu(menu);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /** The menu's changes go to the client's copy; a change to a slot of the player's inventory fires inventory_changed. */
    public void initMenu(AbstractContainerMenu menu) {
        menu.addSlotListener((m, slot, stack) -> {
            if (!(m.getSlot(slot) instanceof net.minecraft.world.inventory.ResultSlot) && m.getSlot(slot).container == getInventory()) {
                net.minecraft.advancements.CriteriaTriggers.INVENTORY_CHANGED.trigger(this, getInventory());
            }
        });
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) {
                send(new ClientboundContainerSetSlotPacket(m.containerId, slot, stack));
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) {
                send(new ClientboundContainerSetSlotPacket(ClientboundContainerSetSlotPacket.CARRIED_ITEM, -1, stack));
            }
        });
    }

    private void send(Packet<?> packet) {
        if (connection != null) connection.send(packet);
    }

    /** Closes the open menu here and on the client. */
    @Override
    public void closeContainer() {
        send(new ClientboundContainerClosePacket(containerMenu.containerId));
        doCloseContainer();
    }

    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers) {
        send(new net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket(containerId, offers.copy()));
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Copies what survives respawning from the old player: everything when keepEverything, else only the inventory when kept by rule. */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        // Experience is not copied here, while Minecraft carries it over along with the inventory.
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        if (keepEverything || level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                getInventory().setItem(i, old.getInventory().getItem(i));
            }
        }
        if (keepEverything) {
            setHealth(old.getHealth());
        }
        getPersistentData().merge(old.getPersistentData());
    }
}
