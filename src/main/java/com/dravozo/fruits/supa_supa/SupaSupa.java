/*
 * Defines the Supa Supa fruit module. Its register method builds the DevilFruit with one base form
 * holding five abilities and stores it statically. It then hooks the server event handlers, the
 * payload channel, a client config and a physics test command. The static helpers give the other
 * Supa classes an id namespace, a fruit-user check, the standard activation gate, and ability
 * contexts built from the player's attached data. fruit() returns null until register has run.
 */
package com.dravozo.fruits.supa_supa;

import com.dravozo.DravoZo;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.DevilFruitType;
import com.dravozo.core.fruit.EnergyRules;
import com.dravozo.core.fruit.FruitFx;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModuleContext;
import com.dravozo.core.fruit.FruitTheme;
import com.dravozo.core.physics.PhysicsCommand;
import com.dravozo.core.rules.Weakness;
import com.dravozo.datagen.FruitDataContributor;
import com.dravozo.fruits.supa_supa.client.SupaClient;
import com.dravozo.fruits.supa_supa.datagen.SupaSupaData;
import com.dravozo.fruits.supa_supa.gametest.SupaGameTests;
import com.dravozo.fruits.supa_supa.gametest.SupaSlashGameTests;
import com.dravozo.fruits.supa_supa.slash.SlashCommandTest;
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

/** Supa Supa no Mi — a Paramecia fruit module. */
public final class SupaSupa implements FruitModule {

    /**
     * isUser compares this against the fruitId stored on a player, so a different value would
     * match different stored data.
     */
    public static final ResourceLocation ID = DravoZo.id("supa_supa");

    /** The single base-form name. */
    public static final String BASE = "base";

    /** Damage type dealt by Supa Supa blades. */
    public static final ResourceKey<DamageType> BLADE_DAMAGE = DFDamageTypes.key("supa_supa/blade");

    /**
     * Assigned only in register, from ctx.registerFruit.
     */
    private static DevilFruit fruit;

    /**
     * Namespaces a path under supa_supa/: id("claw") gives DravoZo.id("supa_supa/claw").
     */
    public static ResourceLocation id(String path) {
        return DravoZo.id("supa_supa/" + path);
    }

    /** The registered definition. */
    public static DevilFruit fruit() {
        return fruit;
    }

    public static boolean isUser(Player player) {
        // hasData is checked first, so a player without the attachment is never a user and
        // DFAttachments.data is not read for them.
        return player.hasData(DFAttachments.PLAYER_DATA)
                && ID.equals(DFAttachments.data(player).fruitId());
    }

    /**
     * The activation context for an ability, resolved through AbilityManager.entryFor on the
     * player's data. Null when the data has no entry for that ability.
     */
    @Nullable
    public static AbilityContext context(ServerPlayer player, Ability ability) {
        var data = DFAttachments.data(player);
        var entry = AbilityManager.entryFor(data, ability);
        if (entry == null) return null;
        return new AbilityContext(entry, player, data, 1.0f);
    }

    /** The standard ability gate: a user who is neither spectating nor Weakness-suppressed. */
    public static boolean active(Player player) {
        // A non-user fails at once. A user fails while spectating or while Weakness suppresses
        // them, and SupaEvents uses that false case to drop grown blades.
        return isUser(player) && !player.isSpectator() && !Weakness.isSuppressed(player);
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void register(FruitModuleContext ctx) {
        // The three init calls come first, so the items, sounds and triggers are registered before
        // the builder references SupaItems.FRUIT.
        SupaItems.init();
        SupaSounds.init();
        SupaTriggers.init();
        fruit = ctx.registerFruit(DevilFruit.builder(ID, DevilFruitType.PARAMECIA)
                .item(SupaItems.FRUIT)
                .form(FruitForm.builder(BASE)
                        .ability(SupaAbilities.SPAR_CLAW)
                        .ability(SupaAbilities.STEEL_BODY)
                        .ability(SupaAbilities.BLADE_SKATES)
                        .ability(SupaAbilities.SPIRAL_HOLLOW)
                        .ability(SupaAbilities.SUPER_SLASH))
                .energy(new EnergyRules(150, 12, 3.0, 8.0))
                .lootWeight(5)
                // pale steel palette with a warm gold accent
                .theme(FruitTheme.sprites("supa_supa")
                        .colors(0xEAF4FF, 0xCFE2FF, 0x9CC8FF, 0xFFE7A0, 0xCFE2FF, 0xBFDCFF))
                .fx(FruitFx.DEFAULT)
                .ultimate(SupaAbilities.SUPER_SLASH)
                .damageType(BLADE_DAMAGE)
                .build());
        // The gameplay handlers go on the game bus. The payload registration goes on the mod bus,
        // where NeoForge posts RegisterPayloadHandlersEvent.
        SupaEvents.register(ctx.gameBus());
        ctx.modBus().addListener(SupaNetwork::register);
        ctx.registerClientConfig(ID, SupaClientConfig.SPEC);
        // Registers SlashCommandTest::run under the name "super_slash" with PhysicsCommand.
        PhysicsCommand.registerTest(
                "super_slash", SlashCommandTest::run);
    }

    @Override
    public void registerClient(IEventBus modBus) {
        // Client-only setup is kept in registerClient, which passes the mod bus on to SupaClient.
        SupaClient.init(modBus);
    }

    @Override
    public FruitDataContributor data() {
        return new SupaSupaData();
    }

    @Override
    public List<Class<?>> gameTests() {
        // Both test classes are returned together as one immutable list.
        return List.of(SupaGameTests.class, SupaSlashGameTests.class);
    }
}
