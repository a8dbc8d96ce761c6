package com.dravozo.fruits.uo_uo_seiryu;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

/**
 * Adaptive size of the Hybrid form.
 *
 * <p>While in Hybrid form with the {@code hybridAdaptiveSize} flag on, the player's scale shrinks
 * whenever the full-size standing box would collide, and grows back once there is room. The
 * change is applied as a transient modifier with this fruit's own id, so other scale modifiers are
 * left alone; the fit check always measures the standing pose.
 */
public final class HybridSize {
    public static final ResourceLocation MODIFIER = UoUoSeiryu.id("adaptive_size");

    public static void tick(ServerPlayer player) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        AttributeModifier current = scale.getModifier(MODIFIER);
        boolean active = UoUoSeiryu.isIn(player, "hybrid")
                && UoUoSeiryu.fruit().config().flag("hybridAdaptiveSize")
                && !player.isSpectator();
        if (!active) {
            if (current != null) {
                scale.removeModifier(MODIFIER);
            }
            return;
        }
        // Adjust every other tick.
        if (player.tickCount % 2 != 0) {
            return;
        }
        // The modifier stores the shrink as a negative amount, so its negation is the current
        // shrink.
        double shrink = current == null ? 0.0 : -current.amount();
        // factor is the scale this modifier would leave without its own shrink.
        double factor = scale.getValue() + shrink;
        // The shrink never takes the scale below 1.0: a factor of 2.5 allows at most 1.5.
        double maxShrink = Math.max(0.0, factor - 1.0);

        double target = 0.0;
        if (!fits(player, factor)) {
            target = maxShrink;
            // The smallest multiple of 0.1 that fits is chosen. If none fits, the largest allowed
            // shrink is used.
            for (double s = 0.1; s < maxShrink; s += 0.1) {
                if (fits(player, factor - s)) {
                    target = s;
                    break;
                }
            }
        }
        if (Math.abs(target - shrink) < 1.0E-4) {
            return;
        }
        // Each update moves the shrink at most 0.1 toward a larger target or 0.04 toward a smaller
        // one. At one update every two ticks, a shrink of 0.5 relaxes to 0.46.
        double next = target > shrink ? Math.min(target, shrink + 0.1)
                : Math.max(target, shrink - 0.04);
        if (next < 1.0E-4) {
            scale.removeModifier(MODIFIER);
        } else {
            scale.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER, -next,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /** Whether the standing box at the given scale fits with its feet at the player's position. */
    public static boolean fits(ServerPlayer player, double factor) {
        EntityDimensions standing = player.getDimensions(Pose.STANDING);
        // The standing dimensions come at the player's current scale. This ratio rescales them to
        // `factor`.
        double unit = factor / player.getScale();
        double w = standing.width() * unit * 0.5;
        double h = standing.height() * unit;
        AABB box = new AABB(player.getX() - w, player.getY(), player.getZ() - w,
                player.getX() + w, player.getY() + h, player.getZ() + w);
        // Deflating by 1.0E-7 keeps a box that only touches a surface from counting as a
        // collision.
        return player.level().noCollision(player, box.deflate(1.0E-7));
    }

    private HybridSize() {
    }
}
