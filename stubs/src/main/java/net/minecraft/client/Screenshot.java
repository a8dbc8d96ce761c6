// Stand-in for Minecraft's Screenshot: with nothing drawn, it reports the file a screenshot would have gone to.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        messages.accept(Component.literal("Screenshot not taken (no display): " + file.getName()));
    }

    private Screenshot() {
    }
}
