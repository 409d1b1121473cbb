/*
 * Bridges Gson and org.json for arrays: write copies the array's own JSON text straight into the
 * output, while read parses the next value with Gson and rebuilds it as a JSONArray from its text.
 */
package com.baidu.dueros.tob.core;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

/** Writes and reads an org.json JSONArray as the JSON array it holds. */
public class JsonArrayTA extends TypeAdapter<JSONArray> {
    @Override
    public void write(JsonWriter out, JSONArray value) throws IOException {
        out.jsonValue(value.toString());
    }

    @Override
    public JSONArray read(JsonReader in) throws IOException {
        try {
            // A value that is not an array makes the JSONArray constructor throw; it is rethrown
            // as IOException, the only checked error read may throw.
            return new JSONArray(JsonParser.parseReader(in).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
