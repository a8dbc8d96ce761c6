// Stand-in for Minecraft's MobEffects: the built-in effects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Registers seven effects as the class loads. Minecraft's MobEffects registers many more, such as
 * poison and regeneration, and its bootstrap takes the registry and returns a holder.
 */
public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217)
            .addAttributeModifier(Attributes.ATTACK_SPEED, ResourceLocation.withDefaultNamespace("effect.mining_fatigue"), -0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, ResourceLocation.withDefaultNamespace("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, ResourceLocation.withDefaultNamespace("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> LEVITATION = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));

    private MobEffects() {}

    /** Registers the built-in effects: the call loads this class. */
    public static void bootstrap() {
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        Registry<MobEffect> registry = BuiltInRegistries.registry(Registries.MOB_EFFECT);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        Registry.register(registry, id, effect);
        return registry.getHolderOrThrow(ResourceKey.create(Registries.MOB_EFFECT, id));
    }
}
