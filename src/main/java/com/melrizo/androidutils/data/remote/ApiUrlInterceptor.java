package com.melrizo.androidutils.data.remote;

import P4.A_2;
import P4.v_2;
import settings.prefs.ServerTypePrefs;

/**
 * Copies fields of a base URL, chosen from the stored server type, onto each request's URL. When
 * no base URL applies, the request passes through untouched.
 */
public final class ApiUrlInterceptor implements P4.p_2 {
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
    public final A_2 a(final U4.g_2 chain) {
        // mode is fixed at construction and selects which table of server types applies.
        switch (mode) {
            case 0: {
                P4.o_2 baseUrl = null;
                ServerTypePrefs prefs = this.urlProvider.localDataSource;
                // In mode 0 only server types 3 and 4 override the URL. Every other type keeps the
                // request's own URL.
                switch (prefs.getServerType()) {
                    case 3:
                        try {
                            P4.n_2 builder = new P4.n_2();
                            builder.d(null, "https://qa-app.vendor.example");
                            baseUrl = builder.a();
                        } catch (IllegalArgumentException e) {
                            IllegalArgumentException iae = e;
                        }
                        break;
                    case 4:
                        try {
                            P4.n_2 builder = new P4.n_2();
                            builder.d(null, "https://app.sandbox.example");
                            baseUrl = builder.a();
                        } catch (IllegalArgumentException e) {
                            IllegalArgumentException iae = e;
                        }
                        break;
                }

                // The new URL starts from the request's own URL, so anything not copied below is
                // kept.
                final v_2 originalRequest = chain.f;
                if (baseUrl != null) {
                    final P4.n_2 newUrl = ((P4.o_2) originalRequest.c).f();
                    newUrl.c(baseUrl.e);
                    newUrl.f(baseUrl.b);
                    final P4.o_2 url = newUrl.a();
                    final E.e_2 newRequest = originalRequest.e();
                    newRequest.c = url;
                    return chain.b(newRequest.k());
                } else return chain.b(originalRequest);
            }
            // Mode 1 leaves the choice to MdmUrlResolver, so the MDM hosts are defined in one
            // place.
            case 1: {
                P4.o_2 baseUrl = this.urlProvider.resolveMdmBaseUrl();
                final v_2 originalRequest2 = chain.f;
                if (baseUrl != null) {
                    final P4.n_2 newUrl = ((P4.o_2) originalRequest2.c).f();
                    newUrl.c(baseUrl.e);
                    newUrl.f(baseUrl.b);
                    // Unlike mode 0, a third field of the base URL is copied here as well.
                    newUrl.e(baseUrl.f);
                    final P4.o_2 url = newUrl.a();
                    final E.e_2 newRequest = originalRequest2.e();
                    newRequest.c = url;
                    return chain.b(newRequest.k());
                } else return chain.b(originalRequest2);
            }
            default: {
                P4.o_2 baseUrl = null;
                ServerTypePrefs prefs1 = this.urlProvider.localDataSource;
                // Types 2, 4 and 5 override REST requests here. Types 1 and 3 leave REST requests
                // untouched.
                switch (prefs1.getServerType()) {
                    case 2:
                        try {
                            P4.n_2 builder = new P4.n_2();
                            builder.d(null, "https://beta-api.vendor.example/api/v5.0/");
                            baseUrl = builder.a();
                        } catch (IllegalArgumentException e) {
                            IllegalArgumentException iae = e;
                        }
                        break;
                    case 4:
                        try {
                            P4.n_2 builder = new P4.n_2();
                            builder.d(null, "https://rest-api.sandbox.example/api/v5.0/");
                            baseUrl = builder.a();
                        } catch (IllegalArgumentException e) {
                            IllegalArgumentException iae = e;
                        }
                        break;
                    case 5:
                        // The custom REST URL is used exactly as stored, with no path appended
                        // (MdmUrlResolver appends one for its custom URL). A missing preference or
                        // a value that fails to build leaves the request unchanged.
                        String customUrl = prefs1.prefs.getString("CUSTOM_API_URL", null);
                        if (customUrl != null) {
                            try {
                                P4.n_2 builder = new P4.n_2();
                                builder.d(null, customUrl);
                                baseUrl = builder.a();
                            } catch (IllegalArgumentException e) {
                                IllegalArgumentException iae = e;
                            }
                        }
                        break;
                }

                final v_2 originalRequest4 = chain.f;
                if (baseUrl != null) {
                    final P4.n_2 newUrl = ((P4.o_2) originalRequest4.c).f();
                    newUrl.c(baseUrl.e);
                    newUrl.f(baseUrl.b);
                    newUrl.e(baseUrl.f);
                    final P4.o_2 url = newUrl.a();
                    final E.e_2 newRequest = originalRequest4.e();
                    newRequest.c = url;
                    return chain.b(newRequest.k());
                } else return chain.b(originalRequest4);
            }
        }
    }
}
