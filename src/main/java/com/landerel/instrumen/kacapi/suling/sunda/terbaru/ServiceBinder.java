package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local service's binder. It holds the service weakly, so a client that keeps the binder does
 * not keep a stopped service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
