// Stand-in for Sable's commands, as the mod's scripts call them: /sable assemble area, /sable remove and /sable physics rotation.
package dev.ryanhcode.sable.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.SubLevelCollisions;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.joml.Vector3d;

public final class SableCommands {
    private static final SimpleCommandExceptionType ERROR_NO_BLOCKS = new SimpleCommandExceptionType(new LiteralMessage("No blocks to assemble in that area"));
    private static final SimpleCommandExceptionType ERROR_ZERO_AXIS = new SimpleCommandExceptionType(new LiteralMessage("The axis must not be zero"));

    static {
        // The host loads this class at start when Sable is present: from then on entities collide with sub-levels.
        Level.COLLISION_SOURCES.add(SubLevelCollisions::boxes);
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("sable").requires(s -> s.hasPermission(2))
                .then(Commands.literal("assemble").then(Commands.literal("area")
                        .then(Commands.argument("from", BlockPosArgument.blockPos()).then(Commands.argument("to", BlockPosArgument.blockPos())
                                .executes(SableCommands::assembleArea)))))
                .then(Commands.literal("remove").then(Commands.argument("targets", SubLevelArgument.subLevels())
                        .executes(SableCommands::remove)))
                .then(Commands.literal("physics").then(Commands.literal("rotation").then(Commands.argument("target", SubLevelArgument.subLevels())
                        .then(Commands.literal("set").then(Commands.literal("axis")
                                .then(Commands.argument("x", DoubleArgumentType.doubleArg()).then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg()).then(Commands.argument("degrees", DoubleArgumentType.doubleArg())
                                                .executes(SableCommands::setRotation)))))))))));
    }

    /** The non-air blocks of the box become one sub-level, left where they stood. */
    private static int assembleArea(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerLevel level = ctx.getSource().getLevel();
        BlockPos a = BlockPosArgument.getLoadedBlockPos(ctx, "from");
        BlockPos b = BlockPosArgument.getLoadedBlockPos(ctx, "to");
        BoundingBox3i box = BoundingBox3i.from(List.of(a, b));
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            if (!level.getBlockState(p).isAir()) blocks.add(p.immutable());
        }
        if (blocks.isEmpty()) throw ERROR_NO_BLOCKS.create();
        ServerSubLevel subLevel = SubLevelAssemblyHelper.assembleBlocks(level, blocks.get(0), blocks, box);
        int n = blocks.size();
        ctx.getSource().sendSuccess(() -> Component.literal("Assembled " + n + " blocks into sub-level " + subLevel.getUniqueId()), true);
        return n;
    }

    private static int remove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        List<SubLevel> targets = SubLevelArgument.getSubLevels(ctx, "targets");
        SubLevelContainer container = SubLevelContainer.getContainer(ctx.getSource().getLevel());
        for (SubLevel s : targets) {
            s.getPlot().destroyAllBlocks();
            container.removeSubLevel(s, SubLevelRemovalReason.REMOVED);
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Removed " + targets.size() + " sub-level(s)"), true);
        return targets.size();
    }

    /** Turns the sub-level to the given angle about the axis, around its centre of mass. */
    private static int setRotation(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Vector3d axis = new Vector3d(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"), DoubleArgumentType.getDouble(ctx, "z"));
        if (axis.lengthSquared() == 0) throw ERROR_ZERO_AXIS.create();
        axis.normalize();
        double degrees = DoubleArgumentType.getDouble(ctx, "degrees");
        List<SubLevel> targets = SubLevelArgument.getSubLevels(ctx, "target");
        for (SubLevel s : targets) s.logicalPose().orientation().rotationAxis(Math.toRadians(degrees), axis.x, axis.y, axis.z);
        ctx.getSource().sendSuccess(() -> Component.literal("Set the rotation of " + targets.size() + " sub-level(s) to " + degrees + " degrees about "
                + axis.x + " " + axis.y + " " + axis.z), true);
        return targets.size();
    }

    private SableCommands() {
    }
}
