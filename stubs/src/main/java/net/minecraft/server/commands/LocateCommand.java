// Stand-in for Minecraft's LocateCommand: /locate structure <id or #tag> names the nearest placed structure of that kind.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.structure.Structure;

public class LocateCommand {
    private static final DynamicCommandExceptionType ERROR_INVALID_STRUCTURE = new DynamicCommandExceptionType(id -> new LiteralMessage("There is no structure with type \"" + id + "\""));
    private static final DynamicCommandExceptionType ERROR_NOT_FOUND = new DynamicCommandExceptionType(id -> new LiteralMessage("Could not find a structure of type \"" + id + "\" nearby"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        ArgumentType<String> idOrTag = reader -> {
            boolean tag = reader.canRead() && reader.peek() == '#';
            if (tag) reader.skip();
            return (tag ? "#" : "") + ResourceLocationArgument.id().parse(reader);
        };
        dispatcher.register(Commands.literal("locate").requires(s -> s.hasPermission(2))
                .then(Commands.literal("structure").then(Commands.argument("structure", idOrTag)
                        .executes(ctx -> locate(ctx.getSource(), ctx.getArgument("structure", String.class))))));
    }

    private static int locate(CommandSourceStack source, String name) throws CommandSyntaxException {
        Predicate<Holder<Structure>> which;
        if (name.startsWith("#")) {
            TagKey<Structure> tag = TagKey.create(Registries.STRUCTURE, ResourceLocation.parse(name.substring(1)));
            which = h -> h.is(tag);
        } else {
            ResourceLocation id = ResourceLocation.parse(name);
            if (!BuiltInRegistries.registry(Registries.STRUCTURE).containsKey(id)) throw ERROR_INVALID_STRUCTURE.create(name);
            which = h -> h.is(id);
        }
        BlockPos from = BlockPos.containing(source.getPosition());
        BlockPos found = source.getLevel().findNearestMapStructure(which, from, 100, false);
        if (found == null) throw ERROR_NOT_FOUND.create(name);
        int distance = Mth.floor(Math.sqrt(Math.pow(found.getX() - from.getX(), 2) + Math.pow(found.getZ() - from.getZ(), 2)));
        source.sendSuccess(() -> Component.literal("The nearest " + name + " is at [" + found.getX() + ", ~, " + found.getZ() + "] (" + distance + " blocks away)"), false);
        return distance;
    }
}
