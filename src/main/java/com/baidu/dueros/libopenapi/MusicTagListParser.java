/*
 * Parses a music tag list response by reading the whole body directly as MusicTagList, bypassing
 * the BaseParser Gson setup. It then wraps the result in an EntryResponseInter, with the status
 * built from values carried by the bean itself.
 */
package com.baidu.dueros.libopenapi;

import android.text.TextUtils;

import com.baidu.dueros.libopenapi.bean.MusicTagList;
import com.google.gson.Gson;

public class MusicTagListParser extends BaseParser {
    public MusicTagListParser() {
        super(MusicTagList.class);
    }

    public EntryResponseInter<MusicTagList> parse(String response) {
        // An empty or null response yields null.
        if (!TextUtils.isEmpty(response)) {
            MusicTagList musicTagList;
            try {
                // A parse failure or a JSON null body returns null without being logged, unlike
                // the BaseParser paths.
                musicTagList = new Gson().fromJson(response, MusicTagList.class);
                if (musicTagList == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
            EntryResponseInter<MusicTagList> baseResponseInter = new EntryResponseInter();
            baseResponseInter.setData(musicTagList);
            baseResponseInter.setStatus(new Status(musicTagList.getStatus(), musicTagList.getCode()));
            return baseResponseInter;
        }
        return null;
    }
}
