package com.dravozo.fruits.doru_doru.client.atelier;

import com.dravozo.DravoZo;
import com.dravozo.fruits.doru_doru.atelier.SculptRequest;
import com.dravozo.fruits.doru_doru.wax.WaxPalette;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The whole in-hand HUD: a sculpting reticle where the crosshair would be, and status lines beside it. Vanilla's crosshair is suppressed while sculpting is active. */
public final class SculptHud {
    /* The in-hand sculpting reticle, and its variant for a placement that cannot be made. */
    static final ResourceLocation CURSOR = DravoZo.id("hud/doru_doru/sculpt_cursor");
    static final ResourceLocation CURSOR_BAD = DravoZo.id("hud/doru_doru/sculpt_cursor_bad");

    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        // The vanilla crosshair is hidden only while sculpting is active. The reticle drawn in
        // render takes its place, so both are never shown together.
        if (event.getName().equals(VanillaGuiLayers.CROSSHAIR) && SculptClient.active()) event.setCanceled(true);
    }

    public static void render(GuiGraphics gg, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (!SculptClient.active() || mc.options.hideGui || mc.screen != null) return;

        /* The reticle sits at the screen centre. It switches to the bad variant while the ghost reports a problem, so a bad aim is spotted in the cursor and not only in a line of text. */
        int cx = gg.guiWidth() / 2;
        int cy = gg.guiHeight() / 2;
        var g = SculptClient.ghost;
        boolean bad = g != null && !g.ok();
        // The sprite is 15x15. Offsetting it by 7 puts its middle pixel on the screen centre,
        // spanning cx-7 to cx+7.
        gg.blitSprite(bad ? CURSOR_BAD : CURSOR, cx - 7, cy - 7, 15, 15);

        var font = mc.font;
        // The status block starts 14px right of the reticle and 22px above it. Each line steps
        // 10px, so four lines end near cy+8, level with the reticle.
        int x = cx + 14, y = cy - 22;

        /* Line 1: shape, brush mode or cast slot, then how many points are placed of those needed. */
        MutableComponent line = switch (SculptClient.tool) {
            case SHAPE -> Component.translatable("hud.dravozo.doru_doru.shape." + SculptClient.kind.key());
            case BRUSH -> Component.translatable("hud.dravozo.doru_doru.brush." + SculptClient.brushMode);
            case CAST -> Component.translatable(SculptClient.castCapture
                ? "hud.dravozo.doru_doru.cast.capture" : "hud.dravozo.doru_doru.cast.place", SculptClient.castSlot + 1);
            case DISSOLVE -> Component.translatable("hud.dravozo.doru_doru.tool.dissolve");
        };
        line.withStyle(ChatFormatting.WHITE);
        int needed = SculptClient.needed();
        // The count appears only when more than one point is needed, e.g. "  2/3" with two of
        // three points placed.
        if (needed > 1)  line.append(Component.literal("  " + SculptClient.points.size() + "/" + needed).withStyle(ChatFormatting.GRAY));
        gg.drawString(font, line, x, y, 0xFFFFFF, true);
        y += 10;

        /* Line 2: the parameters, current one highlighted. */
        var params = Component.empty();
        var names = SculptClient.paramNames();
        for (int i = 0; i < names.size(); i++) {
            float v = SculptClient.paramValue(i);
            // mirror is a flag stored as a float, shown as a tick from 0.5 upward. turn is shown
            // as whole degrees, and every other parameter goes through fmt.
            String shown = names.get(i).equals("mirror") ? (v >= 0.5f ? "✔" : "✘")
                : names.get(i).equals("turn") ? Math.round(v) + "°" : fmt(v);
            var piece = Component.translatable("hud.dravozo.doru_doru.param." + names.get(i))
                .append(" " + shown);
            params.append(i == SculptClient.param
                ? Component.literal("[").append(piece).append("]").withStyle(ChatFormatting.YELLOW)
                : piece.withStyle(ChatFormatting.GRAY));
            params.append("  ");
        }
        if (SculptClient.tool == SculptRequest.Tool.BRUSH && SculptClient.viscosity > 0) {
            params.append(Component.translatable("hud.dravozo.doru_doru.viscosity",
                Math.round(SculptClient.viscosity * 100)).withStyle(ChatFormatting.AQUA));
        }
        gg.drawString(font, params, x, y, 0xFFFFFF, true);
        y += 10;

        /* Line 3: colour swatch, hollow flag, symmetry, snap mode. */
        var flags = Component.empty();
        if (SculptClient.hollow) flags.append(Component.translatable("hud.dravozo.doru_doru.flag.hollow").withStyle(ChatFormatting.AQUA)).append("  ");
        if (SculptClient.symmetry != SculptRequest.Symmetry.NONE) {
            Component sym = SculptClient.symmetry == SculptRequest.Symmetry.RADIAL
                ? Component.translatable("hud.dravozo.doru_doru.symmetry.radial", SculptClient.folds)
                : Component.translatable("hud.dravozo.doru_doru.symmetry." + SculptClient.symmetry.name().toLowerCase(Locale.ROOT));
            flags.append(sym.copy().withStyle(ChatFormatting.AQUA)).append("  ");
        }
        flags.append(Component.translatable("hud.dravozo.doru_doru.snap." + SculptClient.snap.name().toLowerCase(Locale.ROOT))
            .withStyle(ChatFormatting.DARK_GRAY));
        // The text is shifted 10px right to leave room for the 7px swatch and its outline drawn at
        // x.
        gg.drawString(font, flags, x + 10, y, 0xFFFFFF, true);
        /* The colour as a filled swatch instead of a number. */
        int dye = WaxPalette.tint(SculptClient.color, false);
        // Alpha is forced to full so the tint always draws opaque, whatever its top byte holds.
        gg.fill(x, y, x + 7, y + 7, 0xFF000000 | dye);
        gg.renderOutline(x - 1, y - 1, 9, 9, 0xFF3E3524);

        y += 10;
        /* Line 4: the ghost's cost or affected volume, or the problem that blocks it. */
        if (g != null) {
            Component gline;
            if (!g.ok())                        gline = Component.translatable("hud.dravozo.doru_doru.problem." + g.problem(), g.unsupported()).withStyle(ChatFormatting.RED);
            else if (g.mode() == SculptClient.Mode.ADD)
                                                gline = Component.translatable("hud.dravozo.doru_doru.cost", String.format(Locale.ROOT, "%.1f", g.cost()), String.format(Locale.ROOT, "%.1f", g.blocks())).withStyle(ChatFormatting.GREEN);
            else                                gline = Component.translatable("hud.dravozo.doru_doru.affects", String.format(Locale.ROOT, "%.1f", g.blocks())).withStyle(ChatFormatting.GREEN);
            gg.drawString(font, gline, x, y, 0xFFFFFF, true);
        }
    }

    /**
     * Whole values print without decimals (3.0 gives "3"). Others get two decimals with trailing
     * zeros stripped, so 1.5 gives "1.50" and then "1.5".
     */
    private static String fmt(float v) { return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.2f", v).replaceAll("\\.?0+$", ""); }

    private SculptHud() {}
}
