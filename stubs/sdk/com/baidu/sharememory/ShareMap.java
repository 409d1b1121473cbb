// Stands in for com.baidu.sharememory's map: string values in SharedPreferences, each edit written at once.
package com.baidu.sharememory;

import android.content.SharedPreferences;

public class ShareMap {
    public final SharedPreferences preferences;

    public ShareMap(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public class Editor {
        public Editor putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
            return this;
        }

        public Editor remove(String key) {
            preferences.edit().remove(key).apply();
            return this;
        }
    }

    public Editor editor() {
        return new Editor();
    }

    public String[] keys() {
        return preferences.getAll().keySet().toArray(new String[0]);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
