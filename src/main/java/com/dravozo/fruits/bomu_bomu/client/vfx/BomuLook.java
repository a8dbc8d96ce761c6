package com.dravozo.fruits.bomu_bomu.client.vfx;

import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.sprite.VfxSprites;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Bomu Bomu's shared look: colours, particle styles and body anchors used by the fruit's
 * cinematics, so the abilities read alike.
 *
 * <p>Colours are baked RGB values.
 */
public final class BomuLook {
    /** Hot flame orange. */
    public static final int HOT = 0xFFB060;
    /** The hottest of the range — whitish, for cores and sparks. */
    public static final int WHITE_HOT = 0xFFF2DA;
    /** Dark soot colour. */
    public static final int SOOT = 0x2E2824;
    public static final int BOOGER = 0xB8D040;
    public static final int BOOGER_LIGHT = 0xE4F27A;

    /**
     * A light ray: additive, emissive, stretched spark that cools as it fades.
     */
    public static final ParticleStyle LIGHT_RAY = ParticleStyle.of(VfxSprites.PACK_SPARK, 4)
            .life(4, 7).size(0.40f, 0.15f, 1f).fade(0f, 0.4f)
            .heat(1.4f, 1.05f).additive(1f).emissive(3.5f).soft(0f)
            .drag(0.12f).gravity(0f).stretch(1.5f).spin(0f).build();

    // Short-lived bright glints.
    public static final ParticleStyle GLINT = ParticleStyle.of(VfxSprites.PACK_EMBER, 4)
            .life(3, 6).size(0.22f, 0.10f, 1f).fade(0.1f, 0.5f)
            .heat(1.4f, 1.1f).additive(1f).emissive(4f).soft(0f)
            .drag(0f).spin(0f).build();

    /** A soft falling bead that collides with the ground. */
    public static final ParticleStyle DROP = ParticleStyle.colour(VfxSprites.GLOW)
            .life(10, 18).size(0.12f, 0.08f, 1f).fade(0f, 0.3f)
            .additive(0.15f).emissive(0.3f).soft(0f)
            .drag(0.02f).gravity(0.035f).collide(0.05f).spin(0f).build();

    /** Wind: thin streaks that thin fast — they carry the motion, colour just pales them. */
    public static final ParticleStyle WIND = ParticleStyle.colour(VfxSprites.SPARK)
            .life(10, 16).size(0.5f, 0.3f, 1f).fade(0.1f, 0.6f)
            .additive(0f).emissive(0f).soft(0f)
            .drag(0.14f).gravity(0f).stretch(1.3f).spin(0f).build();

    /** The splat: a growing blot that fades out. */
    public static final ParticleStyle SPLAT = ParticleStyle.colour(VfxSprites.PACK_SOOT)
            .life(8, 10).size(0.5f, 0.9f, 0.4f).fade(0f, 0.6f)
            .additive(0.2f).emissive(0.5f).soft(0f).spin(0f).build();

    /**
     * The fist position. In first person it is placed relative to the camera, on the screen
     * side of the chosen hand; otherwise beside the body, from the body yaw.
     */
    public static Vec3 fist(Player player, float partial, boolean mainArm, boolean firstPerson) {
        // mainArm true picks the player's main arm and false the other one, so a left-handed
        // player with mainArm false gets the right side.
        boolean right = (player.getMainArm() == HumanoidArm.RIGHT) == mainArm;
        // First-person the anchor lives in screen space, so effects follow the hand on screen.
        if (firstPerson) {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vector3f look = camera.getLookVector(), left = camera.getLeftVector(), up = camera.getUpVector();
            // The hand sits 0.62 ahead of the camera, 0.30 below it and 0.34 to one side, with the
            // sign set by the hand.
            float side = right ? 0.34f : -0.34f;
            Vec3 c = camera.getPosition();
            return c
                    .add(look.x * 0.62 + left.x * -side - up.x * 0.30, look.y * 0.62 + left.y * -side - up.y * 0.30,
                            look.z * 0.62 + left.z * -side - up.z * 0.30);
        }
        // Body yaw is interpolated by partial and converted to radians, so third-person anchors
        // turn smoothly between ticks.
        float yaw = Mth.lerp(partial, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        // Forward and right vectors from body yaw in the game's convention: at yaw 0, forward is
        // +Z and right is -X.
        double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw), rz = -Mth.sin(yaw);
        // The right hand is 0.38 to the right and the left hand 0.38 to the left.
        double s = right ? 0.38 : -0.38;
        Vec3 p = player.getPosition(partial);
        // The anchor is 0.22 in front of the body and 42 % of the way up its height.
        return new Vec3(p.x + rx * s + fx * 0.22, p.y + player.getBbHeight() * 0.42, p.z + rz * s + fz * 0.22);
    }

    /** A random point on or in the player's body. */
    public static Vec3 onBody(Player player, float partial, RandomSource random) {
        // x and z land within ±40 % of the box width around the centre; y lies between 0.15 above
        // the feet and 0.15 below the top.
        Vec3 p = player.getPosition(partial);
        double w = player.getBbWidth() * 0.4;
        return new Vec3(p.x + (random.nextDouble() * 2 - 1) * w, p.y + 0.15 + random.nextDouble()
                * (player.getBbHeight() - 0.3), p.z + (random.nextDouble() * 2 - 1) * w);
    }

    /**
     * Holds constants and helpers only; never instantiated.
     */
    private BomuLook() {}
}
