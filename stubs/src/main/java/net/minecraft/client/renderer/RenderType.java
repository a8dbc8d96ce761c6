// Stand-in for Minecraft's RenderType: a named vertex format and render state; the stock types are made by name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> STOCK = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    /**
     * bufferSize, affectsCrumbling and sortOnUpload are dropped here, while Minecraft keeps them
     * to size the buffer, take crumbling overlays and sort translucent geometry.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    private static RenderType stock(String name, VertexFormat format, VertexFormat.Mode mode) {
        // Stock types here carry an empty composite state, so setting them up changes nothing, and
        // the format and mode given on the first call for a name stick; Minecraft builds each with
        // its own shader, texture, transparency and other shards.
        return STOCK.computeIfAbsent(name, n -> create(n, format, mode, 1536, CompositeState.builder().createCompositeState(false)));
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return stock(kind + "[" + texture + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType solid() {
        return stock("solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType lines() {
        return stock("lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES);
    }

    public static RenderType lightning() {
        return stock("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    }

    public static RenderType glint() {
        return stock("glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType glintTranslucent() {
        return stock("glint_translucent", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityGlint() {
        return stock("entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityGlintDirect() {
        return stock("entity_glint_direct", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType armorEntityGlint() {
        return stock("armor_entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) {
        return entity("item_entity_translucent_cull", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return entity("eyes", texture);
    }

    public static RenderType outline(ResourceLocation texture) {
        return entity("outline", texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return entity("text", texture);
    }

    /**
     * u and v are ignored, so every swirl on one texture shares one type; Minecraft uses them to
     * scroll the texture.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return entity("energy_swirl", texture);
    }

    private static final class CompositeRenderType extends RenderType {
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.shards.forEach(RenderStateShard::setupRenderState),
                    () -> state.shards.forEach(RenderStateShard::clearRenderState));
        }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> shards;

        private CompositeState(java.util.List<RenderStateShard> shards) {
            this.shards = shards;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private final java.util.List<RenderStateShard> shards = new java.util.ArrayList<>();

            private CompositeStateBuilder add(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setTextureState(RenderStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setCullState(CullStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard shard) {
                return add(shard);
            }

            public CompositeStateBuilder setTexturingState(TexturingStateShard shard) {
                return add(shard);
            }

            /**
             * outline is ignored here; Minecraft uses it to decide whether the type has an outline
             * variant.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(java.util.List.copyOf(shards));
            }
        }
    }
}
