// Stand-in for Minecraft's MenuScreens: the screen made for each menu type, filled by RegisterMenuScreensEvent; opens a menu the server opened.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent.ScreenConstructor;

public final class MenuScreens {
    /**
     * Only these three menu types get a screen in this stub, so any other type opens nothing;
     * Minecraft registers a screen for every vanilla menu type.
     */
    public static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        SCREENS.put(MenuType.CRAFTING, (ScreenConstructor<CraftingMenu, CraftingScreen>) CraftingScreen::new);
        SCREENS.put(MenuType.GENERIC_9x3, (ScreenConstructor<ChestMenu, ContainerScreen>) ContainerScreen::new);
        SCREENS.put(MenuType.MERCHANT, (ScreenConstructor<MerchantMenu, MerchantScreen>) MerchantScreen::new);
    }

    private MenuScreens() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void create(MenuType<?> type, Minecraft mc, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null || mc.player == null) return;
        AbstractContainerMenu menu = type.create(containerId, mc.player.getInventory(), extraData);
        Screen screen = constructor.create(menu, mc.player.getInventory(), title);
        mc.player.containerMenu = menu;
        mc.setScreen(screen);
    }
}
