/*
 * Collects path segments in order and query parameters by key, which ThreadListRequest joins into
 * a URL.
 */
package com.pelmezo.android.fullcloud.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UrlBuilder {
    final List<String> segments = new ArrayList<>();
    final Map<String, String> queryParams = new HashMap<>();

    public final UrlBuilder addParam(final String key, final String value) {
        // A null value is skipped; a repeated key replaces the earlier value.
        if (value != null) {
            queryParams.put(key, value);
        }
        return this;
    }
}
