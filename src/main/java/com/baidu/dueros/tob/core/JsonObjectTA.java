/*
 * Bridges Gson and org.json for objects: write puts the object's JSON text into the output
 * unchanged, while read lets Gson parse the next value and rebuilds it as a JSONObject.
 */
package com.baidu.dueros.tob.core;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** Writes and reads an org.json JSONObject as the JSON object it holds. */
public class JsonObjectTA extends TypeAdapter<JSONObject> {
    @Override
    public void write(JsonWriter out, JSONObject value) throws IOException {
        out.jsonValue(value.toString());
    }

    @Override
    public JSONObject read(JsonReader in) throws IOException {
        try {
            // The parsed tree is turned back into text for org.json to read; a value that is not
            // an object ends in a JSONException, rethrown as IOException.
            return new JSONObject(JsonParser.parseReader(in).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
