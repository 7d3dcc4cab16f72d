/*
 * Outcome of KWIniter.init; initFailed gets the server's message or a fixed text.
 */
package cn.dorlera.sdk_core;

public interface InitListener {

    void initSuccess();

    void initFailed(String msg);
}
