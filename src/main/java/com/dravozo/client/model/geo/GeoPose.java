/*
 * Holds one character's animated bone adjustments in flat arrays, with three floats per bone at
 * index bone*3 for x, y and z, plus one hidden flag per bone, all sized from the model's bone
 * count. addRotation and addPosition add to the stored values while setScale and hide overwrite
 * them, so reset must run before each new pose is built. GeoRenderer.pose reads these arrays, and
 * GeoRenderer.render also writes hidden flags back into them.
 */
package com.dravozo.client.model.geo;

import java.util.Arrays;

/**
 * Mutable per-character bone-animation state: animations feed additive rotations and offsets, so the
 * snapshot must be reset before it is reused.
 */
public final class GeoPose {
    public final float[] rot;
    public final float[] pos;
    public final float[] scale;
    public final boolean[] hidden;

    public GeoPose(GeoModel model) {
        final int n = model.boneCount();
        this.rot = new float[n * 3];
        this.pos = new float[n * 3];
        this.scale = new float[n * 3];
        this.hidden = new boolean[n];
        reset();
    }

    public void reset() {
        Arrays.fill(this.rot, 0f);
        Arrays.fill(this.pos, 0f);
        Arrays.fill(this.scale, 1f);
        Arrays.fill(this.hidden, false);
    }

    public void addRotation(int bone, float x, float y, float z) {
        // Negative bone indices are ignored, but an index at or past the bone count still throws.
        if (bone >= 0) {
            this.rot[bone * 3] += x;
            this.rot[bone * 3 + 1] += y;
            this.rot[bone * 3 + 2] += z;
        }
    }

    public void addPosition(int bone, float x, float y, float z) {
        if (bone >= 0) {
            this.pos[bone * 3] += x;
            this.pos[bone * 3 + 1] += y;
            this.pos[bone * 3 + 2] += z;
        }
    }

    public void setScale(int bone, float s) {
        if (bone >= 0) {
            this.scale[bone * 3] = this.scale[bone * 3 + 1] = this.scale[bone * 3 + 2] = s;
        }
    }

    public void hide(int bone, boolean hide) {
        if (bone >= 0) this.hidden[bone] = hide;
    }
}
