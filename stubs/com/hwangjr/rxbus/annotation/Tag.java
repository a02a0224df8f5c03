// Stand-in for RxBus (com.hwangjr.rxbus), which is not served here: a tag a subscriber listens to.
package com.hwangjr.rxbus.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Tag {
    /** The tag of posts without one. */
    String DEFAULT = "rxbus_default_tag";

    String value() default DEFAULT;
}
