/*
 * Wraps one shared Gson whose field names come from JsonKey when present, else from the Java field
 * name, and exposes its toJson and fromJson. TokenStorage and FileUtils both go through
 * getInstance, so a change to the builder also changes how they read back data saved before it.
 */
package ir.tapsell.sdk.util;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import ir.tapsell.json.annotations.JsonKey;

import java.lang.reflect.Field;

/**
 * Gson with fields named by their @JsonKey, else by their own name. Transient fields are left out,
 * and numbers read back as Object keep whole numbers whole.
 */
public class JsonConverter {

    private static JsonConverter instance;
    private final Gson gson;

    private JsonConverter() {
        gson = new GsonBuilder()
                .setFieldNamingStrategy(new FieldNamingStrategy() {
                    @Override
                    public String translateName(Field field) {
                        // getAnnotation sees JsonKey only because it is kept at run time; without
                        // that every field falls back to its Java name.
                        JsonKey key = field.getAnnotation(JsonKey.class);
                        return key != null ? key.value() : field.getName();
                    }
                })
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create();
    }

    public static synchronized JsonConverter getInstance() {
        if (instance == null) {
            instance = new JsonConverter();
        }
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
