// Stand-in for Minecraft's ItemTagsProvider: item tags, generated after the block tags they may refer to.
package net.minecraft.data.tags;

import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ItemTagsProvider extends IntrinsicHolderTagsProvider<Item> {
    private final CompletableFuture<TagLookup<Block>> blockTags;

    public ItemTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider,
                            CompletableFuture<TagLookup<Block>> blockTags, String modId, @Nullable ExistingFileHelper efh) {
        super(output, Registries.ITEM, lookupProvider,
            item -> ResourceKey.create(Registries.ITEM, BuiltInRegistries.ITEM.getKey(item)), modId, efh);
        this.blockTags = blockTags;
    }

    /**
     * Waits for the block tags but never reads them; Minecraft uses them for copy(blockTag,
     * itemTag), which this stub has no counterpart of.
     */
    @Override
    public CompletableFuture<?> run(CachedOutput output) { return blockTags.thenCompose(blocks -> super.run(output)); }
}
