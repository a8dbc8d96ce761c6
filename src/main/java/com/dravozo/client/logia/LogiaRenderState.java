package com.dravozo.client.logia;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.sound.SoundDesign;
import com.dravozo.core.config.CoreClientConfig;
import com.dravozo.core.logia.LogiaData;
import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaState;
import com.dravozo.core.network.LogiaHitPayload;
import com.dravozo.registry.DFAttachments;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side shapeshift state for one player.
 *
 * <p>The state is keyed by player id in a static map so it persists across
 * frames. Entries are dropped by {@link #tickAll()} once their player is no
 * longer ticked (not logia, out of range or gone), and by {@link #clear()}.
 */
public final class LogiaRenderState {
    /**
     * A bullet hole, stored in the limb's own skin coordinates so the skin mask
     * can carve it out of the body part it belongs to.
     */
    public static final class Hole {
        int limb;
        float across;
        float down;
        float radius0;
        int age;
        int maxAge;
        int serial;

        /** Current radius, shrinking linearly and rounded up to half units; 0 once healed. */
        public float radius() {
            // Linear shrink rounded up to half units: radius0 2.5, age 30 of maxAge 100 gives
            // 1.75, then ceil(3.5) / 2 = 2.0. When age reaches maxAge, r drops to 0 or below, so
            // the result clamps to 0. Math.max guards a maxAge of 0.
            float grow = (float) age / Math.max(1, maxAge);
            float r = radius0 * (1f - grow);
            return Math.max(0f, Mth.ceil(r * 2f) / 2f);
        }
    }

    /**
     * A straight "punch tunnel": where a round physically travelled. Unlike an
     * ellipse this is a swept volume, so it reads the same whatever angle the
     * shot came from.
     */
    public static final class Tunnel {
        /** Limb it sits in; -1 until bound by {@link #bindTunnels}. */
        int limb = -1;
        Vec3 worldA = Vec3.ZERO;
        Vec3 worldB = Vec3.ZERO;
        /** In the limb's local space once bound. */
        final Vector3f localA = new Vector3f();
        final Vector3f localB = new Vector3f();
        float radius0;
        int age;
        int maxAge;

        /**
         * Current radius: full for the first 40% of its life, then a smoothstep
         * taper to zero.
         */
        public float radius() {
            float grow = (float) age / Math.max(1, maxAge);
            // fade stays 0 until 40% of the life has passed, then runs from 0 to 1. At age 70 of
            // 100, fade is 0.5 and the smoothstep is 0.5, so the radius is half of radius0.
            float fade = Mth.clamp((grow - 0.4f) / 0.6f, 0f, 1f);
            return radius0 * (1f - fade * fade * (3f - 2f * fade));
        }
    }

    /**
     * Keyed by entity id. An entry lives until tickAll stops stamping it or clear() runs.
     */
    private static final Int2ObjectMap<LogiaRenderState> STATES = new Int2ObjectOpenHashMap<>();

    /** Maximum live holes and tunnels; the oldest is replaced beyond this. */
    private static final int MAX_HOLES = 8;
    /** Ticks before a solid player's unused recolour texture is released. */
    private static final int RELEASE_AFTER = 200;
    /** Distance from the camera beyond which other players are not simulated. */
    private static final double RANGE = 96.0;

    /**
     * Bumped once per tickAll. A state whose lastTick misses the current value was not ticked this
     * round and is reaped.
     */
    private static int clock;
    /**
     * Monotonic hole serial. Reused pool slots still get a new serial, so the mask signature
     * changes when a new hole replaces an old one.
     */
    private static int serials;

    // --- per-limb dissolution, indexed by LogiaSkinLayout.index ------------
    private final float[] level = new float[6];
    private final float[] target = new float[6];
    /** Ticks each limb must wait before its own dissolution begins. */
    private final int[] delay = new int[6];
    /**
     * The level actually handed to the renderer. Quantised to the quality tier so
     * the cache signature changes only when the model visibly changes, not every
     * tick of a continuous curve.
     */
    private final float[] stepped = new float[6];

    // --- short-lived forcing ------------------------------------------------
    /** Ticks each limb stays solid after a Haki contact. */
    private final int[] contact = new int[6];

    /**
     * Per-player solidity query returning a bitmask of limbs to hold solid this
     * tick. Defaults to none; installed elsewhere.
     */
    public static ToIntFunction<Player> solidLimbs = p -> 0;

    /** Callback run for every Haki contact hit; defaults to doing nothing. */
    public static BiConsumer<Player, LogiaHitPayload.Hit> hakiContact =
        (player, hit) -> {};

    private final Hole[] holes = new Hole[MAX_HOLES];
    private int holeCount;
    private final List<Tunnel> tunnels = new ArrayList<>();
    /** Limbs forced solid this tick, by a recent Haki contact or by {@link #solidLimbs}. */
    private final boolean[] held = new boolean[6];

    // --- synced state, cached when it arrives ---------------------------------
    private LogiaState state = LogiaState.SOLID;
    private int limbs;
    private boolean seen;

    @Nullable private LogiaSkinMask mask;
    /** Ticks before retrying a failed mask build. */
    private int maskRetry;
    /** Ticks this player has shown no visible change, for reaping the recolour. */
    private int solidTicks;
    private int lastTick;

    /**
     * The hole pool is preallocated. Slots are recycled and never replaced.
     */
    private LogiaRenderState() {
        for (int i = 0; i < MAX_HOLES; i++) holes[i] = new Hole();
    }

    public static LogiaRenderState of(Player player) {
        return STATES.computeIfAbsent(player.getId(), id -> new LogiaRenderState());
    }

    @Nullable
    public static LogiaRenderState get(Player player) {
        return STATES.get(player.getId());
    }

    /** Drop every state and release its mask. */
    public static void clear() {
        for (LogiaRenderState state : STATES.values()) state.release();
        STATES.clear();
        LogiaBodyShader.forgetAll();
    }

    public LogiaState state() {
        return state;
    }

    // --- shader bindings ------------------------------------------------------

    /** The limb's quantised dissolution level. */
    public float level(int limbIndex) {
        return stepped[limbIndex];
    }

    /**
     * The limb's raw dissolution level, forced to solid while the limb is held
     * solid by contact or by {@link #solidLimbs}.
     */
    public float bodyLevel(int limbIndex) {
        return held[limbIndex] ? 0f : level[limbIndex];
    }

    public List<Tunnel> tunnels() {
        return tunnels;
    }

    /**
     * Convert every unbound world-space tunnel into the local space of the limb
     * nearest to its shot line, so it follows the limb as it moves.
     */
    void bindTunnels(Vec3 cam, Matrix4f[] limbs, LogiaBodyShader.Uniforms u) {
        for (Tunnel t : tunnels) {
            if (t.limb >= 0) continue;
            Vector3f a = new Vector3f((float) (t.worldA.x - cam.x),
                (float) (t.worldA.y - cam.y), (float) (t.worldA.z - cam.z));
            Vector3f b = new Vector3f((float) (t.worldB.x - cam.x),
                (float) (t.worldB.y - cam.y), (float) (t.worldB.z - cam.z));

            // Falls back to limb index 1 if no distance beats the initial maximum, for example
            // when every distance is NaN.
            int best = 1;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < 6; i++) {
                // root and tip are packed four floats per limb. Only xyz is read here.
                Vector3f r = new Vector3f(u.root[i * 4], u.root[i * 4 + 1], u.root[i * 4 + 2]);
                Vector3f tip = new Vector3f(u.tip[i * 4], u.tip[i * 4 + 1], u.tip[i * 4 + 2]);
                // Segment to segment, cheaply: sample points along the shot and
                // keep the smallest distance to the limb's bone segment.
                double d = Double.MAX_VALUE;
                // Nine samples at k/8, so both endpoints of the shot are included.
                for (int k = 0; k <= 8; k++) {
                    Vector3f p = new Vector3f(a).lerp(b, k / 8f);
                    d = Math.min(d, segment(p, r, tip));
                }
                if (d < bestD) { bestD = d; best = i; }
            }
            // a and b are camera-relative, so limbs[best] must map limb space into that same
            // camera-relative space for the inverse to give local coordinates.
            Matrix4f inv = new Matrix4f(limbs[best]).invert();
            inv.transformPosition(a, t.localA);
            inv.transformPosition(b, t.localB);
            t.limb = best;
        }
    }

    private static double segment(Vector3f p, Vector3f a, Vector3f b) {
        Vector3f ab = new Vector3f(b).sub(a);
        float len = ab.lengthSquared();
        // A zero-length bone collapses to its root point, which avoids dividing by zero.
        float t = len < 1e-8f ? 0f
            : Mth.clamp(new Vector3f(p).sub(a).dot(ab) / len, 0f, 1f);
        return new Vector3f(a).fma(t, ab).distance(p);
    }

    /** True when nothing is left; the model should be invisible. */
    public boolean hidden() {
        // Hidden only when every limb's quantised level is 1.
        for (float v : stepped) if (v < 1f) return false;
        return true;
    }

    /** True if any hole, tunnel or dissolved limb makes the body look different. */
    public boolean visiblyChanged() {
        if (holeCount > 0 || !tunnels.isEmpty()) return true;
        for (float v : stepped) if (v > 0f) return true;
        return false;
    }

    // --- per-tick simulation --------------------------------------------------

    /** Called once per client tick for every logia player near the camera. */
    public static void tickAll() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded, every state and mask is dropped.
        if (level == null) {
            if (!STATES.isEmpty()) clear();
            return;
        }
        clock++;
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        for (AbstractClientPlayer player : level.players()) {
            if (!LogiaManager.isLogia(player)) continue;
            // Never simulate a distant player: they would pin a recolour texture
            // until they happen to come close.
            if (player != mc.player
                && player.distanceToSqr(camera) > RANGE * RANGE) continue;
            LogiaRenderState state = of(player);
            state.lastTick = clock;
            state.tick(player, mc);
        }
        // The reap pass runs after ticking, so only states stamped with this clock survive. Each
        // dropped state releases its mask and its shader entry.
        var it = STATES.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            LogiaRenderState state = entry.getValue();
            if (state.lastTick != clock) {
                state.release();
                LogiaBodyShader.forget(entry.getIntKey());
                it.remove();
            }
        }
    }

    private void tick(AbstractClientPlayer player, Minecraft mc) {
        LogiaTheme theme = LogiaThemes.current(player);
        observe(player);

        // Ease every limb toward its target, after its stagger delay.
        for (int i = 0; i < 6; i++) {
            // A limb still waiting out its stagger does not move this tick.
            if (delay[i] > 0) { delay[i]--; continue; }
            // Dissolving uses dissolveRate and reforming uses reformRate. The min/max clamps stop
            // the level at the target instead of overshooting it.
            float rate = target[i] > level[i] ? theme.dissolveRate() : theme.reformRate();
            level[i] = level[i] < target[i]
                ? Math.min(target[i], level[i] + rate)
                : Math.max(target[i], level[i] - rate);
        }

        // Quantise, then force solid any limb with a running Haki contact or
        // flagged by the solidity query.
        int steps = steps();
        // Bit i of the mask refers to limb i.
        int solid = solidLimbs.applyAsInt(player);
        for (int i = 0; i < 6; i++) {
            stepped[i] = quantise(level[i], steps);
            // contact counts down before held is computed. A contact of 10 forces stepped to 0 for
            // 10 ticks, but held is true for only 9 of them.
            if (contact[i] > 0) {
                contact[i]--;
                stepped[i] = 0f;
            } else if ((solid & 1 << i) != 0) {
                stepped[i] = 0f;
            }
            held[i] = contact[i] > 0 || (solid & 1 << i) != 0;
        }

        // Age and reap shader wounds.
        var it = tunnels.iterator();
        while (it.hasNext()) {
            Tunnel t = it.next();
            // A tunnel that bindTunnels has not bound within 12 ticks is dropped.
            if (++t.age >= t.maxAge || (t.limb < 0 && t.age > 12)) it.remove();
        }
        // i only advances when the hole survives, so the hole swapped in from the tail is aged in
        // the same pass.
        for (int i = 0; i < holeCount;) {
            Hole h = holes[i];
            if (++h.age >= h.maxAge) {
                // Swap with the last live hole rather than compacting: order is
                // irrelevant and this keeps the pool allocation-free.
                holes[i] = holes[--holeCount];
                // The dead hole is parked past holeCount so addHole can reuse it.
                holes[holeCount] = h;
            } else {
                i++;
            }
        }

        // Reap the recolour texture for a player who has been whole for a while.
        if (visiblyChanged()) solidTicks = 0;
        else if (++solidTicks > RELEASE_AFTER && mask != null) {
            mask.close();
            mask = null;
        }
        if (maskRetry > 0) maskRetry--;

        // Ambient shedding, unless invisible, spectating or disabled in config.
        if (!player.isInvisible() && !player.isSpectator()
            && CoreClientConfig.LOGIA_SHEDDING.get()) {
            shed(player, mc, theme);
        }

        theme.hooks().tick(player, this);
    }

    // --- state observation ----------------------------------------------------

    void observe(Player player) {
        // Until the data is synced, seen stays false, so the first synced observation still snaps.
        if (!player.hasData(DFAttachments.PLAYER_DATA)) return; // not yet synced
        LogiaData data = DFAttachments.data(player).logia();
        LogiaTheme theme = LogiaThemes.current(player);
        if (!seen) {
            // Joining a world (or entering range) must never cause a replay of
            // the disappearance for everyone already there: lock straight in.
            seen = true;
            state = data.state();
            limbs = data.limbs();
            retarget(theme);
            // level is copied from target, so there is no easing on first sight. This also
            // overwrites the fill to 1 that REFORMING applies in retarget, so a first-seen reform
            // shows solid at once.
            System.arraycopy(target, 0, level, 0, 6);
            Arrays.fill(delay, 0);
            return;
        }
        // Only a change of state or of the limb mask triggers retargeting and effects.
        if (data.state() == state && data.limbs() == limbs) return;

        LogiaState before = state;
        state = data.state();
        limbs = data.limbs();
        retarget(theme);
        transitionFx(player, theme, before, state);
        theme.hooks().onState(player, before, state);
    }

    /** Recompute per-limb targets and stagger delays from the synced state. */
    private void retarget(LogiaTheme theme) {
        int[] order = theme.dissolveOrder();
        // Delays reset on every retarget. PARTIAL and the default case have no stagger.
        Arrays.fill(delay, 0);
        switch (state) {
            case ELEMENTAL_BODY -> {
                // Everything dissolves, staggered in the theme's order.
                for (int i = 0; i < order.length; i++) {
                    int limb = LogiaSkinLayout.index(order[i]);
                    target[limb] = 1f;
                    // Position i in the order waits i ticks. With six entries, the last one starts
                    // 5 ticks after the first.
                    delay[limb] = i;
                }
            }
            case REFORMING -> {
                // Re-form in reverse order; if already mostly solid, start from
                // fully dissolved so the reform still plays.
                if (max(level) < 0.5f) Arrays.fill(level, 1f);
                for (int i = 0; i < order.length; i++) {
                    int limb = LogiaSkinLayout.index(order[i]);
                    target[limb] = 0f;
                    // Reversed delays: the last limb to dissolve is the first to reform.
                    delay[limb] = order.length - 1 - i;
                }
            }
            case PARTIAL -> {
                // The marked limbs dissolve to the theme's partial level.
                for (int i = 0; i < 6; i++) {
                    // limbs is the synced bitmask, read through LogiaSkinLayout.bit.
                    target[i] = (limbs & LogiaSkinLayout.bit(i)) != 0
                        ? theme.partialLevel() : 0f;
                }
            }
            default -> Arrays.fill(target, 0f);
        }
    }

    // --- immediate events -----------------------------------------------------

    /** Snap the whole body to fully dissolved, with no easing. */
    void dashed() {
        // stepped is set too, so the next frame already renders fully dissolved. The following
        // tick eases from 1 back toward the current target.
        Arrays.fill(level, 1f);
        Arrays.fill(stepped, 1f);
    }

    /**
     * Apply server-judged hits to this player. Haki hits solidify the struck
     * limb; every other hit carves a tunnel (shader path) or a skin hole (unless
     * quality is low), bursts out the far side, and plays one pass sound.
     */
    void onHits(Player player, List<LogiaHitPayload.Hit> hits) {
        LogiaTheme theme = LogiaThemes.current(player);
        // At most one pass sound plays per batch, however many hits it holds. A batch of only Haki
        // hits plays none.
        boolean passed = false;
        for (LogiaHitPayload.Hit hit : hits) {
            if (hit.haki()) {
                contact(player, hit, theme);
                continue;
            }
            passed = true;
            // With the shader inactive on LOW quality, a hit carves nothing but still bursts and
            // runs the hook.
            if (LogiaBodyShader.active()) addTunnel(player, hit, theme);
            else if (CoreClientConfig.LOGIA_BODY_QUALITY.get()
                != CoreClientConfig.VfxQuality.LOW) addHole(player, hit, theme);
            punchThrough(player, hit, theme);
            theme.hooks().onHit(player, hit);
        }
        if (passed) {
            Vec3 at = player.position().add(0, player.getBbHeight() * 0.6, 0);
            SoundDesign.play(at, theme.passSound(), 0.7f,
                0.95f + Fx.random().nextFloat() * 0.15f, theme.passLayers());
        }
    }

    /**
     * A Haki strike made contact: solidify the struck limb and break apart.
     * The limb is read from the packet's own position.
     */
    private void contact(Player player, LogiaHitPayload.Hit hit, LogiaTheme theme) {
        double yaw = Math.toRadians(player.yBodyRot);
        // Scales relative to the standard 0.6 by 1.8 player box, so limbAt works in normal-size
        // units.
        float ws = player.getBbWidth() / 0.6f;
        float hs = player.getBbHeight() / 1.8f;
        // into this player's body space
        float lateral = (float) ((hit.pos().x - player.getX()) * -Math.cos(yaw)
            + (hit.pos().z - player.getZ()) * -Math.sin(yaw)) / ws;
        float height = (float) (hit.pos().y - player.getY()) / hs;
        int limb = LogiaSkinLayout.limbAt(lateral, height);
        // Both the forced-solid stepped level and held read this countdown.
        contact[limb] = 10; // ~half a second of readable solidity

        RandomSource r = Fx.random();
        int n = Fx.count(10);
        for (int i = 0; i < n; i++) {
            Fx.spawn(theme.clumps(r),
                hit.pos().x + Fx.spread(0.2), hit.pos().y + Fx.spread(0.2),
                hit.pos().z + Fx.spread(0.2),
                hit.dir().x * 0.06 + Fx.spread(0.08), 0.05 + r.nextDouble() * 0.08,
                hit.dir().z * 0.06 + Fx.spread(0.08));
        }
        hakiContact.accept(player, hit);
    }

    // --- voxelised body wounds ------------------------------------------------

    /** Add a server-judged straight punch tunnel. */
    private void addTunnel(Player player, LogiaHitPayload.Hit hit, LogiaTheme theme) {
        // A near-zero direction falls back to the reversed look vector, so normalize never sees a
        // zero vector.
        Vec3 dir = hit.dir().lengthSqr() < 1.0e-6 ? player.getLookAngle().reverse()
            : hit.dir().normalize();
        Tunnel t = new Tunnel();
        // From just before the hit point to past the far side of the body.
        t.worldA = hit.pos().subtract(dir.scale(0.30));
        t.worldB = hit.pos().add(dir.scale(player.getBbWidth() + 0.4));
        // Scales with hit size; partial hits are smaller.
        t.radius0 = Mth.clamp(0.06f + hit.size() * 0.30f, 0.10f, 1.60f)
            * (hit.partial() ? 0.70f : 1f);
        // size 1 lives 1.6 times holeTicks. The multiplier caps at 3 once size reaches about 3.33.
        t.maxAge = (int) (theme.holeTicks() * (1f + Math.min(2f, hit.size() * 0.6f)));
        // Drops the oldest tunnel by insertion order before adding, so the list never exceeds
        // MAX_HOLES.
        if (tunnels.size() >= MAX_HOLES) tunnels.remove(0);
        tunnels.add(t);
    }

    private void addHole(Player player, LogiaHitPayload.Hit hit, LogiaTheme theme) {
        // Slightly inside the surface so the carve clearly draws rather than
        // depending on whether the entry point voxelised to air.
        Vec3 p = hit.pos().add(hit.dir().scale(0.30));
        double yaw = Math.toRadians(player.yBodyRot);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        float ws = player.getBbWidth() / 0.6f;
        float hs = player.getBbHeight() / 1.8f;
        float lateral = (float) ((p.x - player.getX()) * rx
            + (p.z - player.getZ()) * rz) / ws;
        float height = (float) (p.y - player.getY()) / hs;
        int limb = LogiaSkinLayout.limbAt(lateral, height);

        Hole h;
        if (holeCount < MAX_HOLES) {
            h = holes[holeCount++];
        } else {
            // Evict the oldest, which is farthest along its healing curve.
            h = holes[0];
            for (int i = 1; i < MAX_HOLES; i++) if (holes[i].age > h.age) h = holes[i];
        }
        h.limb = limb;
        h.across = LogiaSkinLayout.across(limb, lateral);
        h.down = LogiaSkinLayout.down(limb, height);
        // Radius is in the limb's skin coordinates, the same space as across and down.
        h.radius0 = hit.partial() ? 1.5f : 2.5f;
        h.age = 0;
        h.maxAge = theme.holeTicks();
        // Serials start at 1 and only grow. signature() relies on them to tell holes apart.
        h.serial = ++serials;
    }

    // --- exit burst -----------------------------------------------------------

    /** The disruption at the far wall. The pass sound is played by the caller. */
    private static void punchThrough(Player player, LogiaHitPayload.Hit hit,
                                     LogiaTheme theme) {
        RandomSource r = Fx.random();
        Vec3 dir = hit.dir();
        Vec3 exit = hit.pos().add(dir.scale(player.getBbWidth()));
        int n = Fx.count(hit.partial() ? 6 : 12);
        for (int i = 0; i < n; i++) {
            double sp = 0.14 + r.nextDouble() * 0.16;
            Fx.spawn(theme.burst(r),
                exit.x + Fx.spread(0.1), exit.y + Fx.spread(0.1),
                exit.z + Fx.spread(0.1),
                dir.x * sp + Fx.spread(0.05), dir.y * sp + Fx.spread(0.05) + 0.02,
                dir.z * sp + Fx.spread(0.05));
        }
        // A little material recoils from the hole back against the shot.
        int back = Fx.count(4);
        for (int i = 0; i < back; i++) {
            Fx.spawn(theme.shed(r),
                hit.pos().x, hit.pos().y, hit.pos().z,
                -dir.x * 0.04 + Fx.spread(0.03), Fx.spread(0.03),
                -dir.z * 0.04 + Fx.spread(0.03));
        }
    }

    // --- state transition effects ---------------------------------------------

    private void transitionFx(Player player, LogiaTheme theme, LogiaState before,
                              LogiaState after) {
        Vec3 feet = player.position();
        Vec3 centre = feet.add(0, player.getBbHeight() * 0.55, 0);
        // Only entering ELEMENTAL_BODY bursts. Staying in it plays nothing.
        if (after == LogiaState.ELEMENTAL_BODY && before != LogiaState.ELEMENTAL_BODY) {
            burst(theme, feet, player.getBbWidth(), player.getBbHeight(),
                Fx.count(22), 0.12); // the form-shift burst
            SoundDesign.play(centre, theme.dissolveSound(), 0.8f, 1f);
        } else if (after == LogiaState.REFORMING
            || (before == LogiaState.ELEMENTAL_BODY && after != LogiaState.ELEMENTAL_BODY)) {
            converge(theme, feet, player.getBbWidth(), player.getBbHeight(),
                Fx.count(18)); // sweep back in on leaving the elemental body
            SoundDesign.play(centre, theme.reformSound(), 0.7f, 1f);
        } else if (after == LogiaState.PARTIAL && before != LogiaState.PARTIAL) {
            for (int i = 0; i < 6; i++) {
                if ((limbs & LogiaSkinLayout.bit(i)) != 0) {
                    limbBurst(player, theme, i, Fx.count(6));
                }
            }
            SoundDesign.play(centre, theme.dissolveSound(), 0.4f, 1.3f);
        }
        // This is a separate if, so suppression effects stack on top of any converge above.
        if (after == LogiaState.SUPPRESSED && before != LogiaState.SUPPRESSED) {
            int n = Fx.count(8);
            for (int i = 0; i < n; i++) {
                // Sinking burst particles, distinguishable from the shed.
                Fx.spawn(theme.burst(Fx.random()),
                    feet.x + Fx.spread(0.35), centre.y + Fx.spread(0.6),
                    feet.z + Fx.spread(0.35), 0.0, -0.02, 0.0);
            }
            SoundDesign.play(centre, theme.suppressSound(), 0.6f, 1f);
        }
    }

    /** A small sinking ring of particles with the suppress sound. */
    static void fizzle(Player player) {
        LogiaTheme theme = LogiaThemes.current(player);
        RandomSource r = Fx.random();
        Vec3 feet = player.position();
        int n = Fx.count(8);
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double y = player.getBbHeight() * (0.35 + r.nextDouble() * 0.45);
            Fx.spawn(theme.burst(r),
                feet.x + Math.cos(a) * 0.30, feet.y + y, feet.z + Math.sin(a) * 0.30,
                Math.cos(a) * 0.03, -0.02, Math.sin(a) * 0.03);
        }
        SoundDesign.play(feet.add(0, player.getBbHeight() * 0.5, 0),
            theme.suppressSound(), 0.5f, 1.1f);
    }

    // --- particle choreography ------------------------------------------------

    /** The transformation burst: an outward shell of particles around the body. */
    static void burst(LogiaTheme theme, Vec3 feet, float width, float height,
                      int count, double speed) {
        RandomSource r = Fx.random();
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double ox = Math.cos(a), oz = Math.sin(a);
            double y = r.nextDouble() * height;
            double sp = speed * (0.5 + r.nextDouble());
            Fx.spawn(theme.burst(r),
                feet.x + ox * width * 0.4, feet.y + y, feet.z + oz * width * 0.4,
                ox * sp, (r.nextDouble() - 0.3) * sp, oz * sp);
        }
    }

    /** The reformation sting: debris sweeping inward from around the body. */
    static void converge(LogiaTheme theme, Vec3 feet, float width, float height,
                         int count) {
        RandomSource r = Fx.random();
        for (int i = 0; i < count; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            double ox = Math.cos(a), oz = Math.sin(a);
            // Starts 0.6 to 1.1 beyond the box edge. The speed is a tenth of the distance, so at
            // constant velocity a particle reaches the centreline in 10 ticks.
            double dist = width * 0.6 + 0.6 + r.nextDouble() * 0.5;
            double y = r.nextDouble() * height;
            // Velocity toward the centreline.
            Fx.spawn(theme.shed(r),
                feet.x + ox * dist, feet.y + y, feet.z + oz * dist,
                -ox * dist * 0.10, 0.0, -oz * dist * 0.10);
        }
    }

    private static void limbBurst(Player player, LogiaTheme theme, int limb, int count) {
        RandomSource r = Fx.random();
        for (int i = 0; i < count; i++) {
            Vec3 p = limbPoint(player, limb, r);
            Fx.spawn(theme.burst(r), p.x, p.y, p.z,
                Fx.spread(0.06), r.nextDouble() * 0.04, Fx.spread(0.06));
        }
    }

    /** A random point on one limb, in world space, scaled to the player's size. */
    static Vec3 limbPoint(Player player, int limb, RandomSource r) {
        float[] e = LogiaSkinLayout.extents(limb);
        double yaw = Math.toRadians(player.yBodyRot);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw); // body +X
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);  // body +Z (facing)
        double ws = player.getBbWidth() / 0.6, hs = player.getBbHeight() / 1.8;
        double lateral = Mth.lerp(r.nextDouble(), e[0], e[1]) * ws;
        double down = Mth.lerp(r.nextDouble(), e[2], e[3]) * hs;
        // Forward jitter is ±0.125 at normal size.
        double fwd = (r.nextDouble() - 0.5) * 0.25 * ws;
        return new Vec3(
            player.getX() + rx * lateral + fx * fwd,
            player.getY() + down,
            player.getZ() + rz * lateral + fz * fwd);
    }

    // --- sustained shedding ---------------------------------------------------

    private void shed(AbstractClientPlayer player, Minecraft mc, LogiaTheme theme) {
        RandomSource r = Fx.random();
        // In the own first-person view, elemental shedding spawns no higher than 1.0 above the
        // feet.
        boolean ownFirstPerson = player == mc.player
            && mc.options.getCameraType().isFirstPerson();
        double dx = player.getX() - player.xo, dz = player.getZ() - player.zo;
        if (state == LogiaState.ELEMENTAL_BODY) {
            double speed = Math.sqrt(dx * dx + dz * dz);
            // The count grows with the horizontal distance moved since the last tick.
            int n = Fx.count(theme.elementalDensity() + theme.trail() * (float) speed);
            double top = ownFirstPerson ? 1.0 : player.getBbHeight();
            for (int i = 0; i < n; i++) {
                double a = r.nextDouble() * Math.PI * 2;
                double rad = 0.15 + r.nextDouble() * 0.35;
                double y = r.nextDouble() * top;
                Fx.spawn(theme.shed(r),
                    player.getX() + Math.cos(a) * rad,
                    player.getY() + y,
                    player.getZ() + Math.sin(a) * rad,
                    -Math.sin(a) * 0.08 + dx * 0.5, 0.01, Math.cos(a) * 0.08 + dz * 0.5);
            }
            return;
        }
        // Surface state: debris sloughs off whatever is dissolved.
        for (int i = 0; i < 6; i++) {
            if (stepped[i] <= 0f) continue;
            if (ownFirstPerson && i < 4) continue; // own first person: limb indices 4 and up only
            int n = Fx.count(stepped[i] * 0.6f);
            for (int k = 0; k < n; k++) {
                Vec3 p = limbPoint(player, i, r);
                Fx.spawn(theme.shed(r), p.x, p.y, p.z,
                    Fx.spread(0.02), -0.03, Fx.spread(0.02));
            }
        }
    }

    // --- mask cache -----------------------------------------------------------

    /**
     * The themed, dissolution-carved skin for this frame, registered and ready to
     * render, or null when no texture is needed or the body shader is active.
     */
    @Nullable
    ResourceLocation maskedSkin(AbstractClientPlayer player) {
        if (!visiblyChanged() || LogiaBodyShader.active()) return null;
        PlayerSkin skin = player.getSkin();
        boolean slim = skin.model() == PlayerSkin.Model.SLIM;
        // The mask is rebuilt when the skin texture or arm model changes. The old one is closed
        // first even during back-off.
        if (mask == null || !mask.skin.equals(skin.texture()) || mask.slim != slim) {
            if (mask != null) { mask.close(); mask = null; }
            // While backing off after a failed build, no texture is returned.
            if (maskRetry > 0) return null;
            mask = LogiaSkinMask.create(skin.texture(), slim);
            if (mask == null) {
                maskRetry = 40; // back off before trying again
                return null;
            }
        }
        CoreClientConfig.VfxQuality quality = CoreClientConfig.LOGIA_BODY_QUALITY.get();
        float band = switch (quality) {
            case LOW -> 0f;
            case MEDIUM -> 0.08f;
            case HIGH -> 0.13f;
        };
        int edge = LogiaThemes.current(player).edgeColor();
        // The cache key mixes the signature with the edge colour, so a theme colour change forces
        // an update.
        mask.update(signature(quality) * 31L + edge, stepped, band, edge, holes, holeCount);
        return mask.location;
    }

    private long signature(CoreClientConfig.VfxQuality quality) {
        long sig = quality.ordinal();
        // Base 9 holds one digit per limb, because (int)(v * 8) ranges from 0 to 8. A MEDIUM level
        // of 0.75 contributes 6.
        for (float v : stepped) sig = sig * 9L + (int) (v * 8f);
        for (int i = 0; i < holeCount; i++) {
            // Each hole contributes its serial, scaled by 64, plus its radius in half units.
            sig = sig * 31L + holes[i].serial * 64L + (int) (holes[i].radius() * 2f);
        }
        return sig;
    }

    private void release() {
        if (mask != null) {
            mask.close();
            mask = null;
        }
    }

    // --- quality tiers --------------------------------------------------------

    private static int steps() {
        return switch (CoreClientConfig.LOGIA_BODY_QUALITY.get()) {
            case LOW -> 1; // binary: present or gone
            case MEDIUM -> 4;
            case HIGH -> 8;
        };
    }

    private static float quantise(float v, int steps) {
        // LOW is binary, with a threshold of 0.5.
        if (steps == 1) return v >= 0.5f ? 1f : 0f;
        // The epsilon absorbs float error: 0.75 * 4 evaluating to 2.9999 still floors to 3, giving
        // 0.75.
        return (float) Mth.floor(v * steps + 0.0001f) / steps;
    }

    private static float max(float[] values) {
        // Starts at 0, so an empty or all-negative array gives 0.
        float m = 0;
        for (float v : values) m = Math.max(m, v);
        return m;
    }
}
