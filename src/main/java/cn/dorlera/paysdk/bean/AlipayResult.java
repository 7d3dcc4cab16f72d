/*
 * Presale reply for Alipay wap, carrying the HTML page PayActivity renders.
 */
package cn.dorlera.paysdk.bean;

public class AlipayResult extends PresaleResult {

    /**
     * 支付宝wap支付页面(html)
     */
    private String alipay_wap;

    public String getAlipay_wap() {
        return alipay_wap;
    }
}
