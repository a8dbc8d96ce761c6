package com.dravozo.fruits.suna_suna.client.vfx;

import com.dravozo.client.render.vfx.VfxContext;
import com.dravozo.client.render.vfx.VfxEffect;
import com.dravozo.fruits.suna_suna.SunaBlocks;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.fruits.suna_suna.block.QuicksandBlock;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Paints sand onto the ground: a dynamic texture covering a square of
 * block columns around a centre, repainted every tick and laid as one
 * quad per sand column.
 * <p>
 * Subclasses paint the pattern itself.
 */
public abstract class SandPaintEffect extends VfxEffect
{
	/**
	 * The colours of the sand: seven tones from dark to light.
	 */
	protected static final int[] SAND = abgr(
			0x8F7A50, 0xA89062, 0xBBA374, 0xC9B585,
			0xE3DBB0, 0xE7E4BB, 0xEDEBCB);

	protected static final int[] RED_SAND = abgr(
			0x5E2C0C, 0x7A3A10, 0x954A16, 0xA5541B,
			0xCB6E24, 0xD2752B, 0xD97B30);
	/**
	 * The 4x4 Bayer matrix for ordered dithering.
	 */
	protected static final float[] BAYER = {
			0, 8, 2, 10, 12, 4, 14, 6,
			3, 11, 1, 9, 15, 7, 13, 5};

	/**
	 * Seeds the per-pixel noise and names the texture.
	 */
	public final long seed;
	/**
	 * Centre of the painting in world space.
	 */
	protected final Vec3 centre;
	protected final float radius;
	protected final int[] palette;

	/**
	 * Pixels per block: 16 up to a radius of 14, 8 beyond it.
	 */
	protected final int ppb;
	/**
	 * Square raster side, in pixels.
	 */
	protected final int size;
	/**
	 * Per pixel: distance from the centre in blocks, the angle round
	 * it (0..1), and a fixed lumpiness to break the circle - all
	 * computed once, painters work from these rather than each redoing
	 * the trig every frame.
	 */
	protected final float[] dist, angle, noise;

	/**
	 * The tile of block columns around the centre, with the surface
	 * height and light of each column.
	 */
	private final int cols;
	private final int minX, minZ;
	private final float[] surface;
	private final int[] light;

	private final ResourceLocation location;
	private final int closeTicks;

	/**
	 * Null once removed.
	 */
	@Nullable
	private NativeImage image;
	@Nullable
	private DynamicTexture texture;

	/**
	 * -1 until closed, then the ticks since closing.
	 */
	protected int closing = -1;

	protected SandPaintEffect(ClientLevel level, Vec3 centre,
			float radius, long seed, String paintingName, int closeTicks)
	{
		this.seed = seed;
		this.centre = centre;
		// A radius below 1 becomes 1, so the tile is at least five columns wide: half = ceil(1) +
		// 1 = 2, and cols = 5.
		this.radius = Math.max(1, radius);
		this.closeTicks = closeTicks;

		// The block under the centre picks the palette.
		BlockState floor = level.getBlockState(
				BlockPos.containing(centre.x, centre.y - 0.5, centre.z));
		boolean red = floor.is(Blocks.RED_SAND)
				|| (floor.is((Block) SunaBlocks.QUICKSAND.get())
				&& floor.getValue(QuicksandBlock.RED));
		palette = red ? RED_SAND : SAND;

		// One block of margin beyond the radius on each side.
		int half = Mth.ceil(this.radius) + 1;
		// The tile side is odd, with the centre's column in the middle. For example, radius 5
		// gives half 6, cols 13, and at 16 pixels per block a 208-pixel raster.
		cols = half * 2 + 1;
		minX = Mth.floor(centre.x) - half;
		minZ = Mth.floor(centre.z) - half;
		surface = new float[cols * cols];
		light = new int[cols * cols];
		// Wide paintings use half the pixels per block to keep the
		// raster small.
		ppb = this.radius <= 14 ? 16 : 8;
		size = cols * ppb;
		dist = new float[size * size];
		angle = new float[size * size];
		noise = new float[size * size];
		RandomSource r = RandomSource.create(seed);

		for (int py = 0; py < size; py++)
		{
			for (int px = 0; px < size; px++)
			{
				// The +0.5 measures from each pixel's centre, not its corner.
				double x = minX + (px + 0.5) / ppb - centre.x;
				double z = minZ + (py + 0.5) / ppb - centre.z;
				int i = py * size + px;
				dist[i] = (float) Math.sqrt(x * x + z * z);
				// atan2 over a full turn gives -0.5..0.5, and negatives wrap into 0..1.
				float a = (float) (Math.atan2(z, x) / (Math.PI * 2));
				angle[i] = a < 0 ? a + 1 : a;
				// Noise lies in -0.5..0.5. It is drawn in a fixed pixel order from the seed, so
				// the same seed always gives the same lumps.
				noise[i] = r.nextFloat() - 0.5F;
			}
		}

		this.location = SunaSuna.id(
				"dynamic/" + paintingName + "_" + Long.toHexString(seed));
		this.image = new NativeImage(size, size, true);
		this.texture = new DynamicTexture(image);
		Minecraft.getInstance().getTextureManager()
				.register(location, texture);

		// Scanning here means surfaces exist before the first tick runs.
		scanSurface(level);
	}

	/**
	 * Convert 0xRRGGBB colours into the ABGR word a native image
	 * stores in, shared by every painting's palette.
	 */
	protected static int[] abgr(int... rgb)
	{
		int[] out = new int[rgb.length];
		for (int i = 0; i < rgb.length; i++)
		{
			int c = rgb[i];

			// Swaps red and blue and forces full alpha: 0x8F7A50 becomes 0xFF507A8F.
			out[i] = 0xFF000000 | ((c & 0xFF) << 16) | (((c >> 8) & 0xFF) << 8)
					| ((c >> 16) & 0xFF);
		}
		return out;
	}

	/**
	 * Paint the whole raster for the current age into the image.
	 */
	protected abstract void paint(NativeImage img);

	/**
	 * The painting's current reach in blocks at the given age; columns
	 * beyond it are not drawn.
	 */
	protected abstract float shownRadius(float age);

	/**
	 * Ask the painting to fade away; it finishes itself once it has.
	 */
	public void close()
	{
		// A second close does not restart the fade.
		if (closing < 0)
		{
			closing = 0;
		}
	}

	public boolean closing()
	{
		return closing >= 0;
	}

	@Override
	public void tick(ClientLevel level)
	{
		super.tick(level);

		// The first tick after close() makes this 1. With closeTicks 20, the painting finishes on
		// the 21st tick after closing.
		if (closing >= 0 && ++closing > closeTicks)
		{
			finish();
			return;
		}

		/*
		 * Re-scan the ground every half second so the painting
		 * follows changes to it.
		 */
		if (age % 10 == 0)
		{
			scanSurface(level);
		}

		// Both are null after removed(), and then nothing is painted.
		if (image != null && texture != null)
		{
			paint(image);
			texture.upload();
		}
	}

	/**
	 * Find the sand surface of every column in the tile, scanning down
	 * nine blocks from three above the centre.
	 */
	private void scanSurface(ClientLevel level)
	{
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		// The scan covers floor(y) + 3 down to floor(y) - 5.
		int y0 = Mth.floor(centre.y) + 3;
		for (int j = 0; j < cols; j++)
		{
			for (int i = 0; i < cols; i++)
			{
				int c = j * cols + i;
				// Reset first, so a column whose sand has gone stops being drawn.
				surface[c] = Float.NaN;
				pos.set(minX + i, y0, minZ + j);
				for (int n = 0; n < 9; n++)
				{
					BlockState state = level.getBlockState(pos);

					// Air and blocks without a collision shape are passed through, and the scan
					// carries on below them.
					if (!state.isAir())
					{
						// Any block holding a fluid counts, waterlogged ones too.
						if (!state.getFluidState().isEmpty())
						{
							// Fluid on top: no surface to paint on.
							break;
						}
						// Quicksand is checked before the collision shape, so it is always a
						// surface whatever its shape.
						if (state.is((Block) SunaBlocks.QUICKSAND.get()))
						{
							// The surface is the top face of the block found.
							surface[c] = pos.getY() + 1F;
							break;
						}
						if (!state.getCollisionShape(level, pos).isEmpty())
						{
							// Only sand is laid on; any other solid
							// block ends the column without a surface.
							if (state.is(BlockTags.SAND) && !state
									.hasBlockEntity())
							{
								surface[c] = pos.getY() + 1F;
							}
							break;
						}
					}
					pos.move(Direction.DOWN);
				}
				if (!Float.isNaN(surface[c]))
				{
					// Sampled with the scan, not every frame.
					light[c] = LevelRenderer.getLightColor(level,
							BlockPos.containing(minX + i + 0.5,
									surface[c] + 0.1, minZ + j + 0.5));
				}
			}
		}
	}

	/**
	 * The surface height the scan found in the column at this point;
	 * {@code NaN} outside the tile or where there is no sand.
	 */
	public float surfaceAt(double x, double z)
	{
		// For example, x = -3.2 floors to -4, so i = -4 - minX.
		int i = Mth.floor(x) - minX;
		int j = Mth.floor(z) - minZ;
		return i < 0 || j < 0 || i >= cols || j >= cols
				? Float.NaN : surface[j * cols + i];
	}

	/**
	 * The painting's opacity: fades in over 4 ticks, and out over
	 * closeTicks once closed.
	 */
	protected float alpha(float partialTick)
	{
		if (closing >= 0)
		{
			// With closeTicks 20 and closing 10, alpha is 0.5. It never drops below 0.
			return Math.max(0, 1 - (closing + partialTick) / closeTicks);
		}
		// Reaches full opacity at age 4.
		return Math.min(1, (age + partialTick) / 4F);
	}

	@Override
	public void renderTextured(VfxContext context)
	{
		if (texture == null)
		{
			return;
		}

		int alpha = (int) (255 * alpha(context.partialTick));

		// At 2/255 or less the painting is effectively invisible, so nothing is drawn.
		if (alpha <= 2)
		{
			return;
		}

		// Half a block of slack so partly covered columns are drawn.
		float reach = shownRadius(age + context.partialTick) + 0.5F;

		VertexConsumer vc = context.buffers.getBuffer(
				RenderType.entityTranslucent(location));

		Matrix4f m = context.matrix;

		// Each column maps to 1/cols of the texture, which is exactly ppb pixels, because size =
		// cols * ppb.
		float step = 1F / cols;

		for (int j = 0; j < cols; j++)
		{
			for (int i = 0; i < cols; i++)
			{
				int c = j * cols + i;
				float y = surface[c];

				if (Float.isNaN(y))
				{
					continue;
				}

				/*
				 * Skip columns whose nearest point to the centre lies
				 * beyond the current reach.
				 */
				double bx = minX + i, bz = minZ + j;
				// This is the nearest point of the column's square to the centre. It is zero in
				// the centre's own column, so that column always passes the reach test.
				double nx = Mth.clamp(centre.x, bx, bx + 1) - centre.x;
				double nz = Mth.clamp(centre.z, bz, bz + 1) - centre.z;
				if (nx * nx + nz * nz > reach * reach)
				{
					continue;
				}
				// Lifted a whisker off the surface to avoid z-fighting.
				float y0 = context.ry(y + 0.004);
				float x0 = context.rx(bx), z0 = context.rz(bz);
				float x1 = context.rx(bx + 1), z1 = context.rz(bz + 1);
				float u0 = i * step, u1 = (i + 1) * step;
				float v0 = j * step, v1 = (j + 1) * step;
				int light = this.light[c];

				// Four corners in order around the square, all facing up, with this column's slice
				// of the texture.
				vc.addVertex(m, x0, y0, z0).setColor(255, 255, 255, alpha)
						.setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light).setNormal(0, 1, 0);
				vc.addVertex(m, x0, y0, z1).setColor(255, 255, 255, alpha)
						.setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light).setNormal(0, 1, 0);
				vc.addVertex(m, x1, y0, z1).setColor(255, 255, 255, alpha)
						.setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light).setNormal(0, 1, 0);
				vc.addVertex(m, x1, y0, z0).setColor(255, 255, 255, alpha)
						.setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
						.setLight(light).setNormal(0, 1, 0);
			}
		}
	}

	@Override
	public void removed()
	{
		if (texture != null)
		{
			/*
			 * Frees the texture; the nulls keep later ticks and
			 * renders from using it.
			 */
			Minecraft.getInstance().getTextureManager().release(location);
			// Clearing the texture also stops renderTextured, and clearing the image stops paint.
			texture = null;
			image = null;
		}
	}

	@Override
	public double x()
	{
		return centre.x;
	}

	@Override
	public double y()
	{
		return centre.y;
	}

	@Override
	public double z()
	{
		return centre.z;
	}

	@Override
	public double cullDistance()
	{
		return 160;
	}
}
