package com.dravozo.client.logia;

import com.dravozo.DravoZo;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.network.LogiaHitPayload;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The client-side identity of an element's Logia.
 *
 * <p>Colors, shed particles, transition rates, limb dissolve order, hole
 * timing, sounds and state icons, plus optional {@link Hooks} for
 * element-specific behaviour. Built with {@link #builder()}.</p>
 */
public final class LogiaTheme {
    /** Visual hooks, all defaulted — override only what you need. */
    public interface Hooks {
        /** The player's Logia state changed. */
        default void onState(Player player, LogiaState before, LogiaState after) {}

        /** A Logia hit arrived for the player. */
        default void onHit(Player player, LogiaHitPayload.Hit hit) {}

        /** Called each tick with the player's render state. */
        default void tick(Player player, LogiaRenderState state) {}

        /** Extra elemental rendering for the player's body. */
        default void renderElemental(AbstractClientPlayer player, LogiaRenderState state, float partialTick,
                                     PoseStack poseStack, MultiBufferSource buffers, int packedLight) {}

        /** A dash from {@code from} to {@code to}. */
        default void dashing(Player player, Vec3 from, Vec3 to) {}

        /** Adjust the theme presented for the player; returns the given theme by default. */
        default LogiaTheme look(Player player, LogiaTheme theme) {
            // Identity by default; LogiaThemes.current applies this.
            return theme;
        }
    }

    /**
     * All builder defaults; also the theme for elements without a registered one.
     */
    public static final LogiaTheme DEFAULT = builder().build();

    private final int color, edgeColor;
    private final Function<RandomSource, ParticleOptions> shed, burst;
    private final @Nullable Function<RandomSource, ParticleOptions> clumps;
    private final Hooks hooks;
    private final @Nullable String iconFolder;
    private final float elementalDensity, trail, partialLevel, dissolveRate, reformRate;
    private final int[] dissolveOrder;
    private final int holeTicks;
    private final Supplier<SoundEvent> dissolveSound, reformSound, passSound, suppressSound, dashSound;
    private final SoundDesign.Layer[] passLayers;

    private LogiaTheme(Builder b) {
        this.color = b.color;
        this.edgeColor = b.edgeColor;
        // Built even when shed is given; it ends the fallback chain burst → shed → dust.
        Function<RandomSource, ParticleOptions> fallback = dust(b.color);
        this.shed = b.shed != null ? b.shed : fallback;
        // Falls back to the resolved shed, so with neither set, burst is the same dust as shed.
        this.burst = b.burst != null ? b.burst : shed;
        this.clumps = b.clumps;
        this.elementalDensity = b.elementalDensity;
        this.trail = b.trail;
        this.partialLevel = b.partialLevel;
        this.dissolveRate = b.dissolveRate;
        this.reformRate = b.reformRate;
        // Copied so later changes to the builder's array do not reach this theme.
        this.dissolveOrder = b.dissolveOrder.clone();
        this.holeTicks = b.holeTicks;
        this.dissolveSound = b.dissolveSound;
        this.reformSound = b.reformSound;
        this.passSound = b.passSound;
        this.suppressSound = b.suppressSound;
        this.dashSound = b.dashSound;
        // Kept as given: the same array passLayers received.
        this.passLayers = b.passLayers;
        this.hooks = b.hooks;
        this.iconFolder = b.iconFolder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Plain dust in the given color — the default for the sheds. */
    public static Function<RandomSource, ParticleOptions> dust(int rgb) {
        // Unpacks 0xRRGGBB into 0..1 channels: 0x9A9A9A gives about 0.604 for each.
        Vector3f c = new Vector3f((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        // Both options are created once and shared by every call.
        DustParticleOptions small = new DustParticleOptions(c, 0.7f), big = new DustParticleOptions(c, 1.1f);
        // One in three picks the larger 1.1 scale.
        return r -> r.nextInt(3) == 0 ? big : small;
    }

    public int color() {
        return color;
    }

    public int edgeColor() {
        return edgeColor;
    }

    public ParticleOptions shed(RandomSource random) {
        return shed.apply(random);
    }

    public ParticleOptions burst(RandomSource random) {
        return burst.apply(random);
    }

    /** Detachment clumps — falls back to {@link #burst} for elements without their own. */
    public ParticleOptions clumps(RandomSource random) {
        // Resolved per call: clumps, else burst, which itself already fell back to shed or dust.
        return (clumps != null ? clumps : burst).apply(random);
    }

    /** Ambient emission rates. */
    public float elementalDensity() {
        return elementalDensity;
    }

    public float trail() {
        return trail;
    }

    /** The partial state's dissolve depth, 0 (untouched) to 1 (phase). */
    public float partialLevel() {
        return partialLevel;
    }

    /** Per-tick level rates while dissolving and reforming. */
    public float dissolveRate() {
        return dissolveRate;
    }

    public float reformRate() {
        return reformRate;
    }

    /** Limb dissolve order as limb bits, first to dissolve first. */
    public int[] dissolveOrder() {
        // The internal array is returned; callers must not modify it.
        return dissolveOrder;
    }

    /** Ticks a hole stays open. */
    public int holeTicks() {
        return holeTicks;
    }

    public Supplier<SoundEvent> dissolveSound() {
        return dissolveSound;
    }

    public Supplier<SoundEvent> reformSound() {
        return reformSound;
    }

    public Supplier<SoundEvent> passSound() {
        return passSound;
    }

    public Supplier<SoundEvent> suppressSound() {
        return suppressSound;
    }

    public Supplier<SoundEvent> dashSound() {
        return dashSound;
    }

    /** Extra sound layers on pass-through. */
    public SoundDesign.Layer[] passLayers() {
        return passLayers;
    }

    public Hooks hooks() {
        return hooks;
    }

    /**
     * Sprite id for a state icon: {@code logia/<folder>/<state>} with the
     * theme's icon folder, {@code logia/<state>} without one.
     */
    public ResourceLocation stateIcon(String state) {
        // Folder f and state s give logia/f/s; without a folder, logia/s.
        return DravoZo.id(iconFolder == null ? "logia/" + state : "logia/" + iconFolder + "/" + state);
    }

    /** Theme builder; every field has a default. */
    public static final class Builder {
        private int color = 0x9A9A9A;
        private int edgeColor = 0x6E6E6E;
        /**
         * Null until set; the theme then falls back to dust in the theme color.
         */
        private Function<RandomSource, ParticleOptions> shed;
        private Function<RandomSource, ParticleOptions> burst;
        private @Nullable Function<RandomSource, ParticleOptions> clumps;
        private float elementalDensity = 3f, trail = 2f;
        /**
         * Rates are level change per tick: 0.25 dissolves fully in 4 ticks and 0.2 reforms in 5.
         */
        private float partialLevel = 0.85f, dissolveRate = 0.25f, reformRate = 0.2f;
        /**
         * Bits 8, 4, 32, 16, 2, 1 are indices 3, 2, 5, 4, 1, 0: left arm, right arm, left leg,
         * right leg, body, head.
         */
        private int[] dissolveOrder = {8, 4, 32, 16, 2, 1};
        private int holeTicks = 30;
        private Supplier<SoundEvent> dissolveSound = DFSounds.LOGIA_DISSOLVE;
        private Supplier<SoundEvent> reformSound = DFSounds.LOGIA_REFORM;
        private Supplier<SoundEvent> passSound = DFSounds.LOGIA_PASS;
        private Supplier<SoundEvent> suppressSound = DFSounds.LOGIA_SUPPRESS;
        private Supplier<SoundEvent> dashSound = DFSounds.LOGIA_DASH;
        private SoundDesign.Layer[] passLayers = new SoundDesign.Layer[0];
        /**
         * Every hook method is a no-op by default.
         */
        private Hooks hooks = new Hooks() {};
        private @Nullable String iconFolder;

        public Builder colors(int color, int edgeColor) {
            this.color = color;
            this.edgeColor = edgeColor;
            return this;
        }

        /** The particles the body sheds; defaults to dust in the theme color. */
        public Builder shed(Function<RandomSource, ParticleOptions> particles) {
            this.shed = particles;
            return this;
        }

        /** Detachment clumps; default to the burst particles. */
        public Builder clumps(Function<RandomSource, ParticleOptions> particles) {
            this.clumps = particles;
            return this;
        }

        /** Burst particles; default to the shed particles. */
        public Builder burst(Function<RandomSource, ParticleOptions> particles) {
            this.burst = particles;
            return this;
        }

        /** Ambient emission rates. */
        public Builder shedding(float elemental, float trail) {
            this.elementalDensity = elemental;
            this.trail = trail;
            return this;
        }

        /** The partial state's dissolve depth: 0 = untouched, 1 = fully in phase. */
        public Builder partialLevel(float level) {
            this.partialLevel = level;
            return this;
        }

        /** Per-tick level rates while dissolving and reforming. */
        public Builder rates(float dissolvePerTick, float reformPerTick) {
            this.dissolveRate = dissolvePerTick;
            this.reformRate = reformPerTick;
            return this;
        }

        /** Limb dissolve order as limb bits, first to dissolve first; exactly six entries. */
        public Builder dissolveOrder(int... limbs) {
            // Only the count is checked; duplicate or non-single-bit entries are not rejected.
            if (limbs.length != 6) {
                throw new IllegalArgumentException("dissolve order needs all 6 limbs");
            }
            // Copied so the caller can reuse its array.
            this.dissolveOrder = limbs.clone();
            return this;
        }

        /** Ticks a hole stays open. */
        public Builder holeTicks(int ticks) {
            this.holeTicks = ticks;
            return this;
        }

        /**
         * The suppliers are stored unresolved; whoever reads the theme gets the sound from them.
         */
        public Builder sounds(Supplier<SoundEvent> dissolve, Supplier<SoundEvent> reform, Supplier<SoundEvent> pass, Supplier<SoundEvent> suppress, Supplier<SoundEvent> dash) {
            this.dissolveSound = dissolve;
            this.reformSound = reform;
            this.passSound = pass;
            this.suppressSound = suppress;
            this.dashSound = dash;
            return this;
        }

        /** Extra sound layers on pass-through. */
        public Builder passLayers(SoundDesign.Layer... layers) {
            // Stored without copying.
            this.passLayers = layers;
            return this;
        }

        public Builder hooks(Hooks hooks) {
            this.hooks = hooks;
            return this;
        }

        /** The theme's own state icon folder, under {@code logia/}. */
        public Builder stateIcons(String folder) {
            // Null, the default, keeps icons directly under logia/.
            this.iconFolder = folder;
            return this;
        }

        /**
         * Later setter calls on this builder do not change a theme already built, except through
         * the shared passLayers array.
         */
        public LogiaTheme build() {
            return new LogiaTheme(this);
        }
    }
}
