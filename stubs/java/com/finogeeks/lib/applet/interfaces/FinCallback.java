package com.finogeeks.lib.applet.interfaces;

// Stand-in for the FinClip mini-program SDK (not served): the result callback.
public interface FinCallback<T> {
    void onSuccess(T result);

    void onError(int code, String error);

    void onProgress(int status, String info);
}
