// Stand-in for Minecraft's FillCommand: /fill <from> <to> <block> [replace [<filter>]] sets every block of the box (or those of the filter's block).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FillCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("No blocks were filled"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only replace, with or without a filter, exists here; Minecraft also has destroy, hollow,
        // keep and outline, and takes its filter as a block predicate, where this stub matches the
        // block alone.
        dispatcher.register(Commands.literal("fill").requires(s -> s.hasPermission(2))
                .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                                .then(Commands.argument("block", BlockStateArgument.block())
                                        .executes(ctx -> fill(ctx, s -> true))
                                        .then(Commands.literal("replace")
                                                .executes(ctx -> fill(ctx, s -> true))
                                                .then(Commands.argument("filter", BlockStateArgument.block())
                                                        .executes(ctx -> fill(ctx, s -> s.is(BlockStateArgument.getBlock(ctx, "filter").getState().getBlock())))))))));
    }

    private static int fill(CommandContext<CommandSourceStack> ctx, Predicate<BlockState> filter) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.getLevel();
        BlockPos a = BlockPosArgument.getLoadedBlockPos(ctx, "from");
        BlockPos b = BlockPosArgument.getLoadedBlockPos(ctx, "to");
        BlockInput block = BlockStateArgument.getBlock(ctx, "block");
        List<BlockPos> changed = new ArrayList<>();
        // Minecraft refuses a box over its modification block limit before placing anything; this
        // stub checks no size.
        for (BlockPos pos : BlockPos.betweenClosed(a, b)) {
            if (filter.test(level.getBlockState(pos)) && block.place(level, pos, Block.UPDATE_CLIENTS)) changed.add(pos);
        }
        if (changed.isEmpty()) throw ERROR_FAILED.create();
        // As the host's fill: the neighbours are told once every block is in place.
        for (BlockPos pos : changed) level.blockUpdated(pos, block.getState().getBlock());
        int filled = changed.size();
        source.sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), true);
        return filled;
    }
}
