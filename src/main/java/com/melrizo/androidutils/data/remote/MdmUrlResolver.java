/*
 * Maps the stored server type to the base URL that ApiUrlInterceptor mode 1 uses for MDM requests.
 * It returns null when the type has no mapping or the URL fails to parse, and the interceptor
 * treats null as "leave the request unchanged".
 */
package com.melrizo.androidutils.data.remote;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.HttpUrl;

import settings.prefs.ServerTypePrefs;

public final class MdmUrlResolver {
    public final ServerTypePrefs localDataSource;

    public MdmUrlResolver
            (ServerTypePrefs serverTypePrefs) {
        // Fails fast on a null preferences object, because every resolve call reads from it.
        Intrinsics.checkNotNullParameter(serverTypePrefs, "localDataSource");
        this.localDataSource = serverTypePrefs;
    }

    public final HttpUrl resolveMdmBaseUrl() {
        HttpUrl finalUrl = null;
        // Types 1, 3 and 4 use fixed URLs and type 5 reads a stored custom URL; any other type
        // skips every case and the method returns null.
        switch (localDataSource.getServerType()) {
            case 1:
                try {
                    finalUrl = HttpUrl.get("https://mdm-api.sandbox.example/api/");
                } catch (IllegalArgumentException ignored) {
                }
                break;
            case 3:
                try {
                    finalUrl = HttpUrl.get("https://qa-mdm-api.vendor.example/api/");
                } catch (IllegalArgumentException ignored) {
                }
                break;
            case 4:
                try {
                    finalUrl = HttpUrl.get("https://mdm-api.sandbox.example/api/");
                } catch (IllegalArgumentException ignored) {
                }
                break;
            case 5:
                // A missing CUSTOM_MDM_URL entry returns the null default, which skips the append
                // and yields a null result.
                String customUrl = localDataSource.prefs.getString("CUSTOM_MDM_URL", null);
                if (customUrl != null) {
                    // A stored value that already ends in "/" gets "api/" appended, and one
                    // without gets "/api/", so both forms end in the same single-slash /api/ path.
                    String baseUrl = customUrl.concat(customUrl.endsWith("/") ? "api/" : "/api/");
                    if (baseUrl != null) {
                        try {
                            // A malformed custom URL makes HttpUrl.get throw
                            // IllegalArgumentException; it is swallowed, so finalUrl stays null.
                            finalUrl = HttpUrl.get(baseUrl);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
        }

        return finalUrl;
    }
}
