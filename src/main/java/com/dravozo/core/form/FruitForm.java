package com.dravozo.core.form;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.config.FormConfig;
import com.dravozo.core.config.FruitConfigs;
import com.dravozo.core.fruit.DevilFruit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.Level;

/**
 * One form of a Devil Fruit.
 *
 * <p>Forms <em>inherit</em>: a form declares its losses and additions relative to another form by
 * name, so the base form's full ability list is never restated. {@link FruitForm.Builder} keeps
 * mutation-style operations — inherit / {@code override} / {@code remove} — and
 * {@link #resolve(Builder, List)} flattens them into the stored, immutable ability list, so every
 * runtime lookup afterwards is a plain linear scan over the resolved list.
 */
public final class FruitForm {
    private final String name;
    private final List<FormAbility> abilities; // resolved + unmodifiable
    private final List<FormAttribute> attributes;
    @Nullable
    private final EntityDimensions dimensions;
    private final boolean flight;
    @Nullable
    private final ResourceLocation renderer;
    @Nullable
    private final ResourceLocation enterAnimation;
    @Nullable
    private final ResourceLocation exitAnimation;
    /** Effect for entering the form. */
    @Nullable
    private final ResourceLocation enterFx;
    /** Effect for leaving the form. */
    @Nullable
    private final ResourceLocation exitFx;
    private final FormStats defaults;
    private final Set<ResourceKey<Level>> allowedDimensions;
    @Nullable
    private final FormCondition condition;
    @Nullable
    private final Ability ultimate;
    @Nullable
    private final Pose forcedPose;
    private final boolean passThroughLeaves;
    private final boolean fireImmune;
    private final float chargedJumpHeight;
    @Nullable
    private final ResourceLocation chargedJumpFx;
    private final boolean boostable;
    private final int timeLimitSeconds;
    private final boolean freeAbilities;
    /** 0 when unset. */
    private final float cameraDistance;
    /** Animation for this form's transform wind-up. */
    @Nullable
    private final ResourceLocation windupAnimation;
    /**
     * Null until attach(). Accessors that read fruit (isBase, index, translationKey, id,
     * iconSprite, config, and the ultimate fallback) throw a NullPointerException before then;
     * toString does not.
     */
    private DevilFruit fruit; // bound by attach

    private FruitForm(Builder b, List<FormAbility> resolved) {
        name = b.name;
        abilities = Collections.unmodifiableList(resolved);
        attributes = List.copyOf(b.attributes);
        dimensions = b.dimensions;
        flight = b.flight;
        renderer = b.renderer;
        enterAnimation = b.enterAnimation;
        exitAnimation = b.exitAnimation;
        enterFx = b.enterFx;
        exitFx = b.exitFx;
        // Builder values for cast time, regen and boost drain replace whatever the FormStats
        // carried. So castTime(), regen() and boost() win over stats(FormStats) only when called
        // after it.
        defaults = b.stats.withCastTicks(b.castTicks).withRegenMultiplier(b.regenMultiplier).withBoostDrain(b.boostDrain);
        allowedDimensions = Set.copyOf(b.allowedDimensions);
        condition = b.condition;
        ultimate = b.ultimate;
        forcedPose = b.forcedPose;
        passThroughLeaves = b.passThroughLeaves;
        fireImmune = b.fireImmune;
        chargedJumpHeight = b.chargedJumpHeight;
        chargedJumpFx = b.chargedJumpFx;
        boostable = b.boostable;
        timeLimitSeconds = b.timeLimitSeconds;
        freeAbilities = b.freeAbilities;
        cameraDistance = b.cameraDistance;
        windupAnimation = b.windupAnimation;
        // Checked by identity against the resolved list, not by id. An ultimate that an inherited
        // form removed fails here at build time.
        if (ultimate != null && resolved.stream().noneMatch(fa -> fa.ability() == ultimate)) {
            throw new IllegalStateException("Form " + name + ": its ultimate " + ultimate.id() + " is not in its ability list");
        }
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String name() {
        return name;
    }

    public DevilFruit fruit() {
        return fruit;
    }

    public boolean isBase() {
        return fruit.baseForm() == this;
    }

    /** The form's index in its fruit's list. */
    public int index() {
        // Uses indexOf, so this is -1 when this form is not in its fruit's list.
        return fruit.forms().indexOf(this);
    }

    /** Lang key for the form's display name. */
    public String translationKey() {
        // With fruit id "ex:zoan/wolf" and form "hybrid", this gives "form.ex.zoan.wolf.hybrid";
        // slashes in the path become dots.
        return "form." + fruit.id().getNamespace() + "." + fruit.id().getPath().replace('/', '.') + "." + name;
    }

    public Component displayName() {
        return Component.translatable(translationKey());
    }

    /** {@code <fruit namespace>:<fruit path>/form/<name>}. */
    public ResourceLocation id() {
        // With fruit id "ex:zoan/wolf" and form "hybrid", this gives "ex:zoan/wolf/form/hybrid".
        return ResourceLocation.fromNamespaceAndPath(fruit.id().getNamespace(),
                fruit.id().getPath() + "/form/" + name);
    }

    /** The form's icon sprite: {@code <fruit namespace>:form/<fruit path>/<name>}. */
    public ResourceLocation iconSprite() {
        // With fruit id "ex:zoan/wolf" and form "hybrid", this gives "ex:form/zoan/wolf/hybrid".
        return ResourceLocation.fromNamespaceAndPath(fruit.id().getNamespace(),
                "form/" + fruit.id().getPath() + "/" + name);
    }

    /** The form's config; see {@link FormConfig}. */
    public FormConfig config() {
        return FruitConfigs.form(this);
    }

    /** The resolved, slot-ordered ability list — never null, may be empty. */
    public List<FormAbility> abilities() {
        return abilities;
    }

    /** The binding for {@code abilityId} in this form, or null when the form lacks the ability. */
    @Nullable
    public FormAbility find(ResourceLocation abilityId) {
        for (FormAbility fa : abilities) {
            if (fa.ability().id().equals(abilityId)) {
                return fa;
            }
        }
        return null;
    }

    /**
     * The form's ultimate. Without one of its own it falls back to the fruit-level ultimate, but only
     * when that ability is bound in this form.
     */
    @Nullable
    public Ability ultimate() {
        if (ultimate != null) {
            return ultimate;
        }
        Ability fruitUltimate = fruit.ultimate();
        // The fallback is matched by id, while the constructor's own-ultimate check is by
        // identity.
        return fruitUltimate != null && find(fruitUltimate.id()) != null ? fruitUltimate : null;
    }

    /**
     * Slot position of the ability in the resolved list, or -1 when the form lacks it.
     */
    public int indexOf(ResourceLocation abilityId) {
        for (int i = 0; i < abilities.size(); i++) {
            if (abilities.get(i).ability().id().equals(abilityId)) {
                return i;
            }
        }
        return -1;
    }

    public List<FormAttribute> attributes() {
        return attributes;
    }

    /** Player bounding box while transformed; null when unset. */
    @Nullable
    public EntityDimensions dimensions() {
        return dimensions;
    }

    public boolean canFly() {
        return flight;
    }

    /** Renderer handle; null when unset. */
    @Nullable
    public ResourceLocation renderer() {
        return renderer;
    }

    @Nullable
    public ResourceLocation enterAnimation() {
        return enterAnimation;
    }

    @Nullable
    public ResourceLocation exitAnimation() {
        return exitAnimation;
    }

    @Nullable
    public ResourceLocation enterFx() {
        return enterFx;
    }

    @Nullable
    public ResourceLocation exitFx() {
        return exitFx;
    }

    /** This form's own gating/cost defaults. */
    public FormStats defaults() {
        return defaults;
    }

    /** Empty = allowed anywhere; otherwise the set of dimensions the form may be entered in. */
    public Set<ResourceKey<Level>> allowedDimensions() {
        return allowedDimensions;
    }

    public boolean allowedIn(ResourceKey<Level> dimension) {
        // An empty set means no restriction, so adding one dimension turns this into an
        // allow-list.
        return allowedDimensions.isEmpty() || allowedDimensions.contains(dimension);
    }

    @Nullable
    public FormCondition condition() {
        return condition;
    }

    @Nullable
    public Pose forcedPose() {
        return forcedPose;
    }

    public boolean passesThroughLeaves() {
        return passThroughLeaves;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public float chargedJumpHeight() {
        return chargedJumpHeight;
    }

    @Nullable
    public ResourceLocation chargedJumpFx() {
        return chargedJumpFx;
    }

    public boolean boostable() {
        return boostable;
    }

    /** Time limit in seconds; 0 when unset. */
    public int timeLimitSeconds() {
        return timeLimitSeconds;
    }

    public boolean freeAbilities() {
        return freeAbilities;
    }

    /** This form's third-person camera distance in blocks; 0 when unset. */
    public float cameraDistance() {
        return cameraDistance;
    }

    /** Wind-up animation for this form's transform. */
    @Nullable
    public ResourceLocation windupAnimation() {
        return windupAnimation;
    }

    @Override
    public String toString() {
        return fruit == null ? name : fruit.id() + "#" + name;
    }

    /**
     * Resolves a builder's inherit/override/remove operations against the already-built forms;
     * the inherited parent must be among {@code resolved}.
     */
    public static FruitForm resolve(Builder b, List<FruitForm> resolved) {
        // Parents must be resolved before their children, because the parent is looked up among
        // the forms already in resolved. Its list is already flattened, so inheritance chains need
        // no recursion here.
        List<FormAbility> list = new ArrayList<>();
        if (b.inherit != null) {
            // Matched by name; with duplicate names the first built form wins.
            FruitForm parent = resolved.stream()
                    .filter(f -> f.name.equals(b.inherit))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "Form " + b.name + " inherits from unknown (or later) form " + b.inherit));
            list.addAll(parent.abilities);
        }
        // Ops apply in declaration order. For example, parent [A, B, C] with remove B, add D,
        // override A gives [A', C, D].
        for (Op op : b.ops) {
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                // Bindings are matched by Ability identity, not by id.
                if (list.get(i).ability() == op.ability) {
                    at = i;
                    break;
                }
            }
            switch (op.kind) {
                case ADD -> {
                    // Adding an ability that is already present, including one that was inherited,
                    // throws. Re-adding after a remove of the same ability is allowed and appends
                    // it at the end.
                    if (at >= 0) {
                        throw new IllegalStateException("Form " + b.name + " lists " + op.ability.id()
                                + " twice (use override for variants)");
                    }
                    // New bindings always go to the end, after the inherited slots.
                    list.add(new FormAbility(op.ability, op.modifiers));
                }
                case OVERRIDE -> {
                    if (at < 0) {
                        throw new IllegalStateException("Form " + b.name + " overrides " + op.ability.id()
                                + " which it does not inherit");
                    }
                    list.set(at, new FormAbility(op.ability, op.modifiers)); // keeps its slot
                }
                case REMOVE -> {
                    if (at >= 0) { // removing an absent ability is a no-op
                        list.remove(at);
                    }
                }
            }
        }
        return new FruitForm(b, list);
    }

    public void attach(DevilFruit owner) {
        // A form belongs to exactly one fruit; a second attach throws even with the same owner.
        if (fruit != null) {
            throw new IllegalStateException("Form " + name + " already belongs to " + fruit.id());
        }
        fruit = owner;
    }

    private enum OpKind {
        ADD, OVERRIDE, REMOVE
    }

    private record Op(OpKind kind, Ability ability, AbilityModifiers modifiers) {
    }

    public static final class Builder {
        private final String name;
        @Nullable
        private String inherit;
        private final List<Op> ops = new ArrayList<>();
        private final List<FormAttribute> attributes = new ArrayList<>();
        @Nullable
        private EntityDimensions dimensions;
        private boolean flight;
        @Nullable
        private ResourceLocation renderer;
        @Nullable
        private ResourceLocation enterAnimation;
        @Nullable
        private ResourceLocation exitAnimation;
        @Nullable
        private ResourceLocation enterFx;
        @Nullable
        private ResourceLocation exitFx;
        private FormStats stats = FormStats.BASE;
        private final List<ResourceKey<Level>> allowedDimensions = new ArrayList<>();
        @Nullable
        private FormCondition condition;
        @Nullable
        private Ability ultimate;
        @Nullable
        private Pose forcedPose;
        private boolean passThroughLeaves;
        private boolean fireImmune;
        private float chargedJumpHeight;
        @Nullable
        private ResourceLocation chargedJumpFx;
        private boolean boostable;
        private int timeLimitSeconds;
        private boolean freeAbilities;
        private double boostDrain;
        private int castTicks;
        /**
         * 1.0 leaves regen unchanged when regen() is never called.
         */
        private double regenMultiplier = 1.0;
        private float cameraDistance;
        @Nullable
        private ResourceLocation windupAnimation;

        private Builder(String name) {
            // The name goes into translation keys and resource paths, so only lowercase letters,
            // digits and underscores are accepted. The + also rejects an empty name.
            if (!name.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("Form names must be [a-z0-9_]+: " + name);
            }
            this.name = name;
        }

        public String name() {
            return name;
        }

        /** Start from the named, already-built form instead of empty. */
        public Builder inherit(String formName) {
            inherit = formName;
            return this;
        }

        public Builder ability(Ability ability) {
            return ability(ability, AbilityModifiers.NONE);
        }

        public Builder ability(Ability ability, AbilityModifiers modifiers) {
            ops.add(new Op(OpKind.ADD, ability, modifiers));
            return this;
        }

        /** Replaces an inherited binding, keeping its slot. */
        public Builder override(Ability ability, AbilityModifiers modifiers) {
            ops.add(new Op(OpKind.OVERRIDE, ability, modifiers));
            return this;
        }

        /** Drops an inherited binding (no-op if it is not present). */
        public Builder remove(Ability ability) {
            ops.add(new Op(OpKind.REMOVE, ability, AbilityModifiers.NONE));
            return this;
        }

        public Builder attribute(Holder<Attribute> attribute, double amount, AttributeModifier.Operation operation) {
            attributes.add(new FormAttribute(attribute, amount, operation));
            return this;
        }

        public Builder dimensions(float width, float height, float eyeHeight) {
            dimensions = EntityDimensions.scalable(width, height).withEyeHeight(eyeHeight);
            return this;
        }

        public Builder flight() {
            flight = true;
            return this;
        }

        public Builder renderer(ResourceLocation renderer) {
            this.renderer = renderer;
            return this;
        }

        public Builder enterAnimation(ResourceLocation animation) {
            enterAnimation = animation;
            return this;
        }

        public Builder exitAnimation(ResourceLocation animation) {
            exitAnimation = animation;
            return this;
        }

        public Builder enterFx(ResourceLocation fx) {
            enterFx = fx;
            return this;
        }

        public Builder exitFx(ResourceLocation fx) {
            exitFx = fx;
            return this;
        }

        /** The form's gating/cost defaults; also takes over their cast time, regen and boost drain. */
        public Builder stats(FormStats stats) {
            this.stats = stats;
            this.castTicks = stats.castTicks();
            this.regenMultiplier = stats.regenMultiplier();
            this.boostDrain = stats.boostDrainPerSecond();
            return this;
        }

        /** Sets the form's costs/gating, keeping the current cast time, regen and boost drain. */
        public Builder stats(int requiredMastery, int enterEnergyCost, double drainPerSecond, int switchCooldownTicks) {
            return stats(new FormStats(requiredMastery, enterEnergyCost, drainPerSecond, switchCooldownTicks,
                    castTicks, regenMultiplier, boostDrain));
        }

        /**
         * Duplicates are harmless; the constructor's Set.copyOf collapses them.
         */
        public Builder allowIn(ResourceKey<Level> dimension) {
            allowedDimensions.add(dimension);
            return this;
        }

        public Builder condition(FormCondition condition) {
            this.condition = condition;
            return this;
        }

        /** Casting delay in ticks. */
        public Builder castTime(int ticks) {
            castTicks = ticks;
            return this;
        }

        /** Animation for this form's transform wind-up. */
        public Builder windupAnimation(ResourceLocation animation) {
            windupAnimation = animation;
            return this;
        }

        /** Energy-regen multiplier. */
        public Builder regen(double multiplier) {
            regenMultiplier = multiplier;
            return this;
        }

        /** Makes the form boostable with the given drain per second. */
        public Builder boost(double drainPerSecond) {
            boostable = true;
            boostDrain = drainPerSecond;
            return this;
        }

        /** Time limit in seconds. */
        public Builder timeLimit(int seconds) {
            timeLimitSeconds = seconds;
            return this;
        }

        public Builder freeAbilities() {
            freeAbilities = true;
            return this;
        }

        /** This form's ultimate (must also be bound with {@link #ability}); overrides the fruit-level one. */
        public Builder ultimate(Ability ability) {
            // Enforced in the constructor: if the ability is missing from the resolved list,
            // building throws IllegalStateException.
            ultimate = ability;
            return this;
        }

        /** Locks the pose. */
        public Builder forcePose(Pose pose) {
            forcedPose = pose;
            return this;
        }

        public Builder passThroughLeaves() {
            passThroughLeaves = true;
            return this;
        }

        public Builder fireImmune() {
            fireImmune = true;
            return this;
        }

        /** Enables the charged jump with the given maximum height and effect. */
        public Builder chargedJump(float maxHeight, ResourceLocation fx) {
            chargedJumpHeight = maxHeight;
            chargedJumpFx = fx;
            return this;
        }

        /** Third-person camera distance for this form (see {@link #cameraDistance()}). */
        public Builder cameraDistance(float blocks) {
            cameraDistance = blocks;
            return this;
        }
    }
}
