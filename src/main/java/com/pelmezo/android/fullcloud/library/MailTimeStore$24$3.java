/*
 * No-argument action that closes the captured Realm and then calls a() on the captured Subscriber,
 * the same close-first order used in MailTimeStore$24$2.
 */
package com.pelmezo.android.fullcloud.library;

import io.realm.Realm;

import rx.Subscriber;
import rx.functions.Action0;

class MailTimeStore$24$3 implements Action0 {
    final Realm f$realm;
    final Subscriber f$subscriber;
    final MailTimeStore$24 this$1;

    MailTimeStore$24$3(MailTimeStore$24 this$1, Realm realm, Subscriber subscriber) {
        this.this$1 = this$1;
        this.f$realm = realm;
        this.f$subscriber = subscriber;
    }

    @Override
    public void call() {
        // The Realm is released before the subscriber is called.
        this.f$realm.close();
        this.f$subscriber.a();
    }
}
