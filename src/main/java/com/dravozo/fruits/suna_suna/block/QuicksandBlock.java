package com.dravozo.fruits.suna_suna.block;

import com.dravozo.core.logia.LogiaManager;
import com.dravozo.fruits.suna_suna.SunaSuna;
import com.dravozo.registry.DFDamageTypes;
import com.mojang.serialization.MapCodec;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Quicksand placed by the sand fruit.
 *
 * <p>Entities sink into it ({@link #entityInside}) and take damage while their
 * head is buried. The {@link SunaSuna#isUser user} walks on top of it unless a
 * "wet" counter is active on them. Falling blocks land on it.
 *
 * The {@code red} state records whether it replaced red sand; {@link #sand}
 * gives back the matching sand.
 */
public class QuicksandBlock extends Block {
    public static final MapCodec<QuicksandBlock> CODEC = simpleCodec(QuicksandBlock::new);
    public static final BooleanProperty RED = BooleanProperty.create("red");

    /** Damage dealt once a second while an entity's head is buried inside. */
    public static final float CHOKE_DAMAGE = 1.5f;
    private static final double CLIMB_SPEED = 0.09;

    // Set by the client to report whether the jump key is held; always false
    // unless replaced.
    public static Predicate<Entity> jumpHeld = e -> false;

    public QuicksandBlock(BlockBehaviour.Properties props) {
        super(props);
        this.registerDefaultState(this.stateDefinition.any().setValue(RED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(RED);
    }

    /** The quicksand placed over {@code sand} (same flavor). */
    public BlockState of(BlockState sand) {
        return this.defaultBlockState().setValue(RED, sand.is(Blocks.RED_SAND));
    }

    /** The sand to give back for this quicksand. */
    public static BlockState sand(BlockState quicksand) {
        // Checking hasProperty first means a state from any other block gives back plain sand
        // instead of failing on getValue.
        return quicksand.hasProperty(RED) && quicksand.getValue(RED)
                ? Blocks.RED_SAND.defaultBlockState()
                : Blocks.SAND.defaultBlockState();
    }

    /**
     * Whether {@code entity} treats quicksand as a floor: the user, unless a
     * "wet" counter is active on them.
     */
    public static boolean walksOn(Entity entity) {
        return entity instanceof Player player
                && SunaSuna.isUser(player)
                && !LogiaManager.counterActive(player, "wet");
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (context instanceof EntityCollisionContext ec) {
            Entity entity = ec.getEntity();
            // Falling blocks land on it: collisions must be real for that to ever happen.
            if (entity instanceof FallingBlockEntity) {
                return Shapes.block();
            }
            // The user gets a solid top only while above the block and not descending. Descending
            // turns it back to empty, so they can sink in on purpose.
            if (entity != null && walksOn(entity)
                    && context.isAbove(Shapes.block(), pos, false) && !context.isDescending()) {
                return Shapes.block();
            }
        }
        // Everything else, including a context with no entity, gets no collision. It passes into
        // the block, and that is what lets entityInside run.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring faces rendered, since quicksand never hides
        // what is next to it.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) {
        // Faces between two adjacent quicksand blocks are skipped, so a patch draws as one mass.
        return neighbor.is(this) || super.skipRendering(state, neighbor, direction);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // This runs before makeStuckInBlock, so the user is never slowed and never hurt below.
        if (walksOn(entity)) return; // the user walks on it and never sinks
        // Slow the body down while it sinks.
        entity.makeStuckInBlock(state, new Vec3(0.45, 0.3, 0.45));
        entity.resetFallDistance(); // sinking through sand should not turn into fall damage
        if (jumpHeld.test(entity)) {
            // Holding jump lifts the body back up.
            Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.x, 0.3, motion.z);
        }

        if (level.isClientSide) {
            // Trickle a little sand while moving.
            RandomSource random = level.getRandom();
            // Compares last tick's horizontal position with the current one. Only horizontal
            // movement counts, so sinking straight down drops no sand.
            boolean moving = entity.xOld != entity.getX() || entity.zOld != entity.getZ();
            if (moving && random.nextInt(3) == 0) {
                level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, sand(state)),
                        entity.getX(), pos.getY() + 1, entity.getZ(),
                        (random.nextFloat() - 0.5) * 0.1, 0.06, (random.nextFloat() - 0.5) * 0.1);
            }
            return;
        }

        // Once a second, hurt a living entity whose head is buried in quicksand.
        if (entity instanceof LivingEntity living && entity.tickCount % 20 == 0) {
            // Only the block at eye height counts, so an entity buried to the chest takes no
            // damage.
            BlockPos mouth = BlockPos.containing(entity.getEyePosition());
            if (level.getBlockState(mouth).is(this)) {
                living.hurt(DFDamageTypes.source(level, SunaSuna.QUICKSAND_DAMAGE, null), CHOKE_DAMAGE);
            }
        }
    }

    /**
     * Leaving out the super call drops the default fall damage. resetFallDistance in entityInside
     * covers sinking through the block as well.
     */
    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        // No fall damage when landing in quicksand.
    }

}
