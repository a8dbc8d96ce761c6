// Stand-in for Minecraft's EntityType: the factory and size of an entity kind.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Every type here keeps the builder's defaults of a 5-chunk tracking range, no fire immunity
     * and an eye height of 0.85 × height, unlike Minecraft, where several of these types set their
     * own, such as the player's 1.62 eye height.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Chicken> CHICKEN = vanilla("chicken", Builder.<Chicken>of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Creeper> CREEPER = vanilla("creeper", Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<LargeFireball> FIREBALL = vanilla("fireball", Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<Husk> HUSK = vanilla("husk", Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Pig> PIG = vanilla("pig", Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Villager> VILLAGER = vanilla("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<WitherSkull> WITHER_SKULL = vanilla("wither_skull", Builder.<WitherSkull>of(WitherSkull::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = vanilla("item", Builder.<net.minecraft.world.entity.item.ItemEntity>of(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.item.PrimedTnt> TNT = vanilla("tnt", Builder.<net.minecraft.world.entity.item.PrimedTnt>of(net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC).sized(0.98F, 0.98F));
    public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F));

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final MobCategory category;

    private EntityType(Builder<T> b) {
        this.factory = b.factory;
        this.category = b.category;
        this.dimensions = b.dimensions;
        this.fireImmune = b.fireImmune;
        this.clientTrackingRange = b.clientTrackingRange;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory getCategory() {
        return category;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getDefaultLootTable() {
        ResourceLocation id = getKey(this);
        return ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "entities/" + id.getPath()));
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }


    public boolean fireImmune() {
        return fireImmune;
    }

    /** How far players see this kind of entity, in chunks. */
    public int clientTrackingRange() {
        return clientTrackingRange;
    }


    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }

        /**
         * noSummon, noSave, updateInterval, passengerAttachments and ridingOffset record nothing
         * in this stub, unlike Minecraft, where each one changes the built type.
         */
        public Builder<T> noSummon() {
            return this;
        }

        public Builder<T> noSave() {
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public Builder<T> passengerAttachments(float... offsets) {
            return this;
        }

        public Builder<T> ridingOffset(float offset) {
            return this;
        }

        /**
         * The name is ignored here, while Minecraft uses it to look up the type's data-fixer
         * schema.
         */
        public EntityType<T> build(String name) {
            return new EntityType<>(this);
        }
    }
}
