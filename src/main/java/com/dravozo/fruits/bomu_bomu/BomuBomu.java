/*
 * Plugs the Bomu Bomu fruit into the mod. register loads the holder classes, builds the DevilFruit
 * (its base form with four abilities, energy rules, theme, tuning settings and flags) and stores
 * it, then hooks the game-bus events and turns physics blasts into Bomu explosions. The static
 * helpers read that stored fruit's config and a player's attached fruit data, so setting and flag
 * work only after register has run. isUser, immune and context give the rest of the fruit one
 * place to test who holds the power and to build an ability context. Client setup, datagen and
 * game tests are passed to their own classes.
 */
package com.dravozo.fruits.bomu_bomu;

import com.dravozo.DravoZo;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FormFlags;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.DevilFruitType;
import com.dravozo.core.fruit.EnergyRules;
import com.dravozo.core.fruit.FruitFx;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModuleContext;
import com.dravozo.core.fruit.FruitTheme;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.core.physics.PhysicsCommand;
import com.dravozo.core.rules.Weakness;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.bomu_bomu.client.BomuClient;
import com.dravozo.fruits.bomu_bomu.datagen.BomuBomuData;
import com.dravozo.fruits.bomu_bomu.explosion.BombExplosionService;
import com.dravozo.fruits.bomu_bomu.explosion.ExplosionSpec;
import com.dravozo.fruits.bomu_bomu.gametest.BomuGameTests;
import com.dravozo.registry.DFAttachments;
import com.dravozo.registry.DFDamageTypes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;

/**
 * <b>Bomu Bomu no Mi (Paramecia)</b>: explosive punches, the Nose Fancy Cannon, explosive shots and a
 * self-destruct ultimate. The user is immune to explosions while the fruit's powers are not suppressed.
 */
public final class BomuBomu implements FruitModule {

    /**
     * ID is both the module id and the value compared with a player's stored fruit id in isUser.
     */
    public static final ResourceLocation ID = DravoZo.id("bomu_bomu");
    public static final String BASE = "base";

    /** Damage type of Bomu explosions. */
    public static final ResourceKey<DamageType> EXPLOSION_DAMAGE = DFDamageTypes.key("bomu_bomu/explosion");

    /** Form flag: the Explosive Punch is armed. */
    public static final int ARMED = FormFlags.fruit(0);
    /** Form flag: the user has vanished in the Self-Destruct. */
    public static final int VANISHED = FormFlags.fruit(1);

    /**
     * Set once in register and read by every static helper, so it stays null until then.
     */
    private static DevilFruit fruit;

    public static ResourceLocation id(String path) {
        // Nests an id under the fruit's folder, e.g. id("absorb") gives the path
        // "bomu_bomu/absorb" in the mod's namespace.
        return DravoZo.id("bomu_bomu/" + path);
    }

    public static DevilFruit fruit() {
        // Returns null if register has not run yet.
        return fruit;
    }

    /** A tuning value from the fruit's config. */
    public static double setting(String key) {
        // Reads through the stored fruit, so a call before register throws a NullPointerException.
        return fruit.config().setting(key);
    }

    public static boolean flag(String key) {
        return fruit.config().flag(key);
    }

    /** Whether the player has eaten the Bomu Bomu fruit. */
    public static boolean isUser(Player player) {
        // Checks the attachment before reading it, and calls equals on ID so a null fruit id gives
        // false instead of throwing.
        return player.hasData(DFAttachments.PLAYER_DATA) && ID.equals(DFAttachments.data(player).fruitId());
    }

    /** The user, not a spectator and with powers not suppressed: explosions do not hurt this body. */
    public static boolean immune(Player player) {
        // A spectator, or a user whose powers are suppressed, still counts as a user but is not
        // immune.
        return isUser(player) && !player.isSpectator() && !Weakness.isSuppressed(player);
    }

    @Nullable
    public static AbilityContext context(ServerPlayer player, Ability ability) {
        PlayerFruitData data = DFAttachments.data(player);
        FormAbility entry = AbilityManager.entryFor(data, ability);
        // Returns null when the player's fruit data has no entry for this ability, so callers must
        // check; otherwise the context is built with the last argument fixed at 1.0F.
        return entry == null ? null : new AbilityContext(entry, player, data, 1.0F);
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void register(FruitModuleContext ctx) {
        // BomuEntities.init is empty, so calling it only loads that class and runs its static
        // registrations before the fruit is built. BomuItems.init also adds the pistol to a
        // creative tab.
        BomuItems.init();
        BomuSounds.init();
        BomuEntities.init();
        BomuTriggers.init();

        // The result is stored in fruit, which the static helpers depend on. Each setting takes a
        // default, a lowest and a highest value and a description, e.g. maxBlocksPerExplosion
        // defaults to 220 within 0 to 4096. The configUpdate calls list, by number, the config
        // keys tied to each update.
        fruit = ctx.registerFruit(DevilFruit.builder(ID, DevilFruitType.PARAMECIA)
            .item(BomuItems.FRUIT)
            .form(FruitForm.builder(BASE)
                .ability(BomuAbilities.PUNCH)
                .ability(BomuAbilities.CANNON)
                .ability(BomuAbilities.SHOT)
                .ability(BomuAbilities.SELF_DESTRUCT))
            .energy(new EnergyRules(140, 10, 3.0, 8.0))
            .lootWeight(6)
            .theme(FruitTheme.sprites("bomu_bomu")
                .colors(0xF08A6C, 0xF6CDBE, 0xE5734F, 0xFFD54A, 0xF6CDBE, 0xFFB46A))
            .fx(FruitFx.DEFAULT.withAwaken(BomuFx.AWAKEN))
            .ultimate(BomuAbilities.SELF_DESTRUCT)

            .damageType(EXPLOSION_DAMAGE)

            .setting("maxBlocksPerExplosion", 220, 0, 4096,
                "Most terrain blocks one Bomu explosion destroys (structure blocks have the Sable cap).")
            .setting("maxDebrisPerExplosion", 14, 0, 128,
                "Most flying debris entities one explosion throws (the rest break into particles).")
            .setting("maxExplosionsPerTickPerPlayer", 4, 1, 64,
                "Most Bomu explosions one player sets off in a single tick (the rest fizzle).")
            .setting("absorbFxCooldownTicks", 30, 0, 400,
                "Shortest gap between two 'explosion absorbed' shimmers on the user.")
            .setting("pistolTradeChance", 0.3, 0, 1,
                "Chance that a journeyman weaponsmith sells the Bomb Pistol (decided once per villager).")
            .setting("pistolPriceEmeralds", 24, 1, 64,
                "Emeralds the weaponsmith asks for the Bomb Pistol.")
            .setting("pistolPriceIron", 3, 0, 64,
                "Iron ingots the weaponsmith asks on top.")
            .setting("pistolLootChance", 0.03, 0, 1,
                "Chance of a Bomb Pistol in a shipwreck / buried treasure / dungeon chest (read on /reload).")
            .setting("pistolRounds", 6.0, 1.0, 12.0,
                "Rounds of breath one blow fills the Bomb Pistol's cylinder with.")
            .setting("pistolReloadSeconds", 2.0, 0.4, 10.0,
                "Seconds of the loading drill: the cylinder out, spun, blown into, shut.")
            .setting("gustKnockback", 0.6, 0, 4,
                "Shove of a shot of plain air (the pistol loaded by anyone but a Bomu Bomu user), blocks/tick.")

            .flag("immuneToKnockback", true,
                "Explosions do not knock the Bomu user back either (only damage is cancelled when off).")
            .flag("permanentCraters", false,
                "Bomu craters in the terrain stay, like vanilla explosions; off: they follow the core " +
                    "debrisMode (TEMPORARY heals them, like every fruit's damage).")

            .configUpdate(1, "abilities.nose_fancy_cannon.cooldownTicks",
                "abilities.explosive_shot.range", "abilities.explosive_shot.damage",
                "abilities.explosive_shot.energyCost", "abilities.explosive_shot.maxRadius",
                "abilities.explosive_shot.maxPlayerDamage", "settings.pistolReloadSeconds")
            .configUpdate(2, "settings.permanentCraters")
            .build());

        // Registered only after fruit is set, because the handlers read settings and flags through
        // it. The blast below picks its profile by power, e.g. 10 gives LARGE, 5 MEDIUM and 2
        // SMALL. Its fourth and fifth spec values scale with power, so power 5 gives 15 and 1.5.
        BomuEvents.register(ctx.gameBus());

        // Physics blasts become Bomu explosions sized by power, which also break structure blocks.
        PhysicsCommand.registerBlast((player, at, power) ->
            BombExplosionService.detonate(player.serverLevel(), at, new ExplosionSpec(
                (float) power, (float) power, 1.0f, (float) power * 3f, (float) power * 0.30f, 0.0f,
                power >= 8 ? ExplosionProfile.LARGE : power >= 3 ? ExplosionProfile.MEDIUM : ExplosionProfile.SMALL,
                BomuAbilities.SELF_DESTRUCT.id()), player).structureBlocks());
    }

    @Override
    public void registerClient(IEventBus modBus) {
        // Client-only setup is routed through the mod bus passed in here.
        BomuClient.init(modBus);
    }

    @Override
    public FruitDataContributor data() {
        // Creates a new contributor on each call.
        return new BomuBomuData();
    }

    @Override
    public List<Class<?>> gameTests() {
        // Gives the game-test framework the one test class as an immutable list.
        return List.of(BomuGameTests.class);
    }
}
