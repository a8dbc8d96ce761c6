// Stand-in for Minecraft's PlayerAdvancements: one player's progress on the loaded advancements, granted as their criteria trigger.
package net.minecraft.server;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public class PlayerAdvancements {
    private final ServerAdvancementManager manager;
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerAdvancementManager manager) {
        this.manager = manager;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress(advancement.value().requirements()));
    }

    /** The advancement completed by this criterion is announced in chat (announceAdvancements) and sent to the client for its toast. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.value().criteria().containsKey(criterion)) return false;
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) return false;
        // No rewards are granted when the advancement becomes done, unlike Minecraft, which grants
        // the advancement's rewards to the player here. The update packet also goes out at once
        // instead of with the player's next batched flush.
        if (!wasDone && p.isDone() && player != null) {
            advancement.value().display().ifPresent(display -> {
                if (display.announceChat() && player.level().getGameRules().getBoolean(GameRules.RULE_ANNOUNCE_ADVANCEMENTS)) {
                    Component line = Component.translatable("chat.type.advancement." + display.type().name().toLowerCase(Locale.ROOT),
                            player.getDisplayName(), name(display));
                    for (ServerPlayer other : player.server.getPlayerList().getPlayers()) other.sendSystemMessage(line);
                }
            });
            if (player.connection != null) player.connection.send(new ClientboundUpdateAdvancementsPacket(List.of(advancement)));
        }
        return true;
    }

    private static Component name(DisplayInfo display) {
        return Component.literal("[").append(display.title()).append("]")
                .withStyle(display.type() == AdvancementType.CHALLENGE ? ChatFormatting.DARK_PURPLE : ChatFormatting.GREEN);
    }

    /** Awards every unmet criterion of an unfinished advancement that listens on this trigger and whose instance passes the test. */
    public void trigger(CriterionTrigger<?> trigger, Predicate<CriterionTriggerInstance> test) {
        for (AdvancementHolder advancement : manager.getAllAdvancements()) {
            AdvancementProgress p = getOrStartProgress(advancement);
            if (p.isDone()) continue;
            advancement.value().criteria().forEach((name, criterion) -> {
                if (criterion.trigger() == trigger && !p.isCriterionDone(name) && test.test(criterion.triggerInstance())) award(advancement, name);
            });
        }
    }
}
