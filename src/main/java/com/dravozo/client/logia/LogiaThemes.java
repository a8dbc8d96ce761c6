package com.dravozo.client.logia;

import com.dravozo.core.logia.LogiaManager;
import com.dravozo.core.logia.LogiaProfile;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Element → theme registry.
 *
 * <p>Elements without a registered theme use {@link LogiaTheme#DEFAULT}.</p>
 */
public final class LogiaThemes {
    private static final Map<ResourceLocation, LogiaTheme> THEMES = new HashMap<>();

    /** Register an element's theme. One per element. */
    public static void register(ResourceLocation element, LogiaTheme theme) {
        // First registration wins; a second for the same element throws.
        if (THEMES.putIfAbsent(element, theme) != null) {
            throw new IllegalStateException("Duplicate Logia theme " + element);
        }
    }

    /** Debug theme for a placeholder element. */
    public static void registerDebug(ResourceLocation element) {
        register(element, LogiaTheme.builder()
                .colors(0xB9A6D8, 0x6B5A8C)
                .shedding(3f, 2f)
                .build());
    }

    /** The element's theme, or the default. */
    public static LogiaTheme get(ResourceLocation element) {
        // Unregistered elements get DEFAULT rather than null.
        return THEMES.getOrDefault(element, LogiaTheme.DEFAULT);
    }

    /** The player's element theme — the default without a Logia profile. */
    public static LogiaTheme of(Player player) {
        LogiaProfile profile = LogiaManager.profile(player);
        // No profile means no element, so DEFAULT.
        return profile == null ? LogiaTheme.DEFAULT : get(profile.element());
    }

    /** The theme the player presents right now: their element's theme after the hooks' {@code look}. */
    public static LogiaTheme current(Player player) {
        LogiaTheme own = of(player);
        // look comes from the player's own theme's hooks; the theme it returns is not passed
        // through look again.
        return own.hooks().look(player, own);
    }

    private LogiaThemes() {}
}
