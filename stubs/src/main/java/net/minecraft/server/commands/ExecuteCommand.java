// Stand-in for Minecraft's ExecuteCommand: /execute in <dimension> ... run <command>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class ExecuteCommand {
    private static final DynamicCommandExceptionType ERROR_INVALID_DIMENSION = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown dimension '" + id + "'"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(Commands.literal("execute").requires(s -> s.hasPermission(2)));
        // Only the run and in branches exist in this stub, while Minecraft's /execute also offers
        // as, at, positioned, if, unless, store and more.
        dispatcher.register(Commands.literal("execute").requires(s -> s.hasPermission(2))
                .then(Commands.literal("run").redirect(dispatcher.getRoot()))
                .then(Commands.literal("in").then(Commands.argument("dimension", ResourceLocationArgument.id())
                        .redirect(root, ctx -> ctx.getSource().withLevel(dimension(ctx))))));
    }

    private static ServerLevel dimension(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "dimension");
        for (ServerLevel level : ctx.getSource().getServer().getAllLevels()) if (level.dimension().location().equals(id)) return level;
        throw ERROR_INVALID_DIMENSION.create(id);
    }
}
