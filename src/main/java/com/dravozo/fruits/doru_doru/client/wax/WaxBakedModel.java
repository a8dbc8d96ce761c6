/*
 * Replaces each wax block state's baked model with this wrapper while models bake, then draws wax
 * blocks from mesher quads. The renderer calls getModelData first, which builds a mesher key from
 * the wax block entity at that position. getQuads then returns the mesher's quads for that key, or
 * falls back to the wrapped model when the data carries no key. Every wrapped model renders in the
 * solid layer without ambient occlusion.
 */
package com.dravozo.fruits.doru_doru.client.wax;

import com.dravozo.fruits.doru_doru.DoruBlocks;
import com.dravozo.fruits.doru_doru.wax.WaxBlockEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Wraps every wax blockstate model so its quads come from {@link WaxMesher}
 * whenever the model data carries a mesher key; otherwise the original model
 * is used.
 */
public final class WaxBakedModel extends BakedModelWrapper<BakedModel> {

  private static final ModelProperty<WaxMesher.Key> KEY = new ModelProperty<>();
  private static final ChunkRenderTypeSet SOLID = ChunkRenderTypeSet.of(RenderType.solid());

  public WaxBakedModel(BakedModel original) {
    super(original);
  }

  public static void wrap(ModelEvent.ModifyBakingResult event) {
    var models = event.getModels();
    for (var state : DoruBlocks.WAX.get().getStateDefinition().getPossibleStates()) {
      var id = BlockModelShaper.stateToModelLocation(state);
      var model = models.get(id);
      // Null skips states with no baked model, and the instanceof check stops a model that is
      // already wrapped from being wrapped a second time.
      if (model != null && !(model instanceof WaxBakedModel)) {
        models.put(id, new WaxBakedModel(model));
      }
    }
  }

  @Override
  public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
    if (level.getBlockEntity(pos) instanceof WaxBlockEntity be) {
      // A fresh ModelData replaces the incoming one, so any other properties in modelData are
      // dropped whenever a wax block entity is present.
      return ModelData.builder().with(KEY, WaxMesher.key(level, pos, be)).build();
    }
    // Without a wax block entity no key is added, so getQuads uses the original model.
    return modelData;
  }

  @Override
  public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
      RandomSource rand, ModelData data, @Nullable RenderType renderType) {
    var key = data.get(KEY);
    if (key == null) {
      return originalModel.getQuads(state, side, rand, data, renderType);
    }
    return WaxMesher.quads(key, side);
  }

  @Override
  public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
    // Returned regardless of state or data, so the original model's own render types are ignored.
    return SOLID;
  }

  @Override
  public boolean useAmbientOcclusion() {
    return false;
  }

  @Override
  public TriState useAmbientOcclusion(
      BlockState state, ModelData data, RenderType renderType) {
    // Both overloads report no ambient occlusion, so neither lighting path applies it.
    return TriState.FALSE;
  }
}
