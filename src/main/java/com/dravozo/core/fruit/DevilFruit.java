package com.dravozo.core.fruit;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.config.FruitConfig;
import com.dravozo.core.config.FruitConfigs;
import com.dravozo.core.form.FormAbility;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.gacha.GachaTier;
import com.dravozo.core.logia.LogiaProfile;
import com.dravozo.registry.DFDamageTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.Item;

/**
 * A complete Devil Fruit definition.
 *
 * <p>One builder call defines identity, item, forms, abilities, and config. Misdefined fruits
 * (no forms, duplicate form names, a Logia profile on a non-Logia type, an ultimate missing from
 * every form) fail fast when built.
 */
public final class DevilFruit {

    private final ResourceLocation id;
    private final DevilFruitType type;
    private final @Nullable Supplier<? extends Item> item;
    private final List<FruitForm> forms;
    private final Map<String, FruitForm> formsByName;
    private final List<Ability> abilities;
    private final EnergyRules energyDefaults;
    private final int lootWeight;
    private final GachaTier gachaTier;
    private final boolean waterWeakness;
    private final boolean reincarnates;
    private final FruitTheme theme;
    private final FruitFx fx;
    private final @Nullable Ability ultimate;
    private final ResourceKey<DamageType> damageType;
    private final boolean devOnly;
    private final List<Setting> settings;
    private final @Nullable LogiaProfile logia;
    private final List<ConfigUpdate> configUpdates;

    /**
     * A revision and the dotted config paths it touches. configRevision() reports the highest
     * revision.
     */
    public record ConfigUpdate(int revision, List<String> paths) {}

    /**
     * A tunable the fruit exposes in its config block: declared with default, bounds, and
     * a comment. {@code flag} settings read as booleans (0 / 1).
     */
    public record Setting(String name, double defaultValue, double min, double max, boolean flag, String comment) {}

    private DevilFruit(Builder b) {
        this.id = b.id;
        this.type = b.type;
        this.item = b.item;

        // resolve forms in declaration order; each form sees the forms resolved before it
        List<FruitForm> resolved = new ArrayList<>();
        for (FruitForm.Builder form : b.forms) {
            // Duplicate names are caught here, before resolving. Otherwise the put into byName
            // below would let the later form silently replace the earlier one.
            if (resolved.stream().anyMatch(f -> f.name().equals(form.name()))) {
                throw new IllegalStateException(b.id + " declares form " + form.name() + " twice");
            }
            // Each form resolves against only the forms declared before it, so a form can refer
            // back to earlier forms but never forward to later ones.
            resolved.add(FruitForm.resolve(form, resolved));
        }
        // This runs after the loop, so it catches a builder with no form calls at all. baseForm()
        // relies on at least one form existing.
        if (resolved.isEmpty()) {
            throw new IllegalStateException(b.id + " has no forms");
        }
        this.forms = Collections.unmodifiableList(resolved);

        Map<String, FruitForm> byName = new LinkedHashMap<>();
        // Collects abilities in insertion order and drops repeats. Forms [a, b] and [b, c] give
        // [a, b, c].
        Set<Ability> all = new LinkedHashSet<>();
        for (FruitForm form : resolved) {
            // attach receives this fruit before energyDefaults, theme, ultimate and the other
            // fields below are assigned, so attach must not read them yet.
            form.attach(this);
            byName.put(form.name(), form);
            for (FormAbility entry : form.abilities()) {
                all.add(entry.ability());
            }
        }
        this.formsByName = Collections.unmodifiableMap(byName);
        this.abilities = List.copyOf(all);

        this.energyDefaults = b.energy;
        this.lootWeight = b.lootWeight;
        // With no explicit tier, the fruit takes the default tier of its type.
        this.gachaTier = b.gachaTier != null ? b.gachaTier : GachaTier.of(b.type);
        this.waterWeakness = b.waterWeakness;
        this.reincarnates = b.reincarnates;
        this.theme = b.theme;
        this.fx = b.fx;
        this.ultimate = b.ultimate;
        this.damageType = b.damageType;
        this.devOnly = b.devOnly;
        this.settings = List.copyOf(b.settings);
        this.logia = b.logia;
        this.configUpdates = List.copyOf(b.configUpdates);

        // These checks run after every field is set, so the messages can use id and type. A LOGIA
        // type without a profile passes, and isLogia() is then false.
        if (logia != null && type != DevilFruitType.LOGIA) {
            throw new IllegalStateException(id + ": a Logia profile needs DevilFruitType.LOGIA, not " + type);
        }
        // The ultimate must appear in at least one form's ability list, matched by equals against
        // the deduplicated set.
        if (this.ultimate != null && !abilities.contains(this.ultimate)) {
            throw new IllegalStateException(id + ": the ultimate " + this.ultimate.id() + " is not listed in any form");
        }
    }

    /** Starts defining a fruit. */
    public static Builder builder(ResourceLocation id, DevilFruitType type) {
        return new Builder(id, type);
    }

    public ResourceLocation id() {
        return id;
    }

    public DevilFruitType type() {
        return type;
    }

    /** The lang key prefix: {@code fruit.<namespace>.<path>} (paths are dot-separated). */
    public String translationKey() {
        // Slashes in the path become dots, so id example:flame/base gives
        // fruit.example.flame.base.
        return "fruit." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public String key(String suffix) {
        return translationKey() + "." + suffix;
    }

    public MutableComponent displayName() {
        return Component.translatable(translationKey());
    }

    /** A translated message of this fruit: {@code <key>.message.<name>}. */
    public MutableComponent message(String name, Object... args) {
        return Component.translatable(key("message." + name), args);
    }

    public Optional<Item> item() {
        // The supplier is called on every call, not cached. A fruit built without item() yields
        // empty.
        return item == null ? Optional.empty() : Optional.of(item.get());
    }

    public boolean hasItem() {
        return item != null;
    }

    public List<FruitForm> forms() {
        return forms;
    }

    public FruitForm baseForm() {
        // This is the first declared form. It cannot fail, because the constructor rejects a fruit
        // with no forms.
        return forms.get(0);
    }

    public @Nullable FruitForm form(String name) {
        return formsByName.get(name);
    }

    /** The named form, or the base form when the name is unknown. */
    public FruitForm formOrBase(String name) {
        FruitForm form = formsByName.get(name);
        return form != null ? form : baseForm();
    }

    public boolean hasForms() {
        // True only with two or more forms. A fruit with just its base form counts as having no
        // forms.
        return forms.size() > 1;
    }

    /** Every ability of the fruit, deduplicated, in form order. */
    public List<Ability> abilities() {
        return abilities;
    }

    public @Nullable Ability ultimate() {
        return ultimate;
    }

    public EnergyRules energyDefaults() {
        return energyDefaults;
    }

    public int defaultLootWeight() {
        return lootWeight;
    }

    /** The gacha tier the fruit defaults to (its type's tier, overridden by {@link Builder#gachaTier}). */
    public GachaTier defaultGachaTier() {
        return gachaTier;
    }

    public boolean waterWeakness() {
        return waterWeakness;
    }

    /** Whether the fruit reincarnates (true unless the builder turned it off). */
    public boolean reincarnates() {
        return reincarnates;
    }

    public FruitTheme theme() {
        return theme;
    }

    public FruitFx fx() {
        return fx;
    }

    /** The damage type this fruit's damage is dealt with. */
    public ResourceKey<DamageType> damageType() {
        return damageType;
    }

    public List<Setting> settings() {
        return settings;
    }

    /** Whether the fruit is dev-only (left out of {@link FruitRegistry#playable()}). */
    public boolean isDevOnly() {
        return devOnly;
    }

    public @Nullable LogiaProfile logia() {
        return logia;
    }

    public boolean isLogia() {
        return logia != null;
    }

    public List<ConfigUpdate> configUpdates() {
        return configUpdates;
    }

    /** The highest declared config update revision, or 0 when there is none. */
    public int configRevision() {
        // Updates at revisions 2 and 5 give 5. With no updates the revision is 0.
        return configUpdates.stream().mapToInt(ConfigUpdate::revision).max().orElse(0);
    }

    /** This fruit's typed config. */
    public FruitConfig config() {
        return FruitConfigs.fruit(this);
    }

    @Override
    public String toString() {
        return id.toString();
    }

    /** Builder for {@link DevilFruit}; obtain one with {@link DevilFruit#builder}. */
    public static final class Builder {

        private final ResourceLocation id;
        private final DevilFruitType type;
        private @Nullable Supplier<? extends Item> item;
        private final List<FruitForm.Builder> forms = new ArrayList<>();
        private EnergyRules energy = EnergyRules.DEFAULT;
        /**
         * Defaults used when the matching setter is never called.
         */
        private int lootWeight = 10;
        private @Nullable GachaTier gachaTier;
        private boolean waterWeakness = true;
        private boolean reincarnates = true;
        private FruitTheme theme = FruitTheme.DEFAULT;
        private FruitFx fx = FruitFx.DEFAULT;
        private @Nullable Ability ultimate;
        private ResourceKey<DamageType> damageType = DFDamageTypes.DEVIL_FRUIT;
        private boolean devOnly;
        private final List<Setting> settings = new ArrayList<>();
        private @Nullable LogiaProfile logia;
        private final List<ConfigUpdate> configUpdates = new ArrayList<>();

        private Builder(ResourceLocation id, DevilFruitType type) {
            this.id = id;
            this.type = type;
        }

        public Builder item(Supplier<? extends Item> item) {
            this.item = item;
            return this;
        }

        public Builder form(FruitForm.Builder form) {
            forms.add(form);
            return this;
        }

        public Builder energy(EnergyRules energy) {
            this.energy = energy;
            return this;
        }

        public Builder lootWeight(int weight) {
            this.lootWeight = weight;
            return this;
        }

        public Builder gachaTier(GachaTier tier) {
            this.gachaTier = tier;
            return this;
        }

        public Builder waterWeakness(boolean weak) {
            this.waterWeakness = weak;
            return this;
        }

        public Builder reincarnates(boolean reincarnates) {
            this.reincarnates = reincarnates;
            return this;
        }

        public Builder theme(FruitTheme theme) {
            this.theme = theme;
            return this;
        }

        public Builder fx(FruitFx fx) {
            this.fx = fx;
            return this;
        }

        public Builder ultimate(Ability ability) {
            this.ultimate = ability;
            return this;
        }

        public Builder damageType(ResourceKey<DamageType> damageType) {
            this.damageType = damageType;
            return this;
        }

        /** Marks the fruit dev-only. */
        public Builder devOnly() {
            this.devOnly = true;
            return this;
        }

        public Builder logia(LogiaProfile profile) {
            this.logia = profile;
            return this;
        }

        public Builder logia(LogiaProfile.Builder profile) {
            // The profile builder is built right away, so later changes to it are not seen.
            return logia(profile.build());
        }

        /**
         * Exposes a numeric tunable in the fruit's config block, with declared default,
         * bounds, and comment.
         */
        public Builder setting(String name, double def, double min, double max, String comment) {
            settings.add(new Setting(name, def, min, max, false, comment));
            return this;
        }

        /** Exposes a boolean tunable (reads as 0 / 1) in the fruit's config. */
        public Builder flag(String name, boolean def, String comment) {
            // Flags are stored as 1.0 or 0.0, with fixed bounds 0 to 1.
            settings.add(new Setting(name, def ? 1.0 : 0.0, 0.0, 1.0, true, comment));
            return this;
        }

        /**
         * Declares a config update: the {@code revision} it belongs to and the dotted
         * {@code paths} it concerns.
         */
        public Builder configUpdate(int revision, String... paths) {
            // List.of copies the paths and throws on a null path. Calling with no paths records an
            // empty list.
            configUpdates.add(new ConfigUpdate(revision, List.of(paths)));
            return this;
        }

        public DevilFruit build() {
            // All validation runs here, in the constructor, and an invalid definition throws
            // IllegalStateException.
            return new DevilFruit(this);
        }
    }
}
