// Stand-in for Minecraft's ResourceArgument: an entry of a registry named by its id.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;

public class ResourceArgument<T> implements ArgumentType<T> {
    private final Registry<T> registry;

    private ResourceArgument(Registry<T> registry) {
        this.registry = registry;
    }

    public static <T> ResourceArgument<T> resource(Registry<T> registry) {
        return new ResourceArgument<>(registry);
    }

    public static EntityType<?> getSummonableEntityType(CommandContext<?> context, String name) {
        // This stub has no summonable check, while Minecraft throws for an entity type that can't
        // be summoned and returns a holder rather than the bare type.
        return context.getArgument(name, EntityType.class);
    }

    public static Holder<MobEffect> getMobEffect(CommandContext<?> context, String name) {
        return BuiltInRegistries.registry(Registries.MOB_EFFECT).wrapAsHolder(context.getArgument(name, MobEffect.class));
    }

    public T parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        if (registry.containsKey(id)) return registry.get(id);
        reader.setCursor(start);
        throw new DynamicCommandExceptionType(i -> new LiteralMessage("Can't find element '" + i + "' of type '" + registry.key().location() + "'"))
                .createWithContext(reader, id);
    }
}
