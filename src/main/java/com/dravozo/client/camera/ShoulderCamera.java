package com.dravozo.client.camera;

import com.dravozo.client.ClientFruitState;
import com.dravozo.client.dev.CaptureRig;
import com.dravozo.client.input.DFKeys;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.form.FruitForm;
import com.dravozo.core.network.AimPayload;
import com.dravozo.core.physics.PhysicsWorld;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Over-the-shoulder third person.
 *
 * <p>When enabled, F5 pressed in the front view (or while the shoulder view is
 * active) is taken over: it enters a shoulder view on top of vanilla's back
 * view, and the next press eases back out to first person. The view is only
 * offered while the current form sets no camera distance of its own.
 *
 * <p>The camera blends from vanilla's third-person offset to the shoulder
 * offset. Distance, side, both offsets, scaling with the player, per-form
 * overrides, a FOV multiplier, collision and the smoothing time in ticks
 * (zero means instant) are configurable.
 */
@EventBusSubscriber(modid = "dravozo", value = Dist.CLIENT)
public final class ShoulderCamera {

    private static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("hud/crosshair");
    // vanilla attack indicator sprites
    private static final ResourceLocation ATTACK_FULL = ResourceLocation.withDefaultNamespace("hud/crosshair_attack_indicator_full");
    private static final ResourceLocation ATTACK_BACKGROUND = ResourceLocation.withDefaultNamespace("hud/crosshair_attack_indicator_background");
    private static final ResourceLocation ATTACK_PROGRESS = ResourceLocation.withDefaultNamespace("hud/crosshair_attack_indicator_progress");
    /** How far the aim ray reaches. */
    private static final double AIM_RANGE = 128.0;
    /** Ticks after which an unchanged aim point is sent again. */
    private static final int AIM_KEEPALIVE = 10;

    private static boolean on;
    private static boolean leaving;
    /** whether the framing fields hold a real sample yet */
    private static boolean primed;
    // 0 = vanilla offset, 1 = over the shoulder
    private static float blend, blendO;
    // current shoulder side: +1 right, -1 left
    private static float side = 1.0f, sideO = 1.0f;
    // the framing in play, chasing the config values
    private static float dist, distO;
    private static float horiz, horizO;
    private static float vert, vertO;
    // spring-arm pull factor (1 = free, 0 = buried in the wall)
    private static float pull = 1.0f;
    private static long lastFrame;
    // whether the local model should be hidden this frame
    private static boolean hideModel;
    // aim sync: whether the server currently holds an aim point
    private static boolean aimSent;
    private static Vec3 aimPoint = Vec3.ZERO;
    private static int aimAge;

    public static boolean isOn() {
        return on;
    }

    /** Label for the F3 debug screen. */
    public static String describe() {
        // Gives e.g. "THIRD_PERSON_BACK + shoulder", or just the camera type when off.
        return Minecraft.getInstance().options.getCameraType() + (on ? leaving ? " + shoulder (leaving)" : " + shoulder" : "");
    }

    private static boolean right() {
        return CoreClientConfig.SHOULDER_SIDE.get() == CoreClientConfig.ShoulderSide.RIGHT;
    }

    /** The shoulder view is offered only while the current form sets no camera distance. */
    private static boolean available() {
        FruitForm form = ClientFruitState.form();
        // A positive cameraDistance means the form frames the camera itself.
        return form == null || form.cameraDistance() <= 0f;
    }

    /** Whether the shoulder view applies to the camera right now. */
    private static boolean applies(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        return on && available() && !player.isSleeping() && !CaptureRig.active()
                && mc.getCameraEntity() == player && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        boolean enabled = CoreClientConfig.SHOULDER_ENABLED.get();

        if (enabled) {
            // consume F5 presses before vanilla while the shoulder view owns the next step
            while (ownsNextStep(mc) && mc.options.keyTogglePerspective.consumeClick()) {
                cycle(mc);
            }
        }
        while (DFKeys.SWAP_SHOULDER.consumeClick()) {
            CoreClientConfig.SHOULDER_SIDE.set(right() ? CoreClientConfig.ShoulderSide.LEFT : CoreClientConfig.ShoulderSide.RIGHT);
        }
        // disabled, or the camera type was changed elsewhere: drop the shoulder view
        if (on && (!enabled || mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK)) {
            on = false;
            leaving = false;
        }

        smooth(player);
        // The ease-out has fully reached vanilla's offset, so switch to first person now.
        if (leaving && blend <= 0.0f) {
            finishLeaving(mc);
        }
        sendAim(mc, player);
    }

    /** Whether the next F5 step belongs to the shoulder view. */
    private static boolean ownsNextStep(Minecraft mc) {
        // Reads as on || (front view && available).
        return on || mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT && available();
    }

    /** Advances the F5 state machine. */
    private static void cycle(Minecraft mc) {
        if (leaving) {
            // pressed again while leaving: finish and go to vanilla's back view
            finishLeaving(mc);
            // finishLeaving set first person, so this replaces it: a second press during the
            // ease-out lands in plain back view with the shoulder off.
            setType(mc, CameraType.THIRD_PERSON_BACK);
            return;
        }
        if (on) {
            // start easing out; instant when smoothing is off or the view doesn't apply
            leaving = true;
            if (CoreClientConfig.SHOULDER_SMOOTHING.get() == 0 || mc.player == null || !applies(mc.player)) {
                finishLeaving(mc);
            }
            return;
        }
        // enter the shoulder view from the front view
        setType(mc, CameraType.THIRD_PERSON_BACK);
        on = true;
        // Entering always eases in from vanilla's offset, with the spring arm fully out.
        blendO = blend = 0.0f;
        pull = 1.0f;
    }

    private static void finishLeaving(Minecraft mc) {
        on = false;
        leaving = false;
        blendO = blend = 0.0f;
        setType(mc, CameraType.FIRST_PERSON);
    }

    /** setCameraType + the renderer's first/third-person effect hook + redraw. */
    private static void setType(Minecraft mc, CameraType type) {
        CameraType old = mc.options.getCameraType();
        mc.options.setCameraType(type);
        // The entity post effect changes only when crossing the first/third-person boundary; null
        // clears it in third person.
        if (old.isFirstPerson() != type.isFirstPerson()) {
            mc.gameRenderer.checkEntityPostEffect(type.isFirstPerson() ? mc.getCameraEntity() : null);
        }
        mc.levelRenderer.needsUpdate();
    }

    // ---- framing smoothing ----

    private static void smooth(LocalPlayer player) {
        int n = CoreClientConfig.SHOULDER_SMOOTHING.get();
        // the blend takes n ticks end to end; 0 = instant
        float step = n <= 0 ? 1.0f : 1.0f / n;
        // After n ticks, 5% of the gap remains, e.g. n = 10 gives follow ≈ 0.259 per tick.
        float follow = n <= 0 ? 1.0f : (float) (1.0 - Math.pow(0.05, 1.0 / n));
        double[] frame = framing(player);
        // Previous values are saved before updating so place() can interpolate between ticks.
        blendO = blend;
        sideO = side;
        distO = dist;
        horizO = horiz;
        vertO = vert;
        blend = approach(blend, on && !leaving ? 1.0f : 0.0f, step);
        // Side spans -1..+1, twice the blend's range, so a double step still swaps in n ticks.
        side = approach(side, right() ? 1.0f : -1.0f, 2.0f * step);
        if (!primed) {
            // first sample: start at the real values
            dist = distO = (float) frame[0];
            horiz = horizO = (float) frame[1];
            vert = vertO = (float) frame[2];
            side = sideO = right() ? 1.0f : -1.0f;
            primed = true;
            return;
        }
        dist += ((float) frame[0] - dist) * follow;
        horiz += ((float) frame[1] - horiz) * follow;
        vert += ((float) frame[2] - vert) * follow;
    }

    private static float approach(float value, float target, float step) {
        // Moves toward target by at most step and never overshoots.
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    /** {distance, horizontal, vertical} for the player's current state. */
    private static double[] framing(LocalPlayer player) {
        double[] f = formOverride(ClientFruitState.form());
        if (f == null) {
            f = new double[] {
                    CoreClientConfig.SHOULDER_DISTANCE.get(),
                    CoreClientConfig.SHOULDER_HORIZONTAL.get(),
                    CoreClientConfig.SHOULDER_VERTICAL.get()};
        }
        // less sideways offset while swimming or gliding
        double lateral = player.isVisuallySwimming() || player.isFallFlying() ? 0.6 : 1.0;
        double s = CoreClientConfig.SHOULDER_SCALE.get() ? player.getScale() : 1.0;
        // E.g. config 4, 0.75, 0.25 at scale 0.5 while swimming gives 2, 0.225, 0.125.
        return new double[] {f[0] * s, f[1] * lateral * s, f[2] * s};
    }

    /** The active form's override triple, or null (entry: "key=distance,horiz,vert"). */
    private static @Nullable double[] formOverride(@Nullable FruitForm form) {
        if (form == null) {
            return null;
        }
        for (String entry : CoreClientConfig.SHOULDER_FORMS.get()) {
            int eq = entry.indexOf('=');
            String key = entry.substring(0, Math.max(0, eq)).trim();
            // An entry matches the form's name or its id. The first matching well-formed entry
            // wins.
            if (!key.equals(form.name()) && !key.equals(form.id().toString())) {
                continue;
            }
            String[] v = entry.substring(eq + 1).split(",");
            if (v.length == 3) {
                try {
                    // Malformed entries are skipped. Only the distance is clamped, to 1..8 blocks.
                    return new double[] {Mth.clamp(Double.parseDouble(v[0].trim()), 1.0, 8.0),
                            Double.parseDouble(v[1].trim()), Double.parseDouble(v[2].trim())};
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    private static float ease(float t) {
        // Smoothstep: ease(0.25) = 0.15625, ease(0.5) = 0.5, with zero slope at both ends.
        return t * t * (3.0f - 2.0f * t);
    }

    // ---- camera placement ----

    /**
     * The camera position for this frame, or null to keep vanilla's. Blends
     * from vanilla's third-person offset to the shoulder offset and pulls in
     * against obstructions.
     */
    public static @Nullable Vec3 place(Entity entity, Vec3 pivot, Vec3 vanilla, boolean reverse, float partialTick) {
        // Reset every frame so an early null return leaves the model shown.
        hideModel = false;
        // only the local player's own back view
        if (reverse || !(entity instanceof LocalPlayer player)
                || player != Minecraft.getInstance().player || !applies(player)) {
            return null;
        }
        float b = ease(Mth.lerp(partialTick, blendO, blend));
        float yaw = entity.getViewYRot(partialTick);
        Vec3 forward = Vec3.directionFromRotation(entity.getViewXRot(partialTick), yaw);
        double yr = Math.toRadians(yaw);
        // Built from yaw only, so the sideways offset stays horizontal when looking up or down. up
        // is then perpendicular to the view.
        Vec3 right = new Vec3(-Math.cos(yr), 0.0, -Math.sin(yr));
        Vec3 up = right.cross(forward);
        // behind, beside and above the pivot
        Vec3 shoulder = forward.scale(-Mth.lerp(partialTick, distO, dist))
                .add(right.scale(Mth.lerp(partialTick, horizO, horiz) * Mth.lerp(partialTick, sideO, side)))
                .add(up.scale(Mth.lerp(partialTick, vertO, vert)));
        // blend from vanilla's offset (none while leaving) to the shoulder offset
        Vec3 offset = (leaving ? Vec3.ZERO : vanilla.subtract(pivot)).lerp(shoulder, b);

        // spring arm: snaps in to the free fraction, eases back out
        long now = Util.getNanos();
        // The first frame gets 0. Long gaps are capped at 0.1 s so the arm doesn't jump out after
        // a stall.
        float dt = lastFrame == 0L ? 0.0f : Math.min(0.1f, (now - lastFrame) / 1.0E9f);
        lastFrame = now;
        float fit = CoreClientConfig.SHOULDER_COLLISION.get() ? (float) fit(entity, pivot, offset) : 1.0f;
        // Pull snaps in at once and extends at 4 per second, e.g. from 0.2 to 1.0 in 0.2 s.
        pull = fit < pull ? fit : Math.min(fit, pull + 4.0f * dt);
        // hide the model when the camera ends up closer than the configured threshold
        hideModel = offset.length() * pull < CoreClientConfig.SHOULDER_HIDE_BELOW.get() * player.getScale();
        return pivot.add(offset.scale(pull));
    }

    /** Whether the local model should be hidden this frame. */
    public static boolean hideModel() {
        return hideModel;
    }

    /** Fraction of the offset that is free of geometry, probed from the
     *  8 corners of a small cube around the pivot. */
    private static double fit(Entity entity, Vec3 from, Vec3 offset) {
        double length = offset.length();
        if (length < 1.0e-4) {
            return 1.0;
        }
        double free = length;
        // The corners span a 0.2-block cube. Taking the shortest hit keeps that whole cube clear
        // of walls.
        double r = 0.1;
        for (int i = 0; i < 8; i++) {
            Vec3 a = from.add(((i & 1) * 2 - 1) * r, ((i >> 1 & 1) * 2 - 1) * r, ((i >> 2 & 1) * 2 - 1) * r);
            HitResult hit = PhysicsWorld.clip(entity.level(),
                    new ClipContext(a, a.add(offset), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (hit.getType() != HitResult.Type.MISS) {
                free = Math.min(free, hit.getLocation().distanceTo(a));
            }
        }
        // Hits lie on the probed segments, so the result stays within 0..1.
        return free / length;
    }

    // ---- FOV multiplier ----

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.getInstance();
        double multiplier = CoreClientConfig.SHOULDER_FOV.get();
        // Only FOV derived from the configured setting is scaled.
        if (multiplier == 1.0 || !event.usedConfiguredFov()
                || mc.player == null || !applies(mc.player)) {
            return;
        }
        float b = ease(Mth.lerp((float) event.getPartialTick(), blendO, blend));
        // E.g. multiplier 0.9 at b = 0.5 gives 0.95 × FOV.
        event.setFOV(event.getFOV() * Mth.lerp(b, 1.0, multiplier));
    }

    // ---- crosshair ----

    /**
     * Draws the crosshair and the attack indicator at the screen centre while
     * the shoulder view is settled in.
     */
    public static void renderCrosshair(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Hidden until the blend is past halfway and during the ease-out.
        if (player == null || mc.options.hideGui || leaving || blend < 0.5f
                || !applies(player) || mc.gameMode == null
                || mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return;
        }
        // invert the colour behind the crosshair, like vanilla
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        // 15x15 sprite at the centre
        g.blitSprite(CROSSHAIR, (g.guiWidth() - 15) / 2, (g.guiHeight() - 15) / 2, 15, 15);
        if (mc.options.attackIndicator().get() == AttackIndicatorStatus.CROSSHAIR) {
            float strength = player.getAttackStrengthScale(0.0f);
            boolean full = mc.crosshairPickEntity instanceof LivingEntity target
                    && target.isAlive()
                    && strength >= 1.0f
                    && player.getCurrentItemAttackStrengthDelay() > 5.0f;
            // the indicator sits below the centre
            int x = g.guiWidth() / 2 - 8;
            int y = g.guiHeight() / 2 - 7 + 16;
            if (full) {
                g.blitSprite(ATTACK_FULL, x, y, 16, 16);
            } else if (strength < 1.0f) {
                g.blitSprite(ATTACK_BACKGROUND, x, y, 16, 4);
                // The bar width follows charge, e.g. strength 0.5 draws 8 px.
                g.blitSprite(ATTACK_PROGRESS, 16, 4, 0, 0, x, y, (int) (strength * 17.0f), 4);
            }
        }
        // Restores the blend state so later HUD drawing is unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // ---- aim sync ----

    private static void sendAim(Minecraft mc, LocalPlayer player) {
        if (mc.getConnection() == null) {
            return; // not connected: nothing to send
        }
        // The server's aim point is withdrawn once, only if one was sent.
        if (!CoreClientConfig.SHOULDER_AIM.get() || leaving || blend < 0.5f || !applies(player)) {
            if (aimSent) {
                PacketDistributor.sendToServer(AimPayload.none());
                aimSent = false;
            }
            return;
        }
        Vec3 point = crosshairPoint(mc, player);
        aimAge++;
        // 0.0025 is 0.05 squared, so moves over 0.05 blocks resend at once. Otherwise the point is
        // repeated every AIM_KEEPALIVE ticks.
        if (!aimSent || aimAge >= AIM_KEEPALIVE || point.distanceToSqr(aimPoint) > 0.0025) {
            PacketDistributor.sendToServer(new AimPayload(true, point));
            aimSent = true;
            aimPoint = point;
            aimAge = 0;
        }
    }

    /** Where the look ray from the camera meets blocks or entities. */
    public static Vec3 crosshairPoint(Minecraft mc, LocalPlayer player) {
        Vec3 dir = player.getViewVector(1.0f);
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // start the ray no further back than the eyes along the view direction
        Vec3 start = camera.add(dir.scale(Math.max(0.0, player.getEyePosition(1.0f).subtract(camera).dot(dir))));
        Vec3 end = start.add(dir.scale(AIM_RANGE));
        HitResult block = PhysicsWorld.clip(player.level(),
                new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }
        // ignore spectators and the player's own vehicle stack
        Entity root = player.getRootVehicle();
        // The search stops at the block hit, so entities behind walls aren't picked.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, start, end,
                new AABB(start, end).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable() && e.getRootVehicle() != root,
                start.distanceToSqr(end));
        return hit != null ? hit.getLocation() : end;
    }

    /** Resets the state on disconnect. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        on = false;
        leaving = false;
        // Clearing primed makes the next session sample the framing afresh.
        primed = false;
        aimSent = false;
        blendO = blend = 0.0f;
    }

    private ShoulderCamera() {
    }
}
