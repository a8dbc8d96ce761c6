package com.dravozo.core.form;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** One attribute modifier a form applies. */
public record FormAttribute(Holder<Attribute> attribute, double amount,
		AttributeModifier.Operation operation) {
}
