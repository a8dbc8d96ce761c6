/*
 * Runs before any block state's collision shape is computed with a context. For a leaf block
 * queried for an entity whose form FormCollision.passesThroughLeaves accepts, it returns an empty
 * shape and skips the normal lookup. Every other query falls through unchanged.
 */
package com.dravozo.mixin;

import com.dravozo.core.form.FormCollision;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Leaves have no collision for an entity whose form passes through them. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {

    /**
     * Cancellable is needed so setReturnValue can replace the result; at HEAD this skips the
     * vanilla body entirely.
     */
    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            at = @At("HEAD"), cancellable = true)
    private void dravozo$passLeaves(BlockGetter level, BlockPos pos, CollisionContext context,
                                    CallbackInfoReturnable<VoxelShape> cir) {
        // Only entity contexts carry an entity, so other queries keep leaves solid. The tag test
        // runs first, so FormCollision is asked only about leaves.
        if (context instanceof EntityCollisionContext entityContext
                && ((BlockBehaviour.BlockStateBase) (Object) this).is(BlockTags.LEAVES)
                && FormCollision.passesThroughLeaves(entityContext.getEntity())) {
            // An empty shape lets the entity pass through.
            cir.setReturnValue(Shapes.empty());
        }
    }
}
