/*
 * RxJava error handler that prints each received throwable's stack trace and does nothing else.
 */
package com.pelmezo.android.fullcloud.messaging;

import rx.functions.Action1;

final class ErrorLogCallback implements Action1<Throwable> {
  @Override
  public void call(Throwable throwable) {
    throwable.printStackTrace();
  }
}
