/*
 * Defines the sand Logia's fruit module. register first initializes the fruit's items, blocks,
 * sounds, particles, effects, sand travel and triggers. It then builds one DevilFruit with a
 * single "base" form of ten abilities, a Logia profile, energy rules, a theme, effects, a damage
 * type, one flag and two settings, and keeps the result in a static field. Static helpers expose
 * the fruit's IDs and damage keys and check whether a player holds this fruit. The client, data
 * and game-test hooks hand off to SunaClient, SunaData and SunaGameTests.
 */
package com.dravozo.fruits.suna_suna;

import com.dravozo.DravoZo;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.DevilFruitType;
import com.dravozo.core.fruit.EnergyRules;
import com.dravozo.core.fruit.FruitFx;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModuleContext;
import com.dravozo.core.fruit.FruitTheme;
import com.dravozo.core.logia.CounterTrigger;
import com.dravozo.core.logia.LogiaCounter;
import com.dravozo.core.logia.LogiaEnvironment;
import com.dravozo.core.logia.LogiaProfile;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.suna_suna.client.SunaClient;
import com.dravozo.fruits.suna_suna.datagen.SunaData;
import com.dravozo.fruits.suna_suna.gametest.SunaGameTests;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDamageTypes;
import com.dravozo.registry.DFTags;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.Tags;

/** Suna Suna no Mi, a Logia fruit of sand. */
public final class SunaSuna implements FruitModule {
    public static final ResourceLocation ID = DravoZo.id("suna_suna");

    /** The element this Logia manifests. */
    public static final ResourceLocation ELEMENT = DravoZo.id("sand");

    /**
     * This is the name of the only form built in register, and the form's abilities are attached
     * under it.
     */
    public static final String BASE = "base";

    /**
     * WET and SEASTONE name the two Logia counters built in profile().
     */
    public static final String WET = "wet";
    public static final String SEASTONE = "seastone";

    /**
     * register attaches only SAND_DAMAGE to the fruit, and this class does not use the dehydration
     * and quicksand keys.
     */
    public static final ResourceKey<DamageType> SAND_DAMAGE =
            DFDamageTypes.key("suna_suna/sand");
    public static final ResourceKey<DamageType> DEHYDRATION_DAMAGE =
            DFDamageTypes.key("suna_suna/dehydration");
    public static final ResourceKey<DamageType> QUICKSAND_DAMAGE =
            DFDamageTypes.key("suna_suna/quicksand");

    /**
     * Prefixes a path with "suna_suna/" inside DravoZo's namespace: id("withers") yields
     * DravoZo.id("suna_suna/withers"), which is how SunaTags builds its tag IDs.
     */
    public static ResourceLocation id(String path) {
        return DravoZo.id("suna_suna/" + path);
    }

    /**
     * This stays null until register stores what ctx.registerFruit returns, so fruit() returns
     * null if it is called earlier.
     */
    private static DevilFruit fruit;

    public static DevilFruit fruit() {
        return fruit;
    }

    /**
     * The hasData check comes first so that DFAttachments.data is only read for players carrying
     * the attachment, and calling equals on the non-null ID turns a null fruitId into false.
     */
    public static boolean isUser(Player player) {
        return player.hasData(DFAttachments.PLAYER_DATA)
                && ID.equals(DFAttachments.data(player).fruitId());
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void register(FruitModuleContext ctx) {
        // These calls run before the builder so each class's static registrations exist when the
        // fruit is built; SunaSounds.init and SunaTriggers.init are empty bodies that only force
        // class initialization.
        SunaItems.init();
        SunaBlocks.init();
        SunaSounds.init();
        SunaParticles.init();
        SunaEffects.init();
        SandTravel.register();
        SunaTriggers.init();
        // SABLES is both the tenth ability of the base form and its ultimate. Going by their
        // descriptions, the two settings give dried land 45 seconds to heal (bounded 1 to 3600)
        // and let one drying technique change up to 6000 blocks (bounded 0 to 16384).
        fruit = ctx.registerFruit(DevilFruit.builder(ID, DevilFruitType.LOGIA)
                .item(SunaItems.FRUIT)
                .form(FruitForm.builder(BASE)
                        .ability(SunaAbilities.SABLES_PESADO)
                        .ability(SunaAbilities.DESERT_SPADA)
                        .ability(SunaAbilities.SAND_CLOUD)
                        .ability(SunaAbilities.BARJAN)
                        .ability(SunaAbilities.GROUND_SECCO)
                        .ability(SunaAbilities.DESERT_GIRASOLE)
                        .ability(SunaAbilities.DESERT_LA_SPADA)
                        .ability(SunaAbilities.DESERT_ENCIERRO)
                        .ability(SunaAbilities.SAND_TSUNAMI)
                        .ability(SunaAbilities.SABLES).ultimate(SunaAbilities.SABLES))
                .logia(profile())
                .energy(new EnergyRules(140, 14, 3.0, 8.0))
                .configUpdate(1,
                        "abilities.ground_secco.range",
                        "abilities.desert_girasole.radius",
                        "abilities.desert_encierro.range",
                        "settings.desiccationBlocksPerCast")
                .lootWeight(4)
                .theme(FruitTheme.sprites("suna_suna").colors(
                        0xF2D9A0, 0xF2E3B3, 0xE8C36A,   // warm grain tones
                        0xFFD54A, 0xF2E3B3, 0xFFE8B0))
                .fx(FruitFx.DEFAULT
                        .withAwaken(SunaFx.AWAKEN)
                        .withLevelUp(SunaFx.LEVEL_UP)
                        .withReincarnate(SunaFx.REINCARNATE))
                .damageType(SAND_DAMAGE)
                .flag("desiccationChangesBlocks", true, "Drying techniques turn soil into sand, wither plants "
                        + "and dry up water (block destruction, mobGriefing and claims still apply).")
                .setting("desiccationRestoreSeconds", 45.0, 1.0, 3600.0,
                        "Seconds before dried land heals in TEMPORARY debris mode.")
                .setting("desiccationBlocksPerCast", 6000.0, 0.0, 16384.0,
                        "Blocks one drying technique may change (replaces the global "
                                + "maxBlocksPerCast for drying: it only swaps blocks, it tears nothing out).")
                .build());
    }

    /** Logia counters (water, seastone), biome environment and elemental body. */
    private static LogiaProfile.Builder profile() {
        // Returns an unbuilt builder, which register passes to logia(). Water from immersion,
        // rain, splashes, buckets or water-tagged damage sets WET, which suppresses intangibility
        // and forces reform, with weaken 0.6, slow 0.15 and linger 100. Seastone that is touched
        // or within 2.0 sets SEASTONE, which also blocks abilities but lingers only 10. The
        // environment pairs dry biomes with 1.5 and wet biomes with 0.5.
        return LogiaProfile.builder(ELEMENT)
                .counter(LogiaCounter.builder(WET)
                        .trigger(CounterTrigger.Kind.IN_WATER)
                        .trigger(CounterTrigger.Kind.RAIN)
                        .trigger(CounterTrigger.Kind.SPLASH_WATER)
                        .trigger(CounterTrigger.Kind.WATER_BUCKET)
                        .trigger(CounterTrigger.damage(DFTags.LOGIA_WATER_DAMAGE))
                        .action(LogiaCounter.Action.SUPPRESS_INTANGIBILITY,
                                LogiaCounter.Action.FORCE_REFORM)
                        .weaken(0.6f)
                        .slow(0.15f)
                        .linger(100)
                        .icon(DravoZo.id("logia/suna_suna/wet")))
                .counter(LogiaCounter.builder(SEASTONE)
                        .trigger(CounterTrigger.Kind.SEASTONE_TOUCH)
                        .trigger(CounterTrigger.seastoneNear(2.0))
                        .action(LogiaCounter.Action.SUPPRESS_INTANGIBILITY,
                                LogiaCounter.Action.FORCE_REFORM,
                                LogiaCounter.Action.BLOCK_ABILITIES)
                        .linger(10)
                        .icon(DravoZo.id("logia/suna_suna/seastone")))
                .environment(new LogiaEnvironment(
                        SunaTags.SAND_SOURCE,
                        Tags.Biomes.IS_DRY, 1.5,
                        Tags.Biomes.IS_WET, 0.5,
                        true))
                .elementalBody(true, 3.0f);
    }

    @Override
    public void registerClient(IEventBus modBus) {
        // All client setup is delegated to SunaClient, which receives the mod event bus.
        SunaClient.init(modBus);
    }

    @Override
    public FruitDataContributor data() {
        // A new SunaData is built on each call, so no contributor instance is shared.
        return new SunaData();
    }

    @Override
    public List<Class<?>> gameTests() {
        return List.of(SunaGameTests.class);
    }
}
