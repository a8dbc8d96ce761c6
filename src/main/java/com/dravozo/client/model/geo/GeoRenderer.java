/*
 * Turns a base PoseStack pose plus a GeoPose into one position matrix and one normal matrix per
 * bone, then pushes each bone's mesh through those matrices into a VertexConsumer. pose must run
 * before render or renderBone, because those two read the matrices that pose fills. The matrices
 * and scratch vectors are allocated once and reused, so boneMatrix and boneNormal return live
 * objects that the next pose call overwrites.
 */
package com.dravozo.client.model.geo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds world-space vertex matrices for a model's bones from a base pose plus animated bone
 * adjustments, and submits bone geometry vertex by vertex.
 */
public final class GeoRenderer {
    private final GeoModel model;
    private final Matrix4f[] matrices;
    private final Matrix3f[] normals;
    // Reused scratch vectors — no per-vertex allocation.
    private final Vector3f p = new Vector3f();
    private final Vector3f n = new Vector3f();

    public GeoRenderer(GeoModel model) {
        this.model = model;
        this.matrices = new Matrix4f[model.boneCount()];
        this.normals = new Matrix3f[model.boneCount()];
        for (int i = 0; i < this.matrices.length; i++) {
            this.matrices[i] = new Matrix4f();
            this.normals[i] = new Matrix3f();
        }
    }

    public GeoModel model() {
        return this.model;
    }

    /**
     * Computes every bone's world matrix (parents come before their children, so a single forward
     * pass composes the hierarchy) and their normal-transform counterparts.
     */
    public void pose(PoseStack.Pose base, GeoPose pose) {
        for (GeoModel.Bone bone : this.model.bones) {
            int i = bone.index;
            int o = i * 3;
            final Matrix4f m = this.matrices[i];
            final Matrix3f nm = this.normals[i];
            if (bone.parent >= 0) {
                m.set(this.matrices[bone.parent]);
                nm.set(this.normals[bone.parent]);
            } else {
                m.set(base.pose());
                nm.set(base.normal());
            }

            final float rx = bone.rotX + pose.rot[o];
            final float ry = bone.rotY + pose.rot[o + 1];
            final float rz = bone.rotZ + pose.rot[o + 2];
            // Moves to the pivot plus the animated offset, rotates Z then Y then X, scales, then
            // moves back by the pivot alone. Rotation and scale therefore happen about the pivot,
            // and the offset stays as a net move: with pivot (0,24,0) and offset (0,1,0) the bone
            // shifts up by 1. The normal matrix receives only the rotations.
            m.translate(bone.pivotX + pose.pos[o], bone.pivotY + pose.pos[o + 1], bone.pivotZ + pose.pos[o + 2]);
            if (rz != 0f) { m.rotateZ(rz); nm.rotateZ(rz); }
            if (ry != 0f) { m.rotateY(ry); nm.rotateY(ry); }
            if (rx != 0f) { m.rotateX(rx); nm.rotateX(rx); }
            final float sx = pose.scale[o];
            final float sy = pose.scale[o + 1];
            final float sz = pose.scale[o + 2];
            if (sx != 1f || sy != 1f || sz != 1f) m.scale(sx, sy, sz);
            m.translate(-bone.pivotX, -bone.pivotY, -bone.pivotZ);
        }
    }

    public Matrix4f boneMatrix(int bone) {
        return this.matrices[bone];
    }

    public Matrix3f boneNormal(int bone) {
        return this.normals[bone];
    }

    /** Submits every visible bone's geometry; hiding a bone also hides its subtree. */
    public void render(VertexConsumer vc, GeoPose pose, int light, int overlay, int color) {
        final boolean[] hidden = pose.hidden;
        for (GeoModel.Bone bone : this.model.bones) {
            // Bones are visited parents first, so writing the flag back spreads hiding down the
            // tree. With the chain 0→1→2 and bone 0 hidden, bone 1 is marked, and then bone 2 sees
            // its parent marked. The flags are written into the GeoPose and stay set until it is
            // reset.
            if (hidden[bone.index] || (bone.parent >= 0 && hidden[bone.parent])) {
                hidden[bone.index] = true;
                continue;
            }
            renderBone(vc, bone, light, overlay, color);
        }
    }

    public void renderBone(VertexConsumer vc, GeoModel.Bone bone, int light, int overlay, int color) {
        final float[] mesh = bone.mesh;
        if (mesh.length == 0) return;
        final Matrix4f m = this.matrices[bone.index];
        final Matrix3f nm = this.normals[bone.index];
        final Vector3f p = this.p;
        final Vector3f n = this.n;
        // Each vertex takes eight floats: position at 0–2, texture coordinates at 3–4 and normal
        // at 5–7.
        for (int v = 0; v < mesh.length; v += 8) {
            m.transformPosition(mesh[v], mesh[v + 1], mesh[v + 2], p);
            nm.transform(mesh[v + 5], mesh[v + 6], mesh[v + 7], n);
            float len = n.length();
            // The normal is renormalised after the transform because the base normal matrix can
            // carry scale. A near-zero vector is left as it is rather than divided by almost zero.
            if (len > 1.0E-6f) n.div(len);
            vc.addVertex(p.x, p.y, p.z, color, mesh[v + 3], mesh[v + 4], overlay, light, n.x, n.y, n.z);
        }
    }
}
