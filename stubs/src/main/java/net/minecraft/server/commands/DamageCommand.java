// Stand-in for Minecraft's DamageCommand: /damage <target> <amount> [<type>] [by <entity>] hurts the target with a damage source of that type.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public class DamageCommand {
    private static final SimpleCommandExceptionType ERROR_INVULNERABLE = new SimpleCommandExceptionType(new LiteralMessage("Target is either invulnerable or has damage resistance"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        Registry<DamageType> types = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        // Only the "by <entity>" form follows the damage type. Minecraft's /damage also accepts
        // "at <location>" and a "from <cause>" entity after "by".
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0F))
                                .executes(ctx -> damage(ctx, ctx.getSource().getLevel().damageSources().generic()))
                                .then(Commands.argument("damageType", ResourceArgument.resource(types))
                                        .executes(ctx -> damage(ctx, new DamageSource(types.wrapAsHolder(ctx.getArgument("damageType", DamageType.class)))))
                                        .then(Commands.literal("by").then(Commands.argument("entity", EntityArgument.entity())
                                                .executes(ctx -> damage(ctx, new DamageSource(types.wrapAsHolder(ctx.getArgument("damageType", DamageType.class)),
                                                        EntityArgument.getEntity(ctx, "entity"))))))))));
    }

    private static int damage(CommandContext<CommandSourceStack> ctx, DamageSource source) throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(ctx, "target");
        float amount = FloatArgumentType.getFloat(ctx, "amount");
        if (!target.hurt(source, amount)) throw ERROR_INVULNERABLE.create();
        ctx.getSource().sendSuccess(() -> Component.literal("Applied " + amount + " damage to ").append(target.getDisplayName()), true);
        return 1;
    }
}
