// Stand-in for Minecraft's SetBlockCommand: /setblock <pos> <block> replaces the block there.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/**
 * Registers /setblock at permission level 2 and places the parsed state at a loaded position,
 * failing if the block already has that state; the game's destroy, keep and replace modes are
 * absent.
 */
public class SetBlockCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Could not set the block"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", BlockStateArgument.block())
                                .executes(ctx -> setBlock(ctx.getSource(), BlockPosArgument.getLoadedBlockPos(ctx, "pos"), BlockStateArgument.getBlock(ctx, "block"))))));
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, BlockInput block) throws CommandSyntaxException {
        if (source.getLevel().getBlockState(pos) == block.getState() || !block.place(source.getLevel(), pos, Block.UPDATE_CLIENTS)) {
            throw ERROR_FAILED.create();
        }
        source.getLevel().blockUpdated(pos, block.getState().getBlock());
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }
}
