package com.dravozo.core.physics;

import com.dravozo.core.haki.HakiCombat;
import com.dravozo.core.world.CastBudget;
import com.dravozo.core.world.TerrainDestruction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Thin NeoForge seams feeding the physics reactions: ordinary jumps and landings of a
 * structure occupant, empowered punches on structure blocks, plus the once-per-tick flush
 * of queued structure block breaks.
 */
@EventBusSubscriber(modid = "dravozo")
public final class PhysicsEvents {

    /**
     * Providers of an extra melee strength factor for a player's bare-hand punch on a
     * structure block; the largest factor wins.
     */
    private static final List<ToDoubleFunction<ServerPlayer>> EMPOWERMENTS = new CopyOnWriteArrayList<>();

    /**
     * The list is copy-on-write, so providers can be added while a punch handler iterates it.
     */
    public static void registerEmpowerment(ToDoubleFunction<ServerPlayer> factor) {
        EMPOWERMENTS.add(factor);
    }

    private PhysicsEvents() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Without an active physics bridge there are no structures, so queued breaks and cleanup
        // are skipped.
        if (!PhysicsWorld.bridge().active()) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            BlockImpactService.flush(level);
        }
        // The overworld clock serves every level. Modulo 20 runs the cleanup once per second.
        long gameTime = event.getServer().overworld().getGameTime();
        if (gameTime % 20 == 0) StructureForces.cleanup(gameTime);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The static queues and per-structure state outlive a server in the same JVM, so they are
        // cleared here before the next world loads.
        BlockImpactService.clear();
        StructureForces.clear();
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity e = event.getEntity();
        // Forces are applied server-side only; on the client this event would double them.
        if (e.level().isClientSide || !PhysicsWorld.active() || !PhysicsConfig.PLAIN_JUMPS.get()) return;
        Vec3 v = e.getDeltaMovement();
        // A plain jump pushes gently: horizontal motion is scaled down, only upward motion counts.
        StructureForces.reaction(e, new Vec3(v.x * 0.3, Math.max(0.0, v.y), v.z * 0.3), 0.6);
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide || !PhysicsWorld.active()) return;
        StructureForces.landing(e, event.getDistance());
    }

    /**
     * Bare-hand punches on structure blocks: with Haki-coating or another empowerment the
     * fist shoves the structure; a Haki-coated fist may also chip the punched block.
     * Without either, the vanilla left-click semantics stay untouched.
     */
    @SubscribeEvent
    public static void onPunchBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only START is handled, so holding the button does not repeat the shove each tick.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || !PhysicsWorld.active()
                || !PhysicsConfig.EMPOWERED_MELEE.get()) return;

        BlockPos pos = event.getPos();
        PhysicsStructure s = PhysicsWorld.structureAt(player.level(), pos);
        // If no structure is at the block or the player may not affect it, vanilla left-click
        // behavior stays as it is.
        if (s == null || !BlockImpactService.allowed(player, s)) return;

        boolean coated = HakiCombat.coatedHand(player);
        // Haki coating sets a floor of 1.0. Providers can only raise the factor, and any value ≤ 0
        // leaves it unchanged.
        double factor = coated ? 1.0 : 0.0;
        for (ToDoubleFunction<ServerPlayer> p : EMPOWERMENTS) {
            factor = Math.max(factor, p.applyAsDouble(player));
        }
        // There is no single fruit behind a punch, so only the master switch is checked.
        if (factor <= 0.0 || !PhysicsConfig.enabledFor(null)) return;

        Vec3 point = s.toWorld(Vec3.atCenterOf(pos));
        Vec3 look = player.getLookAngle();
        // Example: with attack damage 1 and factor 1, the strength is 40 × (1 × 1.5 + 2.4) = 156.
        double strength = 40.0 * (player.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5 + 2.4000000000000004) * factor;
        StructureBlock hit = new StructureBlock(s, pos, player.level().getBlockState(pos), point, 1.0);
        StructureForces.strike(player, s, List.of(hit), ImpactShape.sphere(point, 1.0),
                look, PhysicsProfile.Impact.DIRECTIONAL, strength);

        // Haki chip on the punched block itself, like a coated blow against the hull.
        if (coated && TerrainDestruction.destructionAllowed(player.serverLevel())
                && PhysicsConfig.BLOCK_DAMAGE.get()
                && player.getRandom().nextDouble()
                < PhysicsConfig.ARMAMENT_BLOCK_BONUS.get() * PhysicsConfig.BLOCK_DAMAGE_MULTIPLIER.get()) {
            // The budget of 1 limits this to the punched block alone.
            BlockImpactService.queueBreak(player.serverLevel(), player, s, pos,
                    look.scale(0.3), false, new CastBudget(1, 1));
        }
        // The decal is drawn on every coated punch, chipped or not. Its facing is the reverse of
        // the look direction, turned into the structure's local frame.
        if (coated) BlockImpactService.decal(player.serverLevel(), s, pos,
                s.dirToLocal(look.scale(-1.0)), BlockImpactService.Decal.HAKI, 0.9f);
    }
}
