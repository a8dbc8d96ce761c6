package com.dravozo.client.fx;

import com.dravozo.client.particle.Fx;
import com.dravozo.client.render.VfxDraw;
import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.core.physics.PhysicsWorld;
import com.dravozo.core.physics.PhysicsWorldBridge;
import com.dravozo.registry.DFParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A shock ring across a struck structure's hull.
 *
 * <p>The strike point and its plane are kept local to the body and resolved through the {@link PhysicsWorldBridge} on
 * every tick and frame, so the ring follows the structure as it moves. When the body no longer resolves, the effect ends.
 *
 * <p>On the first tick the struck block throws debris and a dust cloud; after that dust puffs along the expanding ring
 * front, and a distortion ripple is drawn with a weaker, delayed echo behind it.
 */
public class HullShockwave extends Cinematic {

	private static final int LIFE = 14;        // ticks the ring runs out over
	private static final int LAG = 3;          // delay of the trailing ripple, in ticks

	private static final ShockRing.Band BAND = new ShockRing.Band();

	private final ClientLevel level;
	/** The strike point, local to the body. */
	private final Vec3 local;
	private final Vec3 localN;    // plane normal, local
	private final Vec3 localU;
	private final Vec3 localV;
	private final float radius;
	private final BlockState struck;
	private final int dust;
	private final RandomSource random;

	/** Last resolved world position of the strike point. */
	private Vec3 world;

	public HullShockwave(ClientLevel level, Vec3 local, Vec3 normal, float size, long seed) {
		super(new VfxAnchor(-1, local), VfxParams.NONE);
		this.level = level;
		this.local = local;

		// Orthonormal basis around the strike normal.
		Vector3f n = new Vector3f((float) normal.x, (float) normal.y, (float) normal.z);
		// A near-zero normal falls back to straight up, so normalize() never divides by about
		// zero.
		if (n.lengthSquared() < 1.0e-6F) n.set(0, 1, 0);
		n.normalize();
		Vector3f u = new Vector3f();
		Vector3f v = new Vector3f();
		VfxDraw.basis(n, u, v);
		localN = new Vec3(n.x, n.y, n.z);
		localU = new Vec3(u.x, u.y, u.z);
		localV = new Vec3(v.x, v.y, v.z);

		// Size is clamped to 0.4..6, so the radius runs from 1.56 to 9.4 blocks; a size of 1 gives
		// 2.4.
		this.radius = 1.0F + 1.4F * Mth.clamp(size, 0.4F, 6.0F);

		// Steps 0.6 against the normal, into the block behind the struck surface.
		BlockPos backing = BlockPos.containing(local.subtract(localN.scale(0.6)));
		this.struck = level.getBlockState(backing);
		int color = this.struck.isAir() ? 0x8A7A62 : this.struck.getMapColor(level, backing).col;
		// A map colour of 0 gets the same fallback dust colour as air.
		this.dust = color == 0 ? 0x8A7A62 : color;
		this.random = RandomSource.create(seed);

		// Resolve the strike point to its current world position; end at once if the body is gone.
		Vec3 at = PhysicsWorld.bridge().renderPosition(level, local, 1F);
		// Falls back to the local point so x(), y() and z() never read a null position.
		this.world = at != null ? at : local;
		if (at == null) this.finish();
	}

	/** Ring front in blocks from the strike point. Decelerates as it expands. */
	private float front(float t) {
		float k = Mth.clamp(t / LIFE, 0F, 1F);
		// Ease-out: the front starts at 0.3 blocks and reaches the radius at t = LIFE. Halfway (k
		// = 0.5) it has covered 75% of the distance.
		return 0.3F + (radius - 0.3F) * (1F - (1F - k) * (1F - k));
	}

	@Override
	public void tick(ClientLevel lvl) {
		super.tick(lvl);

		// Runs LIFE + LAG ticks so the echo, drawn LAG ticks behind the ring, can finish its own
		// LIFE.
		if (age > LIFE + LAG) {
			finish();
			return;
		}

		PhysicsWorldBridge bridge = PhysicsWorld.bridge();
		Vec3 o = bridge.renderPosition(level, local, 1F);
		Vec3 n = bridge.renderDirection(level, local, localN, 1F);
		Vec3 u = bridge.renderDirection(level, local, localU, 1F);
		Vec3 v = bridge.renderDirection(level, local, localV, 1F);
		if (o == null || n == null || u == null || v == null) {
			finish();   // the body no longer resolves
			return;
		}
		this.world = o;

		int tint = VfxWorld.shade(dust, VfxWorld.light(level, o.x, o.y + 0.5, o.z));

		if (age == 1) {
			// Debris from the struck block, thrown off the surface.
			for (int i = 0; i < Fx.count(4.0F + radius * 1.5F); i++) {
				double sx = (random.nextDouble() - 0.5) * 0.6;
				double sz = (random.nextDouble() - 0.5) * 0.6;
				Vec3 p = o.add(u.scale(sx)).add(v.scale(sz)).add(n.scale(0.15));
				Vec3 vel = n.scale(0.15 + random.nextDouble() * 0.2).add(u.scale(sx * 0.3)).add(v.scale(sz * 0.3));
				// The random draws above happen even for air, so the later random sequence does
				// not depend on the struck block.
				if (!this.struck.isAir()) {
					Fx.spawn(new BlockParticleOption(DFParticles.BLOCK_DEBRIS.get(), struck), p.x, p.y, p.z, vel.x, vel.y, vel.z);
				}
			}
			// A dust cloud rising along the normal.
			VfxParticles.emit(VfxPresets.DUST, o.x + n.x * 0.3, o.y + n.y * 0.3, o.z + n.z * 0.3,
					n.x * 0.03, n.y * 0.03, n.z * 0.03)
					.tint(tint).size(0.9F + radius * 0.15F).alpha(0.75F);
		}

		if (age <= LIFE) {
			// Dust puffs along the ring front, thinning out as the ring fades.
			float r = front(age);
			// Goes from 1 toward 0 at LIFE. It scales the puff count, and the alpha drops to 0.2
			// at the end.
			float left = 1F - age / (float) LIFE;
			int puffs = VfxSettings.count((3.0F + radius * 1.6F) * left);
			for (int i = 0; i < puffs; i++) {
				double angle = random.nextDouble() * Math.PI * 2;
				Vec3 out = u.scale(Math.cos(angle)).add(v.scale(Math.sin(angle)));
				Vec3 p = o.add(out.scale(r + (random.nextDouble() - 0.5) * 0.3)).add(n.scale(0.12));
				// Drift outward and off the surface.
				Vec3 vel = out.scale(0.04 + random.nextDouble() * 0.04).add(n.scale(0.02 + random.nextDouble() * 0.04));
				VfxParticles.emit(VfxPresets.DUST, p.x, p.y, p.z, vel.x, vel.y, vel.z)
						.tint(tint).size(0.45F + random.nextFloat() * 0.35F).alpha(0.55F * left + 0.2F);
			}
		}
	}

	@Override
	public void render(VfxFrame frame) {
		if (frame.distortion() == null) return;   // no distortion target this frame
		PhysicsWorldBridge bridge = PhysicsWorld.bridge();
		Vec3 o = bridge.renderPosition(level, local, frame.partial);
		Vec3 u = bridge.renderDirection(level, local, localU, frame.partial);
		Vec3 v = bridge.renderDirection(level, local, localV, frame.partial);
		Vec3 n = bridge.renderDirection(level, local, localN, frame.partial);
		if (o == null || u == null || v == null || n == null) return;

		// Lifted 0.04 along the normal so the band sits just off the hull surface.
		float cx = frame.rx(o.x + n.x * 0.04);
		float cy = frame.ry(o.y + n.y * 0.04);
		float cz = frame.rz(o.z + n.z * 0.04);

		float t = age + frame.partial;
		ripple(frame, cx, cy, cz, u, v, t, 1.2F);                // the ring
		ripple(frame, cx, cy, cz, u, v, t - LAG, 0.55F);         // a delayed, weaker echo
	}

	private void ripple(VfxFrame frame, float cx, float cy, float cz, Vec3 u, Vec3 v, float t, float strength) {
		// Nothing is drawn outside (0, LIFE). The echo, passed t - LAG, only appears once age
		// passes LAG.
		if (t <= 0 || t >= LIFE) return;
		float k = t / LIFE;
		// Ramps in over the first 1.5 ticks, then fades out over the ring's life.
		float fade = (1F - k) * Math.min(1F, t / 1.5F);
		float r = front(t);
		BAND.draw(frame, cx, cy, cz,
				(float) u.x, (float) u.y, (float) u.z, (float) v.x, (float) v.y, (float) v.z,
				r, Math.max(0.2F, r * 0.3F), strength * fade, 0);
	}

	@Override
	public double cullDistance() {
		return 96;
	}

	@Override
	public double x() { return world.x; }

	@Override
	public double y() { return world.y; }

	@Override
	public double z() { return world.z; }
}
