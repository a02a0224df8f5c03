/*
 * Handles a Throwable by closing the Realm captured at construction and then passing the error to
 * the captured Subscriber's onError.
 */
package com.pelmezo.android.fullcloud.library;

import io.realm.Realm;

import rx.Subscriber;
import rx.functions.Action1;

class MailTimeStore$24$2 implements Action1<Throwable> {
    final Realm f$realm;
    final Subscriber f$subscriber;
    final MailTimeStore$24 this$1;

    MailTimeStore$24$2(MailTimeStore$24 this$1, Realm realm, Subscriber subscriber) {
        this.this$1 = this$1;
        this.f$realm = realm;
        this.f$subscriber = subscriber;
    }

    @Override
    public void call(Throwable t) {
        // The Realm is closed first, so it is already released even if onError throws.
        this.f$realm.close();
        this.f$subscriber.onError(t);
    }
}
