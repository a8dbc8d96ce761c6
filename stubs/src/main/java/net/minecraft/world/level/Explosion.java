// Stand-in for Minecraft's Explosion: the context of a blast (source, centre, radius, blocks to blow), its rays, its hurt and push of entities and the blocks it breaks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final DamageSource damageSource;
    private final double x, y, z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    /**
     * In this stub the calculator, fire flag, particles and sound are not kept. Minecraft keeps
     * them: it asks the calculator which blocks may explode and how much entities are hurt, and
     * sets fires when fire is true.
     */
    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction,
                     ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, null);
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    public Level level() { return level; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public List<BlockPos> getToBlow() { return toBlow; }

    @Nullable
    public Entity getDirectSourceEntity() { return source; }

    /** Rays from the centre pick the blocks to blow; the entities within twice the radius go through ExplosionEvent.Detonate, then each is hurt by distance and exposure and pushed away. */
    public void explode() {
        Set<BlockPos> blown = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++)
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    Vec3 step = new Vec3(i / 15.0 * 2.0 - 1.0, j / 15.0 * 2.0 - 1.0, k / 15.0 * 2.0 - 1.0).normalize().scale(0.3);
                    double px = x, py = y, pz = z;
                    for (float power = radius * (0.7F + level.random.nextFloat() * 0.6F); power > 0.0F; power -= 0.225F) {
                        BlockPos at = BlockPos.containing(px, py, pz);
                        if (!level.isInWorldBounds(at)) break;
                        BlockState state = level.getBlockState(at);
                        if (!state.isAir() || !state.getFluidState().isEmpty()) {
                            float resistance = Math.max(state.getExplosionResistance(level, at, this), state.getFluidState().getExplosionResistance(level, at, this));
                            power -= (resistance + 0.3F) * 0.3F;
                        }
                        if (power > 0.0F && !state.isAir()) blown.add(at);
                        px += step.x;
                        py += step.y;
                        pz += step.z;
                    }
                }
        toBlow.addAll(blown);
        double reach = radius * 2.0;
        List<Entity> hit = level.getEntities(source, new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1));
        EventHooks.onExplosionDetonate(level, this, hit, reach);
        Vec3 c = center();
        for (Entity e : hit) {
            if (e.ignoreExplosion(this)) continue;
            double distance = Math.sqrt(e.distanceToSqr(c)) / reach;
            if (distance > 1.0) continue;
            Vec3 away = new Vec3(e.getX() - x, (e instanceof PrimedTnt ? e.getY() : e.getEyeY()) - y, e.getZ() - z);
            if (away.lengthSqr() == 0.0) continue;
            double impact = (1.0 - distance) * getSeenPercent(c, e);
            e.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            double push = e instanceof LivingEntity living ? impact * (1.0 - living.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE)) : impact;
            Vec3 knockback = EventHooks.getExplosionKnockback(level, this, e, away.normalize().scale(push));
            e.setDeltaMovement(e.getDeltaMovement().add(knockback));
            e.hurtMarked = true;
        }
    }

    /** Breaks the blocks to blow, each dropping its loot, when the blast destroys blocks. */
    public void finalizeExplosion() {
        // Only DESTROY breaks blocks in this stub, and no sound, particles or fire follow.
        // Minecraft also breaks blocks for DESTROY_WITH_DECAY and shows the blast's sound and
        // particles.
        if (blockInteraction != BlockInteraction.DESTROY) return;
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // Each block's drops go straight to dropResources here, one block at a time. Minecraft
            // gathers the drops from the block's loot table with explosion parameters and merges
            // like stacks before spawning them.
            Block.dropResources(state, level, pos, level.getBlockEntity(pos), source, net.minecraft.world.item.ItemStack.EMPTY);
            state.onBlockExploded(level, pos, this);
        }
    }

    /** Share of sample points across the entity's box with a clear line to the centre. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double sx = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0);
        double sy = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0);
        double sz = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        double ox = (1.0 - Math.floor(1.0 / sx) * sx) / 2.0;
        double oz = (1.0 - Math.floor(1.0 / sz) * sz) / 2.0;
        if (sx < 0 || sy < 0 || sz < 0) return 0.0F;
        int clear = 0, total = 0;
        for (double a = 0; a <= 1; a += sx)
            for (double b = 0; b <= 1; b += sy)
                for (double c = 0; c <= 1; c += sz) {
                    Vec3 p = new Vec3(Mth.lerp(a, box.minX, box.maxX) + ox, Mth.lerp(b, box.minY, box.maxY), Mth.lerp(c, box.minZ, box.maxZ) + oz);
                    if (entity.level().clip(new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                            .getType() == HitResult.Type.MISS) clear++;
                    total++;
                }
        return total == 0 ? 0.0F : (float) clear / total;
    }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
