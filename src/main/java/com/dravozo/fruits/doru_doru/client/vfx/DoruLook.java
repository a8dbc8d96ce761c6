package com.dravozo.fruits.doru_doru.client.vfx;

import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.doru_doru.wax.WaxPalette;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared colours, particle styles and hand positions for the wax effects.
 */
public final class DoruLook {

    private DoruLook() {}

    /**
     * Base wax colour, used to tint every flake.
     */
    public static final int WAX = 0xFFFDF8;
    /** Flame glow tint. */
    public static final int WARM = 0xFFD9A8;
    /**
     * Tint for steam puffs; the pour also lowers their alpha.
     */
    public static final int STEAM = 0xF2F0EC;

    public static final ParticleStyle BEAD = ParticleStyle.colour(VfxSprites.WAX_BEAD)
            .life(16, 26)
            .size(0.13f, 0.10f, 1f)
            .fade(0f, 0.2f)
            .additive(0f).emissive(0f).soft(0f).drag(0.02f).gravity(0.035f).collide(0.05f).spin(0).build();

    public static final ParticleStyle SPLASH = ParticleStyle.colour(VfxSprites.WAX_SPLASH)
            .life(14, 18).size(0.55f, 0.8f, 0.6f).fade(0f, 0.25f).additive(0f)
            .emissive(0f).soft(0.1f)
            .drag(0.2f).gravity(0f).spin(0).build();

    /** Flat wax puddle lying on surfaces. */
    public static final ParticleStyle PUDDLE = ParticleStyle.colour(VfxSprites.WAX_PUDDLE)
            .life(160, 240).size(0.60f, 1.10f, 0.25f).fade(0.02f, 0.3f).additive(0f).emissive(0f).soft(0f).flat()
            .spin(0).build();

    /** Specular pop — brief and bright. */
    public static final ParticleStyle GLINT = ParticleStyle.colour(VfxSprites.WAX_GLOSS)
            .life(6, 10).size(0.35f, 0.15f, 1f).fade(0.15f, 0.6f)
            .additive(1f).emissive(1.4f).soft(0).drag(0).gravity(0).spin(0).build();

    /** Glow at the front of the pour. */
    public static final ParticleStyle FRONT_GLOW = ParticleStyle.colour(VfxSprites.GLOW)
            .life(4, 7).size(0.5f, 0.2f, 1f).fade(0.1f, 0.6f)
            .additive(1f).emissive(0.8f).soft(0.2f).drag(0).gravity(0).spin(0).build();

    public static final ParticleStyle STEAM_PUFF = ParticleStyle.colour(VfxSprites.SMOKE_PUFF)
            .life(22, 34).size(0.35f, 1.1f, 0.6f).fade(0.1f, 0.7f)
            .additive(0f).emissive(0f).soft(0.4f).drag(0.06f).gravity(-0.012f)
            .spin(0.02f).build();

    public static final ParticleStyle CRACK = ParticleStyle.colour(VfxSprites.WAX_CRACK)
            .life(8, 12).size(0.8f, 1.3f, 0.5f).fade(0f, 0.5f).additive(0f).emissive(0f)
            .soft(0f).spin(0f).build();

    /** Looping candle flame. */
    public static final ParticleStyle FLAME = ParticleStyle.of(VfxSprites.CANDLE_FLAME, 0)
            .life(3, 4).size(0.7f, 0.7f, 1f).fade(0f, 0.3f).heat(1f, 0.95f)
            .additive(1f).emissive(1.1f).soft(0f).drag(0f).gravity(0f).loop(12f).spin(0f).build();
    public static final ParticleStyle EMBER = VfxPresets.EMBER;
    /**
     * Entry i uses sprite i, so this array always matches the length of the sprite list.
     */
    public static final ParticleStyle[] FLAKES = new ParticleStyle[VfxSprites.WAX_FLAKES.length];

    static {
        // One flake style per sprite variant: small, slowly drifting and spinning.
        for (int i = 0; i < FLAKES.length; i++) {
            FLAKES[i] = ParticleStyle.colour(VfxSprites.WAX_FLAKES[i])
                    .life(60, 90).size(0.14f, 0.12f, 1f).fade(0.1f, 0.2f).additive(0f).emissive(0f).soft(0f)
                    .drag(0.08f).gravity(0.006f).collide(0f)
                    .spin(0.12f).build();
        }
    }

    public static int tint(int color) {
        return WaxPalette.tint(color, true);
    }

    /**
     * World position of a hand for pours. In first person it is placed relative to
     * the camera so the stream starts on screen; otherwise it is derived from the
     * body yaw and scaled with the player's height.
     */
    public static Vec3 hand(Player player, float partial, boolean right, boolean firstPerson) {
        if (firstPerson) {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vector3f look = camera.getLookVector();
            Vector3f left = camera.getLeftVector();
            Vector3f up = camera.getUpVector();
            // The left vector points to the player's left, so the right hand takes a negative side
            // offset.
            float side = right ? -0.3F : 0.3F;
            Vec3 c = camera.getPosition();
            // The hand sits 0.65 ahead of the camera, 0.3 to the side and 0.22 below the view
            // centre, so the stream starts inside the first-person view.
            return c.add(look.x * 0.65 + left.x * side - up.x * 0.22,
                    look.y * 0.65 + left.y * side - up.y * 0.22,
                    look.z * 0.65 + left.z * side - up.z * 0.22);
        }
        // Body yaw is blended between the previous and current tick by the partial tick, then
        // converted to radians.
        float yaw = Mth.lerp(partial, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        // Forward is (-sin, cos), and yaw 0 faces +Z; right is (-cos, -sin), which gives -X at yaw
        // 0.
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -Mth.cos(yaw);
        double rz = -Mth.sin(yaw);
        // Hands held in front of the body, slightly to each side.
        double s = right ? 0.30 : -0.30;
        Vec3 p = player.getPosition(partial);
        // The offsets are tuned for a 1.8-block-tall player, so they scale with the hitbox. For
        // example, a 0.9-tall entity gets scale 0.5: its hands sit 0.65 up, 0.3 forward and 0.15
        // to each side.
        double scale = player.getBbHeight() / 1.8;
        return new Vec3(p.x + rx * s * scale + fx * 0.6 * scale,
                p.y + 1.3 * scale,
                p.z + rz * s * scale + fz * 0.6 * scale);
    }
}
