/*
 * Declares the wax fruit as a FruitModule. register runs the module's initialisers, builds the
 * DevilFruit with a base form, a champion form, energy rules and tunable settings, and stores it
 * in a static field, then hooks the game-bus events and the network. The static helpers read that
 * stored fruit, so setting, flag and blockCost only work after register has run, and fruit()
 * returns null before then. isUser, canWax and heatBlock are the shared gates other handlers call:
 * canWax joins fruit ownership with spectator, suppression and level heat checks, and heatBlock
 * turns the heat check into a player-facing refusal.
 */
package com.dravozo.fruits.doru_doru;

import com.dravozo.DravoZo;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.DevilFruitType;
import com.dravozo.core.fruit.EnergyRules;
import com.dravozo.core.fruit.FruitFx;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModuleContext;
import com.dravozo.core.fruit.FruitTheme;
import com.dravozo.core.rules.Weakness;
import com.dravozo.core.world.TechniqueHeat;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.doru_doru.ability.ChampionForm;
import com.dravozo.fruits.doru_doru.atelier.CastSlots;
import com.dravozo.fruits.doru_doru.atelier.DoruNetwork;
import com.dravozo.fruits.doru_doru.client.DoruClient;
import com.dravozo.fruits.doru_doru.coating.WaxCoating;
import com.dravozo.fruits.doru_doru.datagen.DoruDoruData;
import com.dravozo.fruits.doru_doru.gametest.DoruGameTests;
import com.dravozo.fruits.doru_doru.wax.WaxHeatService;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDamageTypes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;

/**
 * Doru Doru no Mi — Paramecia wax fruit module: registers its items, blocks,
 * forms, settings and event wiring.
 */
public final class DoruDoru implements FruitModule {
    /**
     * Compared against the player's stored fruitId in isUser; paths built by id(String) sit under
     * the same doru_doru prefix.
     */
    public static final ResourceLocation ID = DravoZo.id("doru_doru");

    /**
     * Prefixes the path with doru_doru/, so id("champion") equals
     * DravoZo.id("doru_doru/champion"); used for the renderer, animation and tool modifier ids.
     */
    public static ResourceLocation id(String path) {
        return DravoZo.id("doru_doru/" + path);
    }

    /**
     * Form names: BASE holds every ability, while CHAMPION holds only the champion ability plus
     * its attribute bonuses.
     */
    public static final String BASE = "base";
    public static final String CHAMPION = "champion";

    /** Form flag for sculpting. */
    public static final int SCULPTING = FormFlags.fruit(0);

    /** The fruit's damage type. */
    public static final ResourceKey<DamageType> WAX_DAMAGE = DFDamageTypes.key("doru_doru/wax");

    /**
     * Set once by register from ctx.registerFruit; fruit(), setting() and flag() read it, and
     * setting() and flag() dereference it directly, so they must not be called before register.
     */
    private static DevilFruit fruit;

    public static DevilFruit fruit() {
        return fruit;
    }

    /**
     * Checks hasData before reading the attachment, so a player without player data is simply not
     * a user; otherwise the stored fruitId must equal ID.
     */
    public static boolean isUser(Player player) {
        return player.hasData(DFAttachments.PLAYER_DATA)
                && ID.equals(DFAttachments.data(player).fruitId());
    }

    /** Wax may be poured: a Doru Doru user, not a spectator, not suppressed, not too hot. */
    public static boolean canWax(Player player) {
        // The checks stop at the first failure; the heat check uses the player's current level, so
        // the answer can change when the player moves to another dimension.
        return isUser(player)
                && !player.isSpectator()
                && !Weakness.isSuppressed(player)
                && !WaxHeatService.tooHot(player.level());
    }

    /**
     * Returns the too-hot message when the player's level is too hot and null otherwise; the
     * champion form's condition returns this value directly, so a non-null message is what refuses
     * entry.
     */
    @Nullable
    public static Component heatBlock(ServerPlayer player) {
        return WaxHeatService.tooHot(player.level())
                ? Component.translatable("message.dravozo.doru_doru.too_hot")
                : null;
    }

    /** Settings and flags shared by most handlers, read live from the instance. */
    public static double setting(String key) {
        return fruit.config().setting(key);
    }

    public static boolean flag(String key) {
        return fruit.config().flag(key);
    }

    /**
     * Block cost at the user's mastery: geometric from {@code blockCostAtMastery2}
     * down to {@code blockCostAtMastery10} — each level cheapens the pour.
     */
    public static double blockCost(int mastery) {
        // Worked example with the defaults 1.5 and 0.06: mastery 6 gives t = 0.5, b / a = 0.04,
        // whose square root is 0.2, so the cost is 1.5 × 0.2 = 0.3 energy per block.
        double a = setting("blockCostAtMastery2");
        double b = setting("blockCostAtMastery10");
        // t is clamped to 0..1, so any mastery at or below 2 pays a and any mastery at or above 10
        // pays b; with the defaults mastery 0 still costs 1.5 and mastery 12 costs 0.06.
        double t = Math.max(0, Math.min(1, (mastery - 2) / 8.0));
        // A zero cost at mastery 2 has no geometric curve, so the cost rises linearly towards b.
        if (a <= 0) {
            // With a = 0 and b = 0.06, mastery 6 costs 0.06 × 0.5 = 0.03, and mastery 2 costs
            // nothing.
            return b * t;
        }
        // If b is 0 while a is positive, the power is 1 at t = 0 and 0 for any larger t, so the
        // cost drops from a straight to zero above mastery 2.
        return a * Math.pow(b / a, t);
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void register(FruitModuleContext ctx) {
        // The shared heat table.
        TechniqueHeat.register(WaxHeatService::sear);

        // The initialisers run before the fruit is built; the builder below references
        // DoruItems.FRUIT, the DoruAbilities entries and DoruFx, and several initialisers take the
        // mod bus.
        DoruItems.init();
        DoruBlocks.init(ctx.modBus());
        DoruSounds.init();
        DoruTriggers.init();
        CastSlots.init(ctx.modBus());
        DoruEntities.init();
        WaxCoating.init(ctx.modBus());
        ChampionForm.init();

        // Keeps registerFruit's result in the static fruit field that all static helpers read. In
        // the champion form, the movement speed modifier adds 0.15 × base, so a base of 0.1 gains
        // 0.015, and the fall damage multiplier, applied as total × (1 + (−1)), becomes 0.
        // blockCostAtMastery2 accepts 0, which sends blockCost into its linear branch;
        // honeycombEnergy, candleEnergy and lumpRefundShare are read by DoruEvents when a user
        // right-clicks those items.
        fruit = ctx.registerFruit(DevilFruit.builder(ID, DevilFruitType.PARAMECIA)
                .item(DoruItems.FRUIT)
                .form(FruitForm.builder(BASE)
                        .ability(DoruAbilities.TOOLS)
                        .ability(DoruAbilities.ATELIER)
                        .ability(DoruAbilities.WALL)
                        .ability(DoruAbilities.LANCE)
                        .ability(DoruAbilities.SERVICE)
                        .ability(DoruAbilities.CHAMPION))
                .form(FruitForm.builder(CHAMPION)
                        .ability(DoruAbilities.CHAMPION)
                        .attribute(Attributes.SCALE, 1.78,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ATTACK_DAMAGE, 7,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ATTACK_KNOCKBACK, 1,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ARMOR, 8,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ARMOR_TOUGHNESS, 2,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.KNOCKBACK_RESISTANCE, 0.6,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.MOVEMENT_SPEED, 0.15,
                                AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                        .attribute(Attributes.STEP_HEIGHT, 1,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.ENTITY_INTERACTION_RANGE, 2.5,
                                AttributeModifier.Operation.ADD_VALUE)
                        .attribute(Attributes.MAX_ABSORPTION, 60,
                                AttributeModifier.Operation.ADD_VALUE)
                        // No fall damage.
                        .attribute(Attributes.FALL_DAMAGE_MULTIPLIER, -1,
                                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                        .renderer(id("champion"))
                        .castTime(30)
                        .windupAnimation(id("champion_build"))
                        .enterAnimation(id("champion/transform"))
                        .exitAnimation(id("champion/revert"))
                        .enterFx(DoruFx.CHAMPION_RISE)
                        .exitFx(DoruFx.CHAMPION_MELT)
                        // Heat blocks entering the form.
                        .condition((player, data) -> heatBlock(player))
                        .stats(10, 60, 1.0, 600))
                .energy(new EnergyRules(150, 10, 3.0, 8.0))
                .lootWeight(6)
                .theme(FruitTheme.sprites("doru_doru")
                        .colors(0xFFF3DC, 0xF2E3C0, 0xE8C27A, 0xFFD54A, 0xF2E3C0, 0xFFE0A0))
                .fx(FruitFx.DEFAULT)
                .damageType(WAX_DAMAGE)
                .setting("maxWaxBlocksPerPlayer", 20000, 0, 1_000_000,
                        "Most wax blocks one player's wax may occupy at once "
                        + "(performance and anti-grief).")
                .setting("structureLifetimeMinutes", -1, -1, 100_000,
                        "Minutes a sculpted wax block lasts before it melts "
                        + "on its own (-1 = forever, also after the owner "
                        + "died or lost the fruit).")
                .setting("hotBiomeMeltMultiplier", 1.25, 1, 5,
                        "Heat melts wax this much faster in hot biomes "
                        + "(desert, badlands, savanna; 1 = off).")
                .setting("meltRate", 0.18, 0.01, 2,
                        "Melt progress per half second at full heat (a block "
                        + "next to lava starts melting after about 2 seconds).")
                .setting("maxHeatChecksPerTick", 96, 1, 4096,
                        "Most warm wax blocks the heat service looks at in "
                        + "one tick (the rest wait a tick).")
                .setting("blockCostAtMastery2", 1.5, 0, 100,
                        "Energy per block of wax poured at mastery 2.")
                .setting("blockCostAtMastery10", 0.06, 0, 100,
                        "Energy per block of wax poured at mastery 10 "
                        + "(geometric in between).")
                .setting("honeycombEnergy", 8.0, 0, 200,
                        "Energy a honeycomb gives back when a Doru Doru user "
                        + "takes it in (right-click).")
                .setting("candleEnergy", 5.0, 0, 200,
                        "Energy a candle gives back when taken in.")
                .setting("lumpRefundShare", 0.8, 0, 1,
                        "A wax lump gives back this share of what its wax "
                        + "cost the user (never a profit).")
                .flag("coatPlayers", true,
                        "Wax Coating (Candle Service, Wax Lance) works on "
                        + "other players (PvP and team rules still apply).")
                .setting("coatingSlowPerStack", 0.06, 0, 0.2,
                        "Movement slowed per stack of Wax Coating (share of "
                        + "the speed).")
                .setting("coatingSecondsMoving", 2.0, 0.1, 20.0,
                        "Seconds of falling flakes per stack on a target "
                        + "running about.")
                .setting("coatingSecondsStill", 0.4, 0.05, 20.0,
                        "Seconds of falling flakes per stack on a target "
                        + "standing still.")
                .setting("encaseSeconds", 3.0, 0.5, 30.0,
                        "Seconds a mob with 10 stacks stays encased in wax "
                        + "(a player's shell holds until shaken off).")
                .setting("bossEncaseSeconds", 1.0, 0.0, 30.0,
                        "Seconds a boss stays encased.")
                .setting("encaseImmunitySeconds", 6.0, 0.0, 60.0,
                        "Seconds after breaking free during which a target "
                        + "cannot be encased again.")
                .setting("coatingDecayDelaySeconds", 3.0, 0.0, 60.0,
                        "Seconds out of the flakes before a mob's stacks "
                        + "start to wear off (a player's never do).")
                .setting("coatingDecaySeconds", 1.5, 0.1, 60.0,
                        "Seconds per stack wearing off a mob.")
                .setting("coatingShakesPerStack", 2, 1, 20,
                        "Turns of strafing from side to side that shake one "
                        + "stack off a player.")
                .setting("encaseShakes", 12, 1, 100,
                        "Turns of shaking (strafing side to side, attacks, "
                        + "jumps) that crack a player's shell.")
                // Config version 1 drops these stored champion attribute entries.
                .configUpdate(1,
                        "forms.champion.attributes.generic_scale",
                        "forms.champion.attributes.generic_step_height",
                        "forms.champion.attributes.player_entity_interaction_range")
                .setting("championIntegrity", 40, 1, 60,
                        "Candle Champion: the suit's integrity (absorption "
                        + "points; blows take from it first, heat three "
                        + "times over).")
                .build());

        // Listeners are added after fruit is set, so the handlers that call setting() or flag()
        // see a built fruit; the network payloads are registered through a mod-bus listener.
        DoruEvents.register(ctx.gameBus());
        ctx.modBus().addListener(DoruNetwork::register);
    }

    @Override
    public void registerClient(IEventBus modBus) {
        // Client setup receives only the mod bus, not a FruitModuleContext.
        DoruClient.init(modBus);
    }

    @Override
    public FruitDataContributor data() {
        // Returns a new DoruDoruData instance on each call.
        return new DoruDoruData();
    }

    @Override
    public List<Class<?>> gameTests() {
        // DoruGameTests is the only game test holder class listed.
        return List.of(DoruGameTests.class);
    }
}
