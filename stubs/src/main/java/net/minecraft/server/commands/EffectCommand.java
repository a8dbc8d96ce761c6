// Stand-in for Minecraft's EffectCommand: /effect give <targets> <effect> [seconds] [amplifier] and /effect clear <targets> [effect].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EffectCommand {
    private static final SimpleCommandExceptionType ERROR_GIVE_FAILED = new SimpleCommandExceptionType(
            new LiteralMessage("Unable to apply this effect (target is either immune to effects, or has something stronger)"));
    private static final SimpleCommandExceptionType ERROR_CLEAR_EVERYTHING_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Target has no effects to remove"));
    private static final SimpleCommandExceptionType ERROR_CLEAR_SPECIFIC_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Target doesn't have the requested effect"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        MobEffects.bootstrap();
        var effect = ResourceArgument.resource(BuiltInRegistries.registry(Registries.MOB_EFFECT));
        // Targets are required here. Minecraft's "/effect clear" with no targets acts on the
        // source entity, and its give form also accepts "infinite" and a hideParticles flag.
        dispatcher.register(Commands.literal("effect").requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear").then(Commands.argument("targets", EntityArgument.entities())
                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), null))
                        .then(Commands.argument("effect", effect)
                                .executes(ctx -> clear(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), ResourceArgument.getMobEffect(ctx, "effect"))))))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities()).then(Commands.argument("effect", effect)
                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), ResourceArgument.getMobEffect(ctx, "effect"), 30, 0))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), ResourceArgument.getMobEffect(ctx, "effect"),
                                        IntegerArgumentType.getInteger(ctx, "seconds"), 0))
                                .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), ResourceArgument.getMobEffect(ctx, "effect"),
                                                IntegerArgumentType.getInteger(ctx, "seconds"), IntegerArgumentType.getInteger(ctx, "amplifier")))))))));
    }

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, Holder<MobEffect> effect, int seconds, int amplifier)
            throws CommandSyntaxException {
        int done = 0;
        Entity last = null;
        for (Entity target : targets) {
            // The duration is always seconds × 20 ticks. Minecraft instead gives instantaneous
            // effects the raw seconds value, or 1 tick by default.
            if (target instanceof LivingEntity living && living.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier), source.getEntity())) {
                done++;
                last = target;
            }
        }
        if (done == 0) throw ERROR_GIVE_FAILED.create();
        Component to = done == 1 ? last.getDisplayName() : Component.literal(done + " targets");
        source.sendSuccess(() -> Component.literal("Applied effect " + effect.getRegisteredName() + " to ").append(to), true);
        return done;
    }

    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets, Holder<MobEffect> effect) throws CommandSyntaxException {
        int done = 0;
        Entity last = null;
        for (Entity target : targets) {
            if (target instanceof LivingEntity living && (effect == null ? living.removeAllEffects() : living.removeEffect(effect))) {
                done++;
                last = target;
            }
        }
        if (done == 0) throw (effect == null ? ERROR_CLEAR_EVERYTHING_FAILED : ERROR_CLEAR_SPECIFIC_FAILED).create();
        Component from = done == 1 ? last.getDisplayName() : Component.literal(done + " targets");
        String what = effect == null ? "Removed every effect from " : "Removed effect " + effect.getRegisteredName() + " from ";
        source.sendSuccess(() -> Component.literal(what).append(from), true);
        return done;
    }
}
