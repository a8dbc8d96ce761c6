// Stand-in for Blaze3D's DefaultVertexFormat: the stock vertex layouts.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    /**
     * Formats here list element names only; Blaze3D's also give each element a type and byte size.
     */
    public static final VertexFormat POSITION = new VertexFormat(List.of("Position"));
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat POSITION_TEX = new VertexFormat(List.of("Position", "UV0"));
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(List.of("Position", "UV0", "Color"));
    public static final VertexFormat BLOCK = new VertexFormat(List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat NEW_ENTITY = new VertexFormat(
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));

    private DefaultVertexFormat() {
    }
}
