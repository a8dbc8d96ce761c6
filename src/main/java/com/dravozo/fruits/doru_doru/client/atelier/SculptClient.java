package com.dravozo.fruits.doru_doru.client.atelier;

import com.dravozo.client.ClientFruitState;
import com.dravozo.client.input.DFKeys;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.core.form.FormFlags;
import com.dravozo.fruits.doru_doru.DoruDoru;
import com.dravozo.fruits.doru_doru.DoruSounds;
import com.dravozo.fruits.doru_doru.ability.WaxAtelierAbility;
import com.dravozo.fruits.doru_doru.atelier.AtelierGen;
import com.dravozo.fruits.doru_doru.atelier.CastSlots;
import com.dravozo.fruits.doru_doru.atelier.DoruNetwork;
import com.dravozo.fruits.doru_doru.atelier.SculptRequest;
import com.dravozo.fruits.doru_doru.atelier.ShapeKind;
import com.dravozo.fruits.doru_doru.atelier.VoxelSet;
import com.dravozo.fruits.doru_doru.atelier.WaxGen;
import com.dravozo.fruits.doru_doru.atelier.WaxIntegrity;
import com.dravozo.fruits.doru_doru.atelier.WaxViews;
import com.dravozo.fruits.doru_doru.client.vfx.PourCinematic;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;
import com.dravozo.fruits.doru_doru.wax.WaxMask;
import com.dravozo.fruits.doru_doru.wax.WaxWorld;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the wax atelier: tracks the aimed point, collects shape points and brush
 * strokes, previews the resulting job as a ghost and sends sculpt requests to the server.
 */
public final class SculptClient {

    /** Pending shape vertices. */
    static final List<Vec3> points = new ArrayList<>();
    /** Aimed point + side face + whether that point is ON a surface. */
    @Nullable static Vec3 target;
    static boolean onSurface;
    static Direction face = Direction.UP;

    /** Preview of the job at the cursor. */
    @Nullable static Ghost ghost;
    private static int ghostKey;
    private static long ghostAt;

    /** Modifier state; releasing it without having used it cycles the snap. */
    private static boolean altDown;
    private static boolean altUsed;

    public enum Snap { SUB, BLOCK, TWO_BLOCKS, SURFACE }

    static SculptRequest.Tool tool = SculptRequest.Tool.SHAPE;
    static ShapeKind kind = ShapeKind.DOME;
    /** Per-archetype parameters — switching shapes keeps each one's numbers where the player left them. */
    static final float[][] PARAMS = new float[ShapeKind.values().length][4];
    static int param;
    static boolean hollow;
    static float shell = 0.5F;
    static SculptRequest.Symmetry symmetry = SculptRequest.Symmetry.NONE;
    static int folds = 4;
    static Vec3 origin = Vec3.ZERO;
    static int color;
    static Snap snap = Snap.BLOCK;
    static float airDistance = 6;
    static float viscosity;

    // brush
    static int brushMode = 0; // 0 add, 1 remove, 2 reshape, 3 paint
    static float brushRadius = 1;
    static final List<Vec3> stroke = new ArrayList<>();
    static boolean stroking;

    // cast
    static int castSlot;
    static boolean castCapture;
    static final float[] CAST = {0, 0, 2}; // turns, mirror, scaleStep

    // dissolve
    static float dissolveRadius = 2.5F;

    // Every shape starts with its parameters' defaults.
    static {
        for (ShapeKind k : ShapeKind.values()) {
            ShapeKind.Param[] ps = k.params();
            for (int i = 0; i < ps.length; i++) PARAMS[k.ordinal()][i] = ps[i].def();
        }
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(SculptClient::onTickPre);
        NeoForge.EVENT_BUS.addListener(SculptClient::onTickPost);
        // High priority lets this handler cancel the scroll before normal-priority listeners run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, SculptClient::onScroll);
        NeoForge.EVENT_BUS.addListener(SculptClient::onInteraction);
    }

    public static boolean active() {
        var mc = Minecraft.getInstance();
        // Sculpting requires both the form flag and this fruit as the synced fruit.
        return mc.player != null && FormFlags.has(mc.player, DoruDoru.SCULPTING)
                && ClientFruitState.fruit() != null && DoruDoru.ID.equals(ClientFruitState.fruit().id());
    }

    /** A computed job: the voxels, what the world accepts, and why it would be refused. */
    public record Ghost(VoxelSet set, Long2LongOpenHashMap accepted, @Nullable WaxIntegrity.Result stress,
                        float blocks, float cost, @Nullable String problem, int unsupported, Mode mode) {
        boolean ok() { return problem == null; }
    }

    public enum Mode { ADD, REMOVE, RESHAPE, PAINT }

    /** Current mastery level, 1 while no fruit data is synced. */
    static int mastery() {
        return ClientFruitState.data() == null ? 1 : ClientFruitState.data().mastery();
    }

    private static void onTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!active()) {
            // Leaving the atelier drops any unfinished shape, stroke and preview.
            if (!points.isEmpty() || ghost != null || stroking) { points.clear(); stroke.clear(); stroking = false; ghost = null; }
            // Reset without using: a modifier released after leaving the atelier must not cycle the snap.
            altDown = false;
            return;
        }
        if (mc.screen != null) return;

        // Clicks are consumed here so vanilla attack/use never fires.
        while (mc.options.keyAttack.consumeClick()) place();
        while (mc.options.keyUse.consumeClick()) takeBack();
        // Clearing the held state keeps vanilla from acting on a button that is still held down.
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);

        // Brush strokes extend while the button is HELD.
        boolean held = mc.mouseHandler.isLeftPressed();
        if (stroking) {
            if (held && target != null) {
                Vec3 last = stroke.isEmpty() ? null : stroke.get(stroke.size() - 1);
                // Points are at least half the brush radius apart, never under 0.25: radius 1
                // spaces them 0.5 apart. A stroke holds at most 64 points.
                double spacing = Math.max(0.25, brushRadius * 0.5);
                if ((last == null || last.distanceTo(target) >= spacing) && stroke.size() < 64) {
                    // Clearing ghostAt makes the next refresh rebuild at once instead of waiting
                    // out the throttle.
                    stroke.add(target); ghostAt = 0;
                }
            } else finishStroke();
        }
        // Dissolve erases while held, once every 18 ticks.
        if (holdCooldown > 0) holdCooldown--;
        else if (tool == SculptRequest.Tool.DISSOLVE && held && target != null) {
            send(request(List.of(target)));
            holdCooldown = 18;
        }

        // Hotbar slots 1-4 pick the tool unless the modifier is held. Releasing the modifier
        // without pressing a slot or scrolling cycles the snapping.
        boolean alt = DFKeys.SELECT_MODIFIER.isDown();
        // Slot i picks Tool.values()[i], so the order of the Tool constants sets the slot binding.
        for (int i = 0; i < Math.min(4, mc.options.keyHotbarSlots.length); i++)
            while (!alt && mc.options.keyHotbarSlots[i].consumeClick())
                setTool(SculptRequest.Tool.values()[i]);
        if (alt && !altDown) { altDown = true; altUsed = false; }
        else if (!alt && altDown) {
            altDown = false;
            if (!altUsed) {
                // Cycles SUB, BLOCK, TWO_BLOCKS, SURFACE, then SUB again.
                snap = Snap.values()[(snap.ordinal() + 1) % Snap.values().length];
                feedback(Component.translatable("hud.dravozo.doru_doru.snap." + snap.name().toLowerCase(Locale.ROOT)));
            }
        }
        if (alt) for (var k : mc.options.keyHotbarSlots)
            if (k.isDown()) altUsed = true;

        if (SculptKeys.WHEEL.consumeClick()) {
            mc.setScreen(new SculptWheelScreen());
            return;
        }
        // The Math.max guard keeps the modulo off zero when the tool has no parameters, as a cast
        // capture does.
        while (SculptKeys.PARAM.consumeClick()) { param = (param + 1) % Math.max(1, paramCount()); click(1.2F); }
        while (SculptKeys.MIRROR.consumeClick()) cycleSymmetry();
        while (SculptKeys.HOLLOW.consumeClick()) { hollow = !hollow; param = Math.min(param, Math.max(0, paramCount() - 1));
            feedback(Component.translatable(hollow ? "hud.dravozo.doru_doru.hollow_on" : "hud.dravozo.doru_doru.hollow_off")); }
        while (SculptKeys.VISCOSITY.consumeClick()) { viscosity = viscosity >= 0.99F ? 0 : Math.min(1, viscosity + 0.25F);
            feedback(Component.translatable("hud.dravozo.doru_doru.viscosity", Math.round(viscosity * 100))); }
        // Undo (0) and redo (1) are handled by the server.
        while (SculptKeys.UNDO.consumeClick())
            PacketDistributor.sendToServer(new DoruNetwork.CommandPayload(0));
        while (SculptKeys.REDO.consumeClick())
            PacketDistributor.sendToServer(new DoruNetwork.CommandPayload(1));
    }

    private static void onTickPost(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.player == null || mc.level == null) return;
        updateTarget(mc.player);
        // Runs after updateTarget, so the ghost follows this tick's aim.
        refreshGhost(mc.level, false);
    }

    /** Ctrl + wheel pushes the cursor out along its ray; the plain wheel nudges the selected parameter. */
    private static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.screen != null || event.getScrollDeltaY() == 0) return;
        // Modifier + wheel is left to other handlers; it only counts as using the modifier.
        if (DFKeys.SELECT_MODIFIER.isDown()) { altUsed = true; return; }
        int dir = event.getScrollDeltaY() > 0 ? 1 : -1;
        // Air distance stays between 2 and the current reach.
        if (Screen.hasControlDown()) airDistance = Math.max(2, Math.min((float) WaxAtelierAbility.reach(mastery()), airDistance + dir));
        else nudge(dir);
        click(1.5F + dir * 0.1F);
        // Cancelled so the wheel does not also scroll the hotbar.
        event.setCanceled(true);
    }

    /** Vanilla attack/use is cancelled while sculpting, without a hand swing. */
    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (active() && (event.isAttack() || event.isUseItem())) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    // ========================================================================
    // THE HUD'S PARAMETER STRIP — names and values per tool
    // ========================================================================

    static List<String> paramNames() {
        return switch (tool) {
            case SHAPE -> {
                var n = new ArrayList<String>();
                for (var p : kind.params()) n.add(p.name());
                if (hollow) n.add("shell");
                yield n;
            }
            case BRUSH -> List.of("radius");
            case CAST -> castCapture ? List.of() : List.of("turn", "mirror", "scale");
            case DISSOLVE -> List.of("radius");
        };
    }

    static float paramValue(int i) {
        return switch (tool) {
            // Any index past the shape's own parameters is the shell thickness.
            case SHAPE -> i < kind.params().length ? PARAMS[kind.ordinal()][i] : shell;
            case BRUSH -> brushRadius;
            // Scale is an index into AtelierGen.SCALES. Turns are shown in degrees, so 3 turns
            // reads 270.
            case CAST -> i == 2 ? AtelierGen.SCALES[Math.round(CAST[2])]
                    : i == 0 ? CAST[0] * 90 : CAST[1];
            case DISSOLVE -> dissolveRadius;
        };
    }

    static int paramCount() {
        return paramNames().size();
    }

    // ========================================================================
    // INPUTS
    // ========================================================================

    static void nudge(int dir) {
        switch (tool) {
            case SHAPE -> {
                ShapeKind.Param[] ps = kind.params();
                if (param < ps.length) {
                    var p = ps[param];
                    float v = PARAMS[kind.ordinal()][param];
                    // The step is read at the value when going up and just below it when going
                    // down, so crossing a point where the step size changes uses the range being
                    // entered. The sum is then rounded to a multiple of the step: v=2.3, step 0.5,
                    // up gives 2.8/0.5=5.6, which rounds to 6, so 3.0.
                    float step = p.step(dir > 0 ? v : v - 1e-3F);
                    PARAMS[kind.ordinal()][param] = p.clamp(Math.round((v + dir * step) / step) * step);
                } else shell = Math.max(0.25F, Math.min(4F, shell + dir * 0.25F));
            }
            case BRUSH -> brushRadius = Math.max(0.25F, Math.min(4F, brushRadius + dir * 0.25F));
            case CAST -> {
                int i = Math.min(param, 2);
                // Turns wrap within 0 to 3 (0 down gives 3), mirror toggles between 0 and 1, and
                // the scale index is clamped to 0 to 3.
                CAST[i] = i == 0 ? Math.floorMod(Math.round(CAST[0]) + dir, 4)
                        : i == 1 ? 1 - CAST[1]
                        : Math.max(0, Math.min(3, Math.round(CAST[2]) + dir));
            }
            case DISSOLVE -> dissolveRadius = Math.max(0.5F, Math.min(8F, dissolveRadius + dir * 0.5F));
        }
    }

    static void setTool(SculptRequest.Tool t) {
        tool = t;
        points.clear(); stroke.clear(); stroking = false; param = 0;
        click(1.3F);
        feedback(Component.translatable("hud.dravozo.doru_doru.tool." + t.name().toLowerCase(Locale.ROOT)));
    }

    static void setKind(ShapeKind k) {
        tool = SculptRequest.Tool.SHAPE;
        // Choosing the kind already selected keeps the points placed so far.
        if (kind != k) { kind = k; points.clear(); param = 0; }
    }

    static void setBrush(int mode) {
        // Unlike setTool, this keeps any pending shape points.
        tool = SculptRequest.Tool.BRUSH;
        brushMode = mode; param = 0;
    }

    static void setCast(int slot, boolean capture) {
        tool = SculptRequest.Tool.CAST;
        castSlot = slot; castCapture = capture;
        points.clear(); param = 0;
    }

    /** Free → X → Z → both → radial x3 → 4 → 6 → 8 → 12 → free. */
    static void cycleSymmetry() {
        int f = folds;
        SculptRequest.Symmetry s;
        switch (symmetry) {
            case NONE -> s = SculptRequest.Symmetry.MIRROR_X;
            case MIRROR_X -> s = SculptRequest.Symmetry.MIRROR_Z;
            case MIRROR_Z -> s = SculptRequest.Symmetry.MIRROR_XZ;
            case MIRROR_XZ -> { s = SculptRequest.Symmetry.RADIAL; f = 3; }
            default -> {
                // Fold counts go 3 to 4 to 6 to 8 to 12. From 12 the cycle returns to free, and
                // folds keeps 12 until MIRROR_XZ sets 3 again.
                if (folds < 12) { s = SculptRequest.Symmetry.RADIAL; f = folds < 4 ? 4 : folds < 6 ? 6 : folds < 8 ? 8 : 12; }
                else { s = SculptRequest.Symmetry.NONE; }
            }
        }
        // The symmetry origin is the cursor at the moment symmetry is switched on from free. Later
        // steps in the cycle keep it.
        if (symmetry == SculptRequest.Symmetry.NONE && target != null) origin = target;
        symmetry = s; folds = f;
        feedback(symmetry == SculptRequest.Symmetry.RADIAL
                ? Component.translatable("hud.dravozo.doru_doru.symmetry.radial", folds)
                : Component.translatable("hud.dravozo.doru_doru.symmetry." + symmetry.name().toLowerCase(Locale.ROOT)));
    }

    static int needed() {
        return switch (tool) {
            case SHAPE -> kind.points();
            // A capture needs two corners; a pour needs one point.
            case CAST -> castCapture ? 2 : 1;
            case BRUSH, DISSOLVE -> 1;
        };
    }

    // ========================================================================
    // SUBMIT
    // ========================================================================

    private static void place() {
        if (target == null) { deny(null, 0); return; }
        if (tool == SculptRequest.Tool.BRUSH) {
            stroke.clear();
            stroke.add(target);
            stroking = true;
            click(1.1F);
            return;
        }
        if (tool == SculptRequest.Tool.DISSOLVE) {
            if (holdCooldown == 0) { send(request(List.of(target))); holdCooldown = 18; }
            return;
        }
        points.add(target);
        if (points.size() < needed()) {
            click(1F + 0.15F * points.size());
            ghostAt = 0; // the shape grows to the cursor from its latest point
            return;
        }
        // Copied because points is cleared right after sending.
        List<Vec3> pts = new ArrayList<>(points);
        // Captures are sent unchecked; every other job is validated locally first.
        if (tool != SculptRequest.Tool.CAST || !castCapture) {
            var level = Minecraft.getInstance().level;
            var g = level == null ? null : compute(level, pts);
            if (g == null || !g.ok()) {
                // Only the point just added is dropped, so the player can re-aim the last point
                // without placing the earlier ones again.
                points.remove(points.size() - 1);
                // A null job means the generator produced nothing. For casts this is reported as a
                // missing cast.
                deny(g == null ? (tool == SculptRequest.Tool.CAST ? "no_cast" : "too_big") : g.problem(), g == null ? 0 : g.unsupported());
                return;
            }
        }
        send(request(pts));
        points.clear();
    }

    private static void finishStroke() {
        stroking = false;
        if (stroke.isEmpty()) return;
        List<Vec3> pts = new ArrayList<>(stroke);
        stroke.clear();
        var level = Minecraft.getInstance().level;
        var g = level == null ? null : compute(level, pts);
        if (g == null || !g.ok()) { deny(g == null ? "too_big" : g.problem(), g == null ? 0 : g.unsupported()); return; }
        send(request(pts));
    }

    private static void send(SculptRequest r) {
        PacketDistributor.sendToServer(new DoruNetwork.SculptPayload(r));
        // The preview of the job just sent is cleared, so it does not linger until the server
        // answers.
        ghost = null;
        SculptGhost.dirty();
        click(0.8F);
    }

    private static void takeBack() {
        if (!points.isEmpty()) {
            points.remove(points.size() - 1);
            ghostAt = 0;
            click(0.7F);
        }
    }

    private static int holdCooldown;

    // ========================================================================
    // THE AIM — raycast, snap, axis lock
    // ========================================================================

    /** Raycasts the aimed point (or a point in the air at {@code airDistance}), then snaps it. */
    private static void updateTarget(LocalPlayer p) {
        // The forced aim skips the raycast and acts as a point on top of a surface.
        if (forcedTarget != null) {
            target = forcedTarget; onSurface = true; face = Direction.UP;
            return;
        }
        double reach = WaxAtelierAbility.reach(mastery());
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1.0F);
        BlockHitResult hit = p.level().clip(new ClipContext(eye, eye.add(look.scale(reach)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        Vec3 t;
        if (hit.getType() == HitResult.Type.BLOCK && hit.getLocation().distanceTo(eye) <= reach + 0.5) {
            t = hit.getLocation(); face = hit.getDirection(); onSurface = true;
            if (tool == SculptRequest.Tool.DISSOLVE || (tool == SculptRequest.Tool.BRUSH && brushMode != 0)
                    || (tool == SculptRequest.Tool.CAST && castCapture)) {
                // destructive/inward tools aim just inside the hit block
                t = t.subtract(face.getStepX() * 0.2, face.getStepY() * 0.2, face.getStepZ() * 0.2);
                onSurface = false; // treat like a free point so the full grid applies
            }
        } else {
            // Air points never go past reach, even when airDistance was set higher at a lower
            // mastery.
            t = eye.add(look.scale(Math.min(airDistance, reach)));
            face = Direction.UP; onSurface = false;
        }
        t = snap(t);
        // Shift = axis lock to the last point.
        if (p.isShiftKeyDown() && !points.isEmpty()) {
            Vec3 last = points.get(points.size() - 1), d = t.subtract(last);
            double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
            // Keeps only the dominant axis of the move; ties go to X, then Y. Last (0,0,0) with
            // cursor (3,1,-2) gives (3,0,0).
            t = ax >= ay && ax >= az ? new Vec3(t.x, last.y, last.z)
                    : ay >= az ? new Vec3(last.x, t.y, last.z)
                    : new Vec3(last.x, last.y, t.z);
        }
        target = t;
    }

    /**
     * Rounds a point to the selected grid. On a surface the coordinate along the face's axis is
     * kept exact and the others are taken just past the face; block grids use cell centres.
     */
    private static Vec3 snap(Vec3 t) {
        if (snap == Snap.SURFACE) return t;
        double g = snap == Snap.SUB ? 0.25 : snap == Snap.BLOCK ? 1.0 : 2.0;
        boolean centre = snap != Snap.SUB; // sub-block is plain fractions, not cell centres
        final Direction.Axis axis = onSurface ? face.getAxis() : null;
        Vec3 q = onSurface ? t.add(face.getStepX() * 0.01, face.getStepY() * 0.01, face.getStepZ() * 0.01) : t;
        double x = axis == Direction.Axis.X ? t.x : grid(q.x, g, centre);
        // Free points floor Y to the grid instead of centring it.
        double y = axis == Direction.Axis.Y ? t.y
                : !onSurface && centre ? Math.floor(q.y / g) * g : grid(q.y, g, centre);
        double z = axis == Direction.Axis.Z ? t.z : grid(q.z, g, centre);
        return new Vec3(x, y, z);
    }

    private static double grid(double v, double g, boolean centre) {
        // Centred: v=5.3, g=2 gives floor(2.65)=2, so 4+1=5.0. Fractional: v=5.3, g=0.25 gives
        // round(21.2)=21, so 5.25.
        return centre ? Math.floor(v / g) * g + g / 2 : Math.round(v / g) * g;
    }

    // ========================================================================
    // REQUEST ASSEMBLY
    // ========================================================================

    static SculptRequest request(List<Vec3> pts) {
        return switch (tool) {
            // The array is cloned, so later nudges do not change a request already built.
            case SHAPE -> new SculptRequest(tool, kind.ordinal(), pts, PARAMS[kind.ordinal()].clone(),
                    hollow ? shell : 0, symmetry, folds, origin, color, viscosity);
            case BRUSH -> new SculptRequest(tool, brushMode, pts,
                    new float[]{brushRadius, 0, 0, 0}, 0, symmetry, folds, origin, color, viscosity);
            // Casts never mirror and carry no viscosity. The fourth value marks a capture with 1.
            case CAST -> new SculptRequest(tool, castSlot, pts,
                    new float[]{CAST[0], CAST[1], CAST[2], castCapture ? 1 : 0}, 0,
                    SculptRequest.Symmetry.NONE, folds, origin, color, 0);
            case DISSOLVE -> new SculptRequest(tool, 0, pts,
                    new float[]{dissolveRadius, 0, 0, 0}, 0, SculptRequest.Symmetry.NONE, folds, origin, color, 0);
        };
    }

    // ========================================================================
    // THE GHOST — recomputed at most every 100 ms unless its inputs change
    // ========================================================================

    static Mode mode() {
        return switch (tool) {
            case SHAPE, CAST -> Mode.ADD;
            case BRUSH -> brushMode == 0 ? Mode.ADD : brushMode == 1 ? Mode.REMOVE : brushMode == 2 ? Mode.RESHAPE : Mode.PAINT;
            case DISSOLVE -> Mode.REMOVE;
        };
    }

    /** The point list a shape is aimed with, or null when nothing is being aimed. */
    @Nullable
    static List<Vec3> ghostPoints() {
        if (tool == SculptRequest.Tool.CAST && castCapture) return null;
        List<Vec3> pts = new ArrayList<>(tool == SculptRequest.Tool.BRUSH
                ? (stroking ? stroke : List.<Vec3>of()) : points);
        // While stroking, the cursor is always appended as the live end of the stroke.
        if (target != null && (pts.size() < needed() || stroking)) pts.add(target);
        // A bridge aimed with two points gets their midpoint as its third: (0,0,0) and (4,2,0) add
        // (2,1,0).
        if (tool == SculptRequest.Tool.SHAPE && kind == ShapeKind.BRIDGE && pts.size() == 2)
            pts.add(pts.get(0).add(pts.get(1)).scale(0.5));
        return pts.size() >= needed() ? pts : null;
    }

    private static void refreshGhost(ClientLevel level, boolean now) {
        List<Vec3> pts = ghostPoints();
        var mc = Minecraft.getInstance();
        // No idle ghost while this player's pour cinematic is playing.
        if (mc.player != null && VfxDirector.find(PourCinematic.class,
                c -> c.entityId() == mc.player.getId()) != null && (points.isEmpty() && !stroking))
            pts = null;
        if (pts == null) {
            if (ghost != null) { ghost = null; SculptGhost.dirty(); }
            return;
        }
        // The key must cover every input of the job, mastery included, or a stale ghost survives a
        // change.
        int key = Objects.hash(pts, tool, kind, brushMode, castSlot, Arrays.hashCode(CAST),
                Arrays.hashCode(PARAMS[kind.ordinal()]), brushRadius, dissolveRadius,
                hollow, shell, symmetry, folds, origin, color, viscosity, mastery());
        long t = System.currentTimeMillis();
        // Skips the rebuild when nothing changed, and also throttles changes to one rebuild per
        // 100 ms. Setting ghostAt to 0 elsewhere defeats the throttle, because the elapsed time
        // then counts from the epoch.
        if (!now && ghost != null && (key == ghostKey || t - ghostAt < 100)) return;
        ghostKey = key; ghostAt = t;
        ghost = compute(level, pts);
        SculptGhost.dirty();
    }

    /** Generates the job for {@code pts} and works out what the loaded world would accept of it. */
    @Nullable
    static Ghost compute(ClientLevel level, List<Vec3> pts) {
        var mc = Minecraft.getInstance();
        SculptRequest r = request(pts);
        AtelierGen.Result result = WaxGen.generate(r,
                WaxGen.context(level, mc.player == null ? null : CastSlots.of(mc.player)));
        if (result == null) return null;
        VoxelSet set = result.set();
        Mode mode = mode();
        Long2LongOpenHashMap accepted = new Long2LongOpenHashMap();
        int cells = 0;
        var m = new BlockPos.MutableBlockPos();
        // Each value is a 64-bit mask with one bit per cell, so 64 cells make one block.
        for (var e : set.blocks().long2LongEntrySet()) {
            m.set(e.getLongKey());
            // Unloaded blocks and blocks outside build height are left out of the cell count and
            // the cost.
            if (!level.isLoaded(m) || level.isOutsideBuildHeight(m)) continue;
            long c = 0;
            var be = level.getBlockEntity(m) instanceof WaxBlockEntity w ? w : null;
            if (mode == Mode.ADD) {
                // Adding fills only cells not already wax. A non-wax block takes the whole mask if
                // it is replaceable and nothing otherwise.
                c = be != null ? e.getLongValue() & ~be.mask()
                        : WaxWorld.replaceable(level.getBlockState(m)) ? e.getLongValue() : 0;
            } else if (mode == Mode.REMOVE) {
                // Removing only counts cells that are already wax.
                c = be != null ? e.getLongValue() & be.mask() : 0;
            } else { // RESHAPE / PAINT only touch existing wax
                // For both modes this comes out as the block's whole existing mask, so every wax
                // block the job touches is accepted in full, whatever cells the job itself holds.
                c = be != null ? be.mask() & ((mode == Mode.PAINT ? -1L : e.getLongValue() | be.mask())) : 0;
            }
            if (c != 0) { accepted.put(e.getLongKey(), c); cells += WaxMask.count(c); }
        }
        int mastery = mastery();
        // For example, 96 accepted cells make 1.5 blocks.
        float blocks = cells / 64f;
        float cost = mode == Mode.ADD ? (float) (blocks * DoruDoru.blockCost(mastery)) : 0;
        String problem = null;
        // Every point must lie within reach of the eyes.
        double reach = WaxAtelierAbility.reach(mastery) + 1.5; // aim point allowance
        // A point is only checked against the player's eyes while a player exists.
        for (Vec3 p : pts) if (mc.player != null && p.distanceTo(mc.player.getEyePosition()) > reach) problem = "too_far";
        // Problems are checked in order and the first one found is kept: too far, empty, too big,
        // unsupported, then energy.
        if (problem == null && cells == 0) problem = mode == Mode.ADD ? "no_room" : "no_wax";
        // The 1e-3 keeps float rounding from refusing a job of exactly the allowed size.
        if (problem == null && mode == Mode.ADD && blocks > WaxAtelierAbility.jobSize(mastery) + 1e-3)
            problem = "too_big_mastery";
        // Stress is previewed only for jobs of at most 20000 blocks.
        WaxIntegrity.Result stress = null;
        int unsupported = 0;
        // The limit counts accepted blocks, not cells. Larger jobs skip the stress preview and
        // cannot fail as unsupported here.
        if (problem == null && mode == Mode.ADD && accepted.size() <= 20_000) {
            stress = WaxIntegrity.check(WaxViews.of(level, accepted, null), accepted.keySet(),
                    WaxAtelierAbility.rules());
            unsupported = stress.count(WaxIntegrity.Stress.UNSUPPORTED);
            if (unsupported > 0) problem = "unsupported";
        }
        // Creative and spectator players are not limited by energy.
        boolean free = mc.player != null && (mc.player.isCreative() || mc.player.isSpectator());
        // With no synced fruit data the energy check is skipped.
        if (problem == null && !free && ClientFruitState.data() != null
                && cost > ClientFruitState.data().energy() + 1e-3F) problem = "no_energy";
        return new Ghost(set, accepted, stress, blocks, cost, problem, unsupported, mode);
    }

    // ========================================================================
    // DEBUG SURFACE (game tests drive the same methods the inputs drive)
    // ========================================================================

    /** Put the whole tool state in the hands the GUI would have, then aim at {@code pts[last]}. */
    public static void debugDesign(ShapeKind k, float[] values, List<Vec3> pts, float hollowShell,
                                   SculptRequest.Symmetry sym, int nFolds, Vec3 o, int dye) {
        tool = SculptRequest.Tool.SHAPE; kind = k;
        // At most four values are copied, and any parameter not supplied keeps its previous value.
        System.arraycopy(values, 0, PARAMS[k.ordinal()], 0, Math.min(values.length, 4));
        // A shell of zero or less turns hollow off and keeps the current shell thickness.
        hollow = hollowShell > 0; shell = hollowShell > 0 ? hollowShell : shell;
        symmetry = sym; folds = nFolds; origin = o; color = dye;
        points.clear();
        // pts must hold at least one point; its last point becomes the aim and the rest are
        // placed.
        points.addAll(pts.subList(0, pts.size() - 1));
        forcedTarget = pts.get(pts.size() - 1);
        target = forcedTarget;
        // Zeroing both forces the next tick to rebuild the ghost.
        ghostAt = 0; ghostKey = 0;
    }

    /** Commit the aimed point through the real click path, then release the forced aim. */
    public static void debugPour() {
        // Goes through the same checks as a click, so a refused job is not sent.
        place();
        forcedTarget = null;
    }

    /** Preview and send one brush stroke along {@code pts}. */
    public static void debugStroke(int mode, float radius, float viscosity, List<Vec3> pts, int dye) {
        tool = SculptRequest.Tool.BRUSH; brushMode = mode; brushRadius = radius;
        SculptClient.viscosity = viscosity; color = dye; symmetry = SculptRequest.Symmetry.NONE;
        // stroking stays false so the tick loop does not send the stroke a second time.
        stroke.clear(); stroke.addAll(pts); stroking = false;
        var level = Minecraft.getInstance().level;
        // The ghost is kept for inspection, but the request is sent whether or not it passes.
        ghost = level == null ? null : compute(level, new ArrayList<>(pts));
        SculptGhost.dirty();
        send(request(new ArrayList<>(pts)));
        stroke.clear();
    }

    /** Send a cast request: a capture between {@code a} and {@code b}, or a pour at {@code a}. */
    public static void debugCast(int slot, Vec3 a, @Nullable Vec3 b, int turns, boolean mirror, int scaleIndex) {
        setCast(slot, b != null);
        // Set after setCast, which leaves the CAST values alone.
        CAST[0] = turns; CAST[1] = mirror ? 1 : 0; CAST[2] = scaleIndex;
        send(request(b != null ? List.of(a, b) : List.of(a)));
    }

    /** Aim a cast pour at a point without committing, so the ghost shows it. */
    public static void debugCastGhost(int slot, Vec3 at, int turns, boolean mirror, int scaleIndex) {
        setCast(slot, false);
        CAST[0] = turns; CAST[1] = mirror ? 1 : 0; CAST[2] = scaleIndex;
        forcedTarget = at; target = at; ghostAt = 0; ghostKey = 0;
    }

    /** Reset to idle: forced aim released, points cleared, ghost gone, shape tool. */
    public static void debugRelease() {
        forcedTarget = null; points.clear(); ghost = null;
        tool = SculptRequest.Tool.SHAPE;
    }

    @Nullable
    public static Ghost debugGhost() {
        return ghost;
    }

    @Nullable private static Vec3 forcedTarget;

    // ========================================================================
    // FEEDBACK — a click per verb, a denial that names its reason
    // ========================================================================

    static void click(float pitch) {
        var mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.playSound(DoruSounds.SCULPT_CLICK.get(), 0.5F, pitch);
    }

    /** Plays the deny sound and, when a reason is given, shows it on the action bar with the ghost's unsupported count. */
    static void deny(@Nullable String reason, int unsupported) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        mc.player.playSound(DoruSounds.SCULPT_DENY.get(), 0.6F, 1.0F);
        if (reason != null)
            mc.player.displayClientMessage(Component.translatable(
                    "hud.dravozo.doru_doru.problem." + reason, unsupported).withStyle(ChatFormatting.GOLD), true);
    }

    static void feedback(Component text) {
        var mc = Minecraft.getInstance();
        if (mc.player != null) mc.player.displayClientMessage(text, true);
        click(1.4F);
    }

    private SculptClient() {}
}
