/*
 * Lets OkHttp share cookies with Android WebView: response cookies are stored in the process-wide
 * CookieManager and request cookies are read back from it, so a session set by either side is sent
 * by the other.
 */
package com.ixlavio.instaSave.util;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebViewCookieJar implements CookieJar {
    private android.webkit.CookieManager cookieManager;

    public WebViewCookieJar() {
        this.cookieManager = CookieManager.getInstance();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for (Cookie cookie : cookies) {
            // toString gives Set-Cookie form with domain, path and expiry, which CookieManager
            // keeps.
            cookieManager.setCookie(urlString, cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookiesString = cookieManager.getCookie(urlString);
        if (cookiesString != null && !cookiesString.isEmpty()) {
            //Split the cookie header into single name=value pairs
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
            for (String header : cookieHeaders) {
                // getCookie returns only name=value pairs, so each parsed cookie takes its domain
                // and path defaults from the request url.
                cookies.add(Cookie.parse(url, header));
            }
            return cookies;
        }
        return Collections.emptyList();
    }
}
