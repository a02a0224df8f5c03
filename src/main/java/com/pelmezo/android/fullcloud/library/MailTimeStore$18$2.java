/*
 * An Rx error handler that closes the captured Realm instance and then forwards the throwable to
 * the subscriber's onError. The realm is therefore closed on failure as well as on completion.
 */
package com.pelmezo.android.fullcloud.library;

import io.realm.Realm;

import rx.Subscriber;
import rx.functions.Action1;

class MailTimeStore$18$2 implements Action1<Throwable> {
    final MailTimeStore$18 outer;
    final Subscriber val$subscriber;
    final Realm val$realm;

    MailTimeStore$18$2(MailTimeStore$18 this$1, Realm realm, Subscriber subscriber) {
        this.outer = this$1;
        this.val$realm = realm;
        this.val$subscriber = subscriber;
    }

    @Override
    public void call(Throwable throwable) {
        this.val$realm.close();
        this.val$subscriber.onError(throwable);
    }
}
