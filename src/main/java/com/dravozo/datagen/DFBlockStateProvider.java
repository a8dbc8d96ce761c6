package com.dravozo.datagen;

import com.dravozo.core.fruit.FruitModules;
import com.dravozo.registry.DFBlocks;

import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.client.model.generators.BlockStateProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * Generates blockstates and block models in the "dravozo" namespace. DFDataGen adds it only
 * when client data is requested.
 */
public class DFBlockStateProvider extends BlockStateProvider {

    public DFBlockStateProvider(PackOutput output, ExistingFileHelper efh) {
        super(output, "dravozo", efh);
    }

    @Override
    protected void registerStatesAndModels() {
        simpleBlock(DFBlocks.SEASTONE_BLOCK.get());
        // Each fruit module adds its own blockstates through this provider. Unlike item models, no
        // dev-only filter is applied here.
        for (var fruit : FruitModules.all()) fruit.data().blockStates(this);
    }
}
