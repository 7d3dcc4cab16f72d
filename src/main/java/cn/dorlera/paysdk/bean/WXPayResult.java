/*
 * Presale reply whose weixin_wap map PayActivity copies, entry by entry, into the plugin's launch
 * intent.
 */
package cn.dorlera.paysdk.bean;

import java.util.HashMap;

public class WXPayResult extends PresaleResult {

    /**
     * 交给微信支付插件的支付参数
     */
    private HashMap<String, String> weixin_wap;

    public HashMap<String, String> getWeixin_wap() {
        return weixin_wap;
    }
}
