/*
 * Item whose stacks stand for one ability: of stores the ability's id in the ABILITY data
 * component, and getName reads it back to show that ability's display name.
 */
package com.dravozo.core.item;

import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityRegistry;
import com.dravozo.registry.DFDataComponents;
import com.dravozo.registry.DFItems;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class AbilityIconItem extends Item {
   public AbilityIconItem(Item.Properties properties) {
      super(properties);
   }

   public static ItemStack of(Ability ability) {
      ItemStack stack = new ItemStack((ItemLike)DFItems.ABILITY_ICON.get());
      stack.set((DataComponentType)DFDataComponents.ABILITY.get(), ability.id());
      return stack;
   }

   @Override
   public Component getName(ItemStack stack) {
      // Falls back to the item's default name when the registry returns no ability for the stored
      // id.
      ResourceLocation id = (ResourceLocation)stack.get((DataComponentType)DFDataComponents.ABILITY.get());
      Ability ability = AbilityRegistry.get(id);
      return ability != null ? ability.displayName() : super.getName(stack);
   }
}
