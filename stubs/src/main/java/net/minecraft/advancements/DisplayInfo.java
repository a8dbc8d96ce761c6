// Stand-in for Minecraft's DisplayInfo: icon, texts, background and frame of an advancement.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record DisplayInfo(ItemStack icon, Component title, Component description, Optional<ResourceLocation> background,
                          AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
    public JsonObject serializeToJson() {
        JsonObject json = new JsonObject();
        json.add("icon", ItemStack.CODEC.encodeStart(JsonOps.INSTANCE, icon).getOrThrow());
        json.add("title", text(title));
        json.add("description", text(description));
        background.ifPresent(b -> json.addProperty("background", b.toString()));
        json.addProperty("frame", type.name().toLowerCase(Locale.ROOT));
        json.addProperty("show_toast", showToast);
        json.addProperty("announce_to_chat", announceChat);
        json.addProperty("hidden", hidden);
        return json;
    }

    /**
     * Frame and the three flags must be present here; Minecraft's codec defaults them to task,
     * true, true and false.
     */
    public static DisplayInfo fromJson(JsonObject json) {
        return new DisplayInfo(ItemStack.CODEC.parse(JsonOps.INSTANCE, json.get("icon")).getOrThrow(),
                text(json.getAsJsonObject("title")), text(json.getAsJsonObject("description")),
                Optional.ofNullable(json.get("background")).map(b -> ResourceLocation.parse(b.getAsString())),
                AdvancementType.valueOf(json.get("frame").getAsString().toUpperCase(Locale.ROOT)),
                json.get("show_toast").getAsBoolean(), json.get("announce_to_chat").getAsBoolean(), json.get("hidden").getAsBoolean());
    }

    /**
     * Only the translation key or the plain text is kept, so styles and arguments are lost;
     * Minecraft encodes titles with its full component codec.
     */
    private static JsonObject text(Component component) {
        JsonObject json = new JsonObject();
        String key = ((MutableComponent) component).key();
        if (key != null) json.addProperty("translate", key);
        else json.addProperty("text", component.getString());
        return json;
    }

    private static Component text(JsonObject json) {
        return json.has("translate") ? Component.translatable(json.get("translate").getAsString()) : Component.literal(json.get("text").getAsString());
    }
}
