package com.pelmezo.android.fullcloud.network;

import c.x;
import c.y;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Caches one client per timeout, so requests with the same timeout share a client.
 */
public abstract class OkHttpClients {
    private static x defaultClient;
    private static Map<Integer, x> clientsByTimeout = new HashMap<>();

    static {
        x.a_2 builder = new x.a_2()
                .a(30L, TimeUnit.SECONDS)
                .c(30L, TimeUnit.SECONDS)
                .b(30L, TimeUnit.SECONDS)
                .a(Arrays.asList(y.HTTP_1_1, y.HTTP_2));
        defaultClient = builder.a();
    }

    public static x getDefaultClient() {
        return defaultClient;
    }

    /**
     * The timeout is in seconds and is applied to all three timeout settings. A value of 30
     * returns the shared default. Any other value builds a client on first use and reuses it after
     * that.
     */
    public static x getClient(int timeout) {
        if (30 == timeout) {
            return defaultClient;
        }

        if (!clientsByTimeout.containsKey(timeout)) {
            x.a_2 builder = new x.a_2()
                    .a((long) timeout, TimeUnit.SECONDS)
                    .c((long) timeout, TimeUnit.SECONDS)
                    .b((long) timeout, TimeUnit.SECONDS)
                    .a(Arrays.asList(y.HTTP_1_1, y.HTTP_2));
            clientsByTimeout.put(timeout, builder.a());
        }

        return clientsByTimeout.get(timeout);
    }
}
