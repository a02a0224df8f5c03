/*
 * Predicate over ab<ThreadRecord> results that returns the value of results.d(), boxed as a
 * Boolean.
 */
package com.pelmezo.android.fullcloud.library;

import com.pelmezo.android.fullcloud.database.ThreadRecord;

import io.realm.ab;

import rx.functions.Func1;

class MailTimeStore$24$6 implements Func1<ab<ThreadRecord>, Boolean> {
   final MailTimeStore$24 this$1;

   MailTimeStore$24$6(MailTimeStore$24 this$1) {
      this.this$1 = this$1;
   }

   @Override
   public Boolean call(ab<ThreadRecord> results) {
      return results.d();
   }
}
