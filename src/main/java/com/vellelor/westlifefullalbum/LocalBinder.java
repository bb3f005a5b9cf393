package com.vellelor.westlifefullalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, held weakly so the binder does not keep it alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Clients must check get() for null once the service is collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
