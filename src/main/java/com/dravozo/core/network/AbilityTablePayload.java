/*
 * Describes what a fruit offers as a network payload: per-ability energy cost, cooldown and
 * required mastery, per-form entry cost and drain, base energy, energy per level and a list of xp
 * thresholds. of() builds it from a fruit's config, and the codec writes each section with a count
 * prefix that the reader uses to rebuild the lists in the same order.
 */
package com.dravozo.core.network;

import com.dravozo.DravoZo;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.config.AbilityConfig;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.config.FormConfig;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.fruit.DevilFruit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The abilities and forms a fruit offers, with costs, cooldowns and required mastery, plus
 * energy settings and the xp curve.
 */
public record AbilityTablePayload(Optional<ResourceLocation> fruit, List<Entry> entries,
                                  List<FormEntry> forms, int baseEnergy, int energyPerLevel,
                                  List<Integer> xpCurve) implements CustomPacketPayload {

    public static final Type<AbilityTablePayload> TYPE = new Type<>(DravoZo.id("ability_table"));

    public static final StreamCodec<FriendlyByteBuf, AbilityTablePayload> STREAM_CODEC = CustomPacketPayload.codec(
            (p, buf) -> {
                // Written as a presence flag followed by the id when present; a fruitless table
                // sends only the flag.
                buf.writeOptional(p.fruit, FriendlyByteBuf::writeResourceLocation);
                // The count comes first so the reader knows how many five-field entries follow.
                buf.writeVarInt(p.entries.size());
                for (Entry e : p.entries) {
                    buf.writeResourceLocation(e.ability);
                    buf.writeBoolean(e.enabled);
                    buf.writeVarInt(e.energyCost);
                    buf.writeVarInt(e.cooldownTicks);
                    buf.writeVarInt(e.requiredMastery);
                }
                buf.writeVarInt(p.forms.size());
                for (FormEntry f : p.forms) {
                    // Form names are limited to 64 characters; the reader's readUtf(64) must use
                    // the same limit, or decoding fails for longer names.
                    buf.writeUtf(f.form, 64);
                    buf.writeVarInt(f.requiredMastery);
                    buf.writeVarInt(f.enterEnergyCost);
                    buf.writeFloat(f.drainPerSecond);
                }
                buf.writeVarInt(p.baseEnergy);
                buf.writeVarInt(p.energyPerLevel);

                // The xp thresholds themselves, not a growth formula.
                buf.writeVarInt(p.xpCurve.size());
                // One var-int per threshold, in level order.
                p.xpCurve.forEach(buf::writeVarInt);

            },
            buf -> {
                Optional<ResourceLocation> fruit = buf.readOptional(FriendlyByteBuf::readResourceLocation);
                int n = buf.readVarInt();
                var entries = new ArrayList<Entry>(n);
                for (int i = 0; i < n; i++) {
                    // Arguments are evaluated left to right, matching the write order ability,
                    // enabled, cost, cooldown, mastery.
                    entries.add(new Entry(buf.readResourceLocation(), buf.readBoolean(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
                }
                int f = buf.readVarInt();
                var forms = new ArrayList<FormEntry>(f);
                for (int i = 0; i < f; i++) {
                    // Reads name, mastery, entry cost and drain in the order the writer sent them.
                    forms.add(new FormEntry(buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readFloat()));
                }
                int base = buf.readVarInt();
                int perLevel = buf.readVarInt();
                int curveSize = buf.readVarInt();
                var curve = new ArrayList<Integer>(curveSize);
                for (int i = 0; i < curveSize; i++) {
                    curve.add(buf.readVarInt());
                }
                // Trailing fields come last, matching the order they were written.
                return new AbilityTablePayload(fruit, entries, forms, base, perLevel, curve);
            }
    );

    /** Summarize a fruit; a null fruit gives an empty table with default energy values. */
    public static AbilityTablePayload of(DevilFruit fruit) {
        var curve = new ArrayList<Integer>();
        // Levels 1 through 9, so the curve always holds nine thresholds, whether or not there is a
        // fruit.
        for (int level = 1; level <  10; level++) {
            curve.add(CoreConfig.xpForLevel(level));
        }
        if (fruit == null) {
            // With no fruit the table is empty, with base energy 100 and 10 per level.
            return new AbilityTablePayload(Optional.empty(), List.of(), List.of(), 100, 10, curve);
        }
        var entries = new ArrayList<Entry>();
        for (Ability ability : fruit.abilities()) {
            AbilityConfig c = ability.config();
            entries.add(new Entry(ability.id(), c.enabled(), c.energyCost(), c.cooldownTicks(), c.requiredMastery()));
        }
        var forms = new ArrayList<FormEntry>();
        for (FruitForm form : fruit.forms()) {
            FormConfig c = form.config();
            // The configured drain is narrowed to float to match the field written with
            // writeFloat.
            forms.add(new FormEntry(form.name(), c.requiredMastery(), c.enterEnergyCost(), (float) c.energyDrainPerSecond()));
        }
        return new AbilityTablePayload(Optional.of(fruit.id()), entries, forms,
                fruit.config().baseEnergy(), fruit.config().energyPerLevel(), curve);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(ResourceLocation ability, boolean enabled, int energyCost, int cooldownTicks, int requiredMastery) {
    }

    public record FormEntry(String form, int requiredMastery, int enterEnergyCost, float drainPerSecond) {
    }
}
