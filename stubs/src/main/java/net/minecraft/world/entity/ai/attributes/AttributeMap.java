// Stand-in for Minecraft's AttributeMap: the attribute instances of one entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public class AttributeMap {
    private final AttributeSupplier defaults;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new HashMap<>();
    private final Set<AttributeInstance> toSync = new LinkedHashSet<>();

    public AttributeMap(AttributeSupplier defaults) {
        this.defaults = defaults;
    }

    /** Every attribute is available; an instance starts from the supplier's base value, else the attribute's default. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.computeIfAbsent(attribute, a -> {
            AttributeInstance inst = new AttributeInstance(a, toSync::add);
            Double base = defaults.base(a);
            if (base != null) inst.setBaseValue(base);
            return inst;
        });
    }

    public double getValue(Holder<Attribute> attribute) {
        return getInstance(attribute).getValue();
    }

    /** The attributes changed since the last call, for the client. */
    public Set<AttributeInstance> getAttributesToSync() {
        Set<AttributeInstance> out = new LinkedHashSet<>(toSync);
        toSync.clear();
        return out;
    }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return List.copyOf(instances.values());
    }
}
