package com.dravozo.client.model.geo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Rest geometry for one Bedrock model file: the bone tree in rest positions plus, per
 * bone, a baked mesh of the cubes attached to it. Coordinates are baked into Java's
 * render space.
 */
public final class GeoModel {
    /** Floats per baked vertex: pos xyz, uv, normal xyz. */
    public static final int STRIDE = 8;

    /**
     * parent is the parent's index, or -1 for a root. mesh holds STRIDE floats per vertex and four
     * vertices per face.
     */
    public static final class Bone {
        public final String name;
        /** Index into every bone-indexed array. Parents always precede children. */
        public final int index;
        public final int parent;
        public final float pivotX, pivotY, pivotZ;
        /** Rest rotation in radians, already in Java space. */
        public final float rotX, rotY, rotZ;
        public final float[] mesh;

        Bone(String name, int index, int parent, float[] pivot, float[] rot, float[] mesh) {
            this.name = name;
            this.index = index;
            this.parent = parent;
            this.pivotX = pivot[0];
            this.pivotY = pivot[1];
            this.pivotZ = pivot[2];
            this.rotX = rot[0];
            this.rotY = rot[1];
            this.rotZ = rot[2];
            this.mesh = mesh;
        }

        public int vertexCount() {
            // Example: a six-faced cube bakes 24 vertices, which is 192 floats.
            return this.mesh.length / STRIDE;
        }
    }

    public final ResourceLocation id;
    public final int textureWidth;
    public final int textureHeight;
    public final Bone[] bones;

    private final Map<String, Integer> byName = new HashMap<>();

    GeoModel(ResourceLocation id, int textureWidth, int textureHeight, Bone[] bones) {
        this.id = id;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.bones = bones;
        // Names are unique when built by GeoParser, whose bone map is keyed by name. Otherwise the
        // later bone would win.
        for (Bone bone : bones) this.byName.put(bone.name, bone.index);
    }

    /** @return the bone index, or -1 when the model has no such bone. */
    public int bone(String name) {
        Integer i = this.byName.get(name);
        return i == null ? -1 : i;
    }

    public int boneCount() {
        return this.bones.length;
    }
}
