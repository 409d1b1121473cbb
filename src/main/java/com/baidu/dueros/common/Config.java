package com.baidu.dueros.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's server addresses, and the one settings place for every server it talks to: a host can be
 * routed to another address (the start and the tests route them to local peers), and {@link #url}
 * applies the routes to any address before it is called. Routes can also be given as the system
 * property {@code dueros.routes}, e.g. {@code "dueros.baidu.com=http://127.0.0.1:8080,ota.example=..."}.
 */
public class Config {
    private static final Map<String, String> ROUTES = new ConcurrentHashMap<>();

    static {
        String routes = System.getProperty("dueros.routes");
        if (routes != null) {
            for (String route : routes.split(",")) {
                String[] hostAndBase = route.split("=", 2);
                if (hostAndBase.length == 2) {
                    route(hostAndBase[0].trim(), hostAndBase[1].trim());
                }
            }
        }
    }

    /** Sends calls for host to base (scheme://host:port); a null base removes the route. */
    public static void route(String host, String base) {
        if (base == null) {
            ROUTES.remove(host);
        } else {
            ROUTES.put(host, base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
        }
    }

    /** The address to call for url: its scheme, host and port replaced where the host is routed. */
    public static String url(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String authority = url.substring(start + 3, end);
        int colon = authority.lastIndexOf(':');
        String base = ROUTES.get(colon < 0 ? authority : authority.substring(0, colon));
        return base == null ? url : base + url.substring(end);
    }
}
