// Stand-in for Minecraft's GsonHelper: typed JSON member reads with defaults.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    private static JsonElement required(JsonObject json, String name) {
        if (!json.has(name)) throw new JsonSyntaxException("Missing " + name);
        return json.get(name);
    }

    public static float getAsFloat(JsonObject json, String name) {
        JsonElement e = required(json, name);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + name + " to be a Float");
        return e.getAsFloat();
    }

    public static float getAsFloat(JsonObject json, String name, float fallback) {
        return json.has(name) ? getAsFloat(json, name) : fallback;
    }

    public static boolean getAsBoolean(JsonObject json, String name, boolean fallback) {
        if (!json.has(name)) return fallback;
        JsonElement e = json.get(name);
        // This stub throws unless the member is a JSON boolean. Minecraft accepts any primitive
        // and lets Gson read it, so a string such as "true" passes there but throws here.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new JsonSyntaxException("Expected " + name + " to be a Boolean");
        return e.getAsBoolean();
    }

    public static String getAsString(JsonObject json, String name, String fallback) {
        if (!json.has(name)) return fallback;
        JsonElement e = json.get(name);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a string");
        return e.getAsString();
    }

    public static JsonObject getAsJsonObject(JsonObject json, String name, JsonObject fallback) {
        if (!json.has(name)) return fallback;
        JsonElement e = json.get(name);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + name + " to be a JsonObject");
        return e.getAsJsonObject();
    }
}
