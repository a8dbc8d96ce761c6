// Stand-in for Minecraft's LootPool: a number of rolls over its entries, gated by conditions.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    public static final Codec<LootPool> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.STRING.optionalFieldOf("name").forGetter(p -> Optional.ofNullable(p.name)),
                    NumberProvider.CODEC.fieldOf("rolls").forGetter(p -> p.rolls),
                    LootItem.CODEC.listOf().fieldOf("entries").forGetter(p -> p.entries),
                    LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(p -> p.conditions))
            .apply(i, (name, rolls, entries, conditions) -> new LootPool(name.orElse(null), rolls, entries, conditions)));

    @Nullable
    private final String name;
    private final NumberProvider rolls;
    private final List<LootItem> entries;
    private final List<LootItemCondition> conditions;

    LootPool(@Nullable String name, NumberProvider rolls, List<LootItem> entries, List<LootItemCondition> conditions) {
        this.name = name;
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
        this.conditions = List.copyOf(conditions);
    }

    public static Builder lootPool() { return new Builder(); }

    @Nullable
    public String getName() { return name; }

    public void addRandomItems(List<ItemStack> out, LootContext context) {
        for (LootItemCondition c : conditions) if (!c.test(context)) return;
        if (entries.isEmpty()) return;
        int n = rolls.getInt(context);
        // Each roll picks an entry uniformly; Minecraft weights entries, tests each entry's own
        // conditions, applies pool functions and adds bonus rolls scaled by luck.
        for (int i = 0; i < n; i++) out.add(entries.get(context.getRandom().nextInt(entries.size())).createItemStack());
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls;
        private final List<LootItem> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        public Builder name(String name) { this.name = name; return this; }

        public Builder setRolls(NumberProvider rolls) { this.rolls = rolls; return this; }

        public Builder add(LootItem.Builder entry) { entries.add(entry.build()); return this; }

        public Builder when(LootItemCondition.Builder condition) { conditions.add(condition.build()); return this; }

        public LootPool build() {
            if (rolls == null) throw new IllegalArgumentException("Rolls not set");
            return new LootPool(name, rolls, entries, conditions);
        }
    }
}
