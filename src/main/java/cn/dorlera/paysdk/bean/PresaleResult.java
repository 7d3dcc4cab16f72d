/*
 * Gson sets both fields from the same-named JSON keys; absent keys leave 0 or null.
 */
package cn.dorlera.paysdk.bean;

/**
 * /payment/presale的应答中各支付方式共有的字段
 */
public class PresaleResult {

    private int code;
    private String order_id;

    public int getCode() {
        return code;
    }

    public String getOrder_id() {
        return order_id;
    }
}
