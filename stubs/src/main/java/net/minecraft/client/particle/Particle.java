// Stand-in for Minecraft's Particle: a short-lived point that moves, ages and dies on the client.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd + (random.nextDouble() * 2.0 - 1.0) * 0.4;
        this.yd = yd + (random.nextDouble() * 2.0 - 1.0) * 0.4;
        this.zd = zd + (random.nextDouble() * 2.0 - 1.0) * 0.4;
        double speed = (random.nextDouble() + random.nextDouble() + 1.0) * 0.15;
        double len = Math.sqrt(this.xd * this.xd + this.yd * this.yd + this.zd * this.zd);
        if (len > 0) {
            this.xd = this.xd / len * speed * 0.4;
            this.yd = this.yd / len * speed * 0.4 + 0.1;
            this.zd = this.zd / len * speed * 0.4;
        }
    }

    /**
     * Ignores the scale; Minecraft's resizes the particle's bounding box.
     */
    public Particle scale(float scale) {
        return this;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    public abstract void render(VertexConsumer consumer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void move(double dx, double dy, double dz) {
        // Only a downward move into a non-air block is stopped; Minecraft's collides with block
        // shapes on all three axes.
        if (hasPhysics && dy < 0 && level != null) {
            net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(x, y + dy, z);
            if (!level.getBlockState(below).isAir()) {
                dy = below.getY() + 1 - y;
                onGround = true;
                yd = 0;
            }
        }
        setPos(x + dx, y + dy, z + dz);
    }

    /**
     * Always full bright; Minecraft's reads the light at the particle's block.
     */
    protected int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }
}
