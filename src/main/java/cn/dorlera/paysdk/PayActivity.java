/*
 * Hosts one payment attempt: launch packs the Alipay page, the WeChat plugin parameters or the
 * WeChat H5 address into the intent, and onCreate picks a branch from them. Plugin parameters win.
 * Each entry becomes an extra on the launch intent of the package in pluginPackage, which must be
 * set beforehand, and the activity finishes at once. Otherwise a WebView shows the Alipay HTML, or
 * loads the H5 address when no Alipay page was given. Web links stay in the WebView, while the
 * first link of any other scheme goes to the system and closes the activity.
 */
package cn.dorlera.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import cn.dorlera.paysdk.bean.WXH5PayResult;
import cn.dorlera.paysdk.bean.WXPayResult;

/**
 * 调起支付：支付宝wap页面与微信H5页面在WebView中打开，页面跳转的应用链接(alipays://、weixin://)交给系统；
 * 微信支付则启动微信支付插件，并把服务器返回的支付参数交给它
 */
public class PayActivity extends Activity {

    private final static String EXTRA_ALIPAY_PAGE = "alipay_page";
    private final static String EXTRA_WX_PARAMS = "wx_params";
    private final static String EXTRA_WX_H5_URL = "wx_h5_url";

    /**
     * 微信支付插件的包名
     */
    static String pluginPackage;

    public static void launch(Activity activity, String alipayParams, WXPayResult wxPayResult, WXH5PayResult wxH5PayResult) {
        Intent intent = new Intent(activity, PayActivity.class);
        // This extra is always put, even when it is null. getStringExtra then returns null, and
        // onCreate falls back to the H5 address.
        intent.putExtra(EXTRA_ALIPAY_PAGE, alipayParams);
        if (wxPayResult != null) {
            intent.putExtra(EXTRA_WX_PARAMS, wxPayResult.getWeixin_wap());
        }
        if (wxH5PayResult != null) {
            intent.putExtra(EXTRA_WX_H5_URL, wxH5PayResult.getWeixin_h5());
        }
        activity.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        HashMap<String, String> wxParams = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_WX_PARAMS);
        if (wxParams != null) {
            Intent pluginIntent = getPackageManager().getLaunchIntentForPackage(pluginPackage);
            // Server keys pass through unchanged. For example, prepayid and total_fee arrive at
            // the plugin as string extras.
            for (Map.Entry<String, String> param : wxParams.entrySet()) {
                pluginIntent.putExtra(param.getKey(), param.getValue());
            }
            startActivity(pluginIntent);
            finish();
            return;
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView follow http and https links itself.
                    return false;
                }
                //应用链接交给系统，由支付宝或微信处理
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finish();
                return true;
            }
        });
        setContentView(webView);

        String alipayPage = intent.getStringExtra(EXTRA_ALIPAY_PAGE);
        if (alipayPage != null) {
            webView.loadDataWithBaseURL(null, alipayPage, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(intent.getStringExtra(EXTRA_WX_H5_URL));
        }
    }
}
