package com.dravozo.fruits.uo_uo_seiryu.ability;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityContext;
import com.dravozo.core.ability.AbilityManager;
import com.dravozo.core.ability.AbilityStats;
import com.dravozo.core.ability.AimHelper;
import com.dravozo.core.ability.CastType;
import com.dravozo.core.combat.AbilityProjectiles;
import com.dravozo.core.fx.ServerFx;
import com.dravozo.core.physics.BlockImpactService;
import com.dravozo.core.physics.ImpactShape;
import com.dravozo.core.physics.PhysicsProfile;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.util.ServerScheduler;
import com.dravozo.core.util.Targeting;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuFx;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bolo Breath and, in its Dragon form, a meteor barrage.
 *
 * <p>The Hybrid fires a volley of fireballs in a few bursts, scattered around the
 * look. Each fireball is simulated on the server: it falls under {@value #GRAVITY}
 * per tick and bursts when it meets a block or an entity, hurting and igniting
 * everything in its radius.
 *
 * <p>The Dragon form picks a spot on the ground ahead of the look and rains
 * meteors over a patch around it. Meteors are the same projectiles, larger, and
 * each leaves a crater where it lands.
 */
public class BoloBreathAbility extends Ability {

    /** Ticks at which the volley's bursts go out. */
    private static final int[] BURSTS = {1, 5, 9};
    private static final double SPEED = 1.5;
    private static final double GRAVITY = 0.025;
    private static final float METEOR_SIZE = 1.8f;
    /** How high above the landing spot a meteor starts, at least. */
    private static final double METEOR_HEIGHT = 40;
    /** Ticks a meteor takes from its start to the landing spot. */
    private static final int METEOR_FLIGHT_TICKS = 24;

    public BoloBreathAbility() {
        super(UoUoSeiryu.id("bolo_breath"), CastType.CHARGED, AbilityStats.builder()
                .energy(40)
                .cooldown(200)
                .mastery(4)
                .damage(7)
                .range(24)
                .knockback(0.9)
                .blockDamage(true)
                .extra("fireballs", 8.0, 1.0, 40.0, "Hybrid: fireballs per full volley.")
                .extra("meteors", 14.0, 1.0, 80.0, "Dragon: meteors per full barrage.")
                .extra("impactRadius", 2.5, 0.5, 12.0, "Explosion radius of one fireball (no vanilla explosion).")
                .extra("burnSeconds", 4.0, 0.0, 30.0, "Seconds targets keep burning.")
                .extra("spreadDegrees", 14.0, 0.0, 60.0, "How far fireballs scatter around the view.")
                .extra("meteorReach", 1.4, 0.2, 4.0, "Dragon: how far away the barrage can land, times the ability's range.")
                .extra("meteorArea", 9.0, 1.0, 40.0, "Dragon: radius of the area the meteors rain on at full charge.")
                .extra("meteorCraterRadius", 2.5, 0.5, 12.0, "Dragon: radius of the crater one meteor leaves (2.5: five blocks across).")
                .extra("meteorCraterDepth", 2.5, 0.5, 12.0, "Dragon: depth of that crater at its centre.")
                .extra("groundFireChance", 0.5, 0.0, 1.0, "Chance for each scorched spot to catch fire (0: no fire).")
                .build());
    }

    /** A radial push from each burst; block damage is applied manually. */
    @Override
    public PhysicsProfile physics() {
        return PhysicsProfile.builder(defaults())
                .impact(PhysicsProfile.Impact.RADIAL)
                .force(0.8)
                .blockDamage(0.6)
                .manual()
                .build();
    }

    @Override
    @Nullable
    public ResourceKey<DamageType> damageType() {
        return UoUoSeiryu.FLAME_DAMAGE;
    }

    @Override
    public int maxChargeTicks() {
        return 24;
    }

    @Override
    public void onChargeStart(AbilityContext ctx) {
        ServerFx.animate(ctx.player(), ctx.animation(UoUoSeiryu.anim("hybrid/bolo_breath")));
    }

    @Override
    public void release(AbilityContext ctx) {
        ServerPlayer player = ctx.player();
        float charge = Math.max(0.25f, ctx.charge());
        ServerFx.animate(player, ctx.animation(UoUoSeiryu.anim("hybrid/bolo_breath")).withSuffix("_release"));
        boolean dragon = "dragon".equals(ctx.variant());
        if (dragon) {
            // Give the barrage its own block budget: roughly one crater's volume
            // per meteor, plus a few blocks of slack each.
            double r = ctx.extra("meteorCraterRadius");
            // This is sized for the full meteor count whatever the charge. With the defaults: π ×
            // 2.5² × 2.5 × 0.6 + 4 ≈ 33.45 per meteor, and 14 meteors give 469 blocks.
            ctx.budget((int) Math.ceil(ctx.extra("meteors")
                    * (Math.PI * r * r * ctx.extra("meteorCraterDepth") * 0.6 + 4)));
            meteors(ctx, charge);
            return;
        }
        // Hybrid volley: the fireballs are split across the bursts.
        int total = Math.max(BURSTS.length, Math.round(
                (float) ctx.extra(dragon ? "meteors" : "fireballs") * charge));
        // Keep the player busy until the last burst has gone out.
        AbilityManager.setBusy(player, BURSTS[BURSTS.length - 1] + 4);
        // One seeded source for the whole cast.
        RandomSource random = RandomSource.create(ctx.seed());
        double spread = Math.toRadians(ctx.extra("spreadDegrees"));
        // Since total is at least BURSTS.length, every burst fires at least one shot.
        for (int b = 0, fired = 0; b < BURSTS.length; b++) {
            // Each burst takes an equal share of what is left, so the remainder goes to later
            // bursts and the counts always add up to total. For 8 fireballs the bursts fire 2, 3
            // and 3.
            int count = (total - fired) / (BURSTS.length - b);
            fired += count;
            for (int i = 0; i < count; i++) {
                // Yaw scatters within ±spread and pitch within half of that.
                double yaw = (random.nextDouble() * 2 - 1) * spread;
                double pitch = (random.nextDouble() * 2 - 1) * spread * 0.5;
                // Each shot gets its own seed from its burst and index.
                long seed = ctx.seed() * 31 + b * 97 + i;
                // Odd shots leave a tick later so a burst reads as separate shots.
                ServerScheduler.later(ctx.level(), BURSTS[b] + (i & 1),
                        () -> fire(ctx, yaw, pitch, seed));
            }
        }
    }

    private void fire(AbilityContext ctx, double yaw, double pitch, long seed) {
        ServerPlayer player = ctx.player();
        // If the caster died before a delayed shot, that shot is dropped without any effect.
        if (!player.isAlive() || player.isRemoved()) {
            return;
        }
        // The look is read when each shot fires, so later bursts follow the caster's aim.
        Vec3 look = AimHelper.look(player);
        // Scatter in heading and elevation relative to the look, so pitch stays vertical in any facing.
        double heading = Math.atan2(look.x, look.z) + yaw;
        double elevation = Math.asin(Mth.clamp(look.y, -1.0, 1.0)) + pitch;
        Vec3 dir = new Vec3(Math.sin(heading) * Math.cos(elevation), Math.sin(elevation),
                Math.cos(heading) * Math.cos(elevation)).normalize();
        // The fireball inherits the motion of whatever the player is riding on.
        launch(ctx, SeiryuCombat.mouth(player), dir.scale(SPEED).add(PhysicsWorld.carrierVelocity(player)),
                0.8f, seed, (int) Math.ceil(ctx.range() / SPEED));
    }

    /**
     * Dragon barrage. The target is where the look meets something within
     * {@code meteorReach * range} blocks, dropped to the ground below it. Meteors
     * fall at random spots within {@code meteorArea} of that target (smaller at a
     * lower charge), starting at least {@value #METEOR_HEIGHT} blocks above and
     * behind their landing spot, one every couple of ticks.
     */
    private void meteors(AbilityContext ctx, float charge) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // This wait is shorter than the 14-tick delay of the first meteor, so the caster is free
        // before the barrage lands.
        AbilityManager.setBusy(player, 16);
        // With the defaults the target is found up to 24 × 1.4 = 33.6 blocks away.
        Vec3 aim = SeiryuCombat.rayEnd(level, player, player.getEyePosition(), AimHelper.look(player),
                ctx.range() * ctx.extra("meteorReach"));
        Vec3 target = ground(level, player, aim);
        Vec3 mouth = SeiryuCombat.mouth(player);
        // One seeded source drives both the upward shots and the scatter.
        RandomSource random = RandomSource.create(ctx.seed());
        // A few fireballs go straight up first; they are only an effect.
        for (int i = 0; i < 4; i++) {
            Vec3 up = new Vec3((random.nextDouble() - 0.5) * 0.6, 2.4, (random.nextDouble() - 0.5) * 0.6);
            // + binds before ^, so each shot XORs the cast seed with 20973 + i.
            ServerFx.send(player, SeiryuFx.FIREBALL, mouth, up, 1.6f, ctx.seed() ^ 20973 + i, 14);
        }

        // At least 4 meteors fall. At the 0.25 charge floor, 14 × 0.25 = 3.5 rounds to 4.
        int total = Math.max(4, Math.round((float) ctx.extra("meteors") * charge));
        // The default area of 9 is about 5.96 at charge 0.25 and 9 at full charge.
        double area = ctx.extra("meteorArea") * (0.55 + 0.45 * charge);
        Vec3 flat = ctx.horizontalLook();
        for (int i = 0; i < total; i++) {
            // A random spot within the area around the target.
            double angle = random.nextDouble() * (float) (Math.PI * 2);
            // The square root spreads the spots evenly over the disc's area instead of bunching
            // them at the centre.
            double distance = area * Math.sqrt(random.nextDouble());
            Vec3 impact = ground(level, player,
                    new Vec3(target.x + Math.cos(angle) * distance, target.y + 6, target.z + Math.sin(angle) * distance));
            // Start high above and behind the landing spot, so each meteor comes
            // down at a slant rather than straight from overhead.
            Vec3 start = impact
                    .add(flat.scale(-14 - random.nextDouble() * 6))
                    .add((random.nextDouble() - 0.5) * 6, METEOR_HEIGHT + random.nextDouble() * 8,
                            (random.nextDouble() - 0.5) * 6);
            Vec3 d = impact.subtract(start);
            // The y term matches launch, which moves first and then subtracts gravity. After n
            // ticks the fall is g·n(n−1)/2, which is 0.025 × 24 × 23 / 2 = 6.9 for 24 ticks.
            int flight = METEOR_FLIGHT_TICKS;
            // Initial velocity that reaches the landing spot in `flight` ticks under gravity.
            Vec3 velocity = new Vec3(d.x / flight, (d.y + GRAVITY * flight * (flight - 1) / 2) / flight,
                    d.z / flight);
            long seed = ctx.seed() * 31 + i;
            // Staggered a couple of ticks apart so the meteors strike in sequence.
            int delay = 14 + i * 2 + random.nextInt(2);
            // Ten ticks of slack keep age < lifetime from ending a meteor before it reaches its
            // spot.
            ServerScheduler.later(level, delay,
                    () -> launch(ctx, start, velocity, METEOR_SIZE, seed, flight + 10));
        }
    }

    /** The ground up to 32 blocks below a point (the point itself, if none). */
    private static Vec3 ground(ServerLevel level, ServerPlayer player, Vec3 at) {
        // Because the clip uses Fluid.ANY, a fluid surface counts as ground.
        BlockHitResult hit = PhysicsWorld.clip(level, new ClipContext(at, at.add(0, -32, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        return hit.getType() == HitResult.Type.MISS ? at : hit.getLocation();
    }

    /**
     * One projectile, server-side: fly until it meets a block or an entity or its
     * lifetime runs out, then burst. If the tracker breaks it mid-flight, the
     * projectile shows its own impact effect and does not burst.
     */
    private void launch(AbilityContext ctx, Vec3 start, Vec3 velocity, float size, long seed, int lifetime) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // Players within 128 blocks draw the projectile.
        ServerFx.sendNear(level, SeiryuFx.FIREBALL, player.getId(), start, velocity, size, seed,
                lifetime, 128);
        // Position and velocity, advanced one step per tick with gravity applied.
        Vec3[] state = {start, velocity};
        // The tracker's radius of 0.5 × size is the same as the capsule used for hits below.
        AbilityProjectiles.Flight flight = AbilityProjectiles.track(level, new AbilityProjectiles.Flight(
                player, start, 0.5 * size) {
            @Override
            protected void shatter(ServerLevel level, Entity carrier, Vec3 direction) {
                // The effect size is capped at 1, so a broken meteor shows no larger than a
                // fireball.
                ServerFx.sendNear(level, SeiryuFx.FIREBALL_IMPACT, player.getId(), position(),
                        direction, Math.min(size, 1f), seed, 0, 96);
            }
        });

        ServerScheduler.schedule(level, 1, age -> {
            // A broken projectile never bursts: no damage, blocks or crater.
            if (flight.broken()) {
                return true; // the tracker already broke it
            }
            Vec3 pos = state[0];
            Vec3 vel = state[1];
            // The projectile moves with the current velocity before gravity changes it, which is
            // the order the meteor aim assumes.
            Vec3 next = pos.add(vel);
            BlockHitResult block = PhysicsWorld.clip(level,
                    new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            List<Entity> hit = SeiryuCombat.inCapsule(level, player, pos, end, 0.5 * size);
            // When the lifetime runs out the projectile still bursts where it is, but in the air,
            // with no crater or scorch.
            if (hit.isEmpty() && block.getType() == HitResult.Type.MISS && age < lifetime) {
                state[0] = next;
                flight.moveTo(next);
                state[1] = vel.add(0, -GRAVITY, 0); // fireballs and meteors both fall
                return false;
            }
            // An entity hit bursts at the first entity's centre. Otherwise the burst is at the
            // block hit or at the last step's end.
            Vec3 at = hit.isEmpty() ? end : hit.get(0).getBoundingBox().getCenter();
            flight.end();
            burst(ctx, at, vel, size, seed, block.getType() != HitResult.Type.MISS);
            return true;
        });
    }

    private void burst(AbilityContext ctx, Vec3 at, Vec3 vel, float size, long seed, boolean onGround) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        // A fireball (size 0.8) gets the plain impactRadius, 2.5 by default. A meteor (size 1.8)
        // gets 2.5 × 1.8 / 0.8 = 5.625.
        double radius = ctx.extra("impactRadius") * size / 0.8;
        for (Entity entity : Targeting.inRadius(level, at, radius, e -> Targeting.canHurt(player, e))) {
            float falloff = (float) net.minecraft.util.Mth.clamp(
                    1 - entity.position().distanceTo(at) / (radius * 1.5), 0.4, 1.0);
            if (ctx.hurt(entity, ctx.damage() * falloff)) {
                entity.igniteForSeconds((float) ctx.extra("burnSeconds"));
                Vec3 out = entity.position().subtract(at);
                // An entity right at the burst point is pushed along the flight instead, which
                // avoids normalizing a zero vector.
                Vec3 dir = out.lengthSqr() < 1.0e-4 ? vel.normalize() : out.normalize();
                Targeting.launch(entity, dir.scale(ctx.knockback() * falloff).add(0, 0.3, 0));
            }
        }
        // Push the blocks around the burst; a meteor pushes far harder than a fireball.
        BlockImpactService.push(ctx, ImpactShape.sphere(at, radius), vel, size >= METEOR_SIZE ? 1.6 : 0.5);
        // Only a block hit makes craters or scorch. A burst on an entity or at timeout skips both.
        if (onGround) {
            // Meteors are told apart from fireballs only by size, 1.8 against 0.8.
            boolean meteor = size >= METEOR_SIZE;
            // The MAX_VALUE rate lets the whole crater go in one call. Each meteor gets a fresh
            // map, so craters do not share state.
            if (meteor) {
                // A meteor bores its full crater at once.
                SeiryuCombat.blast(ctx, at, ctx.extra("meteorCraterRadius"), ctx.extra("meteorCraterDepth"),
                        Integer.MAX_VALUE, 0.55, new Long2IntOpenHashMap(), 40);
            } else {
                // With the defaults a fireball's crater is 1.25 blocks across in radius, and needs
                // no charge.
                SeiryuCombat.crater(ctx, at, radius * 0.5, 2, 0.3);
            }
            // Scorch the ground around the impact.
            SeiryuCombat.scorch(ctx, at, meteor ? ctx.extra("meteorCraterRadius") + 1.5 : radius * 0.6, meteor ? 10 : 3, ctx.extra("groundFireChance"), 40);
        }
        if (size >= METEOR_SIZE) {
            ServerFx.shake(level, at, 0.35f, 40);
        }
        ServerFx.sendNear(level, SeiryuFx.FIREBALL_IMPACT, player.getId(), at, vel, size, seed, 0, 96);
    }
}
