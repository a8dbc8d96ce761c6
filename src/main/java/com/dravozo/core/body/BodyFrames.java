package com.dravozo.core.body;

/**
 * Frame buffer of a sampled body, head first: per section the position, the distance along the
 * spine, the radius, and the tangent, up and side vectors. Allocated once and refilled by
 * {@link SerpentBody#sample}.
 */
public final class BodyFrames {

    /** Most sections this buffer can hold. */
    public final int capacity;
    /** Sections filled by the last sample. */
    public int count;

    public final double[] x;
    public final double[] y;
    public final double[] z;
    /** Distance of the section along the spine. */
    public final float[] distance;
    public final float[] radius;
    /** Unit tangent, pointing toward the head. */
    public final float[] tx;
    public final float[] ty;
    public final float[] tz;
    /** Unit up vector. */
    public final float[] ux;
    public final float[] uy;
    public final float[] uz;
    /** Side vector: tangent × up. */
    public final float[] sx;
    public final float[] sy;
    public final float[] sz;

    public BodyFrames(int capacity) {
        this.capacity = capacity;
        this.x = new double[capacity];
        this.y = new double[capacity];
        this.z = new double[capacity];
        this.distance = new float[capacity];
        this.radius = new float[capacity];
        this.tx = new float[capacity];
        this.ty = new float[capacity];
        this.tz = new float[capacity];
        this.ux = new float[capacity];
        this.uy = new float[capacity];
        this.uz = new float[capacity];
        this.sx = new float[capacity];
        this.sy = new float[capacity];
        this.sz = new float[capacity];
    }
}
