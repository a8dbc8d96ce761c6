package com.dravozo.core.physics;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The impact-shape library. A shape answers two questions for the engine:
 * <ul>
 *   <li>{@link #power(Vec3)} — the world-space <b>influence</b> field in {@code [0, 1]}; every
 *       body sampling point inside the shape receives force proportional to it.</li>
 *   <li>{@link #bounds()} — an AABB covering every point where {@code power > 0}, used to
 *       discover the structure blocks the shape can affect.</li>
 * </ul>
 *
 * <p>Most power functions are linear falloffs (1 at the axis/center, about 0.5 at the rim)
 * rather than hard-edged booleans. All shapes are immutable.
 */
public interface ImpactShape {

    /** World-space axis-aligned bounds covering all points with non-zero power. */
    AABB bounds();

    /** Influence in {@code [0, 1]} at {@code worldPos}. */
    double power(Vec3 worldPos);

    /** A representative world-space point (for effects/telegraph anchors). */
    Vec3 center();

    /** Spherical burst / static fan-out. {@code power} peaks at the center, ~0.5 at {@code radius}. */
    static ImpactShape sphere(Vec3 c, double r) {
        double rr = Math.max(0.5, r);
        var box = new net.minecraft.world.phys.AABB(c, c).inflate(rr);
        return new ImpactShape() {
            public AABB bounds() {
                return box;
            }

            public Vec3 center() {
                return c;
            }

            public double power(Vec3 p) {
                double d = p.distanceTo(c);
                return d > rr ? 0.0 : 1.0 - 0.5 * d / rr;
            }
        };
    }

    /** Forward cone from {@code apex} along {@code dir}, reaching {@code length} at half angle. */
    static ImpactShape cone(Vec3 apex, Vec3 dir, double length, double halfAngle) {
        Vec3 d = dir.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : dir.normalize();
        double cos = Math.cos(halfAngle);
        // Bounds: extend the axis segment outward by a conservative lateral pad. tan grows without
        // bound toward 90 degrees, so the pad stops at 1.5 radians (about 86 degrees).
        double spread = length * Math.tan(Math.min(halfAngle, 1.5)) + 1.0;
        var box = new net.minecraft.world.phys.AABB(apex, apex.add(d.scale(length))).inflate(spread);
        Vec3 mid = apex.add(d.scale(length * 0.5));
        return new ImpactShape() {
            public AABB bounds() {
                return box;
            }

            public Vec3 center() {
                return mid;
            }

            public double power(Vec3 p) {
                Vec3 to = p.subtract(apex);
                double dist = to.length();
                if (dist < 1.0) return 1.0; // at the nozzle
                double along = to.dot(d);
                if (along <= 0 || along > length) return 0.0;
                if (along / dist < cos) return 0.0;
                return 1.0 - 0.5 * along / length;
            }
        };
    }

    /** Fixed-radius capsule between two points (melee sweeps, beams). */
    static ImpactShape capsule(Vec3 a, Vec3 b, double r) {
        Vec3 ab = b.subtract(a);
        double len2 = Math.max(1.0E-6, ab.lengthSqr());
        var box = new net.minecraft.world.phys.AABB(a, b).inflate(r);
        Vec3 mid = a.add(ab.scale(0.5));
        return new ImpactShape() {
            public AABB bounds() {
                return box;
            }

            public Vec3 center() {
                return mid;
            }

            public double power(Vec3 p) {
                double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / len2));
                double dist = p.distanceTo(a.add(ab.scale(t)));
                return dist > r ? 0.0 : 1.0 - 0.4 * dist / r;
            }
        };
    }

    /**
     * Vertical "sword" slab: horizontal thickness {@code halfWidth}, reaching {@code below}
     * under and {@code above} over the {@code a}->{@code b} line, extending along its XZ
     * direction. Power is a flat 1 inside the slab and 0 outside.
     */
    static ImpactShape blade(Vec3 a, Vec3 b, double halfWidth, double below, double above) {
        Vec3 ab = new Vec3(b.x - a.x, 0, b.z - a.z);
        double len2 = ab.lengthSqr();
        var box = new net.minecraft.world.phys.AABB(a, b).inflate(halfWidth, 0, halfWidth)
                .expandTowards(0, above, 0).expandTowards(0, -below, 0);
        Vec3 mid = a.add(b).scale(0.5);
        return new ImpactShape() {
            public AABB bounds() {
                return box;
            }

            public Vec3 center() {
                return mid;
            }

            public double power(Vec3 p) {
                double t = len2 < 1.0E-6
                        ? 0
                        : Math.max(0, Math.min(1, ((p.x - a.x) * ab.x + (p.z - a.z) * ab.z) / len2));
                double cx = a.x + ab.x * t, cz = a.z + ab.z * t;
                double cy = a.y + (b.y - a.y) * t;
                double dx = p.x - cx, dz = p.z - cz;
                if (dx * dx + dz * dz > halfWidth * halfWidth) return 0.0;
                if (p.y < cy - below || p.y > cy + above) return 0.0;
                return 1.0;
            }
        };
    }

    /** Horizontal donut: hollow center, annulus power band between inner and outer radius. */
    static ImpactShape ring(Vec3 c, double inner, double outer, double halfHeight) {
        var box = new net.minecraft.world.phys.AABB(
                c.x - outer, c.y - halfHeight, c.z - outer, c.x + outer, c.y + halfHeight, c.z + outer);
        double midR = (inner + outer) * 0.5;
        double half = Math.max(0.5, (outer - inner) * 0.5);
        return new ImpactShape() {
            public AABB bounds() {
                return box;
            }

            public Vec3 center() {
                return c;
            }

            public double power(Vec3 p) {
                if (Math.abs(p.y - c.y) > halfHeight) return 0.0;
                double dx = p.x - c.x, dz = p.z - c.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < inner || d > outer) return 0.0;
                return 1.0 - 0.5 * Math.min(1, Math.abs(d - midR) / half);
            }
        };
    }

    /** Vertical column: power falls linearly from 1 on the axis to 0.5 at {@code r}. */
    static ImpactShape cylinder(Vec3 base, double r, double height) {
        var box = new net.minecraft.world.phys.AABB(base.x - r, base.y, base.z - r,
                base.x + r, base.y + height, base.z + r);
        Vec3 mid = base.add(0, height * 0.5, 0);
        return new ImpactShape() {
            public AABB bounds() {
                return box;
            }

            public Vec3 center() {
                return mid;
            }

            public double power(Vec3 p) {
                if (p.y < base.y || p.y > base.y + height) return 0.0;
                double dx = p.x - base.x, dz = p.z - base.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) return 0.0;
                return 1.0 - 0.5 * d / r;
            }
        };
    }

    /** Composite shape: power is the max of its parts. */
    static ImpactShape union(List<ImpactShape> parts) {
        if (parts.size() == 1) return parts.get(0);
        net.minecraft.world.phys.AABB box = parts.get(0).bounds();
        Vec3 sum = Vec3.ZERO;
        for (ImpactShape s : parts) {
            box = box.minmax(s.bounds());
            sum = sum.add(s.center());
        }
        var all = box;
        var mid = sum.scale(1.0 / parts.size());
        return new ImpactShape() {
            public AABB bounds() {
                return all;
            }

            public Vec3 center() {
                return mid;
            }

            public double power(Vec3 p) {
                double best = 0;
                for (ImpactShape s : parts) best = Math.max(best, s.power(p));
                return best;
            }
        };
    }
}
