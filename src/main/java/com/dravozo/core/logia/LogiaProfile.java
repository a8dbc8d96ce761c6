/*
 * Holds everything one element declares about itself, built through the fluent Builder: hit rules
 * per damage category, an ordered list of counters, an environment, and whether the elemental body
 * is allowed along with its drain. build() hands the builder to the private constructor, which
 * copies the rule map and counter list, so builder calls made afterwards leave a built profile
 * unchanged. Counter lookups by id scan that list in order.
 */
package com.dravozo.core.logia;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Everything an element says about itself: per-category hit rules, its counters, its
 * environment, and whether the user can turn into an elemental body.
 */
public final class LogiaProfile {

    /**
     * Element id, also used as the prefix of the error message when there are too many counters.
     */
    private final ResourceLocation element;
    private final Map<DamageCategory, HitRule> rules;
    private final List<LogiaCounter> counters;
    private final LogiaEnvironment environment;
    private final boolean elementalBody;
    private final float elementalDrain;

    private LogiaProfile(Builder b) {
        this.element = b.element;
        // The EnumMap copy detaches the profile from the builder's map; categories with no rule
        // stay absent, and override() returns null for them.
        this.rules = new EnumMap<>(b.rules);
        // List.copyOf gives an unmodifiable snapshot in insertion order, so counter indices stay
        // fixed for the life of the profile.
        this.counters = List.copyOf(b.counters);
        this.environment = b.environment;
        this.elementalBody = b.elementalBody;
        this.elementalDrain = b.elementalDrain;
        // Checked after copying, so a builder with 17 counters throws at build() rather than at
        // the seventeenth counter() call.
        if (counters.size() > 16) {
            throw new IllegalStateException(element + ": at most 16 Logia counters");
        }
    }

    public static Builder builder(ResourceLocation element) {
        return new Builder(element);
    }

    public ResourceLocation element() {
        return element;
    }

    /**
     * The rule for a category, or null if none is set.
     */
    @Nullable
    public HitRule override(DamageCategory category) {
        // Never returns a rule for ALWAYS, because Builder.rule rejects that category.
        return rules.get(category);
    }

    public List<LogiaCounter> counters() {
        return counters;
    }

    @Nullable
    public LogiaCounter counter(String id) {
        // If two counters share an id, this returns the first one, the same entry counterIndex
        // reports.
        for (LogiaCounter counter : counters) {
            if (counter.id().equals(id)) {
                return counter;
            }
        }
        return null;
    }

    /** Index of the counter with this id; -1 if the element does not have it. */
    public int counterIndex(String id) {
        // Scans in list order, so with counters "a", "b" a lookup of "b" returns 1 and an unknown
        // id returns -1.
        for (int i = 0; i < counters.size(); i++) {
            if (counters.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public LogiaEnvironment environment() {
        return environment;
    }

    public boolean allowsElementalBody() {
        return elementalBody;
    }

    public float elementalDrain() {
        return elementalDrain;
    }

    public static final class Builder {
        private final ResourceLocation element;
        private final Map<DamageCategory, HitRule> rules = new EnumMap<>(DamageCategory.class);
        private final List<LogiaCounter> counters = new ArrayList<>();
        /**
         * Defaults used when the builder is not told otherwise: no environment, elemental body
         * allowed, draining 4 per second.
         */
        private LogiaEnvironment environment = LogiaEnvironment.NONE;
        private boolean elementalBody = true;
        private float elementalDrain = 4f;

        private Builder(ResourceLocation element) {
            this.element = element;
        }

        public Builder rule(DamageCategory category, HitRule rule) {
            // ALWAYS damage may not carry a rule, so the profile can never hold an override for
            // it.
            if (category == DamageCategory.ALWAYS) {
                throw new IllegalArgumentException("ALWAYS damage cannot be negated");
            }
            // A second rule for the same category replaces the first.
            rules.put(category, rule);
            return this;
        }

        public Builder counter(LogiaCounter counter) {
            counters.add(counter);
            return this;
        }

        public Builder counter(LogiaCounter.Builder counter) {
            return counter(counter.build());
        }

        public Builder environment(LogiaEnvironment environment) {
            this.environment = environment;
            return this;
        }

        /** Whether the elemental body is allowed, and what it drains per second. */
        public Builder elementalBody(boolean allowed, float drainPerSecond) {
            // Both values are set together; a disallowed body still keeps the drain value passed
            // here.
            this.elementalBody = allowed;
            this.elementalDrain = drainPerSecond;
            return this;
        }

        public LogiaProfile build() {
            return new LogiaProfile(this);
        }
    }
}
