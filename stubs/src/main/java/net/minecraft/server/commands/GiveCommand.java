// Stand-in for Minecraft's GiveCommand: /give <targets> <item> [count] puts the stacks in the players' inventories, dropping what does not fit.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item())
                                .executes(ctx -> giveItem(ctx.getSource(), ItemArgument.getItem(ctx, "item"), EntityArgument.getPlayers(ctx, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> giveItem(ctx.getSource(), ItemArgument.getItem(ctx, "item"), EntityArgument.getPlayers(ctx, "targets"),
                                                IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    private static int giveItem(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count) throws CommandSyntaxException {
        ItemStack sample = item.createItemStack(1);
        int max = sample.getMaxStackSize();
        if (count > max * 100) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Can't give more than " + max * 100 + " of " + item.serialize())).create();
        }
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; left -= Math.min(max, left)) {
                ItemStack stack = item.createItemStack(Math.min(max, left));
                if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                    ItemEntity dropped = player.drop(stack, false);
                    if (dropped != null) dropped.setPickUpDelay(0);
                }
            }
        }
        Component name = sample.getDisplayName();
        source.sendSuccess(() -> targets.size() == 1
                ? Component.literal("Gave " + count + " ").append(name).append(" to ").append(targets.iterator().next().getDisplayName())
                : Component.literal("Gave " + count + " ").append(name).append(" to " + targets.size() + " players"), true);
        return targets.size();
    }
}
