// Stand-in for Minecraft's LootCommand: /loot give <targets> loot <table> rolls the table (global loot modifiers applied) into the players' inventories.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

public class LootCommand {
    private static final DynamicCommandExceptionType ERROR_NO_LOOT_TABLE = new DynamicCommandExceptionType(
            id -> new LiteralMessage("Can't find element '" + id + "' of type 'minecraft:loot_table'"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("loot").requires(s -> s.hasPermission(2))
                .then(Commands.literal("give").then(Commands.argument("players", EntityArgument.players())
                        .then(Commands.literal("loot").then(Commands.argument("loot_table", ResourceLocationArgument.id())
                                .executes(ctx -> dropChestLoot(ctx.getSource(), ResourceLocationArgument.getId(ctx, "loot_table"), EntityArgument.getPlayers(ctx, "players"))))))));
    }

    private static int dropChestLoot(CommandSourceStack source, ResourceLocation id, Collection<ServerPlayer> players) throws CommandSyntaxException {
        LootTable table = source.getServer().reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
        if (table == LootTable.EMPTY) throw ERROR_NO_LOOT_TABLE.create(id);
        List<ItemStack> items = table.getRandomItems(new LootParams.Builder(source.getLevel()).create(LootContextParamSets.CHEST));
        for (ServerPlayer player : players) {
            for (ItemStack stack : items) {
                ItemStack copy = stack.copy();
                if (!player.getInventory().add(copy) && !copy.isEmpty()) player.drop(copy, false);
            }
        }
        source.sendSuccess(() -> items.size() == 1
                ? Component.literal("Dropped " + items.get(0).getCount() + " ").append(items.get(0).getDisplayName())
                : Component.literal("Dropped " + items.size() + " items"), false);
        return items.size();
    }
}
