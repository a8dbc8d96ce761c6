// Stand-in for Minecraft's DataGenerator: collects the data providers of a run and runs them.
package net.minecraft.data;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class DataGenerator {
    private final PackOutput packOutput;
    private final List<DataProvider> providers = new ArrayList<>();

    public DataGenerator(Path outputFolder) { this.packOutput = new PackOutput(outputFolder); }

    public PackOutput getPackOutput() { return packOutput; }

    public <T extends DataProvider> T addProvider(boolean run, T provider) {
        if (run) providers.add(provider);
        return provider;
    }

    public List<DataProvider> providers() { return providers; }

    public void run() {
        // Files are written straight through NO_CACHE here, while the real generator skips files
        // whose hash is unchanged.
        for (DataProvider p : providers) p.run(CachedOutput.NO_CACHE).join();
    }

}
