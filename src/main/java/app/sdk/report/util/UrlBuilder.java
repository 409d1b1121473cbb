package app.sdk.report.util;

import org.json.JSONArray;
import org.json.JSONException;

public class UrlBuilder {
    /** The report URL for a queue item: url with the product id of its first report. */
    public static String build(String item, String url) {
        try {
            return url + "?pid=" + new JSONArray(item).getJSONObject(0).optString("productid");
        } catch (JSONException e) {
            return url;
        }
    }
}
