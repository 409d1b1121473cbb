package com.baidu.dueros.libscan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What is read from a BLE advert: flags, service UUIDs, local name and version.
 */
public class ParsedAd {
    private byte flags;
    private final List<String> uuids = new ArrayList<>();
    private String localName;
    private byte version;

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public List<String> getUuids() {
        return uuids;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    /**
     * JSON with localName, uuids (the list as one string, e.g. "[0000…fb]") and version.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("localName", localName);
            json.put("uuids", uuids.toString());
            json.put("version", version);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
