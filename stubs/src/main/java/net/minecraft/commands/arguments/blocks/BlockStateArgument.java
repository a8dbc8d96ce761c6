// Stand-in for Minecraft's BlockStateArgument: a block named by its id, in its default state, with the data of its block entity in braces.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

public class BlockStateArgument implements ArgumentType<BlockInput> {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));

    public static BlockStateArgument block() {
        return new BlockStateArgument();
    }

    public static BlockInput getBlock(CommandContext<?> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, id);
        }
        CompoundTag tag = reader.canRead() && reader.peek() == '{' ? new TagParser(reader).readStruct() : null;
        // The block is always put in its default state: this stub reads no [property=value] list
        // after the id, unlike Minecraft's parser, which applies those properties.
        return new BlockInput(BuiltInRegistries.BLOCK.get(id).defaultBlockState(), tag);
    }
}
