/*
 * Generates item models for the seastone items, the Haki scrolls and the pirate items. It also
 * builds one ability icon item with an override for each ability, and fruit item models, which
 * each fruit module adds by calling back into fruitItem. Abilities and fruit modules that belong
 * to a missing or dev-only fruit get nothing.
 */
package com.dravozo.datagen;

import com.dravozo.DravoZo;
import com.dravozo.core.ability.Ability;
import com.dravozo.core.ability.AbilityRegistry;
import com.dravozo.core.fruit.DevilFruit;
import com.dravozo.core.fruit.FruitModule;
import com.dravozo.core.fruit.FruitModules;
import com.dravozo.core.fruit.FruitRegistry;
import com.dravozo.registry.DFItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.PackOutput;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.model.generators.ItemModelBuilder;
import net.neoforged.neoforge.client.model.generators.ItemModelProvider;
import net.neoforged.neoforge.client.model.generators.ModelFile;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public class DFItemModelProvider extends ItemModelProvider {

    public DFItemModelProvider(PackOutput output, ExistingFileHelper efh) {
        super(output, "dravozo", efh);
    }

    @Override
    protected void registerModels() {
        // basicItem uses item/generated with the texture at item/<registry path>. That default
        // location does not fit the scrolls below, whose textures sit under item/haki/, so they
        // are built by hand.
        basicItem(DFItems.SEASTONE_INGOT.get());

        ItemModelBuilder scroll = withExistingParent("haki_scroll_armament", "item/generated");
        scroll.texture("layer0", modLoc("item/haki/scroll_armament"));

        ItemModelBuilder master = withExistingParent("haki_scroll_armament_master", "item/generated");
        master.texture("layer0", modLoc("item/haki/scroll_armament_master"));

        // The block item model has no textures of its own and inherits from block/seastone_block.
        // DFBlockStateProvider's simpleBlock writes that block model.
        withExistingParent(DFItems.SEASTONE_BLOCK.getId().getPath(), modLoc("block/seastone_block"));

        // One icon item; each ability's model is selected through the "ability" override predicate
        ItemModelBuilder abilityIcon = withExistingParent("ability_icon", mcLoc("item/generated"))
                .texture("layer0", modLoc("item/ability/generic"));
        // Each registered ability either gets its own model and override or, if skipped, falls
        // back to the generic layer0 texture of ability_icon.
        for (Ability ability : AbilityRegistry.all()) {
            DevilFruit fruit = AbilityRegistry.owner(ability);
            // owner may return null for an ability with no fruit. Abilities of dev-only fruits are
            // left out in the same way.
            if (fruit == null || fruit.isDevOnly()) continue;
            // The per-ability model sits at item/ability_icon/<ability path> and takes its texture
            // from item/ability/<ability path>. Two abilities with the same path in different
            // namespaces would write the same model.
            ModelFile icon = withExistingParent("item/ability_icon/" + ability.id().getPath(), mcLoc("item/generated"))
                    .texture("layer0", modLoc("item/ability/" + ability.id().getPath()));
            // The override applies when the item's dravozo:ability property is at least the value
            // from iconIndex, so each ability's index must be distinct for its icon to be told
            // apart.
            abilityIcon.override()
                    .predicate(DravoZo.id("ability"), AbilityRegistry.iconIndex(ability.id()))
                    .model(icon)
                    .end();
        }

        pirates();

        // FruitRegistry.get may return null for a module id that has no registered fruit. Those
        // modules, and dev-only fruits, add no item models.
        for (FruitModule fruit : FruitModules.all()) {
            DevilFruit data = FruitRegistry.get(fruit.id());
            if (data != null && !data.isDevOnly()) fruit.data().itemModels(this);
        }
    }

    /**
     * The banner pattern reuses the vanilla skull pattern texture. The three spawn eggs set no
     * texture and take everything from the vanilla template_spawn_egg parent.
     */
    private void pirates() {
        withExistingParent("item/pirate/musket_ball", mcLoc("item/generated"))
                .texture("layer0", modLoc("item/pirate/musket_ball"));
        withExistingParent("item/pirate/jolly_roger_banner_pattern", mcLoc("item/generated"))
                .texture("layer0", mcLoc("item/skull_banner_pattern"));
        for (String egg : new String[] {"deckhand", "gunner", "captain"})
            withExistingParent("item/pirate/" + egg + "_spawn_egg", mcLoc("item/template_spawn_egg"));
    }

    /** Fruit models follow the texture convention item/fruit/<fruitId>/<itemName>. */
    public ItemModelBuilder fruitItem(DevilFruit fruit, Item item) {
        // The model name is the item's registry path. For example, fruit path "f" and item path
        // "f_fruit" give the texture dravozo:item/fruit/f/f_fruit.
        String name = BuiltInRegistries.ITEM.getKey(item).getPath();
        // Returns the builder, so the calling fruit module can add more to the model after the
        // layer0 texture is set.
        return withExistingParent(name, mcLoc("item/generated"))
                .texture("layer0", modLoc("item/fruit/" + fruit.id().getPath() + "/" + name));
    }
}
