package com.MiraLor.DojaCat.Offlinesong;

import android.os.Binder;

/**
 * Hands a service to clients in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
