package com.dravozo.client.vfx.fx;

import com.dravozo.client.render.CameraEffects;
import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxClock;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.camera.CameraDirector;
import com.dravozo.client.vfx.particle.ParticleStyle;
import com.dravozo.client.vfx.particle.Ribbon;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.post.VfxPost;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.core.fx.BombExplosionPayload;
import com.dravozo.core.fx.ExplosionProfile;
import com.dravozo.registry.DFParticles;
import com.dravozo.registry.DFSounds;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The bomb blast cinematic.
 *
 * <ol>
 *   <li>The explosion profile picks a {@link Look} that scales every layer.</li>
 *   <li>A flare, a blast streak and a lingering glow at the core.</li>
 *   <li>Fireballs, fire puffs, sparks and embers thrown from the centre.</li>
 *   <li>Flame ribbons shot out and falling back under gravity.</li>
 *   <li>Debris tinted with the struck block's colour (not for a first-person caster).</li>
 *   <li>A shock ring and, on larger blasts, a blast ring.</li>
 *   <li>On a floor: a ground wave with dust, a dust ring, soot, scorch and a fading ground glow.</li>
 *   <li>Billowing smoke, a lingering column and, on the largest blast, a mushroom cloud.</li>
 *   <li>Camera shake, FOV punch, flash, chromatic aberration, radial blur and hit-stop.</li>
 *   <li>Layered sounds, delayed by the distance to the camera.</li>
 *   <li>A heat haze distortion while the blast is young.</li>
 * </ol>
 *
 * <p>With {@link VfxSettings#legacy()} the older particle explosion is played instead.</p>
 */
public class ExplosionCinematic extends Cinematic
{
   private record Look(int fireballs, int smoke, int sparks, int embers, int debris,
                       int ribbons, float columnSeconds, float near, float far,
                       float trauma, float fov, int hitStop, float flash) {}

   // Indexed by ExplosionProfile ordinal.
   private static final Look[] LOOKS =
         {
               new Look(2, 5, 12, 8, 3, 0, 1.5f, 6f, 26f, 0.12f, 0.010f, 1, 0.12f),
               new Look(4, 10, 22, 14, 8, 4, 4f, 8f, 44f, 0.24f, 0.025f, 2, 0.25f),
               new Look(7, 18, 34, 24, 16, 8, 10f, 14f, 90f, 0.45f, 0.050f, 3, 0.45f),
               new Look(10, 26, 48, 34, 24, 10, 18f, 20f, 140f, 0.60f, 0.070f, 4, 0.60f)
         };

   // Most flame ribbons per blast.
   private static final int RIBBONS_MAX = 10;

   // How fast a boom travels to the listener, in blocks per tick (~340 m/s).
   private static final double SOUND_BLOCKS_PER_TICK = 17.0;

   private final ClientLevel level;
   private final Vec3 at;
   private final Vec3 normal;
   private final ExplosionProfile profile;
   private final Look look;
   private final float r;                       // effective radius
   private final RandomSource random;
   private final int debrisRgb;                  // colour of the block at the blast
   private final double ground;                  // floor height under the blast, or the blast height without a floor
   private final boolean floor;                  // does the blast sit on the ground
   private final float light;
   private final int soundDelay;                 // ticks before the boom; distance made audible
   private final double dist;
   @Nullable
   private final Entity caster;
   private final boolean firstPerson;
   private final int life;

   // Head positions and velocities of the flame ribbons.
   private final double[] hx = new double[RIBBONS_MAX], hy = new double[RIBBONS_MAX], hz = new double[RIBBONS_MAX];
   private final double[] hvx = new double[RIBBONS_MAX], hvy = new double[RIBBONS_MAX], hvz = new double[RIBBONS_MAX];
   private final Ribbon[] ribbons = new Ribbon[RIBBONS_MAX];
   private int ribbonCount;

   private ExplosionCinematic(ClientLevel level, @Nullable Entity caster, BombExplosionPayload p)
   {
      super(VfxAnchor.of(caster, p.pos()), new VfxParams(p.pos(), p.normal(), p.power(), p.seed(), p.extra()));
      this.level = level;
      at = p.pos();
      // A near-zero normal falls back to straight up. Otherwise it is normalised, because
      // randomDir's reflection needs a unit normal.
      normal = p.normal().lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : p.normal().normalize();
      profile = p.profile();
      // LOOKS needs one row per ExplosionProfile constant, in declaration order; a profile past
      // the last row throws here.
      look = LOOKS[profile.ordinal()];
      // Blast radius in blocks, kept within 0.6 to 16 whatever power the payload carries.
      r = Mth.clamp(p.power(), 0.6f, 16f);
      // Seeded on the payload so every observer sees the same blast.
      random = RandomSource.create(p.seed());
      this.caster = caster;
      this.firstPerson = caster != null && VfxWorld.firstPersonCaster(caster.getId());

      // Debris takes the map colour of the struck block; air or colourless blocks fall back to a
      // neutral grey.
      debrisRgb = blockColour(level, p.blockState(), at);

      // The search starts 0.6 above the blast and reaches at least 3 blocks, or r blocks on bigger
      // blasts.
      double g = VfxWorld.ground(level, at.x, at.y + 0.6, at.z, Math.max(3, (int) r));
      // The blast sits on the floor when ground was found within a radius-scaled distance below it.
      floor = !Double.isNaN(g) && (at.y - g) < r * 0.9 + 1.2;
      ground = floor ? g : at.y;

      // Light level at the blast.
      light = VfxWorld.light(level, at.x, at.y + 0.5, at.z);

      // The boom is delayed by the distance to the camera, capped at 12 ticks.
      Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
      dist = cam.distanceTo(at);
      // Whole ticks of sound travel. For example, 100 blocks gives 5 ticks; the cap of 12 is
      // reached from 204 blocks. Anything under 17 blocks gives 0, and burst() plays the sounds at
      // once.
      soundDelay = Math.min(12, (int) (dist / SOUND_BLOCKS_PER_TICK));

      // Outlives the column by 40 ticks. That is 70 ticks for the smallest look and 400 for the
      // largest, so the boom (at most 12 ticks) and the debris sound (at most 20) always play
      // before finish().
      life = (int) (look.columnSeconds() * 20f) + 40;
   }

   /**
    * @param caster the entity behind the blast, or {@code null} if it is not known on this client
    */
   public static void play(ClientLevel level, @Nullable Entity caster, BombExplosionPayload p)
   {
      if (VfxSettings.legacy())
      {
         legacy(level, p);
         return;
      }
      // burst() runs only after the director has taken the cinematic, so the ribbons exist before
      // the first tick or render.
      VfxDirector.spawn(new ExplosionCinematic(level, caster, p)).burst();
   }

   // -- Burst ------------------------------------------------------------

   private void burst()
   {
      int prof = profile.ordinal();
      Vec3 c = at;
      // A first-person caster gets a smaller streak and softer shake and post effects.
      float soften = firstPerson ? 0.35f : 1.0f;

      // -- Ignition: flare, streak and glow -------

      VfxParticles.emit(VfxPresets.FLARE, c.x, c.y, c.z, 0, 0, 0)
            .size(0.55f * r).rotation(random.nextFloat() * Mth.TWO_PI);

      VfxParticles.emit(VfxPresets.BLAST_STREAK, c.x, c.y, c.z, 0, 0, 0)
            .size(r * (2.4f + prof * 0.6f) * soften).rotation(0f);

      // A cooling glow that lingers under the flare.
      VfxParticles.emit(VfxPresets.GLOW, c.x, c.y, c.z, 0, 0, 0)
            .size(r * 3.2f).tint(0xFFD9A0).alpha(0.9f).life(2.2f);

      // Fireballs: the first at the centre, the rest scattered around it.
      for (int i = 0; i < VfxSettings.count(look.fireballs()); i++)
      {
         // The first fireball has no offset, so its launch velocity is just (0, 0.015, 0).
         double ox = i == 0 ? 0 : spread(r * 0.45);
         double oy = i == 0 ? 0 : random.nextDouble() * r * 0.35 - r * 0.05;
         double oz = i == 0 ? 0 : spread(r * 0.45);
         float size = r * (i == 0 ? 1.9f : 1.15f + random.nextFloat() * 0.6f);
         VfxParticles.emit(VfxPresets.BLAST_FIREBALL, c.x + ox, c.y + oy, c.z + oz,
               ox * 0.03, 0.015 + oy * 0.02, oz * 0.03)
               .size(size)
               .life(lifeScale() * (0.85f + random.nextFloat() * 0.3f))
               .heat(0.92f + random.nextFloat() * 0.16f);
      }

      // Fire puffs pushed outward and upward from the centre.
      for (int i = 0; i < VfxSettings.count(3 + prof * 3); i++)
      {
         Vec3 d = randomDir().scale(0.12 + 0.05 * r);
         // Taking the absolute value of d.y always sends puffs upward, even when the normal points
         // sideways or down.
         VfxParticles.emit(VfxPresets.FIRE_PUFF, c.x, c.y, c.z, d.x, Math.abs(d.y) * 0.6 + 0.03, d.z)
               .size(0.45f * r);
      }

      // Sparks; both the impulse and the size scale with the blast radius r.
      for (int i = 0; i < VfxSettings.count(look.sparks()); i++)
      {
         Vec3 d = randomDir().scale((0.25 + random.nextDouble() * 0.45) * Math.sqrt(r));
         VfxParticles.emit(VfxPresets.BLAST_SPARK, c.x, c.y, c.z, d.x, Math.abs(d.y) * 0.8 + 0.08, d.z)
               .size(0.8f + r * 0.08f);
      }
      // Slow embers that linger longer on bigger blasts.
      for (int i = 0; i < VfxSettings.count(look.embers()); i++)
      {
         Vec3 d = randomDir().scale(0.06 + random.nextDouble() * 0.12 * Math.sqrt(r));
         VfxParticles.emit(VfxPresets.BLAST_EMBER, c.x + spread(r * 0.3), c.y + spread(r * 0.3), c.z + spread(r * 0.3),
               d.x, Math.abs(d.y) + 0.02, d.z).life(1.0f + prof * 0.25f);
      }

      // Flame ribbons, each launched on its own random direction.
      ribbonCount = Math.min(RIBBONS_MAX, look.ribbons());
      for (int i = 0; i < ribbonCount; i++)
      {
         Ribbon rb = Ribbon.create(14);
         ribbons[i] = rb;
         // Ribbon.create can yield null. The head is still simulated and randomDir is still drawn,
         // so the random sequence does not depend on whether a ribbon was allocated.
         if (rb != null)
         {
            // Width grows with the blast radius.
            rb.look(0.035f + 0.006f * r, 9f, 1.35f, 0.45f, 3.0f, 4).texture(MeshTex.FLAME_RIBBON, 0.2f);
         }
         Vec3 d = randomDir().scale((0.45 + random.nextDouble() * 0.35) * Math.sqrt(r) * 0.8);
         hx[i] = c.x;
         hy[i] = c.y;
         hz[i] = c.z;
         hvx[i] = d.x;
         hvy[i] = Math.abs(d.y) * 0.9 + 0.15; // shot up first
         hvz[i] = d.z;
      }

      // Debris chunks, skipped for a first-person caster.
      if (!firstPerson)
      {
         for (int i = 0; i < VfxSettings.count(look.debris()); i++)
         {
            Vec3 d = randomDir().scale(0.18 + random.nextDouble() * 0.28 * Math.sqrt(r));
            // A random debris style, tinted with the block colour shaded by the local light.
            ParticleStyle chunk = VfxPresets.BLAST_DEBRIS[random.nextInt(VfxPresets.BLAST_DEBRIS.length)];
            VfxParticles.emit(chunk, c.x + spread(0.4), c.y + 0.2, c.z + spread(0.4),
                  d.x, Math.abs(d.y) + 0.22, d.z)
                  .size(0.6f + random.nextFloat() * (0.5f + r * 0.06f))
                  .tint(VfxWorld.shade(debrisRgb, light));
         }
      }

      // -- Shock ring and blast ring -----------------------

      Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
      Vec3 toCam = cam.subtract(c);
      // The smallest profile gets no shock ring.
      if (prof >= 1)
      {
         ShockRing.at(c, toCam)
               .radius(r * 0.3f, r * (2.6f + prof * 0.4f))
               .life(8 + prof * 2)
               .strength(0.8f + prof * 0.25f)
               .band(0.40f)
               .rim(0.03f, 0xFFF4E8) // the bright leading edge
               .spawn();
      }
      if (prof >= 2)
      {
         VfxParticles.emit(VfxPresets.BLAST_RING, c.x, c.y + r * 0.15, c.z, 0, 0, 0)
               .size(r * (5.0f + prof)).alpha(0.35f).tint(0xF4F6FA);
      }

      // Ground dust and scorch, only when there is a floor to reach.
      if (floor)
      {
         int dust = VfxWorld.shade(VfxWorld.groundColour(level, c.x, ground - 0.5, c.z), light);
         GroundWave.at(c.x, ground, c.z, r * (1.6f + prof * 0.35f), 12 + prof * 3)
               .strength(0.7f + prof * 0.2f)
               .dust(VfxSettings.count(6 + prof * 6), dust, 0.6f, 0.3f + prof * 0.05f,
                     1.2f + r * 0.12f, random.nextLong())
               .spawn();

         // A dust ring on the floor, tinted like the ground.
         if (prof >= 1)
         {
            VfxParticles.emit(VfxPresets.BLAST_DUST_RING, c.x, ground + 0.06, c.z, 0, 0, 0)
                  .size(r * (2.4f + prof * 0.4f)).tint(dust).alpha(0.85f)
                  .life(1.0f + prof * 0.15f);
         }
         // Soot, scorch and scorch glow share one random rotation.
         float rot = random.nextFloat() * Mth.TWO_PI;
         // The small height steps keep the three flat layers apart from the ground and from each
         // other, so they do not flicker.
         VfxParticles.emit(VfxPresets.BLAST_SOOT, c.x, ground + 0.025, c.z, 0, 0, 0)
               .size(r * 2.6f)
               .rotation(rot).tint(VfxWorld.shade(0x8A8580, light)).alpha(0.7f)
               .life(0.6f + prof * 0.25f);
         VfxParticles.emit(VfxPresets.BLAST_SCORCH, c.x, ground + 0.03, c.z, 0, 0, 0)
               .size(r * 1.5f).rotation(rot + 1.3f).life(0.5f + prof * 0.3f);
         VfxParticles.emit(VfxPresets.SCORCH_GLOW, c.x, ground + 0.035, c.z, 0, 0, 0)
               .size(r * 1.2f).rotation(rot).life(1.2f);
      }

      // Only the MASSIVE profile gets a mushroom cloud.
      if (profile == ExplosionProfile.MASSIVE)
      {
         // Without a floor, the mushroom is rooted half a radius below the blast.
         double base = floor ? ground : (c.y - r * 0.5);

         float size = r * 4.2f;
         // Rooted on the base, centred half its size above it.
         VfxParticles.emit(VfxPresets.BLAST_MUSHROOM, c.x, base + size * 0.5 - size * 0.08, c.z, 0, 0, 0)
               .size(size).tint(VfxWorld.shade(0xF2EEEA, Math.max(light, 0.45f))).rotation(0f).unflipped();
      }

      // -- Camera and post effects, scaled by exposure --------------------------------------------------------------

      float ex = VfxWorld.exposure(caster, c, look.near(), look.far());
      // Zero exposure skips every camera and post effect, including hit-stop.
      if (ex > 0f)
      {
         CameraDirector.shake(look.trauma() * ex * soften, 0.06f, 2.5f + prof, 2.6f);
         CameraDirector.fovPunch(look.fov() * ex);
         VfxPost.flash(0xFFE2B8, look.flash() * ex * soften);
         VfxPost.chromatic((0.12f + 0.08f * prof) * ex * soften);
         VfxPost.radialBlur(c, (0.03f + 0.025f * prof) * ex * soften);
         // A hit-stop only for a close blast.
         if (ex > 0.5f && look.hitStop() > 0)
         {
            VfxClock.hitStop(look.hitStop());
         }
      }

      // Without a delay the sounds play now; otherwise tick() plays them.
      if (soundDelay == 0)
      {
         sounds();
      }
   }

   private float lifeScale()
   {
      return switch (profile)
      {
         case SMALL -> 0.7f;
         case MEDIUM -> 1.0f;
         case LARGE -> 1.3f;
         case MASSIVE -> 1.6f;
      };
   }

   // -- Tick -------------------------------------------------------------

   @Override
   public void tick(ClientLevel level)
   {
      super.tick(level);

      // The boom arrives late with distance (see soundDelay).
      if (age == soundDelay && soundDelay > 0)
      {
         sounds();
      }
      // Falling debris a beat behind the boom.
      if (age == (soundDelay + 8) && profile.ordinal() >= 1)
      {
         sound(DFSounds.EXPLOSION_DEBRIS.get(), 0.5f + 0.15f * profile.ordinal(),
               0.9f + random.nextFloat() * 0.2f);
      }

      // A ground glow that fades out over the first ticks.
      int prof = profile.ordinal();
      if (floor && age < (14 + prof * 4))
      {
         // k falls linearly to 0, and alpha uses k² so the glow drops off quickly. For example,
         // with 14 ticks, age 7 gives k = 0.5 and alpha 0.175.
         float k = 1f - (float) age / (14 + prof * 4);
         VfxParticles.emit(VfxPresets.GROUND_GLOW, at.x, ground + 0.05, at.z, 0, 0, 0)
               .size(r * (4f + prof)).tint(0xFF8A3A).alpha(0.7f * k * k);
      }

      // Smoke billows out over the first few ticks, spread evenly across them.
      int smokeTicks = 4 + prof;
      if (age <= smokeTicks)
      {
         // The window age <= smokeTicks spans smokeTicks + 1 tick values, so the total is split
         // across that many. For example, 10 puffs over 6 ticks is about 1.67 per tick before
         // VfxSettings.count.
         int n = VfxSettings.count((float) look.smoke() / (smokeTicks + 1));
         for (int i = 0; i < n; i++)
         {
            // The phase runs from 0 at the first smoke tick to 1 at the last.
            billow((float) age / smokeTicks);
         }
      }
      // A second set of fireballs inside the cloud on larger blasts.
      if (prof >= 2 && age == 3)
      {
         for (int i = 0; i < VfxSettings.count(2 + prof); i++)
         {
            VfxParticles.emit(VfxPresets.BLAST_FIREBALL,
                        at.x + spread(r * 0.6), at.y + r * (0.2 + random.nextDouble() * 0.4), at.z + spread(r * 0.6),
                        0, 0.03, 0)
                  .size(r * (0.9f + random.nextFloat() * 0.5f))
                  .life(lifeScale()).heat(0.85f);
         }
      }

      // The lingering column: a puff every 7 ticks, fading over the column's lifetime and
      // turning greyer after 30 ticks.
      float columnTicks = look.columnSeconds() * 20f;
      // A puff every 7 ticks from age 7. With the smallest look (30 column ticks), puffs come at
      // 7, 14, 21 and 28.
      if (age > 6 && age < columnTicks && (age % 7) == 0)
      {
         float k = 1f - age / columnTicks;
         double base = floor ? ground : at.y;

         float size = r * (1.2f + 0.4f * prof);
         int tint = VfxWorld.shade(age < 30 ? 0x7E766E : 0x958F88, light);
         VfxParticles.emit(VfxPresets.BLAST_COLUMN,
                     at.x + spread(r * 0.2), base + size * 0.45, at.z + spread(r * 0.2), spread(0.01), 0.02 + 0.01 * prof, spread(0.01))
               .size(size).tint(tint).alpha(0.75f * k)
               .unflipped();
         if (age < columnTicks * 0.5 && prof >= 2) // a higher second puff in the first half on larger blasts
         {
            VfxParticles.emit(VfxPresets.BLAST_COLUMN,
                        at.x + spread(r * 0.3), base + size * 1.2, at.z + spread(r * 0.3), 0, 0.03, 0)
                  .size(size * 1.3f).tint(tint).alpha(0.55f * k).unflipped();
         }
      }

      // Occasional embers rising from the floor while the column holds, rarer as it fades.
      if (age > 2 && age < columnTicks * 0.6 && floor && random.nextFloat() < 0.35f * (1f - age / columnTicks))
      {
         VfxParticles.emit(VfxPresets.BLAST_EMBER,
               at.x + spread(r * 0.6), ground + 0.1, at.z + spread(r * 0.6), spread(0.01), 0.04, spread(0.01));
      }

      // A crackle at tick 10 on larger blasts.
      if (age == 10 && prof >= 2)
      {
         sound(DFSounds.EXPLOSION_CRACKLE.get(), 0.5f, 0.85f);
      }

      // Ribbon heads fly with drag and gravity, bouncing off the floor, for the first 22 ticks.
      float t = VfxClock.time();
      // After age 22 the heads stop moving. render() fades the ribbons out by age 24.
      for (int i = 0; i < ribbonCount && age <= 22; i++)
      {
         hvx[i] *= 0.95;
         // Drag is applied before gravity, each tick: 5% loss of speed, then 0.035 downward.
         hvy[i] = hvy[i] * 0.95 - 0.035;
         hvz[i] *= 0.95;
         hx[i] += hvx[i];
         hy[i] += hvy[i];
         hz[i] += hvz[i];
         // Heads are held 0.05 above the floor and bounce back with 30% of their downward speed.
         // Without a floor they fall freely.
         if (floor && hy[i] < ground + 0.05)
         {
            hy[i] = ground + 0.05;
            hvy[i] = -hvy[i] * 0.3;
         }
         if (ribbons[i] != null)
         {
            ribbons[i].push(hx[i], hy[i], hz[i], t);
         }
      }

      if (age > life)
      {
         finish();
      }
   }

   // One smoke puff. Early puffs are warmer and closer to the centre; later ones reach further and
   // are plain grey.
   private void billow(float phase)
   {
      Vec3 d = randomDir();
      // The reach grows with the phase. At phase 0 it is 0.25r to 0.55r; at phase 1 it is 0.75r to
      // 1.05r.
      double reach = r * (0.25 + 0.5 * phase + random.nextDouble() * 0.3);
      double x = at.x + d.x * reach;
      double y = at.y + Math.abs(d.y) * reach * 0.7 + r * 0.1;
      double z = at.z + d.z * reach;
      // Warmth fades with the phase; a warm puff is also lit by its own glow.
      float warm = Mth.clamp(1f - phase * 1.3f, 0, 1) * (0.5f + random.nextFloat() * 0.5f);
      int grey = random.nextBoolean() ? 0x8A827A : 0x9C958E;
      // A warm puff is lit at least to warm * 0.8, which keeps it visible in the dark.
      int tint = VfxWorld.shade(lerpRgb(grey, 0xD08A50, warm), Math.max(light, warm * 0.8f));
      float size = r * (1.2f + random.nextFloat() * 1.1f + phase * 0.6f);
      // Bigger profiles rise faster.
      VfxParticles.emit(VfxPresets.BLAST_SMOKE, x, y, z,
                  d.x * 0.03 * Math.sqrt(r),
                  0.02 + 0.015 * profile.ordinal() + Math.abs(d.y) * 0.02,
                  d.z * 0.03 * Math.sqrt(r))
            .size(size).tint(tint).alpha(0.82f)
            .life(1.0f + profile.ordinal() * 0.35f) // the larger clouds endure longer on screen
            .rotation(sunRotation() + (random.nextFloat() - 0.5f) * 0.5f) // a 0.5rad spread about the sun, so the bright halves fan out
            .unflipped();
   }

   /**
    * The roll that puts the smoke's bright halves on the sun's side of the screen.
    * <p>
    * The sun direction is projected onto the camera's left and up axes; below the horizon the
    * opposite direction is used.
    */
   private float sunRotation()
   {
      float angle = level.getSunAngle(1.0f);
      Vector3f sun = new Vector3f(-Mth.sin(angle), Mth.cos(angle), 0f);
      if (sun.y < -0.05f)
      {
         sun.negate();
      }
      Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
      Vector3f left = camera.getLeftVector();
      Vector3f up = camera.getUpVector();
      // The left vector is negated so that sr measures the sun's offset to the right on screen.
      float sr = -sun.dot(left);
      float su = sun.dot(up);
      // The sun lies almost along the view axis, so it has no usable on-screen direction and the
      // roll stays at 0.
      if (sr * sr + su * su < 1.0e-4f)
      {
         return 0f;
      }
      // The smoke's resting roll puts +u down the left of the card, so the turn is measured from there, not from x.
      return (float) Math.atan2(su, sr) - Mth.HALF_PI * 1.5f;
   }

   @Override
   public void render(VfxFrame f)
   {
      // Ribbons fade out over the first 24 ticks.
      float fade = Mth.clamp(1f - age / 24f, 0f, 1f);
      for (int i = 0; i < ribbonCount; i++)
      {
         if (ribbons[i] != null && fade > 0f)
         {
            ribbons[i].render(f, hx[i], hy[i], hz[i], fade);
         }
      }

      // Heat haze: a distortion quad over the centre while the blast is new, using the GLOW
      // sprite's soft disc.
      BufferBuilder d = f.distortion();
      // The haze lasts 30 ticks on the smallest profile and 75 on the largest.
      int hazeTicks = 30 + profile.ordinal() * 15;
      // With no distortion buffer this frame, the haze is skipped.
      if (d != null && age < hazeTicks)
      {
         float k = 1f - (float) age / hazeTicks;
         VfxSprites.Sprite glow = VfxSprites.GLOW;
         MeshWriter.distortQuad(d, f.rx(at.x), f.ry(at.y + r * 0.4), f.rz(at.z),
               r * 1.6f, 0.6f * k, 1, false,
               f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z,
               glow.u0(), glow.v0(), glow.u1(), glow.v1(), f.time * 0.01f, 0.3f);
      }
   }

   @Override
   public void removed()
   {
      // Null entries are slots where Ribbon.create returned nothing.
      for (int i = 0; i < ribbonCount; i++)
      {
         if (ribbons[i] != null)
         {
            ribbons[i].release();
         }
      }
   }

   // The layered blast sounds: boom, a near crack, a deep layer on larger blasts and a distant layer.
   private void sounds()
   {
      int prof = profile.ordinal();
      // Nearer -> louder crack.
      float near = (float) Mth.clamp(1.0 - dist / (24 + prof * 24), 0, 1);
      // The boom pitch runs from 1.05 on the smallest profile down to 0.69 on the largest.
      float pitch = 1.05f - prof * 0.12f; // the bigger the body, the lower the boom

      sound(DFSounds.EXPLOSION_BOOM.get(), 1.2f + prof * 0.8f, pitch + (random.nextFloat() - 0.5f) * 0.1f);
      if (near > 0f)
      {
         sound(DFSounds.EXPLOSION_CRACK.get(), (0.6f + prof * 0.2f) * near, 1.1f - prof * 0.08f);
      }
      if (prof >= 2)
      {
         sound(DFSounds.EXPLOSION_DEEP.get(), 2.5f + prof, 0.9f - prof * 0.08f);
      }
      // The distant layer for blasts more than 32 blocks away, and always for the largest profile.
      if (dist > 32 || prof >= 3)
      {
         sound(DFSounds.EXPLOSION_DISTANT.get(), 2.0f + prof * 1.5f, 0.8f);
      }
   }

   private void sound(SoundEvent event, float volume, float pitch)
   {
      level.playLocalSound(at.x, at.y, at.z, event, SoundSource.BLOCKS, volume, pitch, false);
   }

   // -- Legacy: the pre-cinematic look, kept one setting away ------------

   private static void legacy(ClientLevel level, BombExplosionPayload p)
   {
      // Plain fire and smoke particles, booms and a camera shake, seeded from the payload.
      RandomSource random = RandomSource.create(p.seed());
      int prof = p.profile().ordinal();
      float r = Mth.clamp(p.power(), 0.6f, 16f);
      Vec3 c = p.pos();

      int fire = 3 + prof * 4;
      int smoke = 4 + prof * 6;

      for (int i = 0; i < fire; i++)
      {
         // Flooring gives whole-number sizes. For example, r = 3 gives 6 to 11.
         double size = Math.floor(r * (2.0 + random.nextDouble() * 2.0));
         level.addParticle(DFParticles.EXPLOSION_FIRE.get(),
               c.x + (random.nextDouble() - 0.5) * r,
               c.y + (random.nextDouble() - 0.3) * r * 0.6,
               c.z + (random.nextDouble() - 0.5) * r,
               (random.nextDouble() - 0.5) * 0.08, size + 0.05, (random.nextDouble() - 0.5) * 0.08);
      }
      for (int i = 0; i < smoke; i++)
      {
         double size = Math.floor(r * (3.0 + random.nextDouble() * 3.0));
         level.addParticle(DFParticles.EXPLOSION_SMOKE.get(),
               c.x + (random.nextDouble() - 0.5) * r * 1.4,
               c.y + random.nextDouble() * r * 0.8,
               c.z + (random.nextDouble() - 0.5) * r * 1.4,
               (random.nextDouble() - 0.5) * 0.05, size + 0.03, (random.nextDouble() - 0.5) * 0.05);
      }
      if (prof >= 2)
      {
         level.addParticle(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 0, 0, 0);
      }

      level.playLocalSound(c.x, c.y, c.z, DFSounds.EXPLOSION_BOOM.get(), SoundSource.BLOCKS,
            1.2f + prof * 0.8f, 1.05f - prof * 0.12f, false);
      if (prof >= 2)
      {
         level.playLocalSound(c.x, c.y, c.z, DFSounds.EXPLOSION_DEEP.get(), SoundSource.BLOCKS,
               2.5f + prof, 0.9f - prof * 0.08f, false);
      }
      CameraEffects.shakeAt(c, 0.25f + prof * 0.2f, 12 + prof * 16);
   }

   // -- Maths helpers ----------------------------------------------------

   /**
    * The map colour of the given block state at the blast position.
    *
    * <p>Air, or a state whose map colour is 0, reads as a neutral grey.</p>
    */
   private static int blockColour(ClientLevel level, int stateId, Vec3 at)
   {
      BlockState state = Block.stateById(stateId);
      if (state.isAir())
      {
         return 0x7A746E;
      }
      // BlockPos.containing floors the blast coordinates to the block that holds them.
      int col = state.getMapColor(level, BlockPos.containing(at)).col;
      return col == 0 ? 0x7A746E : col;
   }

   /**
    * A colour part way from {@code a} to {@code b}.
    *
    * <p>Packed-RGB into packed RGB, so the results can be fed straight to {@link VfxParticles}
    * and {@link VfxWorld#shade}.</p>
    */
   private static int lerpRgb(int a, int b, float t)
   {
      // Each channel is truncated toward zero, and any alpha byte is dropped. For example, halfway
      // from 0x8A827A to 0xD08A50 gives red 173, green 134 and blue 101.
      int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
      int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
      int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
      return (r << 16) | (g << 8) | bl;
   }

   // A uniformly random direction, reflected to the blast normal's side if it points the wrong way.
   private Vec3 randomDir()
   {
      // Picking the height u uniformly in [-1, 1) and the angle uniformly gives directions spread
      // evenly over the sphere, not bunched at the poles.
      double u = random.nextDouble() * 2 - 1;
      double a = random.nextDouble() * Mth.TWO_PI;
      double s = Math.sqrt(1 - u * u);
      Vec3 d = new Vec3(s * Math.cos(a), u, s * Math.sin(a));
      // Reflecting d across the plane of normal (d - 2(d·n)n) flips only its component along the
      // normal, so the result stays unit length and lands on the normal's side. This relies on
      // normal being unit length, which the constructor ensures.
      return d.dot(normal) < 0 ? d.subtract(normal.scale(2 * d.dot(normal))) : d;
   }

   private double spread(double amount)
   {
      return (random.nextDouble() * 2 - 1) * amount;
   }

   @Override public double x() { return at.x; }
   @Override public double y() { return at.y; }
   @Override public double z() { return at.z; }
   /**
    * Grows with the profile, from 160 to 280 blocks.
    */
   @Override public double cullDistance() { return 160 + profile.ordinal() * 40; }
}
