/*
 * Holds client-side static state for the local player's fruit. Fruit, form and mastery are read
 * from the player's PLAYER_DATA attachment. The server's ability table is cached into two lookup
 * maps, and cost, cooldown, gate and energy queries fall back to the ability's or fruit's own
 * defaults when an entry is absent. Selection is kept locally, seeded once from the attachment,
 * and sent to the server on each change. Charge is stored as a start time plus duration so
 * progress can be computed every frame.
 */
package com.dravozo.client;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.data.PlayerFruitData;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.network.AbilityInputPayload;
import com.dravozo.core.network.AbilityTablePayload;
import com.dravozo.registry.DFAttachments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side mirror of the local player's fruit and forms, plus the synced ability table, the ability selection
 * and the current charge — what the HUD reads.
 */
public final class ClientFruitState {
    /**
     * Returned when there is no local player, so callers get blank data rather than null.
     */
    private static final PlayerFruitData EMPTY = new PlayerFruitData();
    /**
     * Used only before any table is synced; index i holds the XP needed to go from mastery i+1 to
     * i+2.
     */
    private static final List<Integer> DEFAULT_CURVE =
            List.of(100, 180, 300, 450, 650, 900, 1_200, 1_600, 2_100);

    private static @Nullable AbilityTablePayload table;
    private static final Map<ResourceLocation, AbilityTablePayload.Entry> ENTRIES = new HashMap<>();
    private static final Map<String, AbilityTablePayload.FormEntry> FORMS = new HashMap<>();

    private static int selected;
    private static boolean selectionInitialised;

    /**
     * A negative start means no charge is running.
     */
    private static long chargeStart = -1;
    private static @Nullable ResourceLocation chargeAbility;
    private static float chargeDuration = 40;

    public static PlayerFruitData data() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? EMPTY : player.getData(DFAttachments.PLAYER_DATA);
    }

    public static boolean hasFruit() {
        return data().fruit() != null;
    }

    public static @Nullable DevilFruit fruit() {
        return data().fruit();
    }

    public static @Nullable FruitForm form() {
        return data().form();
    }

    public static List<FormAbility> abilities() {
        FruitForm form = form();
        return form == null ? List.of() : form.abilities();
    }

    public static @Nullable FormAbility ability(int slot) {
        List<FormAbility> list = abilities();
        return slot >= 0 && slot < list.size() ? list.get(slot) : null;
    }

    // -- Synced ability table (mastery gates, costs) --

    public static void setTable(AbilityTablePayload payload) {
        // Both maps are rebuilt from scratch, so ids missing from the new payload fall back to
        // defaults; a duplicate id keeps the last entry.
        table = payload;
        ENTRIES.clear();
        FORMS.clear();
        for (AbilityTablePayload.Entry e : payload.entries()) ENTRIES.put(e.ability(), e);
        for (AbilityTablePayload.FormEntry f : payload.forms()) FORMS.put(f.form(), f);
    }

    /** The synced ability entry, or null when none was synced and defaults apply. */
    @Nullable
    private static AbilityTablePayload.Entry entry(Ability ability) {
        return ENTRIES.get(ability.id());
    }

    public static int energyCost(FormAbility entry) {
        // A form whose config marks abilities free costs 0 whatever the table says; otherwise,
        // e.g., base 20 with an energy modifier of 1.5 rounds to 30.
        if (data().form() != null && data().form().config().freeAbilities()) return 0;
        AbilityTablePayload.Entry e = entry(entry.ability());
        int base = e != null ? e.energyCost() : entry.ability().defaults().energyCost();
        return Math.round(base * entry.modifiers().energyCost());
    }

    public static int requiredMastery(Ability ability) {
        AbilityTablePayload.Entry e = entry(ability);
        return e != null ? e.requiredMastery() : ability.defaults().requiredMastery();
    }

    public static boolean enabled(Ability ability) {
        AbilityTablePayload.Entry e = entry(ability);
        // An ability absent from the table counts as enabled.
        return e == null || e.enabled();
    }

    public static int cooldownTicks(FormAbility entry) {
        AbilityTablePayload.Entry e = entry(entry.ability());
        int base = e != null ? e.cooldownTicks() : entry.ability().defaults().cooldownTicks();
        return Math.round(base * entry.modifiers().cooldown());
    }

    public static boolean isLocked(Ability ability) {
        return data().mastery() < requiredMastery(ability);
    }

    /** The synced form entry, or null when none was synced. */
    @Nullable
    public static AbilityTablePayload.FormEntry formEntry(FruitForm form) {
        return FORMS.get(form.name());
    }

    // -- Mastery / energy --

    public static int maxEnergy() {
        int mastery = data().mastery();
        DevilFruit fruit = fruit();
        // The synced energy values apply only when the table names the fruit the player holds.
        // Otherwise the fruit's defaults are used, or with no fruit 100 plus 10 per level past the
        // first; e.g. mastery 3 gives 120.
        if (table != null && fruit != null && table.fruit().map(fruit.id()::equals).orElse(false)) {
            return table.baseEnergy() + table.energyPerLevel() * (mastery - 1);
        }
        if (fruit != null) {
            return fruit.energyDefaults().baseEnergy() + fruit.energyDefaults().energyPerLevel() * (mastery - 1);
        }
        return 100 + 10 * (mastery - 1);
    }

    /** XP needed to reach next mastery, or 0 at ML10. */
    public static int xpForNextLevel() {
        int mastery = data().mastery();
        if (mastery >= 10) return 0;
        List<Integer> curve = table == null ? DEFAULT_CURVE : table.xpCurve();
        // The index is clamped to the last curve entry, and an empty synced curve yields 100; e.g.
        // mastery 5 on the default curve reads index 4, 650.
        return curve.isEmpty() ? 100 : curve.get(Math.min(curve.size() - 1, mastery - 1));
    }

    // -- Selection --

    public static int selected() {
        int size = abilities().size();
        // The attachment's slot is copied in only once, and only after a fruit exists, so later
        // local selections are not overwritten.
        if (!selectionInitialised && hasFruit()) {
            selected = data().selected();
            selectionInitialised = true;
        }
        // Clamped, not wrapped, because the form's ability list can shrink after the slot was
        // chosen.
        return size == 0 ? 0 : Mth.clamp(selected, 0, size - 1);
    }

    public static @Nullable FormAbility selectedAbility() {
        return ability(selected());
    }

    public static void select(int index) {
        int size = abilities().size();
        if (size == 0) return;
        // floorMod wraps both ways: with 4 abilities, -1 becomes 3 and 4 becomes 0, which lets
        // cycle step past either end.
        selected = Math.floorMod(index, size);
        selectionInitialised = true;
        FormAbility entry = ability(selected);
        if (entry != null) {
            PacketDistributor.sendToServer(AbilityInputPayload.select(entry.ability().id(), selected),
                    new CustomPacketPayload[0]);
        }
    }

    public static void cycle(int delta) {
        select(selected() + delta);
    }

    // -- Charge --

    public static void startCharge(ResourceLocation ability, long gameTime, float duration) {
        chargeStart = gameTime;
        chargeAbility = ability;
        // Held at 1 or more so chargeProgress never divides by zero.
        chargeDuration = Math.max(1, duration);
    }

    public static @Nullable ResourceLocation chargingAbility() {
        return chargeStart < 0 ? null : chargeAbility;
    }

    public static void stopCharge() {
        chargeStart = -1;
        chargeAbility = null;
    }

    public static float chargeProgress(float partialTick) {
        // -1 signals no charge or no level, distinct from real progress in 0 to 1.
        if (chargeStart < 0 || Minecraft.getInstance().level == null) return -1;
        float elapsed = (Minecraft.getInstance().level.getGameTime() - chargeStart) + partialTick;
        // E.g. 19.5 ticks elapsed over a 39-tick duration gives 0.5; the result is capped at 1.
        return Math.min(1, elapsed / chargeDuration);
    }

    public static void reset() {
        table = null;
        ENTRIES.clear();
        FORMS.clear();
        // Lets the next selected() call reseed from the attachment.
        selectionInitialised = false;
        selected = 0;
        stopCharge();
    }

    private ClientFruitState() {}
}
