/*
 * Lets Retrofit read and send String bodies as raw text, and declines every other type so that
 * later converter factories handle them.
 */
package com.pelmezo.android.fullcloud.network.retrofit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public final class TextConverterFactory extends Converter.Factory {
    /**
     * Media type attached to every String request body this factory creates.
     */
    public static final MediaType mediaType = MediaType.parse("text/html");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                  final Annotation[] annotations, Retrofit retrofit) {
        // Returning null for any other type makes Retrofit try the next registered factory.
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(final ResponseBody value) throws IOException {
                    // string() reads the whole body into memory and closes it.
                    return value.string();
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                  Annotation[] methodAnnotations, Retrofit retrofit) {
        // String request bodies are always sent as text/html, whatever the endpoint expects.
        if (String.class.equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(final String value) throws IOException {
                    return RequestBody.create(mediaType, value);
                }
            };
        }
        return null;
    }
}
