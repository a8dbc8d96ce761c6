// Stand-in for NeoForge's EventHooks: posts the game events for explosions, projectile impacts, block placement, mob griefing and spawning mobs.
package net.neoforged.neoforge.event;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import javax.annotation.Nullable;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

public final class EventHooks {
    private EventHooks() {}

    /** True when a listener cancelled the explosion. */
    public static boolean onExplosionStart(Level level, Explosion explosion) {
        return NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, explosion)).isCanceled();
    }

    public static void onExplosionDetonate(Level level, Explosion explosion, List<Entity> list, double diameter) {
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, list));
    }

    public static Vec3 getExplosionKnockback(Level level, Explosion explosion, Entity entity, Vec3 initialVelocity) {
        return NeoForge.EVENT_BUS.post(new ExplosionKnockbackEvent(level, explosion, entity, initialVelocity)).getKnockbackVelocity();
    }

    /** True when a listener cancelled the impact, so the projectile passes on. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled();
    }

    /** True when a listener cancelled the placement. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        var against = snapshot.getLevel().getBlockState(snapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, against, entity)).isCanceled();
    }

    /** FinalizeSpawnEvent, then, unless a listener cancelled it, the mob's own finalizeSpawn. */
    @Nullable
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType type, @Nullable SpawnGroupData data) {
        // The event carries no difficulty or spawn data here, so listeners cannot replace them
        // before finalizeSpawn, as NeoForge allows.
        if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, type)).isCanceled()) return data;
        return mob.finalizeSpawn(level, difficulty, type, data);
    }

    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        // Ignores the entity and posts no mob griefing event, so only the gamerule decides, unlike
        // NeoForge, where listeners can override it.
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }
}
