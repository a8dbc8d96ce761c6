// Stand-in for Minecraft's MobEffectInstance: an effect applied with duration and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holds an effect with its duration and amplifier. Unlike Minecraft's MobEffectInstance, it keeps
 * no ambient, particle or icon flags, and save writes only the id, amplifier and duration.
 */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    /**
     * ambient, visible and showIcon are ignored in this stub.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }



    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.equals(other) || effect.value() == other.value();
    }

    /** Takes the stronger amplifier, or the longer duration at the same amplifier. */
    public boolean update(MobEffectInstance other) {
        // Minecraft keeps a weaker but longer-lasting instance as a hidden effect that returns
        // when the stronger one ends; this stub simply drops it.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        return changed;
    }

    /** Runs one tick; false once the effect has run out. */
    public boolean tick(LivingEntity entity) {
        if (isInfiniteDuration() || duration > 0) {
            if (effect.value().shouldApplyEffectTickThisTick(isInfiniteDuration() ? 1 : duration, amplifier)
                    && !effect.value().applyEffectTick(entity, amplifier)) {
                return false;
            }
            if (!isInfiniteDuration()) {
                duration--;
            }
        }
        return isInfiniteDuration() || duration > 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", effect.getRegisteredName());
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        return tag;
    }

    /** The effect saved under its registry id; null for an id no effect has. */
    public static MobEffectInstance load(CompoundTag tag) {
        Registry<MobEffect> registry = BuiltInRegistries.registry(Registries.MOB_EFFECT);
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        MobEffect effect = id == null ? null : registry.get(id);
        return effect == null ? null : new MobEffectInstance(registry.wrapAsHolder(effect), tag.getInt("duration"), tag.getByte("amplifier"));
    }

    @Override
    public String toString() {
        return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
