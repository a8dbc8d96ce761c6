// Stand-in for Minecraft's DamageTypes: keys of the built-in damage types.
package net.minecraft.world.damagesource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> GENERIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("generic"));
    ResourceKey<DamageType> GENERIC_KILL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("generic_kill"));
    ResourceKey<DamageType> PLAYER_ATTACK = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("player_attack"));
    ResourceKey<DamageType> MOB_ATTACK = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("mob_attack"));
    ResourceKey<DamageType> MOB_PROJECTILE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("mob_projectile"));
    ResourceKey<DamageType> ARROW = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("arrow"));
    ResourceKey<DamageType> TRIDENT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("trident"));
    ResourceKey<DamageType> THROWN = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("thrown"));
    ResourceKey<DamageType> FIREBALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fireball"));
    ResourceKey<DamageType> WITHER_SKULL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("wither_skull"));
    ResourceKey<DamageType> FIREWORKS = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fireworks"));
    ResourceKey<DamageType> EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("explosion"));
    ResourceKey<DamageType> PLAYER_EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("player_explosion"));
    ResourceKey<DamageType> BAD_RESPAWN_POINT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("bad_respawn_point"));
    ResourceKey<DamageType> FALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fall"));
    ResourceKey<DamageType> CACTUS = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("cactus"));
    ResourceKey<DamageType> CRAMMING = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("cramming"));
    ResourceKey<DamageType> DROWN = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("drown"));
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("fell_out_of_world"));
    ResourceKey<DamageType> OUTSIDE_BORDER = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("outside_border"));
    ResourceKey<DamageType> IN_FIRE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("in_fire"));
    ResourceKey<DamageType> IN_WALL = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("in_wall"));
    ResourceKey<DamageType> LAVA = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("lava"));
    ResourceKey<DamageType> LIGHTNING_BOLT = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("lightning_bolt"));
    ResourceKey<DamageType> STARVE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("starve"));
    ResourceKey<DamageType> MAGIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("magic"));
    ResourceKey<DamageType> INDIRECT_MAGIC = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("indirect_magic"));
    ResourceKey<DamageType> ON_FIRE = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("on_fire"));

    List<ResourceKey<DamageType>> ALL = List.of(GENERIC, GENERIC_KILL, PLAYER_ATTACK, MOB_ATTACK, MOB_PROJECTILE, ARROW, TRIDENT, THROWN, FIREBALL, WITHER_SKULL, FIREWORKS, EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT, FALL, CACTUS, CRAMMING, DROWN, FELL_OUT_OF_WORLD, OUTSIDE_BORDER, IN_FIRE, IN_WALL, LAVA, LIGHTNING_BOLT, STARVE, MAGIC, INDIRECT_MAGIC, ON_FIRE);

    /** The built-in members of the vanilla damage type tags (no vanilla data pack here), checked besides the loaded tags. */
    Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> BUILT_IN_TAGS = Map.ofEntries(
            Map.entry(DamageTypeTags.BYPASSES_INVULNERABILITY, Set.of(FELL_OUT_OF_WORLD, GENERIC_KILL)),
            Map.entry(DamageTypeTags.BYPASSES_RESISTANCE, Set.of(FELL_OUT_OF_WORLD, GENERIC_KILL)),
            Map.entry(DamageTypeTags.BYPASSES_EFFECTS, Set.of(STARVE)),
            Map.entry(DamageTypeTags.BYPASSES_ARMOR, Set.of(ON_FIRE, IN_WALL, CRAMMING, DROWN, GENERIC, STARVE, FALL, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD, GENERIC_KILL, OUTSIDE_BORDER)),
            Map.entry(DamageTypeTags.BYPASSES_SHIELD, Set.of(ON_FIRE, IN_WALL, CRAMMING, DROWN, GENERIC, STARVE, FALL, MAGIC, INDIRECT_MAGIC, FELL_OUT_OF_WORLD, GENERIC_KILL, OUTSIDE_BORDER)),
            Map.entry(DamageTypeTags.IS_EXPLOSION, Set.of(FIREWORKS, EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT)),
            Map.entry(DamageTypeTags.IS_FALL, Set.of(FALL)),
            Map.entry(DamageTypeTags.IS_FIRE, Set.of(IN_FIRE, ON_FIRE, LAVA, FIREBALL)),
            Map.entry(DamageTypeTags.IS_LIGHTNING, Set.of(LIGHTNING_BOLT)),
            Map.entry(DamageTypeTags.IS_PROJECTILE, Set.of(ARROW, TRIDENT, MOB_PROJECTILE, FIREBALL, WITHER_SKULL, THROWN)),
            Map.entry(DamageTypeTags.NO_KNOCKBACK, Set.of(EXPLOSION, PLAYER_EXPLOSION, BAD_RESPAWN_POINT, IN_FIRE, LIGHTNING_BOLT, ON_FIRE, LAVA, IN_WALL,
                    CRAMMING, DROWN, STARVE, CACTUS, FELL_OUT_OF_WORLD, GENERIC_KILL, MAGIC, INDIRECT_MAGIC, OUTSIDE_BORDER)));

    static boolean inBuiltInTag(Holder<DamageType> type, TagKey<DamageType> tag) {
        Set<ResourceKey<DamageType>> members = BUILT_IN_TAGS.get(tag);
        return members != null && type.unwrapKey().map(members::contains).orElse(false);
    }
}
