/*
 * Implemented per request; ListenedRequest makes these calls.
 */
package cn.dorlera.sdk_core.utils;

/**
 * 网络请求回调：加入队列时before，之后success、error（主线程）或cancel三者之一，最后after
 */
public interface VolleyListener<T> {

    void before();

    void cancel();

    void success(T response);

    void error(String errorMsg);

    void after();
}
