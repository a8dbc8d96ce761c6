// Stand-in for Minecraft's RenderStateShard: a named piece of render state with setup and clear actions.
package net.minecraft.client.renderer;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    protected static final ShaderStateShard RENDERTYPE_ENTITY_GLINT_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard POSITION_TEX_COLOR_SHADER = new ShaderStateShard(() -> null);
    protected static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER = new ShaderStateShard(() -> null);
    protected static final TextureStateShard BLOCK_SHEET_MIPPED =
            new TextureStateShard(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, false, true);
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
            new TransparencyStateShard("translucent_transparency");
    protected static final TransparencyStateShard GLINT_TRANSPARENCY = new TransparencyStateShard("glint_transparency");
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY =
            new TransparencyStateShard("lightning_transparency");
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard EQUAL_DEPTH_TEST = new DepthTestStateShard("==");
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final LayeringStateShard NO_LAYERING = new LayeringStateShard("no_layering");
    protected static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);

    protected RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Shards built with NONE do nothing on setup or clear here, while Minecraft's change GL state
     * such as blending, culling and depth testing.
     */
    private static final Runnable NONE = () -> {
    };

    public static class ShaderStateShard extends RenderStateShard {
        /**
         * The supplier is never called, so no shader is bound and each such shard prints as just
         * shader, unlike Minecraft, whose shard binds the supplied shader.
         */
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", NONE, NONE);
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        /**
         * Texture, blur and mipmap are dropped, so every such shard prints as texture; Minecraft
         * binds the texture with those settings.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", NONE, NONE);
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, NONE, NONE);
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super(cull ? "cull" : "no_cull", NONE, NONE);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]", NONE, NONE);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[" + color + "," + depth + "]", NONE, NONE);
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) {
            super(name, NONE, NONE);
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            super(lightmap ? "lightmap" : "no_lightmap", NONE, NONE);
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            super(overlay ? "overlay" : "no_overlay", NONE, NONE);
        }
    }
}
