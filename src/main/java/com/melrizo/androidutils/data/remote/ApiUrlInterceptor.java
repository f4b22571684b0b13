/*
 * Rewrites where each outgoing OkHttp request is sent, based on the server type stored in the
 * resolver's preferences. The server type is read again on every intercept, so a changed setting
 * affects the next request without rebuilding the client. The mode fixed at construction picks the
 * table: mode 0 and the default mode look up the server type themselves, while mode 1 asks
 * MdmUrlResolver.resolveMdmBaseUrl. In every mode a null base URL, from an unmapped type or a
 * string that fails to parse, lets the request proceed unchanged. Otherwise only the origin parts
 * are swapped, and the request's own path, query and body are kept.
 */
package com.melrizo.androidutils.data.remote;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import settings.prefs.ServerTypePrefs;

public final class ApiUrlInterceptor implements Interceptor {
    // MARK - PROPERTIES
    public final MdmUrlResolver urlProvider;

    // 0: small app host, 1: MDM API, otherwise: REST API
    public final int mode;

    // MARK - INIT
    public ApiUrlInterceptor(final MdmUrlResolver urlProvider, int mode) {
        this.mode = mode;
        this.urlProvider = urlProvider;
    }

    // MARK - METHODS
    @Override
    public final Response intercept(final Chain chain) throws IOException {
        // Any mode value other than 0 or 1 takes the REST branch, so the mode is never rejected.
        switch (mode) {
            case 0: {
                HttpUrl baseUrl = null;
                ServerTypePrefs prefs = this.urlProvider.localDataSource;
                // Only server types 3 and 4 are mapped here; every other type leaves baseUrl null
                // and the request passes through untouched.
                switch (prefs.getServerType()) {
                    case 3:
                        // HttpUrl.get throws IllegalArgumentException on a malformed string;
                        // catching it leaves baseUrl null, so the request goes out unchanged
                        // instead of failing.
                        try {
                            baseUrl = HttpUrl.get("https://qa-app.vendor.example");
                        } catch (IllegalArgumentException ignored) {
                        }
                        break;
                    case 4:
                        try {
                            baseUrl = HttpUrl.get("https://app.sandbox.example");
                        } catch (IllegalArgumentException ignored) {
                        }
                        break;
                }

                final Request originalRequest = chain.request();
                // This branch copies only scheme and host, so the original request's port is kept.
                if (baseUrl != null) {
                    final HttpUrl.Builder newUrl = originalRequest.url().newBuilder();
                    newUrl.scheme(baseUrl.scheme());
                    newUrl.host(baseUrl.host());
                    final HttpUrl url = newUrl.build();
                    final Request.Builder newRequest = originalRequest.newBuilder();
                    newRequest.url(url);
                    return chain.proceed(newRequest.build());
                } else return chain.proceed(originalRequest);
            }
            case 1: {
                // The resolver returns null for unmapped server types or unparsable custom URLs,
                // and that null selects the pass-through path below.
                HttpUrl baseUrl = this.urlProvider.resolveMdmBaseUrl();
                final Request originalRequest = chain.request();
                if (baseUrl != null) {
                    final HttpUrl.Builder newUrl = originalRequest.url().newBuilder();
                    newUrl.scheme(baseUrl.scheme());
                    newUrl.host(baseUrl.host());
                    // Unlike mode 0, the port is copied too, so a custom MDM URL with an explicit
                    // port takes effect.
                    newUrl.port(baseUrl.port());
                    final HttpUrl url = newUrl.build();
                    final Request.Builder newRequest = originalRequest.newBuilder();
                    newRequest.url(url);
                    return chain.proceed(newRequest.build());
                } else return chain.proceed(originalRequest);
            }
            default: {
                HttpUrl baseUrl = null;
                ServerTypePrefs prefs = this.urlProvider.localDataSource;
                // Types 2, 4 and 5 are mapped for the REST API; any other type leaves the
                // request's URL as built.
                switch (prefs.getServerType()) {
                    case 2:
                        try {
                            baseUrl = HttpUrl.get("https://beta-api.vendor.example/api/v5.0/");
                        } catch (IllegalArgumentException ignored) {
                        }
                        break;
                    case 4:
                        try {
                            baseUrl = HttpUrl.get("https://rest-api.sandbox.example/api/v5.0/");
                        } catch (IllegalArgumentException ignored) {
                        }
                        break;
                    case 5:
                        // Type 5 reads the CUSTOM_API_URL string from the prefs object's
                        // preference store, and a missing entry (null) leaves baseUrl null.
                        String customUrl = prefs.prefs.getString("CUSTOM_API_URL", null);
                        if (customUrl != null) {
                            try {
                                baseUrl = HttpUrl.get(customUrl);
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                        break;
                }

                final Request originalRequest = chain.request();
                if (baseUrl != null) {
                    final HttpUrl.Builder newUrl = originalRequest.url().newBuilder();
                    newUrl.scheme(baseUrl.scheme());
                    newUrl.host(baseUrl.host());
                    // Only scheme, host and port come from the base URL; its path segment is not
                    // applied, so the request keeps the path it was built with.
                    newUrl.port(baseUrl.port());
                    final HttpUrl url = newUrl.build();
                    final Request.Builder newRequest = originalRequest.newBuilder();
                    newRequest.url(url);
                    return chain.proceed(newRequest.build());
                } else return chain.proceed(originalRequest);
            }
        }
    }
}
