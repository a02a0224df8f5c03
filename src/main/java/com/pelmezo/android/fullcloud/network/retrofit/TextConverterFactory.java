package com.pelmezo.android.fullcloud.network.retrofit;

import c.ab;
import c.ad;
import c.v;

import e.e_2;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Handles String in both directions and returns null for every other type. Bodies are read whole
 * as text, and outgoing Strings are sent as "text/html" whatever they contain.
 */
public final class TextConverterFactory extends e_2.a_2 {
    public static final v mediaType = v.a("text/html");

    @Override
    public e_2<ad, ?> a(Type type,
                                  final Annotation[] annotations) {
        if (String.class.equals(type)) {
            return new e_2<ad, String>() {
                @Override
                public String a(final ad value) throws IOException {
                    return value.d();
                }
            };
        }
        return null;
    }

    @Override
    public e_2<?, ab> a(Type type) {
        if (String.class.equals(type)) {
            return new e_2<String, ab>() {
                @Override
                public ab a(final String value) throws IOException {
                    return ab.a(mediaType, value);
                }
            };
        }
        return null;
    }
}
