/*
 * Reports a payment's outcome to the app, keyed by its order ID.
 */
package cn.dorlera.paysdk;

/**
 * 支付结果回调，由接入的应用实现
 */
public interface KWPayListener {

    void success(String orderID);

    void failed(String orderID, String msg);
}
