// Stand-in for Minecraft's I18n: translated text; with no language files loaded the key is shown.
package net.minecraft.client.resources.language;

public final class I18n {
    public static String get(String key, Object... args) {
        return key;
    }

    private I18n() {
    }
}
