package com.pelmezo.android.fullcloud.event2;

import com.pelmezo.android.fullcloud.util.Logger;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/** Retries fetching tags up to maxRetries times with a fixed delay, then fails. */
public final class TagFetchRetry implements Func1 {
	
	/**
	 * 10000 ms is 10 seconds.
	 */
	final  int maxRetries = 10;
	final  int retryDelayMs = 10000;
	/**
	 * Counts across every notification and is never reset. One instance allows 10 retries in
	 * total, and the 11th notification gets the error.
	 */
	int attempts = 0;
	
	@Override
	public final Object call(Object observable) {
	    return ((Observable) observable).flatMap(new Func1() {
	        @Override
	        public final Object call(Object notification) {
	            if (++attempts <= maxRetries) {
	                Logger.logDebug("retry");
	                return Observable.timer(retryDelayMs, TimeUnit.MILLISECONDS);
	            }
	            // Max retries exceeded, send error
	            return Observable.error(new Throwable("No tags fetched throwable"));
	        }
	    });
	}
}
