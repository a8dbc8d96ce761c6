package com.dravozo.core.poneglyph;

import java.util.SplittableRandom;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * The Blueprint's letter cipher: a permutation of the 26 letters, either derived from the world seed or the identity,
 * applied to text letter by letter.
 */
public final class Cipher
{
    /** Font used to render cipher text. */
    public static final ResourceLocation FONT = ResourceLocation.withDefaultNamespace("alt");

    private Cipher()
    {
    }

    /** Deterministic letter permutation derived from the world seed. */
    public static int[] permutation(long worldSeed)
    {
        int[] perm = identity();
        SplittableRandom rnd = new SplittableRandom(worldSeed ^ 0x5ea570e5c0de1234L);
        // j is always below i, so the shuffle yields one cycle through all 26 letters and no
        // letter maps to itself. The same world seed always gives the same table.
        for (int i = perm.length - 1; i > 0; i--)
        {
            int j = rnd.nextInt(i);
            int t = perm[i];
            perm[i] = perm[j];
            perm[j] = t;
        }
        return perm;
    }

    /** The cipher in effect for this world, by the server cipher mode (worldbound or plain). Server-side only. */
    public static int[] active(MinecraftServer server)
    {
        // Reads the config on every call, so a mode change applies to the next call. The identity
        // is copied so callers may change the returned array.
        return PoneglyphConfig.CIPHER_MODE.get() == PoneglyphConfig.CipherMode.WORLDBOUND
                ? permutation(server.overworld().getSeed()) : IDENTITY.clone();
    }

    /** Translate text through a permutation; letters come out lowercase, non-letters pass through. */
    public static String encode(String text, int[] perm)
    {
        // perm must hold 26 values in 0..25. Only a..z are mapped, and uppercase comes out
        // lowercase: with the identity, "Ab-1" becomes "ab-1".
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = Character.toLowerCase(text.charAt(i));
            sb.append(c >= 'a' && c <= 'z' ? (char) ('a' + perm[c - 'a']) : text.charAt(i));
        }
        return sb.toString();
    }

    /** True if perm covers the 26 letters bijectively. */
    public static boolean isBijective(int[] perm)
    {
        if (perm.length != 26) return false;
        boolean[] seen = new boolean[26];
        for (int v : perm)
        {
            if (v < 0 || v >= 26 || seen[v]) return false;
            seen[v] = true;
        }
        return true;
    }

    /** The identity permutation: every letter maps to itself. */
    public static int[] identity()
    {
        int[] perm = new int[26];
        for (int i = 0; i < 26; i++) perm[i] = i;
        return perm;
    }

    /** Shared identity; handed out as a copy. */
    private static final int[] IDENTITY = identity();
}
