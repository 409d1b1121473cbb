/*
 * Turns a Gson JSON object into a DirectiveBean by handing its text to DlpConverter and copying
 * the converted message's header and payload, plus an optional top-level timestamp. Any non-object
 * input, a null conversion or any exception during conversion yields null instead of a bean.
 */
package com.baidu.dueros.libopenapi.data;

import com.baidu.dueros.libdlp.DlpConverter;
import com.baidu.dueros.libdlp.bean.ToClientOuter;
import com.baidu.dueros.libopenapi.bean.DirectiveBean;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class DirectiveBeanDeserializer implements JsonDeserializer<DirectiveBean> {

    @Override
    public DirectiveBean deserialize(final JsonElement json, final Type typeOfT,
            final JsonDeserializationContext context) {
        if (json.isJsonObject()) {
            DirectiveBean bean = new DirectiveBean();
            JsonObject results = json.getAsJsonObject();
            try {
                // The parsed object is serialized back to a string, because the converter works on
                // text rather than on Gson trees.
                ToClientOuter outer = DlpConverter.stringToToClientOuter(results.toString());
                if (outer == null) {
                    return null;
                }
                bean.setHeader(outer.getToClient().getHeader());
                bean.setPayload(outer.getToClient().getPayload());
                // The timestamp is read from the raw JSON, not from the converted message; a
                // non-numeric value throws, which the catch below turns into a null result.
                if (results.has("timestamp")) {
                    bean.setTimestamp(results.get("timestamp").getAsLong());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return bean;
        }
        return null;
    }
}
