package com.dravozo.fruits.gura_gura;

import com.dravozo.DravoZo;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.DevilFruitType;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModuleContext;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The Gura Gura no Mi (tremor fruit).
 */
public final class GuraGura implements FruitModule {

    public static final ResourceLocation ID = DravoZo.id("gura_gura");

    /** The quake damage type. */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> QUAKE_DAMAGE = com.dravozo.registry.DFDamageTypes.key("gura_gura/quake");

    /** Item tag of the quake weapons. */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> QUAKE_WEAPONS =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, id("quake_weapons"));

    /**
     * Set in register; until then fruit() returns null and destruction() throws
     * NullPointerException.
     */
    private static DevilFruit fruit;

    /** A ResourceLocation under this module's folder: {@code id("awaken")} → {@code dravozo:gura_gura/awaken}. */
    public static ResourceLocation id(String path) {
        return DravoZo.id("gura_gura/" + path);
    }

    /** Animation key under this module's folder. */
    public static ResourceLocation anim(String name) {
        return id(name);
    }

    /**
     * The shared destruction multiplier for the world-breaking techniques. Scales from 1.0 at
     * mastery 1 to the {@code destructionAtMaxMastery} setting (default 3.5×) at mastery 10.
     */
    public static float destruction(int mastery) {
        // Setting bounded 1.0 to 10.0 by register, default 3.5.
        double top = fruit().config().setting("destructionAtMaxMastery");
        // Mastery is clamped to 1..10 and the step is 1/9 per level. With top 3.5: mastery 1 gives
        // 1.0, mastery 5 gives 1 + 2.5*4/9 ≈ 2.11, mastery 10 or more gives 3.5.
        return (float) (1.0 + (top - 1.0) * (net.minecraft.util.Mth.clamp(mastery, 1, 10) - 1) / 9.0);
    }

    /**
     * How many blocks a quake at {@link #destruction} may flatten — the server cap
     * ({@code maxBlocksPerCast}) scaled by the mastery multiplier.
     */
    public static int blockBudget(float destruction) {
        // Rounds to the nearest block: a cap of 100 at 2.11 gives 211.
        return java.lang.Math.round(com.dravozo.core.config.CoreConfig.MAX_BLOCKS_PER_CAST.get() * destruction);
    }

    /** This module's registered fruit. */
    public static DevilFruit fruit() {
        return fruit;
    }

    /** Whether the player is this fruit's user. */
    public static boolean isUser(net.minecraft.world.entity.player.Player player) {
        var data = com.dravozo.registry.DFAttachments.data(player);
        // ID is never null, so a player whose fruitId() is null is simply not a user.
        return ID.equals(data.fruitId());
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void register(FruitModuleContext ctx) {
        // The empty init() calls load each class so its static registrations exist before the
        // fruit is built with GuraItems.FRUIT.
        GuraItems.init();
        GuraSounds.init();
        GuraParticles.init();
        GuraEntities.init();
        GuraTriggers.init();
        GuraLegacy.register();

        // Stored in the static field that fruit() and destruction() read.
        fruit = ctx.registerFruit(DevilFruit.builder(ID, DevilFruitType.PARAMECIA)
            .item(GuraItems.FRUIT)
            .form(FruitForm.builder("base")
                .ability(GuraAbilities.KAISHIN)
                .ability(GuraAbilities.GEKISHIN)
                .ability(GuraAbilities.KABUTOWARI)
                .ability(GuraAbilities.KAISHO)
                .ability(GuraAbilities.SHINDO)
                .ability(GuraAbilities.QUAKE_INFUSION)
                .ability(GuraAbilities.SHIMA_YURASHI))
            .setting("destructionAtMaxMastery", 3.5, 1.0, 10.0,
                "How much more terrain the techniques tear up at mastery 10 than at mastery 1 (rising evenly in between).")
            .energy(new com.dravozo.core.fruit.EnergyRules(200, 20, 2.5, 7.0))
            .configUpdate(1, "energy.baseEnergy", "energy.energyPerLevel")
            .lootWeight(10)
            .gachaTier(com.dravozo.core.gacha.GachaTier.UNCOMMON)
            .theme(com.dravozo.core.fruit.FruitTheme.sprites("gura_gura")
                .colors(0xF3E6BE, 0xBFEFFF, 0x7FE8FF, 0xFFD54A, 0x7FE8FF, 0xBFF4FF))
            .fx(com.dravozo.core.fruit.FruitFx.DEFAULT
                .withAwaken(GuraFx.AWAKEN)
                .withLevelUp(GuraFx.LEVEL_UP)
                .withReincarnate(GuraFx.REINCARNATE))
            .ultimate(GuraAbilities.SHIMA_YURASHI)
            .damageType(QUAKE_DAMAGE)
            .build());

        com.dravozo.registry.DFCreativeTabs.addExtra(GuraItems.BISENTO);
        // Routed only after the fruit is stored, so handlers can call fruit().
        GuraEvents.register(ctx.gameBus());

        // Physics empowerment while the user has the Shindo aura toggled on.
        com.dravozo.core.physics.PhysicsEvents.registerEmpowerment(player -> isUser(player)
            && com.dravozo.registry.DFAttachments.data(player).isToggleActive(GuraAbilities.SHINDO.id())
                ? 2.5 : 0);
    }

    @Override
    public void registerClient(net.neoforged.bus.api.IEventBus modBus) {
        // Client-only setup, kept off the common path.
        com.dravozo.fruits.gura_gura.client.GuraGuraClient.init(modBus);
    }

    @Override
    public com.dravozo.datagen.FruitDataContributor data() {
        return new com.dravozo.fruits.gura_gura.datagen.GuraGuraData();
    }

    @Override
    public List<Class<?>> gameTests() {
        return List.of(com.dravozo.fruits.gura_gura.gametest.GuraGameTests.class);
    }
}
