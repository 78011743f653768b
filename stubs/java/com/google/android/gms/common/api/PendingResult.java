/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): a result
 * that is already known, handed to the callback on the main thread as the real one is.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final R m_result;

    public PendingResult(R result) {
        m_result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(m_result);
            }
        });
    }

    /** The result is there at once, so the wait never runs out. */
    public void setResultCallback(ResultCallback<R> callback, long maxTime, TimeUnit timeUnit) {
        setResultCallback(callback);
    }
}
