/*
 * Defines the Seiryu fruit module: a few static helpers build fruit-local resource ids and check a
 * player's stored fruit data, and register() builds and registers the fruit from its three forms.
 * register() first fills the haki bone groups, then initializes items, sounds, particles, entities
 * and triggers, then builds the fruit and keeps the result in a static field. It finishes with the
 * client config, the creative tab extra and the game-bus events. Until register() has run, fruit()
 * returns null. The form name constants are shared by the form builders, the haki registration and
 * the isIn check.
 */
package com.dravozo.fruits.uo_uo_seiryu;

import com.dravozo.DravoZo;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.AbilityModifiers;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.DevilFruitType;
import com.dravozo.core.fruit.EnergyRules;
import com.dravozo.core.fruit.FruitFx;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModuleContext;
import com.dravozo.core.fruit.FruitTheme;
import com.dravozo.core.haki.HakiFormParts;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.uo_uo_seiryu.client.SeiryuClient;
import com.dravozo.fruits.uo_uo_seiryu.datagen.SeiryuData;
import com.dravozo.fruits.uo_uo_seiryu.gametest.HybridMovesetGameTests;
import com.dravozo.fruits.uo_uo_seiryu.gametest.SeiryuGameTests;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFCreativeTabs;
import com.dravozo.registry.DFDamageTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

/**
 * <b>Uo Uo no Mi, Model: Seiryu</b> — the Azure Dragon.
 *
 * <p>A Mythical Zoan with three forms:
 * <ul>
 *   <li>{@code human} — Thunder Bagua, Blast Breath, Flame Cloud, Dragon Dash.</li>
 *   <li>{@code hybrid} — an armored humanoid form with its own moveset and a charged jump.</li>
 *   <li>{@code dragon} — a serpentine flying dragon that passes through leaves.</li>
 * </ul>
 */
public final class UoUoSeiryu implements FruitModule {

    /**
     * Registry key of this fruit; isUser and isIn compare the player's stored fruit id against it,
     * and the haki parts, client config and builder are all keyed by it.
     */
    public static final ResourceLocation ID = DravoZo.id("uo_uo_seiryu");

    /** Form names, for the UI / abilities. */
    public static final String HUMAN = "human";
    /**
     * The form name strings must match the names given to FruitForm.builder and
     * HakiFormParts.register, because isIn compares them by equality.
     */
    public static final String HYBRID = "hybrid";
    public static final String DRAGON = "dragon";

    /** Custom damage types. */
    public static final ResourceKey<DamageType> THUNDER_DAMAGE = DFDamageTypes.key("uo_uo_seiryu/thunder");
    /**
     * Like THUNDER_DAMAGE, this key lives under the fruit's own folder, "uo_uo_seiryu/flame", in
     * the mod's damage type registry.
     */
    public static final ResourceKey<DamageType> FLAME_DAMAGE = DFDamageTypes.key("uo_uo_seiryu/flame");
    /**
     * The only one of the three keys handed to the builder, as the fruit's damageType.
     */
    public static final ResourceKey<DamageType> DRAGON_DAMAGE = DFDamageTypes.key("uo_uo_seiryu/dragon");

    /** Item tag for clubs. */
    public static final TagKey<Item> CLUBS = TagKey.create(Registries.ITEM, id("clubs"));

    /**
     * Set once, from the value returned by ctx.registerFruit inside register(); it stays null
     * before that.
     */
    private static DevilFruit fruit;

    /**
     * Builds the ids for the clubs tag, the two form renderers and, through anim, every animation
     * reference in the builder.
     */
    public static ResourceLocation id(String path) {
        // Every fruit-local id is nested under this fruit's folder, e.g. id("clubs") gives
        // DravoZo.id("uo_uo_seiryu/clubs").
        return DravoZo.id("uo_uo_seiryu/" + path);
    }

    /** Animation id helper — every custom animation of this fruit is under {@code uo_uo_seiryu/...}. */
    public static ResourceLocation anim(String name) {
        // Animation ids share the same folder as every other id, e.g. anim("hybrid/enter") gives
        // DravoZo.id("uo_uo_seiryu/hybrid/enter").
        return id(name);
    }

    /**
     * Returns null when called before register(), so callers that run early must allow for that.
     */
    public static DevilFruit fruit() {
        return fruit;
    }

    /**
     * The hasData test comes first and short-circuits, so the stored fruit data is read only when
     * the attachment exists; a player without it is simply not a user.
     */
    public static boolean isUser(Player player) {
        return player.hasData(DFAttachments.PLAYER_DATA) && ID.equals(DFAttachments.data(player).fruitId());
    }

    /**
     * Unlike isUser, this also matches the current form, and an empty stored form name counts as
     * HUMAN.
     */
    public static boolean isIn(Player player, String form) {
        if (!player.hasData(DFAttachments.PLAYER_DATA)) return false;
        PlayerFruitData data = DFAttachments.data(player);
        // Example: a player holding this fruit with formName "" gives true for isIn(p, "human")
        // and false for isIn(p, "hybrid"). A player holding another fruit gives false for every
        // form.
        return ID.equals(data.fruitId()) && form.equals(data.formName().isEmpty() ? HUMAN : data.formName());
    }

    /**
     * Returns the same ID that isUser and isIn compare against.
     */
    @Override
    public ResourceLocation id() {
        return ID;
    }

    /**
     * Builds the fruit in one builder chain. The human form lists its abilities, the hybrid and
     * dragon forms add attribute bonuses and per-form ability variants, and the dragon form may
     * only be entered when SeiryuRules.dragonHasRoom allows it. Each transformed form's
     * FALL_DAMAGE_MULTIPLIER bonus of -1.0 with ADD_MULTIPLIED_TOTAL multiplies the final value by
     * (1 - 1.0), so a base of 1.0 becomes 0. The settings and the flag carry their default,
     * minimum and maximum values with their descriptions.
     */
    @Override
    public void register(FruitModuleContext ctx) {
        // Haki part registration needs only ID and the form names, so it does not depend on the
        // content below. The content init calls do come before the builder, which reads
        // SeiryuItems.FRUIT, SeiryuItems.HASSAIKAI and the SeiryuFx and SeiryuAbilities values.
        registerHakiParts();

        // --- Content ---
        SeiryuItems.init();
        SeiryuSounds.init();
        SeiryuParticles.init();
        SeiryuEntities.init();
        SeiryuTriggers.init();

        // --- The fruit ---------------------------------------------------------------------
        fruit = ctx.registerFruit(DevilFruit.builder(ID, DevilFruitType.MYTHICAL_ZOAN)
                .item(SeiryuItems.FRUIT)
                .form(FruitForm.builder(HUMAN)
                        .ability(SeiryuAbilities.THUNDER_BAGUA)
                        .ability(SeiryuAbilities.BLAST_BREATH)
                        .ability(SeiryuAbilities.FLAME_CLOUD)
                        .ability(SeiryuAbilities.DRAGON_DASH)
                        .ability(SeiryuAbilities.TRANSFORM_HYBRID)
                        .ability(SeiryuAbilities.TRANSFORM_DRAGON)
                        .ultimate(SeiryuAbilities.THUNDER_BAGUA))
                .form(FruitForm.builder(HYBRID)
                        // Hybrid Thunder Bagua: stronger, wider reach, more knockback
                        .ability(SeiryuAbilities.THUNDER_BAGUA, AbilityModifiers.variant(HYBRID)
                                .damage(2.5f).range(1.8f).knockback(1.5f).energyCost(1.4f)
                                .animation(anim("hybrid/thunder_bagua"))
                                .build())
                        .ability(SeiryuAbilities.HELLFIRE_RAY)
                        .ability(SeiryuAbilities.THUNDERCLAW_RUSH)
                        .ability(SeiryuAbilities.DRACONIC_CATACLYSM)
                        .ability(SeiryuAbilities.THUNDERCLAD_VEIL)
                        .ability(SeiryuAbilities.DRACONIC_ASCENSION)
                        .ability(SeiryuAbilities.DRACONIC_THUNDERFALL)
                        .ability(SeiryuAbilities.DRACONIC_TAIL_SLAM)
                        .ability(SeiryuAbilities.BLAST_BREATH, AbilityModifiers.variant(HYBRID)
                                .damage(2.0f).range(1.6f).energyCost(1.3f)
                                .animation(anim("hybrid/blast_breath"))
                                .build())
                        .ultimate(SeiryuAbilities.DRACONIC_CATACLYSM)
                        .attribute(Attributes.SCALE, 1.00, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.MAX_HEALTH, 20.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ATTACK_DAMAGE, 4.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ARMOR, 6.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ARMOR_TOUGHNESS, 3.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.KNOCKBACK_RESISTANCE, 0.40, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.STEP_HEIGHT, 0.6, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ENTITY_INTERACTION_RANGE, 1.5, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.BLOCK_INTERACTION_RANGE, 1.0, AttributeModifier.Operation.ADD_VALUE)
                        // No fall damage in Hybrid form.
                        .attribute(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                        .renderer(id("hybrid"))
                        .fireImmune()
                        .chargedJump(30.0f, SeiryuFx.CHARGED_JUMP)
                        .castTime(30)
                        .windupAnimation(anim("transform_hybrid"))
                        .enterAnimation(anim("hybrid/enter"))
                        .regen(0.35)
                        .enterFx(SeiryuFx.TRANSFORM_HYBRID)
                        .exitFx(SeiryuFx.REVERT)
                        .stats(3, 20, 0.0, 60))
                .form(FruitForm.builder(DRAGON)
                        .ability(SeiryuAbilities.SERPENTINE_FLIGHT)
                        .ability(SeiryuAbilities.BLAST_BREATH, AbilityModifiers.variant(DRAGON)
                                .damage(3.5f).range(3.0f).energyCost(1.6f)
                                .animation(anim("dragon/blast_breath"))
                                .build())
                        .ability(SeiryuAbilities.BOLO_BREATH, AbilityModifiers.variant(DRAGON)
                                .damage(1.5f).range(1.5f).energyCost(1.4f)
                                .animation(anim("dragon/bolo_breath"))
                                .build())
                        .ability(SeiryuAbilities.DRAGON_TWISTER)
                        .ability(SeiryuAbilities.THUNDER_STORM)
                        .ability(SeiryuAbilities.TAIL_WHIP)
                        .ability(SeiryuAbilities.ROAR)
                        .ability(SeiryuAbilities.TRANSFORM_HYBRID)
                        .ultimate(SeiryuAbilities.THUNDER_STORM)
                        .attribute(Attributes.MAX_HEALTH, 60.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ATTACK_DAMAGE, 8.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ARMOR, 10.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ARMOR_TOUGHNESS, 4.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.KNOCKBACK_RESISTANCE, 1.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ENTITY_INTERACTION_RANGE, 3.0, AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.BLOCK_INTERACTION_RANGE, 2.0, AttributeModifier.Operation.ADD_VALUE)
                        // No fall damage in Dragon form either.
                        .attribute(Attributes.FALL_DAMAGE_MULTIPLIER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                        .dimensions(2.4f, 2.2f, 1.3f)
                        .forcePose(Pose.STANDING)
                        .flight()
                        .boost(0.0).timeLimit(60).freeAbilities().passThroughLeaves()
                        .fireImmune()
                        .cameraDistance(14.0f)
                        .renderer(id("dragon"))
                        .castTime(50)
                        .windupAnimation(anim("transform_dragon"))
                        .regen(0.0)
                        // transforming requires room for the dragon
                        .condition(SeiryuRules::dragonHasRoom)
                        .enterFx(SeiryuFx.TRANSFORM_DRAGON)
                        .exitFx(SeiryuFx.REVERT)
                        .stats(6, 0, 0.0, 100))
                .energy(new EnergyRules(150, 15, 3.0, 8.0))
                .lootWeight(4)
                .theme(FruitTheme.sprites("uo_uo_seiryu").colors(0xFFE08A, 0xBFE6FF, 0x6FC8FF, 0xFFD54A, 0x8FD8FF, 0xFFE9A8))
                .fx(FruitFx.DEFAULT.withAwaken(SeiryuFx.AWAKEN).withLevelUp(SeiryuFx.LEVEL_UP).withReincarnate(SeiryuFx.REINCARNATE))
                .damageType(DRAGON_DAMAGE)
                .setting("meleeAuraDamage", 2.0, 0.0, 50.0, "Bonus damage of melee blows (doubled in Hybrid form): lightning and flame crackle on hit.")
                .setting("meleeIgniteChance", 0.25, 0.0, 1.0, "Chance that a melee blow sets the target on fire.")
                .setting("hybridBaseHit", 6.0, 0.0, 100.0, "Hybrid moveset: damage of a weight-1 hit at mastery 1 (each technique's 'damage' is its weight, e.g. 0.25 per Hellfire Ray hit).")
                .setting("hybridDamageReduction", 0.15, 0.0, 0.9, "Hybrid form: fraction of incoming damage ignored (on top of its armor).")
                .flag("hybridAdaptiveSize", true, "The Hybrid form shrinks to fit doors and tunnels and grows back outside.")
                .setting("dragonBodyLength", 140.0, 12.0, 300.0, "Length of the Azure Dragon's body in blocks (head to tail tip).")
                .setting("dragonHitboxParts", 42.0, 4.0, 64.0, "Number of hitboxes along the dragon's body (attacks can hit the body); about one per 3.3 blocks of body leaves no gaps.")
                .setting("dragonFlightSpeed", 2.7, 0.2, 6.0, "Cruising flight speed of the dragon in blocks per tick.")
                .setting("dragonBoostSpeed", 5.1, 0.2, 8.0, "Flight speed while boosting in blocks per tick.")
                .setting("dragonGroundSpeed", 0.42, 0.1, 2.0, "Slithering speed on the ground in blocks per tick.")
                .build());

        // The client config spec is registered under the fruit's ID, beside the settings declared
        // on the builder.
        ctx.registerClientConfig(ID, SeiryuClientConfig.SPEC);

        // HASSAIKAI is added to the creative tabs here as an extra item, apart from the fruit item
        // given to the builder.
        DFCreativeTabs.addExtra(SeiryuItems.HASSAIKAI);
        // Event handlers go on the game bus from the context, not on the mod bus that
        // registerClient receives.
        SeiryuEvents.register(ctx.gameBus());
    }

    /**
     * Client-side setup is handed to SeiryuClient with the mod event bus.
     */
    @Override
    public void registerClient(IEventBus modBus) {
        SeiryuClient.init(modBus);
    }

    /**
     * Supplies this fruit's data generation contributor.
     */
    @Override
    public FruitDataContributor data() {
        // Each call returns a new SeiryuData instance.
        return new SeiryuData();
    }

    /**
     * Lists the game test classes to run for this fruit.
     */
    @Override
    public List<Class<?>> gameTests() {
        // Two classes are returned: the general Seiryu tests and the hybrid moveset tests.
        return List.of(SeiryuGameTests.class, HybridMovesetGameTests.class);
    }

    /** Haki parts for the transformed forms: each haki part group maps to the model bones it covers. */
    private static void registerHakiParts() {
        // Keys are powers of two, so each group has its own bit, and a bone may sit in more than
        // one group. For example, right_hand is in group 1 alone and again in group 4 with the
        // rest of the right arm.
        Map<Integer, List<String>> hybrid = new HashMap<>();
        hybrid.put(1, List.of("right_hand"));
        hybrid.put(2, List.of("left_hand"));
        hybrid.put(4, List.of("right_arm", "right_forearm", "right_hand"));
        hybrid.put(8, List.of("left_arm", "left_forearm", "left_hand"));
        hybrid.put(16, List.of("right_leg", "right_knee", "right_ankle", "right_foot"));
        hybrid.put(32, List.of("left_leg", "left_knee", "left_ankle", "left_foot"));
        // Group 64 covers the torso, neck and all nine tail bones, tail_0 to tail_8.
        hybrid.put(64, List.of("hips", "body", "neck", "tail_0", "tail_1", "tail_2", "tail_3", "tail_4", "tail_5", "tail_6", "tail_7", "tail_8"));
        hybrid.put(128, List.of("head", "jaw", "crown", "horn_r", "horn_l"));
        // Registered under the HYBRID name, which must equal the hybrid form's builder name for
        // the parts to match that form.
        HakiFormParts.register(ID, HYBRID, hybrid);

        // The dragon model has fewer bones, so groups 1 to 8 all point at leg_front and groups 16
        // and 32 both point at leg_back.
        Map<Integer, List<String>> dragon = new HashMap<>();
        dragon.put(1, List.of("leg_front"));
        dragon.put(2, List.of("leg_front"));
        dragon.put(4, List.of("leg_front"));
        dragon.put(8, List.of("leg_front"));
        dragon.put(16, List.of("leg_back"));
        dragon.put(32, List.of("leg_back"));
        dragon.put(128, List.of("head", "jaw"));
        // Group 256 exists only for the dragon and covers the tail bones, which the hybrid map
        // puts in group 64.
        dragon.put(256, List.of("tail", "tail_tip"));
        // Group 64 is put after 256, but a HashMap keeps no insertion order, so only the
        // key-to-bones pairs matter.
        dragon.put(64, List.of("body"));
        // Registered under the DRAGON name, which matches the dragon form's builder name.
        HakiFormParts.register(ID, DRAGON, dragon);
    }
}
