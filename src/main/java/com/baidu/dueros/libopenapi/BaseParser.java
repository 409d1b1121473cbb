/*
 * Turns a JSON response string into a response wrapper whose data field is typed by a configured
 * target class. A Builder holds that target, whether the payload is one model or a list, an
 * optional deserializer for the whole wrapper, and extra per-type deserializers. Every parse call
 * builds a fresh Gson from that Builder. parse first checks that the text is valid JSON, then
 * jsonToBean reads it as a synthetic frame<target> type. parseJsonEleData and
 * parseJsonEleDataToList reuse the same per-type deserializers to read single JSON elements or
 * arrays already extracted by a caller.
 */
package com.baidu.dueros.libopenapi;

import com.baidu.duer.net.result.NetParser;
import com.baidu.dueros.common.Logger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseParser<E> extends NetParser {
    private static final String TAG = "BaseParser";
    public Builder<E> builder;

    public BaseParser(Builder<E> builder) {
        // The frame class depends on the builder type: list selects EntryListResponseInter, and
        // anything else, including a null type, selects EntryResponseInter.
        super(builder.getTarget(), Builder.Type.list.equals(builder.getType()) ? EntryListResponseInter.class : EntryResponseInter.class);
        this.builder = builder;
    }

    /**
     * The new Builder keeps its default type model, which matches the EntryResponseInter frame
     * passed to super.
     */
    public BaseParser(Class cls) {
        super(cls, EntryResponseInter.class);
        this.builder = new Builder<>();
        this.builder.setTarget(cls);
    }

    public BaseParser(Class<E> cls, Builder.Type type) {
        super(cls, Builder.Type.list.equals(type) ? EntryListResponseInter.class : EntryResponseInter.class);
        this.builder = new Builder<>();
        this.builder.setTarget(cls);
        this.builder.setType(type);
    }

    /**
     * The returned deserializer gives an empty list for any non-array element. Each array item
     * goes through parseJsonEleData, so a JsonNull item or one that fails to parse is added as
     * null rather than skipped.
     */
    private JsonDeserializer<List<E>> getListJsonDeserializer() {
        return new JsonDeserializer<List<E>>() {
            public List<E> deserialize(JsonElement jsonEle, java.lang.reflect.Type type, JsonDeserializationContext context) {
                if (!jsonEle.isJsonArray()) {
                    // Collections.EMPTY_LIST is immutable, so callers that try to add to this
                    // result get UnsupportedOperationException.
                    return Collections.EMPTY_LIST;
                }
                JsonArray arrayEle = jsonEle.getAsJsonArray();
                List<E> arrayList = new ArrayList();
                for (int i = 0; i < arrayEle.size(); i++) {
                    arrayList.add(BaseParser.this.parseJsonEleData(arrayEle.get(i)));
                }
                return arrayList;
            }
        };
    }

    /**
     * The owner type is null and the arguments are returned as given. For example,
     * type(EntryResponseInter.class, Foo.class) stands for EntryResponseInter<Foo>, which lets
     * Gson fill the generic data field as Foo.
     */
    public static ParameterizedType type(final Class raw, final java.lang.reflect.Type... args) {
        return new ParameterizedType() {
            public java.lang.reflect.Type getRawType() {
                return raw;
            }

            public java.lang.reflect.Type getOwnerType() {
                return null;
            }

            public java.lang.reflect.Type[] getActualTypeArguments() {
                return args;
            }
        };
    }

    /**
     * The method's own E shadows the class parameter. It returns null when data, builder or eClass
     * is null, and also when Gson throws; that exception is logged.
     */
    public <E> E jsonToBean(String data, Class<E> eClass, Class targetType) {
        if (data == null || this.builder == null || eClass == null) {
            return null;
        }
        try {
            GsonBuilder builder = new GsonBuilder();
            JsonDeserializer<IResponseInter> baseResJDes = this.builder.getBaseResJDes();
            if (baseResJDes != null) {
                // A custom wrapper deserializer is bound to whichever frame class matches the
                // builder type, and in the list case it takes the place of the default list
                // deserializer.
                builder.registerTypeAdapter(Builder.Type.list.equals(this.builder.getType()) ? EntryListResponseInter.class : EntryResponseInter.class, baseResJDes);
            } else if (Builder.Type.list.equals(this.builder.getType())) {
                // Only list frames get a default deserializer, because Gson can bind a model
                // frame's single data field without one.
                builder.registerTypeAdapter(EntryListResponseInter.class, new EntryListDefaultDeserializer());
            }
            Map<java.lang.reflect.Type, JsonDeserializer> deserializerMap = this.builder.getDeserializerMap();
            if (!(deserializerMap == null || deserializerMap.isEmpty())) {
                for (java.lang.reflect.Type type : deserializerMap.keySet()) {
                    builder.registerTypeAdapter(type, deserializerMap.get(type));
                }
            }
            // The frame class is parameterized with targetType, so the wrapper's data is read as
            // that class.
            return builder.create().fromJson(data, type(eClass, targetType));
        } catch (Exception e) {
            Logger.i(TAG, e.toString());
            return null;
        }
    }

    public E parse(String response) {
        // When frameCls is unset, parsing falls back to a single-model frame.
        if (this.frameCls == null) {
            this.frameCls = EntryResponseInter.class;
        }
        try {
            // This is a syntax check only, and the result is discarded. A null or malformed
            // response is logged and yields null before any Gson setup.
            new JsonParser().parse(response);
        } catch (Exception e) {
            Logger.i(TAG, e.toString());
            return null;
        }
        return (E) jsonToBean(response, this.frameCls, this.builder.getTarget());
    }

    /**
     * Only the per-type deserializers apply here, not the wrapper deserializer, because the
     * element is read directly as the target class.
     */
    public E parseJsonEleData(JsonElement jsonObject) {
        if (jsonObject.isJsonNull() || this.builder == null || this.builder.getTarget() == null) {
            return null;
        }
        try {
            GsonBuilder builder = new GsonBuilder();
            Map<java.lang.reflect.Type, JsonDeserializer> deserializerMap = this.builder.getDeserializerMap();
            if (!(deserializerMap == null || deserializerMap.isEmpty())) {
                for (java.lang.reflect.Type type : deserializerMap.keySet()) {
                    builder.registerTypeAdapter(type, deserializerMap.get(type));
                }
            }
            return builder.create().fromJson(jsonObject, this.builder.getTarget());
        } catch (Exception e) {
            Logger.i(TAG, e.toString());
            return null;
        }
    }

    public List<E> parseJsonEleDataToList(JsonElement jsonObject) {
        if (jsonObject.isJsonNull() || this.builder == null || this.builder.getTarget() == null) {
            return null;
        }
        try {
            GsonBuilder builder = new GsonBuilder();
            // TypeToken<List> is the raw List type, so Gson picks the List.class adapter
            // registered here, and every element is then built through parseJsonEleData.
            builder.registerTypeAdapter(List.class, getListJsonDeserializer());
            return builder.create().fromJson(jsonObject, new TypeToken<List>() {
            }.getType());
        } catch (Exception e) {
            Logger.i(TAG, e.toString());
            return null;
        }
    }

    /**
     * Configuration read by every parse call. Its fields are public, so callers can change them
     * between parses.
     */
    public static class Builder<E> {
        public JsonDeserializer<IResponseInter> baseResJDes;
        public Map<java.lang.reflect.Type, JsonDeserializer> deserializerMap;
        public Class<E> target;
        public Type type = Type.model;

        public enum Type {
            model,
            list
        }

        public Builder() {
            // The map is created up front. addDeserializer recreates it if the public field has
            // been set to null.
            this.deserializerMap = new HashMap();
        }

        public void addDeserializer(java.lang.reflect.Type type, JsonDeserializer jsonDeserializer) {
            if (this.deserializerMap == null) {
                this.deserializerMap = new HashMap();
            }
            // Registering the same type again replaces the earlier deserializer.
            this.deserializerMap.put(type, jsonDeserializer);
        }

        public Map<java.lang.reflect.Type, JsonDeserializer> getDeserializerMap() {
            return this.deserializerMap;
        }

        public Class<E> getTarget() {
            return this.target;
        }

        public Type getType() {
            return this.type;
        }

        /**
         * The deserializer is accepted raw. It must produce the frame class that matches type,
         * because jsonToBean registers it for that class.
         */
        public void setBaseResJDes(JsonDeserializer baseResJDes) {
            this.baseResJDes = baseResJDes;
        }

        public void setTarget(Class<E> cls) {
            this.target = cls;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public JsonDeserializer<IResponseInter> getBaseResJDes() {
            return this.baseResJDes;
        }
    }

    /**
     * This is a non-static inner class with a private constructor, so instances are created only
     * inside BaseParser.
     */
    public class EntryListDefaultDeserializer<T> implements JsonDeserializer<EntryListResponseInter<T>> {
        private EntryListDefaultDeserializer() {
        }

        public EntryListResponseInter<T> deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext jsonDeserializationContext) {
            EntryListResponseInter<T> baseInter = new EntryListResponseInter();
            // A JSON null gives a wrapper with code 0, a null msg and null data.
            if (jsonElement.isJsonNull()) {
                return baseInter;
            }
            // A non-object element throws IllegalStateException here, and jsonToBean catches it
            // and returns null.
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // getStatus returns a new Status each time, so the edited copy must be written back
            // with setStatus.
            Status status = baseInter.getStatus();
            if (jsonObject.has("status")) {
                status.setCode(jsonObject.get("status").getAsInt());
            }
            if (jsonObject.has("msg")) {
                status.setMsg(jsonObject.get("msg").getAsString());
            }
            baseInter.setStatus(status);
            if (jsonObject.has("data")) {
                if (jsonObject.get("data").isJsonArray()) {
                    JsonArray jsonArray = jsonObject.get("data").getAsJsonArray();
                    // The element type comes from the frame<target> ParameterizedType that
                    // jsonToBean passes to Gson, so it is the builder's target class.
                    java.lang.reflect.Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                    List<T> list = new ArrayList();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        // Items are read through the context, so registered adapters apply. Null
                        // results are dropped, which means the list can be shorter than the JSON
                        // array.
                        Object targetObj = jsonDeserializationContext.deserialize(jsonArray.get(i), elementType);
                        if (targetObj != null) {
                            list.add((T) targetObj);
                        }
                    }
                    baseInter.setData(list);
                } else {
                    // Non-array data is logged and data stays null.
                    Logger.i(BaseParser.TAG, "jsonObject: data is not a jsonArray: " + jsonObject.get("data").toString());
                }
            }
            return baseInter;
        }
    }
}
