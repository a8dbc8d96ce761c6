// Stand-in for Minecraft's PotionContents: the potion an item holds.
package net.minecraft.world.item.alchemy;

import java.util.Optional;
import net.minecraft.core.Holder;

/**
 * Lacks Minecraft's custom colour and custom effects fields.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion)); }

    public boolean is(Holder<Potion> other) { return potion.isPresent() && potion.get().value() == other.value(); }
}
