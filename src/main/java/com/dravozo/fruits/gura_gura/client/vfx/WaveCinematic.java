/*
 * Client-side effect that follows one water QuakeWaveEntity for its whole life and then plays its
 * collapse. ensure creates at most one instance per entity id. Each tick, tick copies position,
 * direction, size, envelope and light from the entity, then emits spray, churn and ring pulses.
 * When the entity vanishes, tick records the age, plays a crash burst once, fades the envelope and
 * finishes. render blends the last two ticks, fills the shared per-column arrays cs and cf, and
 * only then calls renderTsunami, which reads them to build the wall, curl, foam and distortion
 * meshes.
 */
package com.dravozo.fruits.gura_gura.client.vfx;

import com.dravozo.client.vfx.Cinematic;
import com.dravozo.client.vfx.VfxAnchor;
import com.dravozo.client.vfx.VfxDirector;
import com.dravozo.client.vfx.VfxFrame;
import com.dravozo.client.vfx.VfxParams;
import com.dravozo.client.vfx.VfxSettings;
import com.dravozo.client.vfx.fx.GroundWave;
import com.dravozo.client.vfx.fx.ShockRing;
import com.dravozo.client.vfx.fx.VfxWorld;
import com.dravozo.client.vfx.particle.VfxParticles;
import com.dravozo.client.vfx.particle.VfxPresets;
import com.dravozo.client.vfx.render.MeshTex;
import com.dravozo.client.vfx.render.MeshWriter;
import com.dravozo.client.vfx.sprite.VfxSprites;
import com.dravozo.fruits.gura_gura.entity.QuakeWaveEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side visual for a water quake wave: a textured wall with a breaking
 * crest and an inner curl, foam bands, spray, base churn, ring pulses and a
 * distortion haze. On death it collapses into a crash burst.
 */
public class WaveCinematic extends Cinematic {

    private static final ResourceLocation WATER_STILL = ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation WATER_FLOW = ResourceLocation.withDefaultNamespace("block/water_flow");
    /**
     * Number of slices across the width; the per-column arrays hold COLUMNS + 1 entries because
     * both edges need a vertex column.
     */
    private static final int COLUMNS = 22;
    /** Outer face profile, rows bottom->top: forward offset (OF) and height (OH) as fractions of the wave height. */
    private static final float[] OF = {-1.30F, -0.90F, -0.55F, -0.28F, -0.08F, 0.12F, 0.34F, 0.56F, 0.74F, 0.86F, 0.90F};
    /**
     * The face peaks at row 5 (1.04) and leans forward above it; render treats rows 6 and up as
     * the crest for lip motion and color.
     */
    private static final float[] OH = {0.00F,   0.25F,  0.55F,  0.82F,  0.97F,  1.04F, 1.03F, 0.94F, 0.78F, 0.60F, 0.44F};

    /** Inner curl profile, rows bottom->top, same units as the outer face. */
    private static final float[] IF = {0.42F, 0.30F, 0.22F, 0.22F, 0.30F, 0.46F, 0.66F, 0.88F};
    /**
     * The curl is highest at row 5 (0.67), which is why its color ramp divides by 0.66 and clamps
     * there.
     */
    private static final float[] IH = {0.00F,  0.15F, 0.33F, 0.50F, 0.62F, 0.67F,  0.61F,  0.46F};

    private static final float[] GF = {-1.5F, -0.9F, -0.4F, 0.0F, 0.35F, 0.65F, 0.9F};
    private static final float[] GH = {0.0F, 0.42F, 0.85F, 1.0F, 0.86F, 0.45F, 0.0F};

    /**
     * Used each tick to look the entity up again and by ensure to avoid spawning a second instance
     * for the same wave.
     */
    private final int waveId;
    /**
     * Seeded from the entity id, so a given wave id always draws the same random sequence.
     */
    private final RandomSource random;
    private final boolean water;

    /** current and previous-tick base position */
    private double px, py, pz, opx, opy, opz;
    /**
     * (fx, fz) is the horizontal travel direction; the default (0, 1) applies only until the
     * constructor's first pull.
     */
    private float fx = 0, fz = 1, width, height, envelope, oEnvelope;
    private int lifetime;

    /**
     * Stays -1 while the entity exists; afterwards it holds the age at which the entity vanished,
     * which drives the fade and the finish.
     */
    private int gone = -1;
    /**
     * Block and surface light sampled one block above the base, used to shade particles and mesh
     * colors.
     */
    private float light = 1, surface = 1;

    /**
     * Written by render every frame before renderTsunami reads them, so they never carry data
     * between frames.
     */
    private final float[] cs = new float[COLUMNS + 1];   // lateral offset of each column
    private final float[] cf = new float[COLUMNS + 1];   // forward offset of each column

    /**
     * The constructor pulls with partial 1 and then copies the previous position from the current
     * one, so the first frame does not interpolate from the origin; oEnvelope starts at 0, so the
     * wall grows in.
     */
    private WaveCinematic(ClientLevel level, QuakeWaveEntity wave) {
        super(new VfxAnchor(wave.getId(), wave.position()), VfxParams.NONE);
        waveId = wave.getId();
        random = RandomSource.create(wave.getId() * 31L);
        water = wave.isWater();
        pull(level, wave, 1);
        opx = px; opy = py; opz = pz;
    }

    /**
     * Does nothing without a client level or for a non-water wave; repeated calls for the same
     * entity find the existing instance and spawn nothing.
     */
    public static void ensure(QuakeWaveEntity wave) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !wave.isWater()) return;
        if (VfxDirector.find(WaveCinematic.class, c -> c.waveId == wave.getId()) == null) {
            VfxDirector.spawn(new WaveCinematic(level, wave));
        }
    }

    /**
     * oEnvelope is shifted before envelope is overwritten, so render can blend the previous and
     * current envelope.
     */
    private void pull(ClientLevel level, QuakeWaveEntity w, float partial) {
        px = w.getX(); py = w.getY(); pz = w.getZ();
        Vec3 d = w.direction();
        fx = (float) d.x; fz = (float) d.z;
        width = w.width();
        height = w.height();
        lifetime = w.lifetime();
        oEnvelope = envelope;
        envelope = w.envelope(partial);
        light = VfxWorld.light(level, px, py + 1, pz);
        surface = VfxWorld.surfaceLight(level, px, py + 1, pz);
    }

    @Override
    public void tick(ClientLevel level) {
        super.tick(level);
        // The previous position must be saved before pull overwrites it, or render would have
        // nothing to interpolate from.
        opx = px; opy = py; opz = pz;

        Entity e = level.getEntity(waveId);
        if (e instanceof QuakeWaveEntity w && !w.isRemoved()) {
            pull(level, w, 1);
        } else if (gone < 0) {
            gone = age;                              // died: collapse into a crash
            if (water) crash(level);
        }

        if (gone >= 0) {                             // wave gone: collapse & settle
            // The envelope drops 0.20 per tick, so from 1.0 it reaches 0 after five ticks; finish
            // runs once more than 20 ticks have passed since gone. The return skips all live
            // emission.
            oEnvelope = envelope;
            envelope = Math.max(0, envelope - 0.20F);
            if (age - gone > 20) finish();
            return;
        }

        float h = height * envelope;
        // No particles while the scaled wave is under 0.2 blocks tall, for example at the start of
        // growth or at the end of the fade.
        if (h < 0.2F) return;

        // The lateral axis is the direction turned a quarter turn in the horizontal plane: (fx,
        // fz) = (0, 1) gives (-1, 0).
        float lx = -fz, lz = fx;                     // lateral axis

        if (water) {
            // crest spray thrown back off the top of the wave
            for (int i = 0; i < VfxSettings.count(3); i++) {
                // Spray spans the middle 90% of the width, and profileAcross lowers the spawn
                // height near the edges to match the wall's shape.
                float s = (random.nextFloat() - 0.5F) * width * 0.9F;
                float hm = profileAcross(s);
                double cx = px + lx * s + fx * 0.1 * h;
                double cy = py + h * hm * 1.02;
                double cz = pz + lz * s + fz * 0.1 * h;
                VfxParticles.emit(VfxPresets.SPEED_LINE, cx, cy, cz,
                                -fx * 0.35 + (random.nextFloat() - 0.5F) * 0.10, 0.18 + random.nextFloat() * 0.12,
                                -fz * 0.35 + (random.nextFloat() - 0.5F) * 0.10)
                        .tint(VfxWorld.shade(0xEAF4FA, Math.max(0.4F, surface))).alpha(0.7F).life(1.6F);
                // Only the first spray particle of each tick also gets a smoke puff.
                if (i == 0) VfxParticles.emit(VfxPresets.SMOKE, cx, cy, cz,
                                -fx * 0.10, 0.06, -fz * 0.10)
                        .tint(VfxWorld.shade(0xF2F8FC, Math.max(0.4F, surface))).size(0.35F + h * 0.05F).alpha(0.3F).life(0.2F);
            }
            // base churn along the front
            for (int i = 0; i < VfxSettings.count(4); i++) {
                float s = (random.nextFloat() - 0.5F) * width;
                double cx = px + lx * s + fx * 0.45 * h, cz = pz + lz * s + fz * 0.45 * h;
                VfxParticles.emit(VfxPresets.SMOKE, cx, py + 0.3, cz,
                                fx * 0.15, 0.05, fz * 0.15)
                        .tint(VfxWorld.shade(0xE8F2F8, light)).size(0.6F + h * 0.06F).alpha(0.35F).life(0.25F);
            }
            // ring pulses pushed ahead of the face
            if (age % 8 == 3) {
                ShockRing.at(new Vec3(px + fx * h, py + h * 0.5, pz + fz * h), new Vec3(fx, 0, fz))
                        .radius(width * 0.25F, width * 0.6F).life(10)
                        .move(new Vec3(fx * 0.9, 0, fz * 0.9))
                        .strength(0.8F).band(0.25F).rim(0, 0xEAF6FF)
                        .spawn();
            }
        }
    }

    /** Death collapse: a burst of spray over the wave's height and a ground wave ahead of it. */
    private void crash(ClientLevel level) {
        // The height is floored at 1 block and the envelope at 0.6, so a crash still reads if the
        // wave had already shrunk; height 5 with envelope 0.2 gives h = 3.
        float h = Math.max(1, height * Math.max(envelope, 0.6F));
        float lx = -fz, lz = fx;
        for (int i = 0; i < VfxSettings.count(40); i++) {
            float s = (random.nextFloat() - 0.5F) * width;
            double cx = px + lx * s + fx * 0.5 * h, cz = pz + lz * s + fz * 0.5 * h;
            VfxParticles.emit(VfxPresets.SMOKE, cx, py + random.nextFloat() * h, cz,
                            fx * 0.25 + (random.nextFloat() - 0.5F) * 0.2, 0.1 + random.nextFloat() * 0.2,
                            fz * 0.25 + (random.nextFloat() - 0.5F) * 0.2)
                    .tint(VfxWorld.shade(0xF2F8FC, light)).size(1.2F + h * 0.2F).alpha(0.6F).life(0.6F);
        }
        GroundWave.at(px + fx * h * 0.6, py, pz + fz * h * 0.6,
                        width * 0.7F, 14).strength(1.0F).ring(0xE8F4FA, 0.4F).spawn();
    }

    /**
     * Unit height profile across the wave: flat over the middle, dropping off
     * towards the edges.
     */
    private float profileAcross(float s) {
        // s is normalized to -1..1 across the half-width; 1 - 0.85·a⁶ stays near 1 over the middle
        // (a = 0.5 gives about 0.987) and falls to 0.15 at the edge (a = ±1).
        float a = Mth.clamp(s / (width * 0.5F), -1, 1);
        float a2 = a * a;
        return 1 - 0.85F * a2 * a2 * a2;
    }

    @Override
    public void render(VfxFrame f) {
        // The envelope is interpolated like the position, so growth and the collapse fade are
        // smooth between ticks.
        float env = Mth.lerp(f.partial, oEnvelope, envelope);
        float h = height * env;
        if (h < 0.1F) return;
        if (!f.allowMesh()) return;
        float t = age + f.partial;

        // The interpolated base position goes through the frame's rx/ry/rz before any vertex
        // offsets are added.
        float ox = f.rx(Mth.lerp(f.partial, opx, px));
        float oy = f.ry(Mth.lerp(f.partial, opy, py));
        float oz = f.rz(Mth.lerp(f.partial, opz, pz));
        float lx = -fz, lz = fx;

        // per column: lateral offset, and forward offset with the edges lagging behind plus a ripple
        for (int c = 0; c <= COLUMNS; c++) {
            // Column 0 sits at -width/2 and column 22 at +width/2; a is the same position
            // normalized to -1..1.
            float s = (c / (float) COLUMNS - 0.5F) * width;
            float a = s / (width * 0.5F);
            cs[c] = s;
            // The edges trail the centre by 0.35h (a = ±1), and a 0.06h sine, phased by column,
            // ripples the front over time.
            cf[c] = -0.35F * h * a * a + 0.06F * h * Mth.sin(t * 0.3F + c * 0.7F);
        }

        // Must come after the column loop, because renderTsunami reads cs and cf.
        renderTsunami(f, t, h, ox, oy, oz, lx, lz);
    }

    /** The wave wall: outer face and inner curl on the blocks atlas, foam bands, and distortion. */
    private void renderTsunami(VfxFrame f, float t, float h, float ox, float oy, float oz, float lx, float lz) {
        TextureAtlasSprite still = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(WATER_STILL);
        TextureAtlasSprite flow = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(WATER_FLOW);

        // the outer face and the curl share one blocks-atlas mesh
        BufferBuilder b = f.mesh(MeshTex.BLOCKS);
        // A constant 1.0 multiplier on the outer face's alpha.
        float near = 1.0f;

        // ── outer face: quads between adjacent profile rows ──
        for (int c = 0; c < COLUMNS; c++) {
            for (int r = 0; r < OF.length - 1; r++) {
                // Each quad is written as four vertices: (c, r), (c+1, r), (c+1, r+1), (c, r+1),
                // following the cc/rr mapping from q.
                for (int q = 0; q < 4; q++) {
                    int cc = c + ((q == 1 || q == 2) ? 1 : 0), rr = r + (q >= 2 ? 1 : 0);
                    float hm = profileAcross(cs[cc]);
                    // Rows 6 and up swing their forward offset by up to ±8%, phased per column, so
                    // the crest tosses.
                    float lip = rr >= 6 ? 1.0f + 0.08f * Mth.sin(t * 0.5f + cc * 0.9f) : 1.0f; // crest toss-up
                    float fwd = OF[rr] * h * lip + cf[cc];
                    float up = OH[rr] * h * hm;
                    float x = ox + lx * cs[cc] + fx * fwd;
                    float y = oy + up;
                    float z = oz + lz * cs[cc] + fz * fwd;
                    float k = OH[rr];
                    // Crest rows blend from row 6 (t = 0) to row 10 (t = 1); lower rows blend by
                    // their profile height.
                    int rgb = rr >= 6 ? lerpRgb(0x2E8AA3, 0x6FCCDA, (rr - 6) / 4.0f) : lerpRgb(0x0B3248, 0x2A7E98, k);
                    float alpha = rr >= 7 ? 0.82f : 0.93f;
                    // The sprite is chosen by the quad's lower row r, not rr, so all four vertices
                    // of a quad share one sprite; quads from row 5 up use the flowing texture.
                    TextureAtlasSprite sp = r >= 5 ? flow : still;
                    float u = (q == 1 || q == 2) ? sp.getU1() : sp.getU0();
                    // v is flipped so the upper row of a quad gets V0.
                    float v = (q >= 2) ? sp.getV0() : sp.getV1();
                    MeshWriter.vertex(b, x, y, z, MeshWriter.argb(VfxWorld.shade(rgb, Math.max(0.3f, surface)), alpha * near), u, v,
                            -1.0f, 0, 0.04f, 0f, 0f, 0f, 1f, 0f);
                }
            }
        }

        // ── inner curl: quads between adjacent curl profile rows ──
        for (int c = 0; c < COLUMNS; c++) {
            for (int r = 0; r < IF.length - 1; r++) {
                for (int q = 0; q < 4; q++) {
                    int cc = c + ((q == 1 || q == 2) ? 1 : 0), rr = r + (q >= 2 ? 1 : 0);
                    float hm = profileAcross(cs[cc]);
                    float fwd = IF[rr] * h + cf[cc];
                    float up = IH[rr] * h * hm;
                    float x = ox + lx * cs[cc] + fx * fwd;
                    float y = oy + up;
                    float z = oz + lz * cs[cc] + fz * fwd;
                    // Curl color follows row height; row 5 (0.67/0.66) clamps to the light end.
                    int rgb = lerpRgb(0x082838, 0x1F6F88, IH[rr] / 0.66F);
                    float u = (q == 1 || q == 2) ? flow.getU1() : flow.getU0();
                    float v = (q >= 2) ? flow.getV0() : flow.getV1();
                    MeshWriter.vertex(b, x, y, z, MeshWriter.argb(VfxWorld.shade(rgb, Math.max(0.3f, surface)), 0.95f), u, v,
                            -1.0f, 0, 0.03f, 0f, 0f, 0f, 1f, 0f);
                }
            }
        }

        // foam bands following the same profiles
        BufferBuilder foam = f.mesh(MeshTex.FLAME_RIBBON);
        int white = VfxWorld.shade(0xF4FAFF, Math.max(0.42f, surface));
        for (int c = 0; c < COLUMNS; c++) {
            for (int band = 0; band < 2; band++) {       // 0 upper face, 1 curl base
                for (int q = 0; q < 4; q++) {
                    int cc = c + ((q == 1 || q == 2) ? 1 : 0);
                    float hm = profileAcross(cs[cc]);
                    float across = (q >= 2) ? 1.0f : 0.0f;
                    float fwd, up;
                    if (band == 0) {                     // outer profile interpolated from row 5 to row 10
                        float k = 5 + across * 5;
                        // With k from 5 to 10, across = 1 gives i0 = 10, i1 is clamped to 10 and e
                        // = 0, so the band runs exactly from row 5 to row 10.
                        int i0 = (int) Math.floor(k), i1 = Math.min(OF.length - 1, i0 + 1); float e = k - i0;
                        fwd = Mth.lerp(e, OF[i0], OF[i1]) * h * 1.01f + cf[cc];
                        up = Mth.lerp(e, OH[i0], OH[i1]) * h * hm + 0.04f;
                    } else {
                        // The curl-base band starts 0.25h ahead of the curl foot and rises to 80%
                        // of row 1's height.
                        fwd = Mth.lerp(across, IF[0] + 0.25f, IF[1]) * h + cf[cc];
                        up = Mth.lerp(across, 0.02f, IH[1] * 0.8f) * h * hm;
                    }
                    float x = ox + lx * cs[cc] + fx * fwd;
                    float y = oy + up;
                    float z = oz + lz * cs[cc] + fz * fwd;
                    // The texture u coordinate shifts by -0.06 per tick, and the second band is
                    // offset by 0.5 so the two don't line up.
                    float u = cc * 0.37f - t * 0.06f + band * 0.5f, v = across; // u scrolls over time
                    MeshWriter.vertex(foam, x, y, z, MeshWriter.argb(white, band == 0 ? 0.85f : 0.70f), u, v,
                            -1.0f, 0, 0.45f, 0f, 0f, 0f, 1f, 0f);
                }
            }
        }

        // distortion sprites along the face
        BufferBuilder d = f.distortion();
        // Distortion is skipped when the frame provides no distortion buffer.
        if (d != null) {
            VfxSprites.Sprite glow = VfxSprites.GLOW;
            // Columns 1, 4, 7, 10, 13, 16 and 19 each get one sprite, seven in all.
            for (int c = 1; c < COLUMNS; c += 3) {
                float hm = profileAcross(cs[c]);
                float fwd = 0.45f * h + cf[c];
                MeshWriter.distortQuad(d, ox + lx * cs[c] + fx * fwd, oy + h * 0.55f * hm, oz + lz * cs[c] + fz * fwd,
                                0.5f + h * 0.25f, 0.55f, 1, false,
                                f.left.x, f.left.y, f.left.z, f.up.x, f.up.y, f.up.z, glow.u0(), glow.v0(), glow.u1(), glow.v1(),
                                c * 0.21f + f.time * 0.012f, 0.6f);
            }
        }
    }

    /** Linear blend between two 0xRRGGBB colors. */
    private static int lerpRgb(int a, int b, float t) {
        // t is clamped, and each channel is truncated: blending 0x000000 to 0x0000FF at 0.5 gives
        // blue 127.
        t = Mth.clamp(t, 0, 1);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    @Override public double x() { return px; }
    /**
     * The anchor height is half of the full height, not the envelope-scaled height.
     */
    @Override public double y() { return py + height * 0.5; }
    @Override public double z() { return pz; }

    @Override public double cullDistance() { return 160; }
}
