/*
 * Base for API classes. Every request overload funnels into one of four builders (async GET, async
 * POST, sync GET, sync POST); each adds app-version and OS fields to the params map and issues the
 * call through the NetTool singleton. initialize hands the context and cookie store to NetTool,
 * and keeps the context as a static expiry callback when it implements IBdussExpiredCallback.
 * Async results pass through a wrapper callback that turns a non-zero status code in a successful
 * response into doError and reports code 2 to that stored callback. Requests are tagged by the
 * context's hash code when a context is given, which is what cancelTask(Context) cancels by.
 */
package com.baidu.dueros.libopenapi;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.net.NetTool;
import com.baidu.duer.net.config.ParamType;
import com.baidu.duer.net.result.NetParser;
import com.baidu.duer.net.result.NetResultCallBack;
import com.baidu.duer.net.result.SyncResponse;
import com.baidu.dueros.common.utils.MobileUtils;
import com.zhy.http.okhttp.cookie.store.CookieStore;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

public abstract class BaseApi {
    /**
     * Static, so one callback is shared by all API instances. Each initialize call whose context
     * implements the interface replaces it; other calls leave it as it was.
     */
    public static IBdussExpiredCallback mBdussExpiredCallback;

    /**
     * Api的初始化
     */
    public static void initialize(Context context, CookieStore cookieStore) {
        if (context instanceof IBdussExpiredCallback) {
            mBdussExpiredCallback = ((IBdussExpiredCallback) context);
        }
        NetTool.getInstance().init(context, cookieStore);
        // Debug mode is switched on unconditionally on every initialize call.
        NetTool.getInstance().setDebug(true);
    }

    private void checkParam(Context context, String url, Map<String, String> params) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
    }

    /**
     * Writes into the caller's map, so a map reused across calls keeps these entries. A null map
     * is left null and the request goes out without them.
     */
    public void addParamsForStatics(Context context, Map<String, String> baseParams) {
        if (baseParams == null) {
            return;
        }
        // Overwrites any existing entries with these keys. The value is whatever
        // MobileUtils.getAppVersion returns for the given context.
        baseParams.put("app_version", MobileUtils.getAppVersion(context));
        baseParams.put("operation_system", "android");
    }

    //初始化 content-type
    private Map<String, String> getHeaderMap(Map<String, String> headerMap) {

        // Puts the JSON Content-Type into the caller's map itself, overwriting any value already
        // there, or into a new map when none is given. requestPost later parses this header into
        // its MediaType, so every overload routed through here gets that media type.
        Map<String, String> headerMapExt = headerMap;
        if (headerMapExt == null) {
            headerMapExt = new HashMap<>();
        }
        headerMapExt.put("Content-Type", "application/json;charset=utf-8");
        return headerMapExt;
    }

    /**
     * Wraps the caller's callback. doBefore, doAfter and doError pass straight through, and a null
     * callback is tolerated. Only responses whose status is absent or has code 0 reach doSuccess,
     * which receives result.getTarget() unwrapped from the IResponseInter envelope.
     */
    private NetResultCallBack getNetResultCallBack(final NetResultCallBack callBack) {
        return new NetResultCallBack<IResponseInter>() {
            @Override
            public void doAfter(int requestCode) {
                if (callBack != null) {
                    callBack.doAfter(requestCode);
                }
            }

            @Override
            public void doBefore(int requestCode) {
                if (callBack != null) {
                    callBack.doBefore(requestCode);
                }
            }

            @Override
            public void doError(int requestCode, int errCode, String errMsg) {
                if (callBack != null) {
                    callBack.doError(requestCode, errCode, errMsg);
                }
            }

            @Override
            public void doSuccess(int requestCode, boolean isCache, IResponseInter result) {

                // A non-zero code counts as an error even though the HTTP call itself succeeded.
                // For that response the caller sees doError and never doSuccess.
                Status status = result.getStatus();
                if (status != null) {
                    int errCode = status.getCode();
                    if (errCode != 0) {
                        if (callBack != null) {
                            callBack.doError(requestCode, errCode, status.getMsg());
                        }
                        // 2: BDUSS 已过期
                        if (errCode == 2) {
                            // Expiry is reported after the caller's doError, and only if
                            // initialize captured a callback.
                            if (mBdussExpiredCallback != null) {
                                mBdussExpiredCallback.bdussHasExpired(errCode, status.getMsg());
                            }
                        }
                        return;
                    }
                }
                if (callBack != null) {
                    callBack.doSuccess(requestCode, isCache, result.getTarget());
                }
            }
        };
    }

    public void cancelTask(Context context) {
        if (context == null) {
            return;
        }
        // Uses the same hash-code string the request builders set as the tag, so it targets the
        // requests issued with this context. A null context does nothing.
        NetTool.getInstance().cancelRequest(context.hashCode() + "");
    }

    public void cancelTask(String tag) {
        NetTool.getInstance().cancelRequest(tag);
    }

    /**
     * Core async GET. The header map is passed as given, with no Content-Type added, and isCache
     * becomes needCache.
     */
    public void requestGet(Context context, String tag, int requestCode, String url, Map<String, String> params,
                           Map<String, String> headerMap,
                           NetParser parser, boolean isCache, NetResultCallBack callBack) {
        checkParam(context, url, params);
        addParamsForStatics(context, params);
        // A non-null context overrides the tag argument. For example, a context whose hashCode is
        // 12345 yields the tag "12345" whatever tag was passed.
        NetTool.get().url(url).tag(context != null ? context.hashCode() + "" : tag).requestCode(requestCode)
                .parser(parser).needCache(isCache)
                .params(params)
                .headers(headerMap)
                .build().excute(getNetResultCallBack(callBack));
    }

    public void requestGet(Context context, String tag, String url, Map<String, String> params, NetParser parser,
                           NetResultCallBack callBack) {
        // Fills in the defaults: request code 0, no extra headers and no cache.
        requestGet(context, tag, 0, url, params, null, parser, false, callBack);
    }

    public void requestGet(Context context, String url, Map<String, String> params, NetParser parser,
                           NetResultCallBack callBack) {
        requestGet(context, url, params, parser, false, callBack);
    }

    public void requestGet(Context context, String url, Map<String, String> params, NetParser parser, boolean isCache,
                           NetResultCallBack callBack) {
        // Passes a null tag, so the context's hash code is the only tag the request can get.
        requestGet(context, null, 0, url, params, null, parser, isCache, callBack);
    }

    public void requestGetWithHeader(Context context, String tag, String url, Map<String, String> params, Map<String,
            String> headerMap, NetParser parser, NetResultCallBack callback) {

        requestGet(context, tag, 0, url, params, headerMap, parser, false, callback);
    }

    public void requestGetWithHeader(Context context, String url, Map<String, String> params, Map<String,
            String> headerMap, NetParser parser, NetResultCallBack callback) {

        requestGetWithHeader(context, url, params, headerMap, parser, false, callback);
    }

    public void requestGetWithHeader(Context context, String url, Map<String, String> params, Map<String,
            String> headerMap, NetParser parser, boolean isCache, NetResultCallBack callback) {

        requestGet(context, null, 0, url, params, headerMap, parser, isCache, callback);
    }

    public void requestPost(Context context, String tag, int requestCode, String url, String jsonString,
                            Map<String, String> headerMap, ParamType paramType, NetParser parser,
                            NetResultCallBack callBack) {
        // Forwards a null params map, so addParamsForStatics has nothing to fill and the
        // statistics fields are not added to this request.
        requestPost(context, tag, requestCode, url, null, jsonString, headerMap, paramType, parser, callBack);

    }

    public void requestPost(Context context, String tag, int requestCode, String url, Map<String, String> params,
                            String jsonString, Map<String, String> headerMap, ParamType paramType, NetParser parser,
                            NetResultCallBack callBack) {

        checkParam(context, url, params);
        addParamsForStatics(context, params);

        MediaType mediaType = null;
        // The media type comes from the caller's Content-Type header. For example,
        // "application/json;charset=utf-8" parses to application/json with charset UTF-8. Without
        // that header the media type stays null.
        if (headerMap != null && headerMap.containsKey("Content-Type")) {
            mediaType = MediaType.parse(headerMap.get("Content-Type"));
        }
        NetTool.post().url(url).content(jsonString).tag(context != null ? context.hashCode() + "" : tag).requestCode(
                requestCode).parser(parser)
                .params(params)
                .paramType(paramType).mediaType(mediaType)
                .headers(headerMap)
                .build().excute(getNetResultCallBack(callBack));
    }

    public void requestPost(Context context, String tag, int requestCode, String url, Map<String, String> params,
                            Map<String, String> headerMap, ParamType paramType, NetParser parser,
                            NetResultCallBack callBack) {

        // Forwards with no JSON body string, sending only params and headers.
        requestPost(context, tag, requestCode, url, params, null, headerMap, paramType, parser, callBack);
    }

    public void requestPost(Context context, String tag, String url, Map<String, String> params, Map<String, String>
            headerMap, NetParser parser, NetResultCallBack callBack) {

        // Form params, with getHeaderMap forcing the JSON Content-Type and therefore the JSON
        // media type.
        requestPost(context, tag, 0, url, params, getHeaderMap(headerMap), ParamType.form, parser, callBack);
    }

    public void requestPost(Context context, String url, Map<String, String> params, NetParser parser,
                            NetResultCallBack callBack) {
        // Unlike the overload that takes headers, no header map is passed, so no Content-Type is
        // added and the media type stays null.
        requestPost(context, null, 0, url, params, null, ParamType.form, parser, callBack);
    }

    public void requestPost(Context context, String url, Map<String, String> params, Map<String, String> headerMap,
                            NetParser parser, NetResultCallBack callBack) {

        requestPost(context, null, 0, url, params, getHeaderMap(headerMap), ParamType.form, parser, callBack);
    }

    public void requestPostWithStrParam(Context context, String tag, String url, Map<String, String> params, Map<String
            , String> headerMap, NetParser parser, NetResultCallBack callBack) {
        // String param type, with the JSON Content-Type forced through getHeaderMap.
        requestPost(context, tag, 0, url, params, getHeaderMap(headerMap), ParamType.string, parser, callBack);
    }

    public void requestPostWithStrParam(Context context, String url, Map<String, String> params, NetParser parser,
                                        NetResultCallBack callBack) {
        requestPost(context, null, 0, url, params, null, ParamType.string, parser, callBack);
    }

    public void requestPostWithStrParam(Context context, String url, Map<String, String> params, Map<String,
            String> headerMap,
                                        NetParser parser, NetResultCallBack callBack) {

        requestPost(context, null, 0, url, params, getHeaderMap(headerMap), ParamType.string, parser, callBack);
    }

    /**
     * Returns NetTool's SyncResponse directly. It bypasses the async wrapper, so a non-zero status
     * code in the body is not turned into an error here.
     */
    public SyncResponse requestSyncGet(Context context, String tag, int requestCode, String url,
                                       Map<String, String> params,
                                       Map<String, String> headerMap,
                                       NetParser parser) {
        checkParam(context, url, params);
        addParamsForStatics(context, params);
        return NetTool.get().url(url).tag(context != null ? context.hashCode() + "" : tag).requestCode(requestCode)
                .parser(parser).params(params)
                .headers(headerMap)
                .build().excute_sync();
    }

    /**
     * Synchronous POST with no body string set. The media type is taken from the Content-Type
     * header, as in the async version.
     */
    public SyncResponse requestSyncPost(Context context, String tag, int requestCode, String url,
                                        Map<String, String> params,
                                        Map<String, String> headerMap, ParamType paramType, NetParser parser) {
        checkParam(context, url, params);
        addParamsForStatics(context, params);
        MediaType mediaType = null;
        if (headerMap != null && headerMap.containsKey("Content-Type")) {
            mediaType = MediaType.parse(headerMap.get("Content-Type"));
        }

        return NetTool.post().url(url).tag(context != null ? context.hashCode() + "" : tag).requestCode
                (requestCode).parser(parser)
                .params(params)
                .mediaType(mediaType).paramType(paramType)
                .headers(headerMap)
                .build().excute_sync();
    }

    public SyncResponse syncRequestGet(Context context, String url, Map<String, String> params, NetParser parser) {
        // Chains down to a sync GET with no headers, a null tag and request code 0.
        return syncRequestGetWithHeader(context, url, params, null, parser);
    }

    public SyncResponse syncRequestGetWithHeader(Context context, String tag, String url, Map<String, String> params,
                                                 Map<String, String> headerMap, NetParser parser) {
        return requestSyncGet(context, tag, 0, url, params, headerMap, parser);
    }

    public SyncResponse syncRequestGetWithHeader(Context context, String url, Map<String, String> params,
                                                 Map<String, String> headerMap, NetParser parser) {
        return syncRequestGetWithHeader(context, null, url, params, headerMap, parser);
    }

    public SyncResponse syncRequestPostWithStrParam(Context context, String tag, String url, Map<String, String> params
            , Map<String, String> headerMap, NetParser parser) {

        // Forces the JSON Content-Type and string param type before the synchronous post.
        return requestSyncPost(context, tag, 0, url, params, getHeaderMap(headerMap), ParamType.string, parser);
    }

    public SyncResponse syncRequestPostWithStrParam(Context context, String url, Map<String, String> params, Map<String
            , String> headerMap, NetParser parser) {

        return syncRequestPostWithStrParam(context, null, url, params, getHeaderMap(headerMap), parser);
    }

}
