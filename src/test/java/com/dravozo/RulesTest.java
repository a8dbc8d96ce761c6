/*
 * Plain JUnit checks of pure logic that run without the game: that DeterministicRandom gives the
 * same draws for a seed and keeps its ranges, that Easing parses curve names and fixes both ends
 * of each curve, that SandNoise stays within one and changes smoothly, that WaxMesher sorts a wax
 * block's quads by the side that culls them, and that the generated dimension tag resource is on
 * the classpath. Each test builds its own inputs, and no test shares state with another.
 */
package com.dravozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravozo.client.animation.Easing;
import com.dravozo.core.util.DeterministicRandom;
import com.dravozo.fruits.doru_doru.client.wax.WaxMesher;
import com.dravozo.fruits.doru_doru.wax.WaxMask;
import com.dravozo.fruits.doru_doru.wax.WaxSurface;
import com.dravozo.fruits.suna_suna.client.vfx.SandNoise;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

/** Rules the jobs rest on, run in the test's own class loader without starting the game. */
class RulesTest {

    /**
     * Builds one string from a fixed sequence of calls on a new generator. Equal strings for one
     * seed show that the whole sequence repeated, including two Gaussian draws in a row and the
     * boolean and long draws.
     */
    private static String draws(long seed) {
        DeterministicRandom r = new DeterministicRandom(seed);
        return r.nextInt(10) + " " + r.nextFloat() + " " + r.nextGaussian() + " " + r.nextGaussian() + " "
                + r.range(2, 3) + " " + r.signed(1) + " " + r.chance(0.5f) + " " + r.nextLong();
    }

    @Test
    void deterministicRandomRepeatsPerSeed() {
        assertEquals(draws(42), draws(42));
        // The whole string is compared, so a difference in any single draw between seeds 42 and 43
        // is enough to pass.
        assertNotEquals(draws(42), draws(43));
        DeterministicRandom r = new DeterministicRandom(7);
        // A thousand draws from seed 7 check that both ranges are half-open: nextInt(5) must give
        // 0 to 4, and range(2, 3) must be at least 2 and below 3.
        for (int i = 0; i < 1000; i++) {
            int n = r.nextInt(5);
            float f = r.range(2, 3);
            assertTrue(n >= 0 && n < 5 && f >= 2 && f < 3, n + " " + f);
        }
    }

    @Test
    void easingParsesNamesAndKeepsItsEnds() {
        // Worked values for the quad curves: in at 0.5 gives 0.5² = 0.25; out at 0.5 gives 1 - (1
        // - 0.5)² = 0.75; in_out at 0.25, the first half, gives 2 × 0.25² = 0.125.
        assertEquals(0.25f, Easing.parse("EASE_IN_QUAD").apply(0.5f), 1e-6f);
        assertEquals(0.75f, Easing.parse("out_quad").apply(0.5f), 1e-6f);
        assertEquals(0.125f, Easing.parse("in_out_quad").apply(0.25f), 1e-6f);
        // An unknown name falls back to the LINEAR constant itself, so the check is on identity,
        // not only on shape.
        assertSame(Easing.LINEAR, Easing.parse("no_such_curve"));
        // Ten curves in three modes make 30 easings, and each must map 0 to 0 and 1 to 1 within
        // 1e-3.
        for (String curve : "sine quad cubic quart quint expo circ back elastic bounce".split(" ")) {
            for (String mode : new String[] {"in_", "out_", "in_out_"}) {
                Easing e = Easing.parse(mode + curve);
                assertEquals(0f, e.apply(0f), 1e-3f, mode + curve);
                assertEquals(1f, e.apply(1f), 1e-3f, mode + curve);
            }
        }
    }

    @Test
    void sandNoiseIsSmoothAndWithinOne() {
        // The bounds start reversed, so the first sample sets both of them.
        float min = 1, max = -1;
        for (int i = 0; i < 4000; i++) {
            // The samples follow a slanted line, with x running from -700 to about 780 (3999 ×
            // 0.37 ≈ 1480).
            float x = i * 0.37f - 700, y = i * 0.11f - 200, z = i * 0.053f;
            float n = SandNoise.noise(x, y, z), l = SandNoise.lumpy(x, y, z);
            assertTrue(Math.abs(n) <= 1 && Math.abs(l) <= 1, n + " " + l);
            // Moving x by 0.001 must change the noise by less than 0.05. This checks for jumps,
            // not only for range.
            assertTrue(Math.abs(SandNoise.noise(x + 0.001f, y, z) - n) < 0.05f, "continuous at " + x);
            min = Math.min(min, n);
            max = Math.max(max, n);
        }
        // A spread above 1 covers more than half of [-1, 1], which a flat or near-constant noise
        // would not reach.
        assertTrue(max - min > 1, "spread " + min + ".." + max);
    }

    /**
     * Slots 0 to 5 follow Direction ordinals (DOWN, UP, NORTH, SOUTH, WEST, EAST), and slot 6
     * holds the quads asked for with a null side, which are never culled.
     */
    private static int[] quadCounts(WaxMesher.Key key) {
        int[] counts = new int[7];
        for (Direction side : Direction.values()) counts[side.ordinal()] = WaxMesher.quads(key, side).size();
        counts[6] = WaxMesher.quads(key, null).size();
        return counts;
    }

    @Test
    void fullWaxBlockMeshesItsExposedCellFaces() {
        // The 27 masks are a 3×3×3 neighbourhood with the centre at index 13. Indices 9 to 17 are
        // the nine masks of its middle layer, which the second case fills as a floor.
        long[] masks = new long[27];
        masks[13] = WaxMask.FULL;
        // Alone, every edge rounds off: 6 faces of 4x4 cells, none flat on a side.
        assertEquals("[0, 0, 0, 0, 0, 0, 96]", Arrays.toString(quadCounts(new WaxMesher.Key(WaxSurface.grid(masks), 3, true))));
        // In a full floor only top and bottom show, flat on the block's boundary, and are culled with their sides.
        Arrays.fill(masks, 9, 18, WaxMask.FULL);
        WaxMesher.Key inFloor = new WaxMesher.Key(WaxSurface.grid(masks), 3, true);
        // The 16 quads are the 4×4 cells of the face, on DOWN and UP only.
        assertEquals("[16, 16, 0, 0, 0, 0, 0]", Arrays.toString(quadCounts(inFloor)));
        // Each vertex takes 8 ints, and int 1 is its y. A y of 1 on all four corners puts every
        // top quad on the block's upper boundary.
        for (BakedQuad quad : WaxMesher.quads(inFloor, Direction.UP))
            for (int k = 0; k < 4; k++) assertEquals(1f, Float.intBitsToFloat(quad.getVertices()[k * 8 + 1]));
    }

    @Test
    void tooHotDimensionTagIsGenerated() throws Exception {
        // A missing resource gives a null stream, which try-with-resources accepts, so the assert
        // fails cleanly instead of throwing.
        try (InputStream in = getClass().getResourceAsStream("/data/dravozo/tags/dimension_type/too_hot.json")) {
            assertTrue(in != null && new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"minecraft:the_nether\""));
        }
    }
}
