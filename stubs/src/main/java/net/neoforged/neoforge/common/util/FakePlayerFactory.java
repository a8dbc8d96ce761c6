// Stand-in for NeoForge's FakePlayerFactory: one cached fake player per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private record Key(ServerLevel level, UUID id, String name) {}

    /**
     * Never emptied here; NeoForge drops a level's fake players when that level unloads.
     */
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile.getId(), profile.getName()), k -> new FakePlayer(level, profile));
    }
}
