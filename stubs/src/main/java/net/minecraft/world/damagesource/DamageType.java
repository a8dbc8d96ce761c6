// Stand-in for Minecraft's DamageType: message id, scaling and exhaustion of a kind of damage.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;

public record DamageType(String msgId, DamageScaling scaling, float exhaustion) {
    /**
     * This codec reads only message_id, scaling and exhaustion. Minecraft's codec also takes
     * optional effects and death_message_type fields.
     */
    public static final Codec<DamageType> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("message_id").forGetter(DamageType::msgId),
            Codec.STRING.xmap(s -> DamageScaling.valueOf(s.toUpperCase(Locale.ROOT)), s -> s.name().toLowerCase(Locale.ROOT))
                    .fieldOf("scaling").forGetter(DamageType::scaling),
            Codec.FLOAT.fieldOf("exhaustion").forGetter(DamageType::exhaustion))
            .apply(i, DamageType::new));

    public DamageType(String msgId, float exhaustion) {
        this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion);
    }
}
