// Stand-in for Minecraft's GameRuleCommand: /gamerule <rule> [value] reads or sets a rule, one node per registered rule.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameRules;

public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(s -> s.hasPermission(2));
        GameRules.visitGameRuleTypes((key, type) -> root.then(Commands.literal(key.getId())
                .executes(ctx -> queryRule(ctx.getSource(), key))
                .then(Commands.argument("value", type.createArgument()).executes(ctx -> setRule(ctx, key)))));
        dispatcher.register(root);
    }

    private static <T extends GameRules.Value<T>> int setRule(CommandContext<CommandSourceStack> ctx, GameRules.Key<T> key) {
        CommandSourceStack source = ctx.getSource();
        T rule = source.getServer().getGameRules().getRule(key);
        rule.setFromArgument(ctx, "value", source.getServer());
        source.sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is now set to: " + rule.serialize()), true);
        return 1;
    }

    private static <T extends GameRules.Value<T>> int queryRule(CommandSourceStack source, GameRules.Key<T> key) {
        T rule = source.getServer().getGameRules().getRule(key);
        source.sendSuccess(() -> Component.literal("Gamerule " + key.getId() + " is currently set to: " + rule.serialize()), false);
        return 1;
    }
}
