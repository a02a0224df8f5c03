package com.pelmezo.android.fullcloud.util;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public final class ImageRequestFactory {

    /**
     * Builds a rebound Spring from the given config, starting at value 1.0.
     */
    public static Spring buildImageRequest(SpringConfig uri) {
        Spring spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(uri);
        spring.setCurrentValue(1.0);
        return spring;
    }

}
