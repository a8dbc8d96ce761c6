/*
 * Spawns a small cyan-tinted mote that keeps the given velocity plus slight random horizontal
 * jitter and a 0.01 upward push. Negative gravity lifts it while friction 0.9 slows it, and it
 * lives 24 to 41 ticks.
 */
package com.dravozo.client.poneglyph;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/** Light-blue glyph motes that drift upward and fade out. */
public class GlyphParticle extends TextureSheetParticle {

    GlyphParticle(ClientLevel level, double x, double y, double z,
            double vx, double vy, double vz, SpriteSet sprites) {
        super(level, x, y, z);
        this.xd = vx + (random.nextDouble() - 0.5) * 0.02;
        this.yd = vy + 0.01;
        this.zd = vz + (random.nextDouble() - 0.5) * 0.02;
        this.friction = 0.9f;
        this.gravity = -0.01f;
        this.lifetime = 24 + random.nextInt(18);
        this.quadSize = 0.06f + random.nextFloat() * 0.04f;
        float tint = 0.8f + random.nextFloat() * 0.2f;
        this.setColor(0.55f * tint, 0.95f * tint, 1.0f * tint);
        this.pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // Alpha is the remaining life divided by 10, capped at 1, so the mote fades only over its
        // last ten ticks.
        this.alpha = Math.min(1f, (lifetime - age) / 10f);
    }

    @Override
    protected int getLightColor(float partialTick) {
        // A fixed full-bright light value, so the mote glows the same in darkness.
        return 0xF000F0; // full-bright
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
