package com.dravozo.client.render.vfx;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * The world-space "Stunned (n.n)" label that hangs over a stunned entity. The text is camera-facing
 * and tracks the entity, drawn in red with a dark outline.
 *
 * The label lives until {@code until} (game time) passes, the entity is gone, or {@link #end()} is called.
 */
public class StunLabelEffect extends VfxEffect {

    /**
     * ARGB colours with full alpha.
     */
    private static final int RED = 0xFFFF3B30;
    private static final int OUTLINE = 0xFF2A0808;

    private final int entityId;
    private long until;

    private double x;
    private double y;
    private double z;
    private float lift;

    /**
     * -1 matches no real count, so the first tick always builds the text. Until then the text is
     * empty and its width is 0.
     */
    private int shownTenths = -1;
    private FormattedCharSequence text = FormattedCharSequence.EMPTY;
    private int width;

    private final Matrix4f m = new Matrix4f();

    public StunLabelEffect(Entity entity, long until) {
        this.entityId = entity.getId();
        this.until = until;
        follow(entity);
    }

    public int entityId() {
        return entityId;
    }

    /** Move the deadline to a new game time. */
    public void extend(long until) {
        // The deadline can also move earlier. If it has already passed, the label ends on the next
        // tick.
        this.until = until;
    }

    /** Hide the label on the next tick. */
    public void end() {
        // Left is then at most zero, so the next tick finishes the label.
        this.until = 0L;
    }

    private void follow(Entity e) {
        x = e.getX();
        y = e.getY();
        z = e.getZ();
        lift = e.getBbHeight() + 0.55f;
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity e = level.getEntity(entityId);
        long left = until - level.getGameTime();
        // A dead or missing entity ends the label, just as the deadline does.
        if (e == null || !e.isAlive() || left <= 0L) {
            finish();
            return;
        }
        follow(e);
        // Rounding UP keeps the counter trustworthy: "1.0" should never mean "go now".
        int tenths = (int) Math.ceil(left / 2.0);
        // The text is formatted and measured only when the shown value changes, not every tick.
        if (tenths != shownTenths) {
            shownTenths = tenths;
            String label = Component.translatable("hud.dravozo.stunned").getString()
                    + " (" + String.format(Locale.ROOT, "%.1f", tenths / 10.0f) + ")";
            text = Component.literal(label).getVisualOrderText();
            width = Minecraft.getInstance().font.width(text);
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        // Smoothly track the entity between ticks; fall back to the last followed position if it isn't present.
        Entity e = Minecraft.getInstance().level == null ? null
                : Minecraft.getInstance().level.getEntity(entityId);
        double ex = e != null ? Mth.lerp(ctx.partialTick, e.xOld, e.getX()) : x;
        double ey = e != null ? Mth.lerp(ctx.partialTick, e.yOld, e.getY()) : y;
        double ez = e != null ? Mth.lerp(ctx.partialTick, e.zOld, e.getZ()) : z;

        // Scale up over the first three ticks.
        float pop = Math.min(1.0f, (age + ctx.partialTick) / 3.0f);
        // The scale grows from 0.021 to 0.03.
        float scale = 0.03f * (0.7f + 0.3f * pop);

        // The camera rotation turns the text toward the viewer. The negative y scale flips the
        // font's downward-growing y axis.
        m.set(ctx.matrix)
                .translate(ctx.rx(ex), ctx.ry(ey + lift), ctx.rz(ez))
                .rotate(ctx.camera.rotation())
                .scale(scale, -scale, scale);
        Font font = Minecraft.getInstance().font;
        // The text is centred horizontally and drawn full-bright, so the light level does not
        // darken it.
        font.drawInBatch8xOutline(text, -width / 2.0f, 0.0f, RED, OUTLINE, m, ctx.buffers,
                LightTexture.FULL_BRIGHT);
    }

    @Override public double x() { return x; }
    /**
     * Culling uses the label's height, not the entity's feet.
     */
    @Override public double y() { return y + lift; }
    @Override public double z() { return z; }
    /** The label is small; there is no point drawing it from far away. */
    @Override public double cullDistance() { return 48.0; }
}
