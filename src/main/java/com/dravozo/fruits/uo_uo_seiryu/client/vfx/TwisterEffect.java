package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.fruits.uo_uo_seiryu.SeiryuParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A column of wind following the caster, with short bolts flickering along it. The column is
 * drawn as a set of swirling helical strands (flat ribbons) alongside a particle mist for body.
 * It ends when the caster is gone, some ticks after {@link #stop()}, or after its maximum life.
 */
public class TwisterEffect extends VfxEffect {

  private static final int STRANDS = 6;
  private static final int STEPS = 30;
  private static final double ABOVE = 6;
  private static final double BELOW = 28;

  // Scratch vectors reused across strand segments to keep rendering allocation-free.
  private static final Vector3f A = new Vector3f(), B = new Vector3f(), W = new Vector3f();

  private final int casterId;
  private final float radius;
  private final int maxTicks;
  private final long seed;
  private int stoppedAt = -1;

  private double x, y, z;
  private double px, py, pz;
  private double floor;
  private double prevFloor;

  public TwisterEffect(Entity caster, float radius, int maxTicks, long seed) {
    this.casterId = caster.getId();
    this.radius = radius;
    this.maxTicks = maxTicks;
    this.seed = seed;
    this.x = px = caster.getX();
    this.y = py = caster.getY();
    this.z = pz = caster.getZ();
    this.floor = prevFloor = y - BELOW;
  }

  public int casterId() {
    return casterId;
  }

  public void stop() {
    if (stoppedAt < 0) stoppedAt = age;
  }

  /**
   * Ramps in over 10 ticks and fades over 12 ticks after stop(), e.g. 6 ticks after stopping at
   * full strength gives 0.5.
   */
  private float strength(float t) {
    float in = Math.min(1f, t / 10f);
    return stoppedAt < 0 ? in : in * Math.max(0f, 1f - (t - stoppedAt) / 12f);
  }

  @Override
  public void tick(ClientLevel level) {
    super.tick(level);
    Entity caster = level.getEntity(casterId);
    // Also ends if the caster is gone, or 40 ticks past maxTicks even without stop().
    if (caster == null || (stoppedAt >= 0 && age - stoppedAt > 12) || age > maxTicks + 40) {
      finish();
      return;
    }
    // Previous values must be saved before the update; renderGlow interpolates between the two.
    px = x;
    py = y;
    pz = z;
    prevFloor = floor;
    x = caster.getX();
    y = caster.getY();
    z = caster.getZ();
    // How far the funnel reaches down — the surface below the caster, never more than BELOW under them.
    floor = Math.max(y - BELOW,
        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z)));
    float s = strength(age);
    // Positions are still updated above, so the interpolation stays valid while nothing spawns.
    if (s <= 0.05f) return;

    double top = y + ABOVE;

    // Silhouette: a cloud of wind-white mist swirling up the column, wider near the top.
    int n = Fx.count(3);
    for (int i = 0; i < n; i++) {
      float f = Fx.random().nextFloat();          // 0 = bottom, 1 = top
      double h = Mth.lerp(f, floor, top);
      double r = funnel(f) * (0.8 + Fx.random().nextFloat() * 0.3);
      float a = Fx.random().nextFloat() * Mth.TWO_PI;
      double c = Mth.cos(a), sn = Mth.sin(a);
      Fx.spawnFar(SeiryuParticles.CLOUD.get(),
          x + c * r, h, z + sn * r,
          -sn * 0.45, 0.12, c * 0.45); // tangential swirl + slow rise
    }

    // Kicked-up cloud at the base while the funnel reaches the surface.
    if (floor > y - BELOW + 0.5) {
      for (int i = 0; i < Fx.count(3); i++) {
        float a = Fx.random().nextFloat() * Mth.TWO_PI;
        double r = funnel(0) * (1 + Fx.random().nextFloat());
        Fx.spawnFar(SeiryuParticles.CLOUD.get(), x + Mth.cos(a) * r, floor + 0.2, z + Mth.sin(a) * r,
            -Mth.sin(a) * 0.35 + Mth.cos(a) * 0.1, 0.05, Mth.cos(a) * 0.35 + Mth.sin(a) * 0.1);
      }
    }

    // A short quiet bolt between two points on the funnel every five ticks.
    if (age % 5 == 0) {
      float a0 = Fx.random().nextFloat() * Mth.TWO_PI;
      float f0 = Fx.random().nextFloat();
      // The second point lies 0.2 to 0.4 higher up the column, clamped to the top.
      float f1 = Mth.clamp(f0 + 0.2f + Fx.random().nextFloat() * 0.2f, 0, 1);
      // Both ends sit at 80% of the funnel radius, 1.4 radians apart.
      double r0 = funnel(f0) * 0.8, r1 = funnel(f1) * 0.8;
      VfxManager.add(new LightningEffect(
          new net.minecraft.world.phys.Vec3(x + Mth.cos(a0) * r0, Mth.lerp(f0, floor, top), z + Mth.sin(a0) * r0),
          new net.minecraft.world.phys.Vec3(x + Mth.cos(a0 + 1.4f) * r1, Mth.lerp(f1, floor, top), z + Mth.sin(a0 + 1.4f) * r1),
          6, 0.07f, 1, seed + age).quiet());
    }
  }

  /** Funnel radius at fraction {@code f} of the column height (1 = top). */
  private float funnel(float f) {
    // Quadratic flare, e.g. radius 4: 1.2 at the bottom, 1.9 halfway up, 4 at the top.
    return radius * (0.3f + 0.7f * f * f);
  }

  @Override
  public void renderGlow(VfxContext ctx) {
    float t = age + ctx.partialTick;
    float s = strength(t);
    if (s <= 0.01f) return;

    float cx = ctx.rx(Mth.lerp(ctx.partialTick, px, x));
    float cz = ctx.rz(Mth.lerp(ctx.partialTick, pz, z));
    float bottom = ctx.ry(Mth.lerp(ctx.partialTick, prevFloor, floor));
    float top = ctx.ry(Mth.lerp(ctx.partialTick, py, y) + ABOVE);
    float spin = t * 0.45f;

    for (int k = 0; k < STRANDS; k++) {
      float offset = k * Mth.TWO_PI / STRANDS;
      // Scales the strand's distance from the axis, from 0.85 (k = 0) up to about 1.11 (k = 3); it
      // is fixed per strand, so nothing flickers between frames.
      float rk = 0.85f + 0.3f * ((k * 37) % 7) / 7f;          // stable per-strand thickness
      for (int i = 0; i < STEPS; i++) {
        float f0 = i / (float) STEPS;
        float f1 = (i + 1) / (float) STEPS;
        // A, B and W are static and shared by every instance, so rendering must not run
        // concurrently.
        point(A, cx, cz, bottom, top, f0, spin + offset, rk);
        point(B, cx, cz, bottom, top, f1, spin + offset, rk);
        // Face the strand toward the camera: W = (B - A) × (A + B), without a Vector3f temporary.
        W.set(B).sub(A);
        W.cross(A.x + B.x, A.y + B.y, A.z + B.z);
        // Skips zero-length segments and segments pointing at the camera, where normalize would
        // give NaN.
        if (W.lengthSquared() < 1.0e-8f) continue;
        W.normalize();
        // Brightest mid-height, breathing over time → "snaking".
        float along = Mth.sin(f0 * (float) Math.PI) * (0.6f + 0.4f * Mth.sin(f0 * 9f - t * 0.6f + k));
        int alpha = (int) (Mth.clamp(along, 0, 1) * s * 70);
        if (alpha <= 2) continue;
        // Widens from 0.25 at the bottom to about 0.73 at the top step.
        float w = 0.25f + 0.5f * f0;                            // thickens upward
        VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, w, 200, 228, 255, alpha); // pale body
        VfxDraw.ribbon(ctx.buffer, ctx.matrix, A, B, W, w * 0.3f, 255, 255, 255, alpha); // bright core
      }
    }
  }

  private void point(Vector3f out, float cx, float cz, float bottom, float top, float f, float spin, float rk) {
    float angle = spin + f * (float) Math.PI * 3.5f;              // ~1.75 turns up the column
    float r = funnel(f) * rk;
    out.set(cx + Mth.cos(angle) * r, Mth.lerp(f, bottom, top), cz + Mth.sin(angle) * r);
  }

  @Override
  public double x() {
    return x;
  }

  // Roughly mid-height of the column.
  @Override
  public double y() {
    // The longest column runs from y - 28 to y + 6, and its midpoint is about y - 11.
    return y - 11.200000000000001;
  }

  @Override
  public double z() {
    return z;
  }

  @Override
  public double cullDistance() {
    return 192;
  }
}
