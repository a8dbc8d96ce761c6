// Stand-in for NeoForge's ChunkRenderTypeSet: the set of chunk render layers a block model draws in.
package net.neoforged.neoforge.client;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = Collections.unmodifiableSet(types);
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(new LinkedHashSet<>(List.of(types)));
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }
}
