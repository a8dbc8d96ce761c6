// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a profile falls back to, picked by UUID.
package net.minecraft.client.resources;

import java.util.Locale;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        // Even indexes give slim skins here; Minecraft's table lists the nine slim skins first.
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        PlayerSkin.Model model = index % 2 == 0 ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        ResourceLocation texture = ResourceLocation.withDefaultNamespace(
                "textures/entity/player/" + model.name().toLowerCase(Locale.ROOT) + "/" + NAMES[index / 2] + ".png");
        return new PlayerSkin(texture, model);
    }

    private DefaultPlayerSkin() {
    }
}
