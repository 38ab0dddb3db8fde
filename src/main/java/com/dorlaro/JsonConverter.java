package com.dorlaro;

import com.google.gson.Gson;

/**
 * Converts objects to and from JSON text with Gson.
 */
public class JsonConverter {

    /**
     * One shared Gson, which is safe to use from several threads.
     */
    private static final Gson gson = new Gson();

    public static String convertFromObjectToString(Object object) {
        // A null object gives the text "null".
        return gson.toJson(object);
    }

    /**
     * Throws JsonSyntaxException when the text is not JSON of the given type.
     */
    public static <T> T convertFromStringToObject(String json, Class<T> tClass) {
        // A null input gives null.
        return gson.fromJson(json, tClass);
    }
}
