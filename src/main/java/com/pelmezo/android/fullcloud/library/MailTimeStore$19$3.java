/*
 * An Rx completion handler that closes the captured Realm instance and only then calls the
 * subscriber's onCompleted. The same realm is released whether the stream ends normally or through
 * MailTimeStore$19$2.
 */
package com.pelmezo.android.fullcloud.library;

import io.realm.Realm;

import rx.Subscriber;
import rx.functions.Action0;

class MailTimeStore$19$3 implements Action0 {
    final MailTimeStore$19 outer;
    final Subscriber val$subscriber;
    final Realm val$realm;

    MailTimeStore$19$3(MailTimeStore$19 this$1, Realm realm, Subscriber subscriber) {
        this.outer = this$1;
        this.val$realm = realm;
        this.val$subscriber = subscriber;
    }

    @Override
    public void call() {
        this.val$realm.close();
        this.val$subscriber.onCompleted();
    }
}
