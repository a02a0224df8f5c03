// Stand-in for RxBus (com.hwangjr.rxbus), which is not served here: an event bus that hands each
// posted event to the @Subscribe methods of the registered objects whose parameter type and tag
// match, on the thread each method's annotation names.
package com.hwangjr.rxbus;

import android.os.Handler;
import android.os.Looper;

import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.hwangjr.rxbus.thread.ThreadEnforcer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Bus {

    private static final ExecutorService IO_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "rxbus-io");
            t.setDaemon(true);
            return t;
        }
    });

    private final ThreadEnforcer enforcer;
    private final Map<Object, List<Subscriber>> subscribers = new IdentityHashMap<>();
    private Handler mainHandler;

    public Bus(ThreadEnforcer enforcer) {
        this.enforcer = enforcer;
    }

    /** Starts delivering events to the @Subscribe methods of object (and of its superclasses). */
    public void register(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to register must not be null.");
        }
        enforcer.enforce(this);
        List<Subscriber> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Subscribe annotation = method.getAnnotation(Subscribe.class);
                if (annotation == null || method.isBridge() || method.getParameterTypes().length != 1) {
                    continue;
                }
                // An overriding method is called through the most derived declaration only.
                if (!seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                method.setAccessible(true);
                found.add(new Subscriber(object, method, annotation));
            }
        }
        synchronized (subscribers) {
            if (!subscribers.containsKey(object)) {
                subscribers.put(object, found);
            }
        }
    }

    /** Stops delivering events to object, including those already on their way to it. */
    public void unregister(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to unregister must not be null.");
        }
        enforcer.enforce(this);
        synchronized (subscribers) {
            subscribers.remove(object);
        }
    }

    /** Posts event under the default tag. */
    public void post(Object event) {
        post(Tag.DEFAULT, event);
    }

    /** Posts event to the subscribers that listen to tag and take the event's type. */
    public void post(String tag, Object event) {
        if (event == null) {
            throw new NullPointerException("Event to post must not be null.");
        }
        enforcer.enforce(this);
        List<Subscriber> targets = new ArrayList<>();
        synchronized (subscribers) {
            for (List<Subscriber> list : subscribers.values()) {
                for (Subscriber s : list) {
                    if (s.tags.contains(tag) && s.type.isInstance(event)) {
                        targets.add(s);
                    }
                }
            }
        }
        for (Subscriber s : targets) {
            dispatch(s, event);
        }
    }

    private boolean isRegistered(Object target) {
        synchronized (subscribers) {
            return subscribers.containsKey(target);
        }
    }

    private void dispatch(final Subscriber s, final Object event) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                if (isRegistered(s.target)) {
                    s.invoke(event);
                }
            }
        };
        if (s.thread == EventThread.IO) {
            IO_EXECUTOR.execute(call);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            synchronized (this) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(call);
        }
    }

    private static final class Subscriber {
        final Object target;
        final Method method;
        final Class<?> type;
        final Set<String> tags = new HashSet<>();
        final EventThread thread;

        Subscriber(Object target, Method method, Subscribe annotation) {
            this.target = target;
            this.method = method;
            this.type = method.getParameterTypes()[0];
            this.thread = annotation.thread();
            for (Tag t : annotation.tags()) {
                tags.add(t.value());
            }
            if (tags.isEmpty()) {
                tags.add(Tag.DEFAULT);
            }
        }

        void invoke(Object event) {
            try {
                method.invoke(target, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
