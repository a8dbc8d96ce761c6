/*
 * Declares the client-side NeoForge config spec as a static holder. A static initializer builds
 * one ModConfigSpec in five sections (effects, hud, logia, vfx, shoulderCamera), assigns each
 * public value handle along the way, and builds SPEC last. Other code reads settings through the
 * handles' get() calls. The nested enums supply the allowed choices for the enum entries, and
 * VfxQuality also carries the particle multiplier for each band.
 */
package com.dravozo.core.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.EnumValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;

/**
 * Client-side config: visual effects, camera, sound and the HUD.
 */
public final class CoreClientConfig {

    /**
     * Assigned only after every entry is defined. The handles cannot be read until this spec has
     * been registered and loaded.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Shared by particle density and crack detail. The chosen band's particleScale is the factor
     * it applies.
     */
    public static final EnumValue<VfxQuality> VFX_QUALITY;
    public static final ModConfigSpec.DoubleValue CAMERA_SHAKE;
    public static final BooleanValue CAMERA_ROLL;
    public static final BooleanValue FOV_PUNCH;
    public static final BooleanValue SCREEN_FLASH;
    public static final BooleanValue LAYERED_SOUNDS;
    public static final BooleanValue FIRST_PERSON_ANIMATIONS;

    public static final ModConfigSpec.DoubleValue STRUCTURE_SHAKE;
    public static final ModConfigSpec.IntValue STRUCTURE_DECALS;
    public static final BooleanValue STRUCTURE_EDGE_DUST;

    public static final BooleanValue SHOW_ABILITY_BAR;
    public static final BooleanValue HIDE_HUD;
    /** The fruit is switched off: techniques, transformations and the Logia keys do nothing. */
    public static final BooleanValue FRUIT_LOCKED;
    public static final EnumValue<HudAnchor> HUD_ANCHOR;
    public static final IntValue HUD_OFFSET_X;
    public static final IntValue HUD_OFFSET_Y;
    public static final BooleanValue SHOW_ENERGY_TEXT;

    /**
     * Defaults to TOGGLE. The KeyMode enum limits the file value to TOGGLE or HOLD.
     */
    public static final EnumValue<KeyMode> LOGIA_ELEMENTAL_KEY;
    /**
     * Reuses VfxQuality for its three levels, so bodyQuality accepts LOW, MEDIUM and HIGH like
     * vfxQuality. The two are set independently.
     */
    public static final EnumValue<VfxQuality> LOGIA_BODY_QUALITY;
    public static final BooleanValue LOGIA_SHEDDING;

    public static final EnumValue<CinematicQuality> CINEMATIC_QUALITY;
    public static final BooleanValue REDUCE_FLASHING;
    public static final ModConfigSpec.DoubleValue BLOOM_STRENGTH;
    public static final IntValue MAX_PARTICLES;
    public static final IntValue MAX_RIBBON_POINTS;
    public static final IntValue MAX_MESHES;
    public static final BooleanValue ADAPTIVE_LOAD;

    public static final BooleanValue SHOULDER_ENABLED;
    public static final ModConfigSpec.DoubleValue SHOULDER_DISTANCE;
    public static final ModConfigSpec.DoubleValue SHOULDER_HORIZONTAL;
    public static final ModConfigSpec.DoubleValue SHOULDER_VERTICAL;
    /**
     * Defaults to RIGHT. The positive direction of horizontalOffset follows the chosen side, so a
     * negative offset moves the camera towards the other shoulder.
     */
    public static final EnumValue<ShoulderSide> SHOULDER_SIDE;
    public static final IntValue SHOULDER_SMOOTHING;
    public static final BooleanValue SHOULDER_COLLISION;
    public static final BooleanValue SHOULDER_SCALE;
    public static final ModConfigSpec.DoubleValue SHOULDER_FOV;
    public static final BooleanValue SHOULDER_AIM;
    public static final ModConfigSpec.DoubleValue SHOULDER_HIDE_BELOW;
    /**
     * Raw per-form framing strings with the form name first. The default list holds a single
     * hybrid entry.
     */
    public static final ConfigValue<List<? extends String>> SHOULDER_FORMS;

    /** Particle-count scaling bands: LOW < MEDIUM < HIGH. Also multiplied by the vanilla slider. */
    public enum VfxQuality {
        /**
         * Worked example: a burst that the HIGH band would spawn as 100 particles scales to 35 at
         * LOW, and the vanilla Particles setting scales it further.
         */
        LOW(0.35F),
        MEDIUM(0.7F),
        HIGH(1.0F);

        /**
         * A multiplier in 0..1 applied to particle counts. HIGH leaves counts unchanged.
         */
        public final float particleScale;

        VfxQuality(float particleScale) {
            this.particleScale = particleScale;
        }
    }

    /**
     * Cinematic quality: what the client draws on top of the plain particle effects.
     * ULTRA is the full layer, LOW the simple vanilla-only effects. See docs/VFX_AAA.md.
     */
    public enum CinematicQuality {
        /**
         * Declared from fullest to plainest, so ordinal 0 is ULTRA and ordinal 3 is LOW. This is
         * the reverse of VfxQuality's ascending order.
         */
        ULTRA,
        HIGH,
        MEDIUM,
        LOW
    }

    /** Where the ability bar is drawn. */
    public enum HudAnchor {
        AUTO,
        RIGHT_OF_HOTBAR,
        LEFT_OF_HOTBAR,
        RIGHT_EDGE,
        LEFT_EDGE
    }

    /** How the elemental body key of a Logia works. */
    public enum KeyMode {
        TOGGLE,
        HOLD
    }

    /** Which shoulder the camera sits over. */
    public enum ShoulderSide {
        RIGHT,
        LEFT
    }

    static {
        // One builder collects all sections. Each push below opens a section whose keys are stored
        // under its name, for example effects.vfxQuality, and the matching pop returns to the root
        // so the next push is not nested.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Visual effects, camera and sound.").push("effects");
        VFX_QUALITY = builder.comment("Particle density and crack detail. Also scaled by the vanilla Particles setting.")
                .defineEnum("vfxQuality", VfxQuality.HIGH);
        // A multiplier in 0..2 with 1 as neutral: 2 doubles the shake and 0 turns it off.
        CAMERA_SHAKE = builder.comment("Camera shake intensity multiplier (0 disables).")
                .defineInRange("cameraShake", 1.0D, 0.0D, 2.0D);
        CAMERA_ROLL = builder.comment("Camera roll during huge area tremors (e.g. Shima Yurashi).")
                .define("cameraRoll", true);
        FOV_PUNCH = builder.comment("Short FOV kick on big impacts.")
                .define("fovPunch", true);
        SCREEN_FLASH = builder.comment("Subtle white flash at the screen edges on big impacts.")
                .define("screenFlash", true);
        LAYERED_SOUNDS = builder.comment("Stack pitched vanilla sound layers on top of each signature sound. Disable after installing custom .ogg sounds.")
                .define("layeredSounds", true);
        FIRST_PERSON_ANIMATIONS = builder.comment("Animate the first-person arms during abilities.")
                .define("firstPersonAnimations", true);
        // Uses the same 0..2 scheme as cameraShake but is an independent value, so lowering one
        // leaves the other unchanged.
        STRUCTURE_SHAKE = builder.comment("Physics structures (Sable): camera shake when the structure you stand on is struck (0 disables).")
                .defineInRange("structureShake", 1.0D, 0.0D, 2.0D);
        STRUCTURE_DECALS = builder.comment("Physics structures (Sable): most marks (cracks, scorches, lightning scars) kept on one structure.")
                .defineInRange("structureDecals", 24, 0, 256);
        STRUCTURE_EDGE_DUST = builder.comment("Physics structures (Sable): dust drifting past the screen edges when your structure takes a heavy hit.")
                .define("structureEdgeDust", true);
        builder.pop();

        builder.comment("Heads-up display.").push("hud");
        SHOW_ABILITY_BAR = builder.comment("Show the ability bar (toggle in game with V).")
                .define("showAbilityBar", true);
        HIDE_HUD = builder.comment("Hide the whole Devil Fruits interface: ability bar, energy, form, Haki, Logia and charge indicators (toggle in game with F7).")
                .define("hideHud", false);
        FRUIT_LOCKED = builder.comment("The fruit is switched off: techniques, transformations and the Logia keys do nothing, so nothing is cast by accident (toggle in game with O).")
                .define("fruitLocked", false);
        HUD_ANCHOR = builder.comment("Ability bar position. AUTO uses the space right of the hotbar and falls back to the right screen edge.")
                .defineEnum("hudAnchor", HudAnchor.AUTO);
        // Moves the anchored bar by up to 1000 GUI pixels either way. Offsets of 0,0 leave it at
        // the anchor position.
        HUD_OFFSET_X = builder.comment("Horizontal offset of the ability bar in GUI pixels.")
                .defineInRange("hudOffsetX", 0, -1000, 1000);
        HUD_OFFSET_Y = builder.comment("Vertical offset of the ability bar in GUI pixels.")
                .defineInRange("hudOffsetY", 0, -1000, 1000);
        SHOW_ENERGY_TEXT = builder.comment("Show the energy value next to the energy bar.")
                .define("showEnergyText", true);
        builder.pop();

        builder.comment("Logia bodies (every Logia fruit).").push("logia");
        LOGIA_ELEMENTAL_KEY = builder.comment("Elemental body key: TOGGLE (press to switch) or HOLD (element while held).")
                .defineEnum("elementalKeyMode", KeyMode.TOGGLE);
        LOGIA_BODY_QUALITY = builder.comment("Dissolving bodies: LOW (whole limbs, no hit holes), MEDIUM (4-step dither, holes) or HIGH (8-step dither, holes, element-coloured edges).")
                .defineEnum("bodyQuality", VfxQuality.HIGH);
        LOGIA_SHEDDING = builder.comment("Dissolved Logia bodies shed their element (crumbling limbs, the swirl and trail of an elemental body). A solid body never sheds.")
                .define("shedding", true);
        builder.pop();

        builder.comment("Cinematic layer of showcase techniques (bloom, distortion, hi-fi sprites, camera direction). See docs/VFX_AAA.md.")
                .push("vfx");
        CINEMATIC_QUALITY = builder.comment("ULTRA: everything. HIGH: no screen distortion, lighter bloom. MEDIUM: additive sprites only, no post-processing. LOW: the simple vanilla-particle effects, no shaders. A shader pack (Iris) forces LOW.")
                .defineEnum("quality", CinematicQuality.ULTRA);
        REDUCE_FLASHING = builder.comment("Photosensitivity: halves flashes, chromatic aberration and zoom blur and drops per-hit flashes. Flashes are always capped and never repeat faster than 3 times a second.")
                .define("reduceFlashing", false);
        BLOOM_STRENGTH = builder.comment("Glow intensity of fire and lightning (0 disables bloom).")
                .defineInRange("bloomStrength", 1.0D, 0.0D, 2.0D);
        // The lower bound of 256 keeps the cap from being set to zero. The default is 3000 and the
        // maximum 16384.
        MAX_PARTICLES = builder.comment("Most hi-fi particles alive at once.")
                .defineInRange("maxParticles", 3000, 256, 16384);
        MAX_RIBBON_POINTS = builder.comment("Most ribbon trail points alive at once.")
                .defineInRange("maxRibbonPoints", 1024, 64, 8192);
        // A per-frame cap, unlike the two caps above, which count items alive at once. The allowed
        // range is 8..512.
        MAX_MESHES = builder.comment("Most shader meshes (rings, cones, spirals) drawn per frame.")
                .defineInRange("maxMeshes", 64, 8, 512);
        // The 40 ms and 28 ms limits in the text equal 25 and about 36 frames per second. Because
        // of the gap between them, the reduced mode is entered and left at different frame times.
        ADAPTIVE_LOAD = builder.comment("While effects pile up and frames take longer than 40 ms, render the glow buffer at a quarter of the resolution, shorten the bloom chain and spawn fewer particles; back to full once frames are under 28 ms.")
                .define("adaptiveLoad", true);
        builder.pop();

        builder.comment("Over-the-shoulder camera: the 4th F5 state (first person > back > front > shoulder). The camera looks exactly where the player looks, so the crosshair stays in the screen centre.")
                .push("shoulderCamera");
        SHOULDER_ENABLED = builder.comment("Add the shoulder state to F5. Off: F5 cycles the three vanilla states.")
                .define("enabled", true);
        // The default framing is 3.2 blocks behind, 0.65 sideways and 0.15 up. formOverrides
        // replaces all three at once for a matching form.
        SHOULDER_DISTANCE = builder.comment("Distance behind the eyes in blocks.")
                .defineInRange("distance", 3.2D, 1.0D, 8.0D);
        SHOULDER_HORIZONTAL = builder.comment("Sideways offset in blocks (positive = towards the chosen shoulder).")
                .defineInRange("horizontalOffset", 0.65D, -2.0D, 2.0D);
        SHOULDER_VERTICAL = builder.comment("Height above the eyes in blocks.")
                .defineInRange("verticalOffset", 0.15D, -2.0D, 2.0D);
        SHOULDER_SIDE = builder.comment("Shoulder side (swap in game with the \"Swap shoulder side\" key).")
                .defineEnum("side", ShoulderSide.RIGHT);
        // At the default of 4 ticks a blend lasts 0.2 seconds, and 20 ticks is one second.
        SHOULDER_SMOOTHING = builder.comment("Ticks a change of state, side, pose or form takes to blend (0 = instant).")
                .defineInRange("smoothingTicks", 4, 0, 20);
        SHOULDER_COLLISION = builder.comment("Pull the camera in front of blocks instead of into them.")
                .define("collision", true);
        SHOULDER_SCALE = builder.comment("Scale the offsets with the player's size (big forms keep their framing).")
                .define("scaleWithEntity", true);
        SHOULDER_FOV = builder.comment("Field of view multiplier in the shoulder state.")
                .defineInRange("fovMultiplier", 1.0D, 0.5D, 1.5D);
        SHOULDER_AIM = builder.comment("Techniques aim at what the crosshair points at (the client sends that point; the server checks it). Vanilla attacks stay vanilla.")
                .define("aimFromCrosshair", true);
        // Scaled by entity size: with the default 0.6 and a size of 2, the model hides below 1.2
        // blocks.
        SHOULDER_HIDE_BELOW = builder.comment("Hide your own model while the camera is pulled closer than this to the eyes (x size).")
                .defineInRange("hideModelBelowDistance", 0.6D, 0.0D, 3.0D);
        // The validator accepts a string only when '=' comes after at least one character.
        // hybrid=2.6,0.75,0.1 passes with the separator at index 6, while =2.6,0.75,0.1 (index 0)
        // and hybrid (no '=', so -1) fail. The supplier gives the text for a newly added element,
        // and an empty list is accepted.
        SHOULDER_FORMS = builder.comment("Per-form framing replacing distance, horizontalOffset, verticalOffset: \"<form>=<distance>,<horizontal>,<vertical>\" (form name such as hybrid, or its full id). Forms with their own camera (the Azure Dragon) never use the shoulder state.")
                .defineListAllowEmpty("formOverrides", List.of("hybrid=2.6,0.75,0.1"), () -> "hybrid=2.6,0.75,0.1",
                        value -> value instanceof String entry && entry.indexOf('=') > 0);
        builder.pop();

        // Built last, so every handle above is already attached to the spec and every static final
        // handle is assigned before SPEC becomes visible.
        SPEC = builder.build();
    }

    /**
     * The private constructor keeps the class from being instantiated from outside, since it only
     * holds static config state.
     */
    private CoreClientConfig() {}
}
