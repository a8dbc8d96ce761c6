/*
 * Turns the first entry of the "minecraft:geometry" array into a GeoModel. It reads the texture
 * size, collects the bones by name, and orders them so every parent comes before its children. It
 * then bakes each bone's cubes into one flat float mesh of eight floats per vertex. Points are
 * mirrored on X, and rotations go from degrees to radians with X and Y negated. Each cube face
 * becomes four vertices carrying position, UV divided by texture size, and a normal, optionally
 * rotated about the cube's pivot.
 */
package com.dravozo.client.model.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * One-time parse of a Bedrock geo file into a {@link GeoModel}: orders bones parents-first,
 * converts Bedrock coordinates to Java's render space (negated X), and bakes each
 * cube's corners/UVs/normals into its owning bone's rest mesh.
 */
final class GeoParser {
    private GeoParser() {}

    /**
     * Only the first element of the geometry array is read.
     */
    static GeoModel parse(ResourceLocation id, JsonObject root) {
        JsonObject geo = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        JsonObject description = geo.getAsJsonObject("description");
        int tw = description.get("texture_width").getAsInt();
        int th = description.get("texture_height").getAsInt();

        // LinkedHashMap keeps file order, so the ordering passes below are deterministic; a
        // repeated bone name replaces the earlier entry's data.
        Map<String, RawBone> raw = new LinkedHashMap<>();
        for (JsonElement e : geo.getAsJsonArray("bones")) {
            JsonObject b = e.getAsJsonObject();
            String name = b.get("name").getAsString();
            String parent = b.has("parent") ? b.get("parent").getAsString() : null;
            raw.put(name, new RawBone(name, parent, b));
        }

        // Parents always before children; a bone whose parent is missing becomes a root.
        List<RawBone> ordered = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        // Each pass places, in file order, every bone whose parent is already placed, absent, or
        // not in the file. For example, with "arm" (parent "body") listed before root "body", the
        // first pass places body at 0 and the second places arm at 1.
        while (ordered.size() < raw.size()) {
            boolean progress = false;
            for (RawBone bone : raw.values()) {
                if (index.containsKey(bone.name)) continue;
                if (bone.parent == null || index.containsKey(bone.parent) || !raw.containsKey(bone.parent)) {
                    index.put(bone.name, ordered.size());
                    ordered.add(bone);
                    progress = true;
                }
            }
            // A pass that places nothing means the remaining bones only wait on each other, e.g. a
            // parented to b and b to a.
            if (!progress) {
                throw new IllegalStateException(id + ": bone hierarchy has a cycle");
            }
        }

        GeoModel.Bone[] bones = new GeoModel.Bone[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) {
            RawBone rb = ordered.get(i);
            JsonObject b = rb.json;
            float[] pivot = toJavaPoint(vec(b, "pivot", 0.0F));
            float[] rot = toJavaRotation(vec(b, "rotation", 0.0F));
            // The bone-level mirror flag is only a default for cubes without their own "mirror".
            boolean boneMirror = b.has("mirror") && b.get("mirror").getAsBoolean();

            FloatArrayList mesh = new FloatArrayList();
            if (b.has("cubes")) {
                for (JsonElement c : b.getAsJsonArray("cubes")) {
                    bakeCube(c.getAsJsonObject(), boneMirror, tw, th, mesh);
                }
            }
            // A parent name missing from the file gives -1, the same as a root.
            int parent = rb.parent != null && index.containsKey(rb.parent) ? index.get(rb.parent) : -1;
            bones[i] = new GeoModel.Bone(rb.name, i, parent, pivot, rot, mesh.toFloatArray());
        }
        return new GeoModel(id, tw, th, bones);
    }

    /**
     * Appends up to six faces (four vertices each) for one cube, in bone space, to the bone's
     * mesh.
     */
    private static void bakeCube(JsonObject c, boolean boneMirror, int tw, int th, FloatArrayList out) {
        float[] origin = vec(c, "origin", 0.0F);
        float[] size = vec(c, "size", 0.0F);
        float inflate = c.has("inflate") ? c.get("inflate").getAsFloat() : 0.0F;
        boolean mirror = c.has("mirror") ? c.get("mirror").getAsBoolean() : boneMirror;

        // Negated X axis, so x0 < x1 here; Y and Z are kept.
        float x0 = -(origin[0] + size[0]) - inflate;
        // With origin x 2, size x 4 and inflate 0, x0 is -6 and x1 is -2; inflate pushes every
        // side outward by the same amount.
        float x1 = -origin[0] + inflate;
        float y0 = origin[1] - inflate;
        float y1 = origin[1] + size[1] + inflate;
        float z0 = origin[2] - inflate;
        float z1 = origin[2] + size[2] + inflate;

        Matrix3f rotation = null;
        float[] pivot = null;
        if (c.has("rotation")) {
            float[] r = toJavaRotation(vec(c, "rotation", 0.0F));
            if (r[0] != 0.0F || r[1] != 0.0F || r[2] != 0.0F) {
                // JOML post-multiplies, so the matrix is Rz·Ry·Rx and a point is turned about X
                // first, then Y, then Z. An all-zero rotation leaves both rotation and pivot null,
                // so face() skips the transform.
                rotation = new Matrix3f().rotateZ(r[2]).rotateY(r[1]).rotateX(r[0]);
                pivot = toJavaPoint(vec(c, "pivot", 0.0F));
            }
        }

        // UV layout uses the raw size, not the inflated one, so inflating a cube does not shift
        // its texture.
        float w = size[0];
        float h = size[1];
        float d = size[2];
        // Per-face [u0, v0, u1, v1] in texture pixels, from either the box layout's offset
        // or an explicit per-face object.
        Map<String, float[]> uv = new HashMap<>();
        JsonElement uvJson = c.get("uv");
        // In the per-face form, a face with no entry gets no UV, and face() then emits nothing for
        // it.
        if (uvJson != null && uvJson.isJsonObject()) {
            JsonObject faces = uvJson.getAsJsonObject();
            putFace(uv, "front", faces, "north");
            putFace(uv, "back", faces, "south");
            putFace(uv, "left", faces, "east");
            putFace(uv, "right", faces, "west");
            putFace(uv, "top", faces, "up");
            putFace(uv, "bottom", faces, "down");
        } else {
            // Box layout from the offset, which is 0,0 without an array. With u=v=0 and w=4, h=6,
            // d=2: right 0,2..2,8, front 2,2..6,8, left 6,2..8,8, back 8,2..12,8, top 2,0..6,2,
            // bottom 6,0..10,2.
            float u = 0.0F, v = 0.0F;
            if (uvJson != null && uvJson.isJsonArray()) {
                u = uvJson.getAsJsonArray().get(0).getAsFloat();
                v = uvJson.getAsJsonArray().get(1).getAsFloat();
            }
            float[] right = {u, v + d, u + d, v + d + h};
            float[] left = {u + d + w, v + d, u + 2.0F * d + w, v + d + h};
            // Mirroring swaps the two side rectangles here, then flips u on every face below.
            if (mirror) {
                float[] t = right; right = left; left = t;
            }
            uv.put("right", right);
            uv.put("front", new float[]{u + d, v + d, u + d + w, v + d + h});
            uv.put("left", left);
            uv.put("back", new float[]{u + 2.0F * d + w, v + d, u + 2.0F * d + 2.0F * w, v + d + h});
            uv.put("top", new float[]{u + d, v, u + d + w, v + d});
            uv.put("bottom", new float[]{u + d + w, v, u + d + 2.0F * w, v + d});
            if (mirror) {
                // Mirrored faces flip horizontally: swap u0/u1.
                for (float[] f : uv.values()) {
                    // Every array in the map was created just above for this cube, so swapping in
                    // place touches no other cube.
                    float t = f[0]; f[0] = f[2]; f[2] = t;
                }
            }
        }

        // Faces with zero area are skipped, so a flat cube keeps only the two faces of its plane.
        boolean thinX = x1 - x0 < 1.0e-4F;
        boolean thinY = y1 - y0 < 1.0e-4F;
        boolean thinZ = z1 - z0 < 1.0e-4F;
        // A positive inflate widens a zero-size axis by twice the inflate, so such a cube is not
        // thin and keeps all six faces.
        if (!thinX && !thinY) {
            // front = north = -Z
            face(out, uv.get("front"), tw, th, rotation, pivot, 0, 0, -1,  x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0);
            // back = south = +Z
            face(out, uv.get("back"), tw, th, rotation, pivot, 0, 0, 1,  x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1);
        }
        if (!thinZ && !thinY) {
            // +X (Java)
            face(out, uv.get("right"), tw, th, rotation, pivot, 1, 0, 0,  x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0);
            // -X (Java)
            face(out, uv.get("left"), tw, th, rotation, pivot, -1, 0, 0,  x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1);
        }
        if (!thinX && !thinZ) {
            // top = up = +Y
            face(out, uv.get("top"), tw, th, rotation, pivot, 0, 1, 0,  x1, y1, z1, x1, y1, z0, x0, y1, z0, x0, y1, z1);
            // bottom = down = -Y
            face(out, uv.get("bottom"), tw, th, rotation, pivot, 0, -1, 0,  x1, y0, z0, x1, y0, z1, x0, y0, z1, x0, y0, z0);
        }
    }

    /**
     * The rectangle is uv plus uv_size; a negative uv_size gives u1 below u0 and so a flipped
     * face.
     */
    private static void putFace(Map<String, float[]> uv, String key, JsonObject faces, String bedrockName) {
        if (!faces.has(bedrockName)) return;
        JsonObject f = faces.getAsJsonObject(bedrockName);
        float[] a = vec2(f, "uv");
        float[] s = vec2(f, "uv_size");
        uv.put(key, new float[]{a[0], a[1], a[0] + s[0], a[1] + s[1]});
    }

    /**
     * Corners are four xyz triples. Each vertex appends eight floats in the order GeoModel.STRIDE
     * describes: position, uv, normal.
     */
    private static void face(FloatArrayList out, @Nullable float[] uv, int tw, int th,
                             @Nullable Matrix3f rot, @Nullable float[] pivot,
                             float nx, float ny, float nz, float... corners) {
        if (uv == null) return;
        // Pixel coordinates become 0..1 fractions, e.g. u 8 on a 64-wide texture gives 0.125.
        float u0 = uv[0] / tw, v0 = uv[1] / th, u1 = uv[2] / tw, v1 = uv[3] / th;
        // The four corners take u0v0, u0v1, u1v1, u1v0 in order.
        float[][] uvs = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f(nx, ny, nz);
        // The normal is a direction, so it gets the rotation but not the pivot shift.
        if (rot != null) rot.transform(n);
        for (int i = 0; i < 4; i++) {
            p.set(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2]);
            if (rot != null) {
                // Shift to the pivot, rotate, shift back, so the cube turns about its pivot rather
                // than the origin. Here pivot is non-null because bakeCube sets it together with
                // the rotation.
                p.sub(pivot[0], pivot[1], pivot[2]);
                rot.transform(p);
                p.add(pivot[0], pivot[1], pivot[2]);
            }
            out.add(p.x);
            out.add(p.y);
            out.add(p.z);
            out.add(uvs[i][0]);
            out.add(uvs[i][1]);
            out.add(n.x);
            out.add(n.y);
            out.add(n.z);
        }
    }

    /** Bedrock point -> Java render space (negate X). */
    static float[] toJavaPoint(float[] p) {
        return new float[]{-p[0], p[1], p[2]};
    }

    /** Bedrock euler degrees -> Java radians (negate X and Y). */
    static float[] toJavaRotation(float[] d) {
        return new float[]{-d[0] * Mth.DEG_TO_RAD, -d[1] * Mth.DEG_TO_RAD, d[2] * Mth.DEG_TO_RAD};
    }

    /**
     * A missing key gives def on all three axes; an array shorter than three throws.
     */
    private static float[] vec(JsonObject o, String key, float def) {
        if (!o.has(key)) return new float[]{def, def, def};
        JsonArray a = o.getAsJsonArray(key);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    private static float[] vec2(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat()};
    }

    /**
     * Keeps the bone's JSON so cubes can be baked after the bones are ordered.
     */
    private record RawBone(String name, @Nullable String parent, JsonObject json) {}
}
