package com.dravozo.client.render;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Lets providers swap a player's <em>displayed</em> skin.
 *
 * <p>Providers are asked in registration order: with none registered every
 * query returns {@code null}.
 */
public final class SkinOverrides {

    /** Override the displayed skin for {@code player}, or {@code null} to pass. */
    @FunctionalInterface
    public interface Provider {

        @Nullable ResourceLocation skin(AbstractClientPlayer player);
    }

    private static final List<Provider> PROVIDERS = new ArrayList<>();

    public static void register(Provider provider) {
        // Duplicates are not checked, so the same provider may be asked twice.
        PROVIDERS.add(provider);
    }

    /** The first non-null override any provider returns, else {@code null}. */
    @Nullable
    public static ResourceLocation skin(AbstractClientPlayer player) {
        // The first non-null result wins, so earlier registrations take precedence and later
        // providers are not asked.
        for (int i = 0; i < PROVIDERS.size(); i++) {
            ResourceLocation r = PROVIDERS.get(i).skin(player);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    private SkinOverrides() {}
}
