// Stand-in for Minecraft's DataCommand: /data get entity <target> [path] shows an entity's saved data, or the part a dotted path names.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class DataCommand {
    private static final SimpleCommandExceptionType ERROR_NOTHING = new SimpleCommandExceptionType(new LiteralMessage("Found no elements matching the path"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("data").requires(s -> s.hasPermission(2))
                .then(Commands.literal("get").then(Commands.literal("entity").then(Commands.argument("target", EntityArgument.entity())
                        .executes(ctx -> get(ctx.getSource(), EntityArgument.getEntity(ctx, "target"), ""))
                        .then(Commands.argument("path", StringArgumentType.string())
                                .executes(ctx -> get(ctx.getSource(), EntityArgument.getEntity(ctx, "target"), StringArgumentType.getString(ctx, "path"))))))));
    }

    private static int get(CommandSourceStack source, Entity entity, String path) throws CommandSyntaxException {
        Tag tag = entity.saveWithoutId(new CompoundTag());
        // Only dotted compound keys are followed. Minecraft's NBT paths also index lists and
        // filter by compound patterns, and its /data also covers blocks, storage and modification.
        for (String key : path.isEmpty() ? new String[0] : path.split("\\.")) {
            if (!(tag instanceof CompoundTag compound) || !compound.contains(key)) throw ERROR_NOTHING.create();
            tag = compound.get(key);
        }
        Tag shown = tag;
        source.sendSuccess(() -> Component.literal(entity.getDisplayName().getString() + " has the following entity data: " + shown), false);
        return 1;
    }
}
