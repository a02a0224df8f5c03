/*
 * Builds rebound Spring objects, each from a new SpringSystem. One overload applies the given
 * config and sets the spring's value to 1.0. The other forwards each update and each rest to the
 * caller's listener while the spring moves from 0.0 to 1.0 under the default config.
 */
package com.pelmezo.android.fullcloud.util;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public final class ImageRequestFactory {

    public static Spring buildImageRequest(SpringConfig uri) {
        Spring spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(uri);
        spring.setCurrentValue(1.0);
        return spring;
    }

    /**
     * Builds a rebound Spring that reports to the listener and runs from 0.0 to 1.0.
     */
    public static Spring buildImageRequest(final SpringListener listener) {
        Spring spring = SpringSystem.create().createSpring();
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                listener.onUpdate(spring);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                listener.onRest(spring);
            }
        });
        // setCurrentValue also resets the end value, so it must come before setEndValue. In the
        // reverse order, the spring would sit at rest at 0.0.
        spring.setCurrentValue(0.0);
        spring.setEndValue(1.0);
        return spring;
    }

    public interface SpringListener {
        void onUpdate(Spring spring);

        void onRest(Spring spring);
    }
}
