package com.dravozo.fruits.bomu_bomu.explosion;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityRegistry;
import com.dravozo.core.fx.ExplosionProfile;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Everything one Bomu Bomu burst needs.
 *
 * <p>The source ability is carried by resource location, so it is saved with the spec
 * and looked up again in {@link #ability()}.</p>
 */
public record ExplosionSpec(
        float power,
        float radius,
        float blockDamageScale,
        float entityDamage,
        float knockback,
        float fireChance,
        ExplosionProfile vfxProfile,
        ResourceLocation source) {

    /** The ability registered under {@code source}, if any. */
    public @Nullable Ability ability() {
        // Null once the ability is no longer registered; callers fall back to no config and
        // PhysicsProfile.NONE.
        return AbilityRegistry.get(source);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Power", power);
        tag.putFloat("Radius", radius);
        tag.putFloat("Blocks", blockDamageScale);
        tag.putFloat("Damage", entityDamage);
        tag.putFloat("Knockback", knockback);
        tag.putFloat("Fire", fireChance);
        // Stored by ordinal, so reordering ExplosionProfile constants changes which profile old
        // saves load.
        tag.putInt("Profile", vfxProfile.ordinal());
        tag.putString("Source", source.toString());
        return tag;
    }

    public static @Nullable ExplosionSpec load(CompoundTag tag) {
        ResourceLocation source = ResourceLocation.tryParse(tag.getString("Source"));
        // A missing or unparsable source, or no Radius key, rejects the tag. Other missing floats
        // read as 0.
        if (source == null || !tag.contains("Radius")) return null;
        return new ExplosionSpec(
                tag.getFloat("Power"), tag.getFloat("Radius"), tag.getFloat("Blocks"),
                tag.getFloat("Damage"), tag.getFloat("Knockback"), tag.getFloat("Fire"),
                ExplosionProfile.of(tag.getInt("Profile")), source);
    }
}
