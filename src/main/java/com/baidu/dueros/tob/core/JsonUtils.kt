/*
 * Converts between JSON text, Gson JsonObject trees, org.json JSONObject and JSONArray, Maps and
 * typed objects, using Gson for typed work and org.json for JSONObject results. Each Gson call
 * builds a fresh instance through createGson, so integers come back as Long and decimals as
 * Double. Encoding also disables HTML escaping and registers adapters for the org.json types.
 * Gson-based decode and encode log the input and then rethrow, while the JSONObject-returning
 * decode overloads log and return null.
 */
package com.baidu.dueros.tob.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type

/*
 * Json转换工具类
 */
class JsonUtils {

    companion object {

        private const val TAG = "JsonUtils"

        /**
         * 创建Gson，encode为true时用于编码
         */
        private fun createGson(encode: Boolean = false): Gson {
            // A new builder per call means no Gson instance or configuration is shared between
            // calls.
            val builder = GsonBuilder()
            if (encode) {
                // Without HTML escaping, characters such as < and = are written literally;
                // nullSafe lets null JSONObject or JSONArray fields be written as JSON null
                // without reaching the adapters.
                builder.disableHtmlEscaping()
                    .registerTypeAdapter(JSONObject::class.java, JsonObjectTA().nullSafe())
                    .registerTypeAdapter(JSONArray::class.java, JsonArrayTA().nullSafe())
            }
            // Gson默认会讲整形解析为Double，这里将默认策略改为：整形为Long，浮点型为Double
            builder.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            return builder.create()
        }

        /**
         * 将JsonObject转换成obj
         */
        fun <T> decode(json: JsonObject?, classOfT: Class<T>): T? {
            try {
                // The input and target class are logged before rethrowing, so the caller still
                // receives the parse exception.
                return createGson().fromJson<T>(json, classOfT)
            } catch (e: Exception) {
                LogUtils.e("gson parse fail: obj:$json \nclass=$classOfT")
                throw e
            }

        }

        /**
         * 将json字符串解析为Obj
         */
        fun <T> decode(json: String?, classOfT: Class<T>): T? {
            try {
                // Gson returns null for a null or empty string instead of throwing.
                return createGson().fromJson<T>(json, classOfT)
            } catch (e: Exception) {
                LogUtils.e("gson parse fail: str=$json \nclass=$classOfT")
                throw e
            }

        }

        fun <T> decode(json: String?, typeOfT: Type): T? {
            try {
                return createGson().fromJson<T>(json, typeOfT)
            } catch (e: Exception) {
                LogUtils.e("gson parse fail: str=$json \ntype=$typeOfT")
                throw e
            }

        }

        /**
         * 将JSONObject解析为Obj
         */
        fun <T> decode(json: JSONObject?, classOfT: Class<T>): T? {
            // The JSONObject goes through its text form; a null object becomes a null string,
            // which decodes to null.
            return decode(json?.toString(), classOfT)
        }

        /**
         * 将JsonObject解析为JSONObject
         */
        fun decode(jsObj: JsonObject?): JSONObject? {
            if (jsObj == null) {
                return null
            }
            try {
                // The two libraries' trees are unrelated, so conversion goes through text; any
                // parse error is logged and turned into null.
                return JSONObject(jsObj.toString())
            } catch (e: Exception) {
                LogUtils.e("jsonObject decode to JSONObject fail: obj=$jsObj\n")
            }

            return null
        }

        /**
         * 将String解析为JSONObject
         */
        fun decode(str: String?): JSONObject? {
            if (str.isNullOrEmpty()) {
                return null
            }
            try {
                return JSONObject(str)
            } catch (e: Exception) {
                LogUtils.e("json decode to JSONObject fail: str=$str \n")
            }

            return null
        }

        /**
         * 将Map解析为JSONObject
         */
        fun decode(map: Map<String, Any?>?): JSONObject? {
            if (map == null) {
                return null
            }
            try {
                return JSONObject(map)
            } catch (e: Exception) {
                LogUtils.e("json decode to JSONObject fail: map=$map\n")
            }

            return null
        }

        fun <T> decodeArray(json: String?, classOfT: Class<T>): ArrayList<T>? {
            if (json == null) {
                return null
            }
            // For classOfT Foo this builds the type ArrayList<Foo>, so Gson knows the element type
            // that erasure would otherwise lose.
            val type = TypeToken.getParameterized(ArrayList::class.java, classOfT).type
            return decode<ArrayList<T>>(json, type)
        }

        /**
         * 编码
         */
        fun encode(obj: Any?): String {
            try {
                return createGson(true).toJson(obj)
            } catch (e: Exception) {
                LogUtils.e("gson encode fail: obj=$obj")
                throw e
            }

        }

        @Throws(JSONException::class)
        fun getInt(json: JSONObject?, key: String?, defaultValue: Int): Int {
            // A null object, null key or absent key yields defaultValue, but a present key whose
            // value is not numeric still throws JSONException.
            if (json == null || key == null || !json.has(key)) {
                return defaultValue
            }
            return json.getInt(key)
        }

        fun isEmpty(json: JSONObject?): Boolean {
            if (json == null) {
                return true
            }
            // Only an object that serializes to exactly {} counts as empty.
            return json.toString() == "{}"
        }

        fun toMap(json: String?): HashMap<String, Any>? {
            if (json == null) {
                return null
            }
            // With the LONG_OR_DOUBLE policy, {"n":1} maps n to a Long 1 and {"n":1.5} to a Double
            // 1.5.
            return decode(json, HashMap::class.java) as HashMap<String, Any>?
        }

        fun toMap(json: JSONObject?): HashMap<String, Any>? {
            // Null and empty objects both return null rather than an empty map.
            if (isEmpty(json)) {
                return null
            }
            return decode(json.toString(), HashMap::class.java) as HashMap<String, Any>?
        }
    }

}
