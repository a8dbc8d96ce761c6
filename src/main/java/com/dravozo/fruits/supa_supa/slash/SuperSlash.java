package com.dravozo.fruits.supa_supa.slash;

import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.combat.AbilityProjectiles;
import com.dravozo.core.config.CoreConfig;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;
import com.dravozo.fruits.supa_supa.SupaFx;
import com.dravozo.fruits.supa_supa.SupaSounds;
import com.dravozo.registry.DFTags;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Great Slash — a tall blade that flies away from the caster along their look.
 *
 * <p>Each tick the blade advances in sub-steps, tearing out the blocks along its plane, hitting the
 * entities it sweeps and cutting foreign projectiles. A block that resists techniques stops it.
 * Behaviour inside world structures is handled by {@link SlashStructures}.
 */
public final class SuperSlash extends AbilityProjectiles.Flight {

    /** The largest sub-step of a tick's flight. */
    public static final double STEP = 0.5;
    /** A look within this elevation counts as level — the Slash then flies flat. */
    public static final double LEVEL_DEGREES = 6.0;

    private final ServerPlayer owner;
    private final AbilityContext ctx;
    private final ServerLevel level;

    private Vec3 dir;
    private Vec3 up;
    /** The bottom of the blade. */
    private Vec3 base;
    private final double speed;
    private final int height;
    private final int lifetime;
    private final float damage;
    private final long seed;
    private final IntSet struck = new IntOpenHashSet();
    /** Block positions already cut this flight. */
    private final LongSet cut = new LongOpenHashSet();
    private final CastBudget budget;
    /** Structure-specific behaviour, split out. */
    private final SlashStructures structures;

    private SuperSlash(AbilityContext ctx, Vec3 base, Vec3 dir, double speed, int height, double range,
                       float damage) {
        // The Flight is placed at the blade's middle, the base plus half the height along up, and
        // gets half the height as its second argument.
        super(ctx.player(), base.add(bladeUp(dir, ctx.horizontalLook()).scale(height * 0.5)),
                height * 0.5);
        this.owner = ctx.player();
        this.ctx = ctx;
        this.level = ctx.level();
        this.base = base;
        this.dir = dir;
        this.up = bladeUp(dir, ctx.horizontalLook());
        this.speed = speed;
        this.height = height;
        // The lifetime in ticks is rounded up so the blade covers at least the range: range 24 at
        // speed 1.5 gives 16 ticks, and range 25 gives 17.
        this.lifetime = Mth.ceil(range / speed);
        this.damage = damage;
        this.seed = ctx.seed();
        this.budget = new CastBudget((int) ctx.extra("maxBlocks"),
                CoreConfig.MAX_DEBRIS_ENTITIES_PER_CAST.get());
        this.structures = new SlashStructures(this);
    }

    /**
     * Casts the Slash from just ahead of the player. {@code charge} (0..1) scales the range and
     * damage by 0.45 + 0.55*charge.
     *
     * @return the tracked Flight
     */
    public static SuperSlash launch(AbilityContext ctx, float charge) {
        ServerPlayer player = ctx.player();
        Vec3 flat = ctx.horizontalLook();
        // Near-level looks fly flat; steeper ones keep the full look direction.
        Vec3 dir = aim(ctx.look(), flat);
        double half = (int) ctx.extra("height") * 0.5;

        // Adding 0.01 before flooring keeps feet at 63.995 on block 64. The blade's middle sits
        // half its height above that floor and 1.2 blocks ahead along the flat look.
        Vec3 middle = new Vec3(player.getX(),
                Math.floor(player.getY() + 0.01) + half, player.getZ()).add(flat.scale(1.2));
        // Centre the blade on a point just ahead of the player at half its height.
        return launch(ctx, charge, middle.subtract(bladeUp(dir, flat).scale(half)), dir);
    }

    /** The flight direction: the flat look when the look is within LEVEL_DEGREES of level, else the look. */
    public static Vec3 aim(Vec3 look, Vec3 flat) {
        Vec3 l = look.normalize();
        // sin(6°) is about 0.105, so a look whose vertical part is below that flies along the flat
        // look.
        return Math.abs(l.y) < Math.sin(Math.toRadians(LEVEL_DEGREES)) ? flat : l;
    }

    /** The blade's up: world up made perpendicular to the heading; the flat look when the heading is vertical. */
    public static Vec3 bladeUp(Vec3 dir, Vec3 flat) {
        // Subtracting dir's vertical share from world up leaves a vector perpendicular to dir,
        // provided dir has unit length.
        Vec3 u = new Vec3(0, 1, 0).subtract(dir.scale(dir.y));
        if (u.lengthSqr() < 1.0E-6) {
            // A vertical heading leaves nothing of world up. Straight up then uses the reversed
            // flat look and straight down the flat look.
            return flat.scale(dir.y > 0 ? -1 : 1);
        }
        return u.normalize();
    }

    /** Casts from an explicit blade base and direction. */
    public static SuperSlash launch(AbilityContext ctx, float charge, Vec3 base, Vec3 dir) {
        ServerPlayer player = ctx.player();
        int height = (int) ctx.extra("height");
        double speed = ctx.extra("speed");
        // A charge of 0 gives 0.45, 0.5 gives 0.725 and 1 gives 1.0.
        float power = 0.45F + 0.55F * charge;

        double range = ctx.range() * power;
        SuperSlash slash = AbilityProjectiles.track(ctx.level(),
                new SuperSlash(ctx, base, dir, speed, height,
                        range, ctx.damage() * power));
        // The visual gets the seed, speed and lifetime so it can follow the same flight as the
        // server.
        ServerFx.sendNear(ctx.level(), SupaFx.SLASH, player.getId(), base, dir.scale(speed),
                height, slash.seed, slash.lifetime, 160.0);
        ctx.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SupaSounds.SLASH_RELEASE.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        // The first flight tick runs one tick after the cast. tick returns true once the Slash is
        // gone.
        ServerScheduler.schedule(ctx.level(), 1, slash::tick);
        return slash;
    }

    /** Who cast the Slash. */
    public ServerPlayer owner() {
        return owner;
    }

    /** The cast's context. */
    public AbilityContext context() {
        return ctx;
    }

    /** The dimension the Slash flies in. */
    public ServerLevel level() {
        return level;
    }

    /** The bottom of the blade. */
    public Vec3 base() {
        return base;
    }

    /** The flight direction. */
    public Vec3 dir() {
        return dir;
    }

    /** The blade's up direction, perpendicular to the flight. */
    public Vec3 up() {
        return up;
    }

    /** The blade's height in blocks. */
    public int height() {
        return height;
    }

    /** The per-cast seed the whole visual shares. */
    public long seed() {
        return seed;
    }

    /** The cast's shared block/debris budget. */
    public CastBudget budget() {
        return budget;
    }

    /** The base flight speed per tick. */
    public double speed() {
        return speed;
    }

    /** Moves the blade's bottom to {@code at}. */
    void place(Vec3 at) {
        base = at;
        // Keeps the Flight's position at the blade's middle, in step with the new base.
        moveTo(at.add(up.scale(height * 0.5)));
    }

    /** Points the blade along a new heading and moves it to {@code at}. */
    void redirect(Vec3 at, Vec3 newDir) {
        dir = newDir;
        // The up is recomputed from the new heading so the blade stays perpendicular to it.
        up = bladeUp(newDir, ctx.horizontalLook());
        place(at);
    }

    /** Advances the flight by one tick. Returns true once the Slash is gone. */
    boolean tick(int age) {
        // Ending here passes false, so there is no end effect or sound when the owner is gone, has
        // changed dimension, or the Flight broke.
        if (owner.isRemoved() || owner.level() != level || broken()) {
            finish(false);
            return true;
        }
        // While a structure glides the blade, it moves it.
        if (structures.gliding()) {
            structures.glideTick();
            return false;
        }
        // Split the tick's travel into sub-steps of at most STEP.
        double v = structures.speed(speed);
        // A speed of 1.2 gives ceil(2.4) = 3 sub-steps of 0.4. The 1.0E-4 keeps an exact multiple
        // such as 1.0 at 2 sub-steps. A speed of 0 still takes one sub-step of length 0.
        int steps = Math.max(1, Mth.ceil(v / STEP - 1.0E-4));
        double step = v / steps;
        for (int i = 0; i < steps; i++) {
            Vec3 from = base;
            Vec3 to = base.add(dir.scale(step));
            // Entering a structure hands the flight over to it.
            if (structures.enter(to)) {
                place(to);
                return false;
            }
            // Cut the blocks at the new position; a resisting block ends the flight.
            if (!cutBlade(to)) {
                // The base moves to the position that resisted, so the end burst plays there.
                base = to;
                finish(true);
                return true;
            }
            // Hits run after the cut, over the sweep from the previous base to the new one.
            hit(from, to);
            base = to;
            // While leaving a structure the flight may end early.
            if (structures.exiting() && structures.exitStep(step)) {
                finish(true);
                return true;
            }
        }
        if (structures.exiting()) {
            structures.exitTicked();
        }
        // The Flight's position is synced once per tick, after all sub-steps.
        moveTo(base.add(up.scale(height * 0.5)));
        // The lifetime does not end the flight while exiting a structure. Only exitStep can end it
        // then.
        if (age >= lifetime && !structures.exiting()) {
            finish(true);
            return true;
        }
        return false;
    }

    /**
     * Tears out the blocks along the blade at {@code p}. Returns {@code false} when one of them
     * resists techniques — the Slash stops there.
     */
    private boolean cutBlade(Vec3 p) {
        if (!ctx.blockDamageAllowed()) {
            return true;
        }
        // Samples fall at most 0.35 blocks apart: height 10 gives ceil(28.57) = 29 samples about
        // 0.345 apart, each at the middle of its slice.
        int samples = Math.max(1, Mth.ceil(height / 0.35));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int k = 0; k < samples; k++) {
            double along = (k + 0.5) * (double) height / samples;
            // dy counts whole blocks up the blade. It raises the argument passed to tearOut for
            // higher blocks: 6 + dy, or 8 + 2·dy.
            int dy = (int) along;
            Vec3 q = p.add(up.scale(along));
            pos.set(Mth.floor(q.x), Mth.floor(q.y), Mth.floor(q.z));
            // Positions are recorded before they are checked, so air and resisting positions are
            // also never looked at again in this flight.
            if (!cut.add(pos.asLong())) { // this position was cut already
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) { // nothing to cut
                continue;
            }
            // Blocks that resist techniques stop the blade.
            if (state.is(DFTags.RESISTS_TECHNIQUES)) {
                // Returning here skips the samples above it, so the blade's higher blocks are not
                // cut on this sub-step.
                return false;
            }
            // Blocks without collision or fluid are torn out without a push; the rest get a small
            // sideways push.
            if (state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty()) {
                TerrainDestruction.tearOut(level, owner, pos.immutable(), null, budget,
                        6 + dy, true, false);
            } else {
                // dir × up is perpendicular to both and to the blade's plane. Its sign is picked
                // at random, with length 0.1.
                Vec3 side = dir.cross(up).scale(level.random.nextBoolean() ? 0.1 : -0.1);
                TerrainDestruction.tearOut(level, owner, pos.immutable(),
                        side.add(0, 0.12, 0), budget, 8 + dy * 2, true, false);
            }
        }
        return true;
    }

    /** Hits everything the blade swept between {@code from} and {@code to}. */
    private void hit(Vec3 from, Vec3 to) {
        Vec3 tip = up.scale(height);
        // The box covers the blade's bottom and top at both ends of the sub-step.
        AABB box = new AABB(from, to).minmax(new AABB(from.add(tip), to.add(tip)));
        // An upright blade is only padded a little vertically.
        hit(up.y > 0.999 ? box.inflate(0.55, 0.05, 0.55) : box.inflate(0.55), to, this.dir);
    }

    /** Hits the entities along a blade segment moving in {@code travel}. */
    void hitBlade(Vec3 bottom, Vec3 top, Vec3 travel) {
        hit(new AABB(bottom, top).inflate(0.55), bottom, travel);
    }

    private void hit(AABB box, Vec3 to, Vec3 dir) {
        // Struck entities are thrown to the side of the blade they stand on.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Straight vertical travel leaves no horizontal part, so the x axis is used.
        side = side.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : side.normalize();
        // Each entity is hit at most once per flight.
        for (Entity e : Targeting.inBox(level, owner, box, x -> Targeting.canHurt(owner, x))) {
            // The id is recorded before hurt runs, so an entity whose hurt fails is not tried
            // again in this flight.
            if (struck.add(e.getId()) && ctx.hurt(e, damage)) {
                // The sign depends on which side of the vertical plane through `to` the entity
                // stands.
                double s = e.position().subtract(to).dot(side) >= 0 ? 1.0 : -1.0;
                Targeting.launch(e, side.scale(s * ctx.knockback()).add(dir.scale(0.3))
                        .add(0, 0.3, 0));
                ServerFx.sendNear(level, SupaFx.CUT_HIT, e.getId(), e.getBoundingBox().getCenter(),
                        dir, damage, e.getId(), 0, 96.0);
            }
        }
        // Only projectiles not owned by the caster are cut; the caster's own pass through.
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, box,
                x -> x.isAlive() && x.getOwner() != owner)) {
            ServerFx.sendNear(level, SupaFx.CUT_HIT, -1, p.position(), dir, 2.0F, p.getId(), 1, 64.0);
            p.discard();
        }
        AbilityProjectiles.shatter(level, owner, v -> box.contains(v), dir);
    }

    /** Ends the flight; with {@code burst}, plays the end effect and sound. */
    private void finish(boolean burst) {
        end();
        structures.flown();
        if (burst) {
            Vec3 mid = base.add(up.scale(height * 0.5));
            ServerFx.sendNear(level, SupaFx.SLASH_END, owner.getId(), base, dir, height, seed, 0, 160.0);
            level.playSound(null, mid.x, mid.y, mid.z, SupaSounds.SLASH_BURST.get(),
                    SoundSource.PLAYERS, 1.6F, 1.0F);
        }
    }

    @Override
    protected void shatter(ServerLevel level, Entity by, Vec3 push) {
        // Breaking the Slash sends the end effect with variant 1 and no sound.
        ServerFx.sendNear(level, SupaFx.SLASH_END, owner.getId(), base, dir, height, seed, 1, 160.0);
    }
}
