package com.ralnofen.QoriIdrisAlHasyimi;

import android.os.Binder;

///Binder that hands a bound caller the service itself
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    ///the bound service
    public S getService() {
        return service;
    }
}
