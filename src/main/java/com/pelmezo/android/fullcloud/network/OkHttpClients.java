package com.pelmezo.android.fullcloud.network;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Caches one client per timeout, so requests with the same timeout share a client.
 */
public abstract class OkHttpClients {
    private static OkHttpClient defaultClient;
    private static Map<Integer, OkHttpClient> clientsByTimeout = new HashMap<>();

    /** The hosts the app calls (its backends and the logo host); requests to them go to the backend set by setBackend, when set. */
    private static final Set<String> BACKEND_HOSTS = new HashSet<>(Arrays.asList("api.service.example",
            "api.login-service.example", "api.backend.example", "service.backend.example", "staging.service.example",
            "cloud-cn.service.example", "cloud-us.service.example", "queue.service.example", "203.0.113.10",
            "203.0.113.20", "logo.clearbit.com"));

    private static volatile HttpUrl sBackend;

    /**
     * Points the backend hosts at base (e.g. "http://127.0.0.1:8089"): a request to
     * https://host/path?query goes to base/host/path?query. Null or empty keeps the code's own URLs.
     */
    public static void setBackend(String base) {
        sBackend = base == null || base.isEmpty() ? null : HttpUrl.parse(base);
    }

    /** Every client and Retrofit instance of the app carries this interceptor. */
    public static final Interceptor BACKEND_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            return chain.proceed(request.newBuilder().url(backendUrl(request.url())).build());
        }
    };

    /** The URL a request to url goes to: on the backend set by setBackend for a backend host. */
    public static HttpUrl backendUrl(HttpUrl url) {
        HttpUrl backend = sBackend;
        if (backend == null || !BACKEND_HOSTS.contains(url.host())) {
            return url;
        }
        return backend.newBuilder().addPathSegment(url.host())
                .addEncodedPathSegments(url.encodedPath().substring(1)).encodedQuery(url.encodedQuery()).build();
    }

    /** The same for a URL loaded outside OkHttp (images, downloads, media). */
    public static String backendUrl(String url) {
        return backendUrl(HttpUrl.get(url)).toString();
    }

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .protocols(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2))
                .addInterceptor(BACKEND_INTERCEPTOR);
        defaultClient = builder.build();
    }

    public static OkHttpClient getDefaultClient() {
        return defaultClient;
    }

    /**
     * The timeout is in seconds and is applied to all three timeout settings. A value of 30
     * returns the shared default. Any other value builds a client on first use and reuses it after
     * that.
     */
    public static OkHttpClient getClient(int timeout) {
        if (30 == timeout) {
            return defaultClient;
        }

        if (!clientsByTimeout.containsKey(timeout)) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout((long) timeout, TimeUnit.SECONDS)
                    .writeTimeout((long) timeout, TimeUnit.SECONDS)
                    .readTimeout((long) timeout, TimeUnit.SECONDS)
                    .protocols(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2))
                    .addInterceptor(BACKEND_INTERCEPTOR);
            clientsByTimeout.put(timeout, builder.build());
        }

        return clientsByTimeout.get(timeout);
    }
}
