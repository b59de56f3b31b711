package com.alrivo.smartlockmodule.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * Turns any value into JSON text with Gson, for logs. An org.json object (a JSObject) is written
 * as its own JSON rather than as its fields.
 */
public class Serializer {

    private final Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(JSONObject.class, (JsonSerializer<JSONObject>) (src, type, context) -> JsonParser.parseString(src.toString()))
        .create();

    /**
     * With a null type the value is written as its runtime class.
     */
    public String stringify(Object value, Type type) {
        return type == null ? gson.toJson(value) : gson.toJson(value, type);
    }
}
