// Stand-in for Minecraft's ClearCommand: /clear [targets] [item] takes the (matching) items out of the players' inventories.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ClearCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // There is no maxCount argument here. Minecraft's /clear also takes a maximum count, and a
        // count of 0 only counts the matching items.
        dispatcher.register(Commands.literal("clear").requires(s -> s.hasPermission(2))
                .executes(ctx -> clear(ctx.getSource(), List.of(ctx.getSource().getPlayerOrException()), s -> true))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), s -> true))
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(ctx -> clear(ctx.getSource(), EntityArgument.getPlayers(ctx, "targets"), s -> s.is(ItemArgument.getItem(ctx, "item").item()))))));
    }

    private static int clear(CommandSourceStack source, Collection<ServerPlayer> targets, Predicate<ItemStack> test) throws CommandSyntaxException {
        int removed = 0;
        for (ServerPlayer player : targets) {
            Inventory inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty() && test.test(stack)) {
                    removed += stack.getCount();
                    inventory.setItem(i, ItemStack.EMPTY);
                }
            }
        }
        String who = targets.size() == 1 ? "player " + targets.iterator().next().getGameProfile().getName() : targets.size() + " players";
        if (removed == 0) throw new SimpleCommandExceptionType(new LiteralMessage("No items were found on " + who)).create();
        int count = removed;
        source.sendSuccess(() -> Component.literal("Removed " + count + " item(s) from " + who), true);
        return removed;
    }
}
