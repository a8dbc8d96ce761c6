/*
 * Opens the encyclopedia screen on the client for whatever fruit FruitRegistry returns for the
 * given id.
 */
package com.dravozo.client;

import com.dravozo.client.hud.FruitInfoScreen;
import com.dravozo.core.fruit.FruitRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Entry points into client-only code.
 */
public final class ClientHooks {
    public static void openEncyclopedia(ResourceLocation fruit) {
        Minecraft.getInstance().setScreen(new FruitInfoScreen(FruitRegistry.get(fruit)));
    }

    private ClientHooks() {}
}
