// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized format (JSON, NBT).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    T createString(String s);

    T createBoolean(boolean b);

    T createList(List<T> values);

    T createMap(Map<String, T> fields);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
