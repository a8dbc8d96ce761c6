// Stand-in for NeoForge's AdvancementProvider: runs advancement generators against the registries and keeps what they save.
package net.neoforged.neoforge.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public class AdvancementProvider implements DataProvider {
    @FunctionalInterface
    public interface AdvancementGenerator {
        void generate(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver, ExistingFileHelper existingFileHelper);
    }

    private final CompletableFuture<HolderLookup.Provider> registries;
    private final ExistingFileHelper existingFileHelper;
    private final List<AdvancementGenerator> subProviders;
    private final List<AdvancementHolder> generated = new ArrayList<>();

    public AdvancementProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
            ExistingFileHelper existingFileHelper, List<AdvancementGenerator> subProviders) {
        this.registries = registries;
        this.existingFileHelper = existingFileHelper;
        this.subProviders = subProviders;
    }

    /** The stand-in has no advancement codec, so the generated advancements are kept here rather than written. */
    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        return registries.thenAccept(lookup -> {
            generated.clear();
            for (AdvancementGenerator g : subProviders) {
                g.generate(lookup, holder -> {
                    if (generated.stream().anyMatch(h -> h.id().equals(holder.id()))) {
                        throw new IllegalStateException("Duplicate advancement " + holder.id());
                    }
                    generated.add(holder);
                }, existingFileHelper);
            }
        });
    }

    public List<AdvancementHolder> getGenerated() {
        return generated;
    }

    @Override
    public String getName() {
        return "Advancements";
    }
}
