/*
 * Turns Volley's hooks into VolleyListener calls, so subclasses only have to parse responses. No
 * Volley error listener is passed, because deliverError is overridden.
 */
package cn.dorlera.sdk_core.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

/**
 * PayRequest与FileRequest的公共部分：把Volley的各个回调转给VolleyListener
 */
abstract class ListenedRequest<T> extends Request<T> {

    private final VolleyListener<T> listener;

    ListenedRequest(int method, String url, VolleyListener<T> listener) {
        super(method, url, null);
        this.listener = listener;
        // Caching is off for every request, so each call goes to the network.
        setShouldCache(false);
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        //RequestQueue.add时在调用者线程执行，即请求开始之前
        listener.before();
        return super.setRequestQueue(requestQueue);
    }

    @Override
    protected void deliverResponse(T response) {
        listener.success(response);
        listener.after();
    }

    @Override
    public void deliverError(VolleyError error) {
        // The listener gets the error's text form, not the VolleyError itself.
        listener.error(String.valueOf(error));
        listener.after();
    }

    @Override
    public void cancel() {
        super.cancel();
        // This runs after super.cancel has marked the request cancelled in Volley.
        listener.cancel();
        listener.after();
    }
}
