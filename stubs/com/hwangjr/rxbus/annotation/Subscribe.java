// Stand-in for RxBus (com.hwangjr.rxbus), which is not served here: marks a bus subscriber method.
package com.hwangjr.rxbus.annotation;

import com.hwangjr.rxbus.thread.EventThread;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A public method with one parameter; it receives posted events of that parameter's type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    /** The tags listened to; none means the default tag (posts without a tag). */
    Tag[] tags() default {};

    /** The thread the method is called on. */
    EventThread thread() default EventThread.MAIN_THREAD;
}
