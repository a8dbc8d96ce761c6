package com.dravozo.fruits.uo_uo_seiryu.client.vfx;

import com.dravozo.client.render.vfx.FloorDebrisEffect;
import com.dravozo.client.render.vfx.VfxManager;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.fx.ArcBurst;
import com.dravozo.client.vfx.fx.ArcStrip;
import com.dravozo.client.vfx.fx.BoltStrike;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.Impact;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A wind column standing on the ground below the anchor, with debris orbiting its base and
 * bolts flickering along its length. The body is drawn as nine stacked bands of arc strips,
 * with particles for the dust and fire climbing the wall and the embers drifting in from the
 * rim. {@link #release} bursts the column outward and lets it fade.
 */
public class TwisterCinematic extends HybridCinematic {
  /**
   * At least 2, since render divides by BANDS - 1 to spread the bands from the throat (h = 0) to
   * the cloud (h = 1).
   */
  private static final int BANDS = 9;

  private final float radius;
  private final int longest;
  private double cx, cy, cz;
  /**
   * -1 while the column stands; otherwise the age at release, which times the 20-tick finish in
   * tick and the 5-tick fade in render.
   */
  private int released = -1;
  @Nullable private FloorDebrisEffect debris;
  private float spin;

  public TwisterCinematic(ClientLevel level, VfxAnchor anchor, VfxParams params) {
    super(level, anchor, params);
    // Radius is never below 3, and longest is never below 10; the column releases itself at
    // longest + 20 ticks.
    radius = Math.max(3, params.power());
    longest = Math.max(10, params.extra());
    // Sets groundY before the debris check below reads it.
    centre(level);
    // Debris orbiting the base, only when the column stands close enough to the ground.
    if (!Double.isNaN(groundY) && y - groundY < 12) {
      debris = new FloorDebrisEffect(level, new net.minecraft.world.phys.Vec3(cx, groundY, cz),
          14, 0.2f, 0.5f, 200, seed).orbit(radius * 0.7f, 0.22f);
      VfxManager.add(debris);
    }
    float e = exposure();
    if (e > 0f) {
      CameraDirector.shake(0.3f * e, 0.08f, 1.6f, 2.5f);
      CameraDirector.fovPunch(0.05f * e);
    }
  }

  /**
   * Returns only a standing column following the entity; released ones are skipped while they fade
   * out.
   */
  @Nullable
  public static TwisterCinematic of(Entity e) {
    return VfxDirector.find(TwisterCinematic.class,
        c -> c.follows(e) && c.released < 0);
  }

  /** Re-centres the column on the anchor and puts its base on the ground below, if any. */
  private void centre(ClientLevel level) {
    cx = x;
    cz = z;
    double g = VfxWorld.ground(level, x, y + 1, z, 24);
    groundY = g;
    // With no ground found, the base sits 4 below the anchor.
    cy = Double.isNaN(g) ? y - 4 : g;
  }

  public void release(ClientLevel level) {
    // Only the first call takes effect, so the burst can't play twice.
    if (released >= 0) return;
    released = age;
    Entity e = caster(level);
    Vec3 c = new Vec3(cx, cy + 1.5, cz);
    GroundWave.at(cx, cy, cz, radius * 1.8f, 16).strength(1.6f).ring(shade(0x8A8078), 0.35f)
        .dust(40, shade(VfxWorld.groundColour(level, cx, cy - 0.5, cz)), 0.4f, 0.55f, 1.1f, seed ^ 0x77)
        .air(cy + 3, radius * 1.4f).spawn();
    Impact.at(level, c, seed ^ 0x78).caster(e).thunder().flash(1.6f).glow(0xB66CFF).sparks(40, 0.8f)
        .embers(30).trauma(0.5f, 0.08f, 3.0f).lens(0.3f).play();
    // A thin bright churn at the heart as the column ruptures outward.
    ArcBurst.at(c, seed ^ 0x79).arcs(4).radius(radius * 0.5f, radius * 1.6f).life(14)
        .spin(0.6f).arc(3.7699115f).colour(MeshTex.FLAME_RIBBON, shade(0xE0DAD2), 1.2f)
        .alpha(0.6f).tilt(0, 0.15f).spawn();
    // Nulled after dropping so removed() won't drop it a second time.
    if (debris != null) { debris.drop(); debris = null; }
    float e2 = exposure();
    if (e2 > 0f) VfxPost.radialBlur(c, 0.2f * e2);
  }

  @Override
  public void tick(ClientLevel level) {
    super.tick(level);
    if (released >= 0) {
      // The render fade is already over after 5 ticks; the remaining ticks let the burst effects
      // play out.
      if (age - released > 20) finish();
      // The fading column keeps turning by the step render interpolates.
      spin += 0.32f;
      return;
    }
    if (age > longest + 20) {
      release(level);
      return;
    }
    // Follows the anchor only while standing; after release the column stays where it burst.
    centre(level);
    // Ramps from 0 to 1 over the first 12 ticks and scales particle counts and bolt chance.
    float grow = Math.min(1f, age / 12f);
    // Must match the 0.32 per partial tick that render adds, or the spin stutters between ticks.
    spin += 0.32f;
    // At least 1.6 radii above the base and 4 above the anchor, e.g. radius 3 with the base 4
    // below the anchor: max(y + 0.8, y + 4) = y + 4.
    double top = Math.max(cy + radius * 1.6, y + 4);

    // Dust climbing the wall, mostly body-tinted with the odd fire-mote for warmth.
    for (int i = 0; i < VfxSettings.count(10f * grow); i++) {
      double h = random.nextDouble();
      double a = random.nextDouble() * Mth.TWO_PI;
      // Widens from 0.45 to 1 radius going up, with ±15% jitter.
      double r = radius * (0.45 + 0.55 * h) * (0.85 + random.nextDouble() * 0.3);
      double py = Mth.lerp(h, cy + 0.3, top);
      // Every third particle (i = 0, 3, 6, ...) is fire.
      boolean fire = (i % 3) == 0;
      VfxParticles.emit(fire ? VfxPresets.FIRE_PUFF : VfxPresets.DUST,
          cx + Math.cos(a) * r, py, cz + Math.sin(a) * r,
          0, 0.06, 0)
          .orbit(cx, cz, 0.22f)
          .size(fire ? 1.4f : 1.7f)
          .tint(fire ? 0xFFFFFF : shade(0xBDB4AA));
    }
    // Embers lifted by the column's heat, drifting in from the rim.
    for (int i = 0; i < VfxSettings.count(3f * grow); i++) {
      double a = random.nextDouble() * Mth.TWO_PI;
      VfxParticles.emit(VfxPresets.EMBER,
          cx + Math.cos(a) * radius, cy + 0.5 + random.nextDouble() * 4, cz + Math.sin(a) * radius,
          -Math.cos(a) * 0.15, 0.1, -Math.sin(a) * 0.15)
          .orbit(cx, cz, 0.25f);
    }
    // The ground drawn up into the throat, so the column reads as touching down.
    if (age % 6 == 0) {
      GroundWave.at(cx, cy, cz, radius * 1.1f, 10).strength(0.8f)
          .dust(10, shade(VfxWorld.groundColour(level, cx, cy - 0.5, cz)), 0.7f, 0.3f, 0.9f, seed + age)
          .spawn();
    }

    // In-cloud discharge — the column flickering, not just wobbling.
    if (random.nextFloat() < 0.35f * grow) {
      double a = random.nextDouble() * Mth.TWO_PI;
      // Puts the far end 1.5 to 3.5 radians round from the near end, so the bolt crosses the
      // column.
      double b = a + 1.5 + random.nextDouble() * 2.0;
      double h0 = random.nextDouble();
      double h1 = random.nextDouble();
      Vec3 p0 = new Vec3(cx + Math.cos(a) * radius * (0.5 + 0.5 * h0), Mth.lerp(h0, cy + 0.5, top),
          cz + Math.sin(a) * radius * (0.5 + 0.5 * h0));
      Vec3 p1 = new Vec3(cx + Math.cos(b) * radius * (0.5 + 0.5 * h1), Mth.lerp(h1, cy + 0.5, top),
          cz + Math.sin(b) * radius * (0.5 + 0.5 * h1));
      BoltStrike.between(p0, p1, seed + age * 61L).width(0.2f).life(4).forks(3).rough(0.2f).endGlow(1f).spawn();
    }
    float e = exposure();
    if (e > 0f && age % 8 == 0) CameraDirector.shake(0.12f * e, 0.15f, 1f, 4f);
  }

  @Override
  public void render(VfxFrame f) {
    float t = age + f.partial;
    // Standing: ramps in over 12 ticks. Released: falls from 1 to 0 over 5 ticks.
    float grow = released >= 0 ? Math.max(0f, 1f - (t - released) / 5f)
        : Math.min(1f, t / 12f);
    if (grow <= 0.01f) return;
    float rx = f.rx(cx), rz = f.rz(cz);
    double top = Math.max(cy + radius * 1.6, y + 4);
    // Interpolates spin between ticks, using the same 0.32 step as tick.
    float a0 = spin + 0.32f * f.partial;
    int dust = shade(0xD2CAC0);

    for (int b = 0; b < BANDS; b++) {
      float h = b / (float) (BANDS - 1);                 // 0 at the throat, 1 at the cloud
      // Widens toward the top, and flares out further while released.
      float r = radius * (0.42f + 0.6f * h) * (released >= 0 ? 1f + (1f - grow) * 0.8f : 1f);
      float ry = f.ry(Mth.lerp(h, cy + 0.6, top));
      // Lower bands turn faster (1.2 times the spin at the throat, 0.8 at the top), with each band
      // offset by 1.7 radians.
      float head = a0 * (1.2f - 0.4f * h) + b * 1.7f;
      float weave = 0.9f + 0.5f * h;

      // The body — wide dust-tinted shells carrying the shape.
      ArcStrip.draw(f, MeshTex.FLAME_RIBBON, rx, ry, rz, 1, 0, 0, 0, 0, 1, r, head, 4.08407f,
          weave, -1f, 0.42f * grow, 0, 0.30f, dust, -t * 0.12f, 40);
      // Bright churn riding the surface — the dragon moving.
      if ((b & 1) == 0) {
        ArcStrip.draw(f, MeshTex.FLAME_RIBBON, rx, ry + 0.3f, rz, 1, 0, 0, 0, 0, 1,
            r * 0.92f, head + 2.2f, 2.5132742f, 0.35f + 0.2f * h,
            1.25f, 0.85f * grow, 0, 2.0f, 0xFFFFFF, -t * 0.25f, 32);
      } else {
        ArcStrip.draw(f, MeshTex.CRACKLE, rx, ry + 0.2f, rz, 1, 0, 0, 0, 0, 1,
            r * 0.96f, head + 3.4f, 1.8849558f, 0.28f, 1.3f, 0.7f * grow,
            1, 2.2f, 0xFFFFFF, -t * 0.30f, 28);
      }
    }

    // Soft distortion shrouding so the column pinches the air around it.
    BufferBuilder d = f.distortion();
    // No distortion buffer means no shroud this frame.
    if (d != null) {
      VfxSprites.Sprite glow = VfxSprites.GLOW;
      // Four quads a quarter turn apart, turning with the column.
      for (int k = 0; k < 4; k++) {
        double a = a0 + k * Mth.HALF_PI;
        MeshWriter.distortQuad(d, rx + (float) Math.cos(a) * radius * 0.7f, f.ry(cy + 2.5),
            rz + (float) Math.sin(a) * radius * 0.7f, radius * 0.7f, 0.6f * grow, 1, false,
            f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
            glow.u0(), glow.v0(), glow.u1(), glow.v1(), k * 0.31f + f.time * 0.01f, 0.5f);
      }
    }
  }

  @Override public void removed() { if (debris != null) debris.drop(); }

  @Override public double x() { return cx; }
  /**
   * Reports a point 3 above the base.
   */
  @Override public double y() { return cy + 3; }
  @Override public double z() { return cz; }
  @Override public double cullDistance() { return 160; }
}
