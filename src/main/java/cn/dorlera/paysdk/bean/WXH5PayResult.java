/*
 * Presale reply whose weixin_h5 address PayActivity loads in its WebView.
 */
package cn.dorlera.paysdk.bean;

public class WXH5PayResult extends PresaleResult {

    /**
     * 微信H5支付页面地址
     */
    private String weixin_h5;

    public String getWeixin_h5() {
        return weixin_h5;
    }
}
