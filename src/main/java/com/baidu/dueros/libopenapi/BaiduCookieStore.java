/*
 * Serves cookies from memory, but for requests whose host yields the same getDomain value as
 * Config.URL it rewrites the login cookies. Stored BDUSS and AUTHORIZATION cookies of that domain
 * are dropped and fresh ones are built from Account's current BDUSS and access token. Requests to
 * other hosts get the stored cookies unchanged.
 */
package com.baidu.dueros.libopenapi;

import android.text.TextUtils;

import com.baidu.dueros.common.Config;
import com.baidu.dueros.libaccount.Account;
import com.zhy.http.okhttp.cookie.store.MemoryCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class BaiduCookieStore extends MemoryCookieStore {
    /**
     * The getDomain value for Config.URL, computed once in the constructor. It is compared against
     * both the request host's domain and each cookie's domain.
     */
    private String filterDomain = null;

    public BaiduCookieStore() {
        filterDomain = getDomain(Config.URL);
    }

    @Override
    public List<Cookie> get(HttpUrl uri) {
        List<Cookie> cookies = super.get(uri);
        if (cookies == null) {
            return cookies;
        }
        String hostDomain = getDomain(uri.host());
        // The TextUtils check keeps a host with an empty domain from ever matching.
        if (!TextUtils.isEmpty(hostDomain) && hostDomain.equals(filterDomain)) {
            // 倒序遍历，删除元素时不会跳过后面的cookie
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Cookie cookie = cookies.get(i);
                if (filterDomain.equals(getDomain(cookie.domain()))) {
                    if ("BDUSS".equals(cookie.name())) {

                        cookies.remove(cookie);
                    }
                    // 把设置的AUTHORIZATION删除掉
                    if ("AUTHORIZATION".equals(cookie.name())) {
                        cookies.remove(cookie);
                    }
                }
            }
            //将bduss 和 oauth access token添加到cookie中
            String bduss = Account.getInstance().getBduss();
            if (!TextUtils.isEmpty(bduss)) {
                // Cookie.parse builds the cookie against the request URL, so with no Domain
                // attribute it is tied to that URL's host. When the account has no BDUSS, the
                // request carries none.
                cookies.add(Cookie.parse(uri, "BDUSS" + "=" + bduss));
            }

            //将access token添加到cookie中
            if (!TextUtils.isEmpty(Account.getInstance().getAccessToken())) {
                cookies.add(Cookie.parse(uri, "AUTHORIZATION" + "=" + Account.getInstance().getAccessToken()));
            }
        }
        return cookies;
    }

}
