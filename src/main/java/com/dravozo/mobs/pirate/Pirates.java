/*
 * Registers all pirate content as static fields: three mob types, the musket ball projectile, a
 * gun-loaded data component, a banner-pattern tag, weapons, spawn eggs, a particle and sounds.
 * Calling init first runs these field initializers, because a static method call forces class
 * initialization, so every registration is queued before any listener is attached. init then hooks
 * the payload, attribute, spawn-placement and creative-tab handlers onto the mod event bus and
 * registers a common config file. The three mob types share one spawn predicate and differ in
 * attributes, egg colours and tracking range.
 */
package com.dravozo.mobs.pirate;

import com.dravozo.DravoZo;
import com.dravozo.mobs.pirate.entity.MusketBall;
import com.dravozo.mobs.pirate.entity.PirateCaptain;
import com.dravozo.mobs.pirate.entity.PirateDeckhand;
import com.dravozo.mobs.pirate.entity.PirateFighter;
import com.dravozo.mobs.pirate.entity.PirateGunner;
import com.dravozo.mobs.pirate.item.FlintlockItem;
import com.dravozo.registry.DFCreativeTabs;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFEntities;
import com.dravozo.registry.DFItems;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BannerPatternItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Pirate content: the deckhand, gunner and captain mobs, their weapons, the musket ball,
 * the Jolly Roger banner pattern, spawn eggs, sounds and the fire-gun payload.
 */
public final class Pirates {

    /** Resource location under the mod namespace with the "pirate/" path prefix. */
    public static ResourceLocation id(String path) {
        // Prepends "pirate/" to the path inside the mod namespace, so
        // id("captain_cutlass_knockback") becomes DravoZo.id("pirate/captain_cutlass_knockback").
        // The entity, item and particle registrations spell out "pirate/..." themselves and do not
        // go through this helper.
        return DravoZo.id("pirate/" + path);
    }

    // ---------------------------------------------------------------- entities

    public static final Supplier<EntityType<PirateDeckhand>> DECKHAND = DFEntities.ENTITIES.register("pirate/deckhand",
            () -> EntityType.Builder.of(PirateDeckhand::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .passengerAttachments(2.0f)
                    .ridingOffset(-0.6f)
                    .clientTrackingRange(8)
                    .build("pirate/deckhand"));

    /**
     * Same body size, passenger attachment and riding offset as the deckhand. Only the entity
     * class and registry name differ.
     */
    public static final Supplier<EntityType<PirateGunner>> GUNNER = DFEntities.ENTITIES.register("pirate/gunner",
            () -> EntityType.Builder.of(PirateGunner::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .passengerAttachments(2.0f)
                    .ridingOffset(-0.6f)
                    .clientTrackingRange(8)
                    .build("pirate/gunner"));

    /**
     * The captain has the same hitbox as the other pirates, but its tracking range is 10 instead
     * of 8. Clients are therefore sent it from farther away.
     */
    public static final Supplier<EntityType<PirateCaptain>> CAPTAIN = DFEntities.ENTITIES.register("pirate/captain",
            () -> EntityType.Builder.of(PirateCaptain::new, MobCategory.MONSTER)
                    .sized(0.6f, 1.95f)
                    .passengerAttachments(2.0f)
                    .ridingOffset(-0.6f)
                    .clientTrackingRange(10)
                    .build("pirate/captain"));

    /**
     * A MISC-category type with a 0.15 cube hitbox and the shortest tracking range here.
     * updateInterval(1) sends its position every tick, which keeps a fast projectile from visibly
     * jumping on clients. The explicit <MusketBall> type argument lets the builder's generic type
     * line up with the Supplier field.
     */
    public static final Supplier<EntityType<MusketBall>> MUSKET_BALL_ENTITY = DFEntities.ENTITIES.register("pirate/musket_ball",
            () -> EntityType.Builder.<MusketBall>of(MusketBall::new, MobCategory.MISC)
                    .sized(0.15f, 0.15f)
                    .clientTrackingRange(6)
                    .updateInterval(1)
                    .build("pirate/musket_ball"));

    /** Persistent, network-synced loaded state of a gun. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> GUN_LOADED =
            DFDataComponents.COMPONENTS.registerComponentType("pirate/gun_loaded",
                    b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    // --------------------------------------------------------- banner pattern

    /** Banner patterns provided by the Jolly Roger banner pattern item. */
    public static final TagKey<BannerPattern> JOLLY_ROGER_PATTERN = TagKey.create(
            Registries.BANNER_PATTERN, id("pattern_item/jolly_roger"));

    // ---------------------------------------------------------------- payloads

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar's version string; client and server channels are matched on it, so
        // changing it affects which peers can exchange the payload.
        event.registrar("10")
                .playToServer(
                        FireGunPayload.TYPE,
                        FireGunPayload.STREAM_CODEC,
                        (payload, ctx) -> {
                            // Handles only server-side players. Any other context player falls
                            // through without calling the handler, so FireGunPayload.handle always
                            // receives a ServerPlayer.
                            if (ctx.player() instanceof ServerPlayer player) FireGunPayload.handle(player);
                        });
    }

    // ------------------------------------------------------------------ items

    /** Iron-tier cutlass. */
    public static final DeferredItem<SwordItem> CUTLASS = DFItems.ITEMS.register("pirate/cutlass",
            () -> new SwordItem(Tiers.IRON, new Item.Properties()
                    .attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.2f))));

    /** Diamond-tier cutlass with extra attack knockback. */
    public static final DeferredItem<SwordItem> CAPTAIN_CUTLASS = DFItems.ITEMS.register("pirate/captain_cutlass",
            () -> new SwordItem(Tiers.DIAMOND, new Item.Properties()
                    .rarity(Rarity.RARE)
                    .attributes(ItemAttributeModifiers.builder()
                            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                                    ResourceLocation.withDefaultNamespace("base_attack_damage"), 8.0,
                                    AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                            .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                                    ResourceLocation.withDefaultNamespace("base_attack_speed"), -2.9,
                                    AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                            .add(Attributes.ATTACK_KNOCKBACK, new AttributeModifier(
                                    id("captain_cutlass_knockback"), 0.6,
                                    AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                            .build())));

    /**
     * Pistol and musket share FlintlockItem. They differ only in the boolean flag (false here,
     * true for the musket) and durability (320 against 480). Both are limited to one per stack.
     */
    public static final DeferredItem<FlintlockItem> FLINTLOCK_PISTOL = DFItems.ITEMS.register("pirate/flintlock_pistol",
            () -> new FlintlockItem(false, new Item.Properties().stacksTo(1).durability(320)));

    /**
     * The musket passes true for the same flag and has more durability than the pistol.
     */
    public static final DeferredItem<FlintlockItem> MUSKET = DFItems.ITEMS.register("pirate/musket",
            () -> new FlintlockItem(true, new Item.Properties().stacksTo(1).durability(480)));

    /**
     * A plain item with default properties. It shares the path "pirate/musket_ball" with the
     * projectile entity above, which is allowed because items and entity types are separate
     * registries.
     */
    public static final DeferredItem<Item> MUSKET_BALL = DFItems.ITEMS.register("pirate/musket_ball",
            () -> new Item(new Item.Properties()));

    // --------------------------------------------------------------- particles

    public static final Supplier<SimpleParticleType> MUZZLE_FLASH = DFParticles.PARTICLES.register("pirate/muzzle_flash",
            () -> new SimpleParticleType(true));

    /**
     * The patterns this item unlocks are whatever the JOLLY_ROGER_PATTERN tag contains. Changing
     * the pattern therefore means changing the tag's data, not this code. It stacks to one.
     */
    public static final DeferredItem<BannerPatternItem> JOLLY_ROGER = DFItems.ITEMS.register("pirate/jolly_roger_banner_pattern",
            () -> new BannerPatternItem(JOLLY_ROGER_PATTERN,
                    new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));

    /**
     * The egg receives the DECKHAND supplier rather than a resolved type, so the entity type is
     * looked up only when needed. The two hex values are the egg's base and spot colours.
     */
    public static final DeferredItem<DeferredSpawnEggItem> DECKHAND_EGG = DFItems.ITEMS.register("pirate/deckhand_spawn_egg",
            () -> new DeferredSpawnEggItem(DECKHAND, 0x7A2E2A, 0xE8DCC4, new Item.Properties()));

    /**
     * Gunner egg, built the same way with its own colour pair.
     */
    public static final DeferredItem<DeferredSpawnEggItem> GUNNER_EGG = DFItems.ITEMS.register("pirate/gunner_spawn_egg",
            () -> new DeferredSpawnEggItem(GUNNER, 0x2E3A52, 0xB89048, new Item.Properties()));

    /**
     * Captain egg, built the same way with its own colour pair.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CAPTAIN_EGG = DFItems.ITEMS.register("pirate/captain_spawn_egg",
            () -> new DeferredSpawnEggItem(CAPTAIN, 0x8A1C1C, 0xE0B040, new Item.Properties()));

    // ------------------------------------------------------------------ sounds

    public static final Supplier<SoundEvent> DECKHAND_AMBIENT = DFSounds.register("pirates.deckhand.ambient");
    /**
     * Sound keys use dotted "pirates." names, not the "pirate/" path prefix, so id() is not used
     * for them. Each mob gets an ambient, hurt and death sound.
     */
    public static final Supplier<SoundEvent> DECKHAND_HURT = DFSounds.register("pirates.deckhand.hurt");
    public static final Supplier<SoundEvent> DECKHAND_DEATH = DFSounds.register("pirates.deckhand.death");
    public static final Supplier<SoundEvent> GUNNER_AMBIENT = DFSounds.register("pirates.gunner.ambient");
    public static final Supplier<SoundEvent> GUNNER_HURT = DFSounds.register("pirates.gunner.hurt");
    public static final Supplier<SoundEvent> GUNNER_DEATH = DFSounds.register("pirates.gunner.death");
    public static final Supplier<SoundEvent> CAPTAIN_AMBIENT = DFSounds.register("pirates.captain.ambient");
    public static final Supplier<SoundEvent> CAPTAIN_HURT = DFSounds.register("pirates.captain.hurt");
    public static final Supplier<SoundEvent> CAPTAIN_DEATH = DFSounds.register("pirates.captain.death");

    /**
     * Cutlass swing and hit sounds, separate from the mob voice lines.
     */
    public static final Supplier<SoundEvent> CUTLASS_SWING = DFSounds.register("pirates.cutlass.swing");
    public static final Supplier<SoundEvent> CUTLASS_HIT = DFSounds.register("pirates.cutlass.hit");

    /**
     * Firing sounds differ per gun. The remaining gun sounds are shared.
     */
    public static final Supplier<SoundEvent> PISTOL_FIRE = DFSounds.register("pirates.pistol.fire");
    public static final Supplier<SoundEvent> MUSKET_FIRE = DFSounds.register("pirates.musket.fire");
    /**
     * Boom, click, pour and ram are generic gun sounds under "pirates.gun.", usable by either
     * weapon.
     */
    public static final Supplier<SoundEvent> GUN_BOOM = DFSounds.register("pirates.gun.boom");
    public static final Supplier<SoundEvent> GUN_CLICK = DFSounds.register("pirates.gun.click");
    public static final Supplier<SoundEvent> GUN_POUR = DFSounds.register("pirates.gun.pour");
    public static final Supplier<SoundEvent> GUN_RAM = DFSounds.register("pirates.gun.ram");
    public static final Supplier<SoundEvent> BALL_HIT = DFSounds.register("pirates.ball.hit");

    /**
     * Deckhand action sounds registered under the deckhand's key group.
     */
    public static final Supplier<SoundEvent> BARGE = DFSounds.register("pirates.deckhand.barge");
    public static final Supplier<SoundEvent> TAUNT = DFSounds.register("pirates.deckhand.taunt");

    /**
     * Captain action sounds, including a heavy footstep, registered under the captain's key group.
     */
    public static final Supplier<SoundEvent> RALLY = DFSounds.register("pirates.captain.rally");
    public static final Supplier<SoundEvent> SLAM = DFSounds.register("pirates.captain.slam");
    public static final Supplier<SoundEvent> ENRAGE = DFSounds.register("pirates.captain.enrage");
    public static final Supplier<SoundEvent> HEAVY_STEP = DFSounds.register("pirates.captain.step");

    // ------------------------------------------------------------------- wire

    public static void init(IEventBus modBus, ModContainer container) {
        // Attaches the payload registration so the fire-gun packet channel exists when payload
        // handlers are collected.
        modBus.addListener(Pirates::registerPayloads);
        // Registers PirateConfig.SPEC as a COMMON config under its own file name, separate from
        // any other config file of the mod.
        container.registerConfig(ModConfig.Type.COMMON, PirateConfig.SPEC, "dravozo-pirates-common.toml");

        // Extra entries for the mod's own creative tab.
        for (Supplier<? extends Item> item : List.of(
                CUTLASS, CAPTAIN_CUTLASS, FLINTLOCK_PISTOL, MUSKET, MUSKET_BALL, JOLLY_ROGER,
                DECKHAND_EGG, GUNNER_EGG, CAPTAIN_EGG)) {
            // Hands the helper the supplier, not the resolved item. The item is only looked up
            // later, when that helper uses it.
            DFCreativeTabs.addExtra(item);
        }

        // Living entity types need their attributes supplied through this event. Without it the
        // three pirate types would have no attribute set to spawn with.
        modBus.addListener(Pirates::attributes);
        modBus.addListener(Pirates::spawnPlacements);
        modBus.addListener(Pirates::creativeTabs);
    }

    /**
     * Maps each pirate type to its own attribute set. The musket ball is left out because it is a
     * projectile, not a mob.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        // get() is safe here because this event fires after entity types are registered. Each
        // class's createAttributes builder is built into the final set.
        event.put(DECKHAND.get(), PirateDeckhand.createAttributes().build());
        event.put(GUNNER.get(), PirateGunner.createAttributes().build());
        event.put(CAPTAIN.get(), PirateCaptain.createAttributes().build());
    }

    /**
     * Gives all three pirate types the same placement: on solid ground, using the heightmap that
     * ignores leaves, and checked by the shared PirateFighter predicate.
     */
    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for this type instead of combining
        // with it. The gunner and captain calls below repeat the same arguments.
        event.register(DECKHAND.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                PirateFighter::checkPirateSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(GUNNER.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                PirateFighter::checkPirateSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(CAPTAIN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                PirateFighter::checkPirateSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Adds the spawn eggs to a vanilla tab as well; the mod's own tab gets them through addExtra
     * in init.
     */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // Reacts only to the vanilla Spawn Eggs tab, so other tabs are left untouched. The three
        // eggs are accepted in deckhand, gunner, captain order.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(DECKHAND_EGG.get());
            event.accept(GUNNER_EGG.get());
            event.accept(CAPTAIN_EGG.get());
        }
    }

    /**
     * Private constructor. The class is only a holder for static registrations and handlers and is
     * never instantiated.
     */
    private Pirates() {}
}
