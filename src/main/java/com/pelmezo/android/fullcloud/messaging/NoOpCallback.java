/*
 * RxJava item handler that ignores every value it receives.
 */
package com.pelmezo.android.fullcloud.messaging;

import rx.functions.Action1;

final class NoOpCallback implements Action1<Object> {
  @Override
  public void call(Object o) {
  }
}
