/*
 * Draws the veil-up aura for one entity while the legacy output is active. Each tick copies the
 * entity's position and height, spawns rising violet sparks, and outside first person re-rolls one
 * of three bolt slots every second tick from a shifting integer seed. The slot's origin, point
 * path and birth tick are kept in parallel arrays that renderGlow reads to draw each bolt for five
 * ticks. renderTextured adds a pulsing flare at chest height, and the effect finishes once the
 * entity is gone, no longer veiled, or legacy output is off.
 */
package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.fx.ClientFxUtil;
import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.core.form.FormFlags;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;
import com.dravozo.fruits.uo_uo_seiryu.UoUoSeiryu;
import com.dravozo.fruits.uo_uo_seiryu.ability.ThundercladVeilAbility;
import com.dravozo.fruits.uo_uo_seiryu.client.render.HybridAnchors;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3d;

/**
 * Legacy veil-up aura while the caster is in hybrid form: short jittered
 * lightning streaks re-rolled from a shoulder or the back via
 * {@link SeiryuDraw#boltPath}, a pulsing flare at the chest, plus rising
 * violet sparks around the body.
 */
public class VeilAuraEffect extends VfxEffect {

    /**
     * Number of bolt slots; paths, origins and born are all sized from it.
     */
    private static final int WISPS = 3;
    private static final int DEPTH = 3;

    /** True while {@code caster} is in hybrid form with the veil up. */
    public static boolean veiled(Entity caster) {
        // Only a living player in the hybrid form who carries the veil flag counts; any other
        // entity returns false.
        return caster instanceof Player p && caster.isAlive()
                && UoUoSeiryu.isIn(p, "hybrid")
                && FormFlags.has(p, ThundercladVeilAbility.FLAG);
    }

    private final int entityId;
    /** One jittered bolt per wisp, re-rolled on that wisp's cycle. */
    private final float[][] paths = new float[WISPS][SeiryuDraw.pointCount(DEPTH) * 3];
    private final double[] origins = new double[WISPS * 3];
    private final int[] born = new int[WISPS];
    private final Vector3d anchor = new Vector3d();

    private double x, y, z;
    private float height = 3.6F;
    private boolean firstPerson;
    private int seed;

    public VeilAuraEffect(Entity entity) {
        this.entityId = entity.getId();
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        // Starting state of the seed sequence; each re-roll advances it and reads the bolt's
        // choices from its bits.
        seed = entity.getId() * 7919;
        // A birth tick of -100 makes renderGlow's life start far above 1 (at age 0 it is 20), so
        // slots that were never rolled are skipped.
        Arrays.fill(born, -100);
    }

    public int entityId() { return entityId; }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        Entity entity = level.getEntity(entityId);
        if (entity == null || !veiled(entity) || !VfxSettings.legacy()) {
            finish(); // modern hybrid owns the veil when the output is on
            return;
        }
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
        height = entity.getBbHeight();
        firstPerson = ClientFxUtil.firstPersonCaster(entity);

        for (int i = 0, n = Fx.count(1.4F); i < n; i++) { // violet sparks around the body
            double a = Fx.random().nextDouble() * Math.PI * 2.0, rr = height * (0.18 + Fx.random().nextDouble() * 0.16);
            Fx.spawn(SeiryuParticles.VIOLET_SPARK.get(), x + Math.cos(a) * rr,
                    y + 0.05 + Fx.random().nextDouble() * 0.3, z + Math.sin(a) * rr,
                    Fx.spread(0.04), 0.03 + Fx.random().nextDouble() * 0.05, Fx.spread(0.04));
        }
        if (firstPerson) return; // no streaks in first person

        if (age % 2 == 0) {
            // Slots cycle 0, 1, 2 on even ticks, so each slot is re-rolled every six ticks and
            // drawn for five of them.
            int slot = (age / 2) % WISPS;
            // Linear congruential step; int overflow simply wraps.
            seed = seed * 1103515245 + 12345;
            // The unsigned shift keeps the value non-negative, so the remainder is always 0 to 2.
            int bolt = ((seed >>> 16) % WISPS);
            HybridAnchors.get(entity, bolt == 0 ? 3 : 4, 1.0F, anchor);
            float yaw = (entity instanceof Player p ? p.yBodyRot : entity.getYRot()) * Mth.DEG_TO_RAD;
            // Bolt 0 starts centred on anchor 3; bolts 1 and 2 start on anchor 4, shifted 0.22 of
            // height to either side along the body's yaw.
            double side = bolt == 0 ? 0.0 : (bolt == 1 ? 0.22 : -0.22) * height;
            double up = bolt == 0 ? -0.05 * height : 0.08 * height;
            origins[slot * 3] = anchor.x - Mth.cos(yaw) * side;
            origins[slot * 3 + 1] = anchor.y + up;
            origins[slot * 3 + 2] = anchor.z - Mth.sin(yaw) * side;
            // Bits 8 to 10 give 0 to 7, so the length runs from 0.12 to 0.26 of height (0.432 to
            // 0.936 at height 3.6).
            float len = height * (0.12F + ((seed >>> 8) & 7) * 0.02F);
            float ax = ((seed >>> 4) & 31) / 31.0F - 0.5F;
            // Sideways components span -0.5 to 0.5, while this one spans -0.2 to 0.8, so bolts
            // lean upward.
            float ay = ((seed >>> 9) & 31) / 31.0F - 0.2F;
            float az = ((seed >>> 14) & 31) / 31.0F - 0.5F;
            // Scales the direction to the chosen length; the 0.05 floor avoids dividing by a
            // near-zero vector.
            float inv = len / Math.max(0.05F, Mth.sqrt(ax * ax + ay * ay + az * az));
            SeiryuDraw.boltPath(paths[slot], ax * inv, ay * inv, az * inv, DEPTH, 0.25F, seed);
            born[slot] = age;
        }
    }

    @Override
    public void renderGlow(VfxContext ctx) {
        if (firstPerson) return;
        int pts = SeiryuDraw.pointCount(DEPTH);
        for (int i = 0; i < WISPS; i++) {
            float life = (age - born[i] + ctx.partialTick) / 5.0F;
            if (life < 0.0F || life > 1.0F) continue; // not alive this cycle
            // Holds full strength for the first 30% of life, then fades linearly; at life 0.65 it
            // is 0.5.
            float flick = life < 0.3F ? 1.0F : (1.0F - life) / 0.7F;
            SeiryuDraw.ribbons(ctx, paths[i], pts, ctx.rx(origins[i * 3]),
                    ctx.ry(origins[i * 3 + 1]), ctx.rz(origins[i * 3 + 2]),
                    0.018F * height / 3.6F + 0.008F, 0.6F,
                    0xF3E8FF, 0xB66CFF, 0x7A3CFF, flick);
        }
    }

    @Override
    public void renderTextured(VfxContext ctx) {
        if (firstPerson) return;
        // Swings the flare size between 60% and 100%.
        float pulse = 0.8F + 0.2F * Mth.sin(ctx.time * 0.35F);
        SeiryuDraw.flare(ctx, ctx.rx(x), ctx.ry(y + height * 0.55), ctx.rz(z), height * 0.42F * pulse,
                0xB66CFF, 0x7A3CFF, 0.40F);
    }

    @Override
    public double x() { return x; }

    /**
     * Reports mid-body rather than the feet as the effect's position.
     */
    @Override
    public double y() { return y + height * 0.5; }

    @Override
    public double z() { return z; }
}
