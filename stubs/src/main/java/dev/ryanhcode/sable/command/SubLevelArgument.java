// Stand-in for Sable's sub-level selector: @e names every sub-level of the source's level, @n the nearest one.
package dev.ryanhcode.sable.command;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SubLevelArgument implements ArgumentType<Character> {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR = new DynamicCommandExceptionType(
            s -> new LiteralMessage("Unknown sub-level selector '" + s + "'"));
    private static final SimpleCommandExceptionType ERROR_NONE = new SimpleCommandExceptionType(new LiteralMessage("No sub-level was found"));

    public static SubLevelArgument subLevels() {
        return new SubLevelArgument();
    }

    /** The sub-levels named, nearest first; fails when there is none. */
    public static List<SubLevel> getSubLevels(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        CommandSourceStack source = ctx.getSource();
        Vec3 at = source.getPosition();
        List<SubLevel> all = SubLevelContainer.getContainer(source.getLevel()).getAllSubLevels().stream()
                .sorted(Comparator.comparingDouble(s -> {
                    Vector3d p = s.logicalPose().position();
                    return at.distanceToSqr(p.x, p.y, p.z);
                })).toList();
        if (all.isEmpty()) throw ERROR_NONE.create();
        return ctx.getArgument(name, Character.class) == 'n' ? all.subList(0, 1) : all;
    }

    @Override
    public Character parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (!text.equals("@e") && !text.equals("@n")) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, text);
        }
        return text.charAt(1);
    }
}
