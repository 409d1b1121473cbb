package com.baidu.dueros.tob.deployment.utils

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * The app's HTTP cookies: those its servers set, kept in memory until they expire, and the BDUSS and CUID of the
 * account the app acts for (CookieManager), which take the place of stored cookies of the same name.
 */
class CommonCookieJar : CookieJar {
    private val stored = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            stored.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            stored.add(cookie)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        stored.removeAll { it.expiresAt < now }
        val account = mapOf(
            "BDUSS" to CookieManager.getInstance().currentBduss,
            "CUID" to CookieManager.getInstance().currentCuid
        ).filterValues { !it.isNullOrEmpty() }
        val cookies = stored.filter { it.matches(url) && it.name !in account.keys }.toMutableList()
        account.forEach { (name, value) -> cookies.add(Cookie.Builder().name(name).value(value!!).domain(url.host).build()) }
        return cookies
    }
}
