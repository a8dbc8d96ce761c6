// Stand-in for DataFixerUpper's JsonOps: DynamicOps over gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    public JsonElement createNumeric(Number n) {
        return new JsonPrimitive(n);
    }

    public JsonElement createString(String s) {
        return new JsonPrimitive(s);
    }

    public JsonElement createBoolean(boolean b) {
        return new JsonPrimitive(b);
    }

    public JsonElement createList(List<JsonElement> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    public JsonElement createMap(Map<String, JsonElement> fields) {
        JsonObject o = new JsonObject();
        fields.forEach(o::add);
        return o;
    }

    public DataResult<Number> getNumberValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + e);
    }

    public DataResult<String> getStringValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + e);
    }

    public DataResult<Boolean> getBooleanValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        if (e instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + e);
    }

    public DataResult<List<JsonElement>> getList(JsonElement e) {
        if (!e.isJsonArray()) return DataResult.error(() -> "Not a list: " + e);
        List<JsonElement> out = new ArrayList<>();
        e.getAsJsonArray().forEach(out::add);
        return DataResult.success(out);
    }

    public DataResult<Map<String, JsonElement>> getMap(JsonElement e) {
        if (!e.isJsonObject()) return DataResult.error(() -> "Not a map: " + e);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        e.getAsJsonObject().entrySet().forEach(en -> out.put(en.getKey(), en.getValue()));
        return DataResult.success(out);
    }
}
