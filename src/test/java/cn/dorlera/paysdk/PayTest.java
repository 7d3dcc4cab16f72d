/*
 * Drives KWPay.pay through each cashier with Robolectric and a test backend. Each test checks what
 * the backend records for the order, which activity or intent starts, and the exact order and text
 * of listener callbacks. awaitPayActivity waits for the started intent, confirms it targets
 * PayActivity, and builds that activity from it, so PayActivity.onCreate runs on the same extras.
 */
package cn.dorlera.paysdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.dorlera.sdk_core.KWIniter;

public class PayTest extends SdkTestBase {

    private PayActivity awaitPayActivity() {
        Intent intent = awaitStarted(activity);
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    @Test
    public void aliPayOpensTheWapPageAndHandsItsAppLinkToTheSystem() throws Exception {
        initWith(config(1, "alipay_wap"));
        install(ALIPAY);
        pay("T2", KWPay.PAY_METHOD.ALI);
        PayActivity payActivity = awaitPayActivity();

        JsonObject order = BACKEND.order("T2");
        assertEquals("alipay_wap", order.get("cashier").getAsString());
        // The amount is 6.5 here, while the WeChat tests expect total_fee 650, so each cashier
        // gets the price in its own unit.
        assertEquals(6.5, order.getAsJsonObject("params").get("amount").getAsDouble(), 0);
        assertEquals("金币", order.getAsJsonObject("params").get("subject").getAsString());
        assertEquals(KWIniter.getToken(activity), order.get("token").getAsString());
        assertEquals("", order.get("imei").getAsString());
        WebView webView = (WebView) shadowOf(payActivity).getContentView();
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        Intent toAlipay = followAppLink(payActivity, page);
        assertTrue(toAlipay.getDataString(), toAlipay.getDataString().startsWith("alipays://"));
    }

    /**
     * Three failures in order: Alipay not installed, then a stale token so the server returns no
     * pay parameters, then the backend down. No dialog is left showing afterwards.
     */
    @Test
    public void aliPayFailsWithoutAlipayOrWhenTheServerRefusesOrIsDown() throws Exception {
        initWith(config(1, "alipay_wap"));
        pay("T3", KWPay.PAY_METHOD.ALI);
        install(ALIPAY);
        // Overwriting the token in the kw_sdk preferences that KWIniter reads makes the next
        // presale request carry a token the backend won't accept.
        activity.getSharedPreferences("kw_sdk", 0).edit().putString("token", "expired").commit();
        pay("T3", KWPay.PAY_METHOD.ALI);
        await(() -> listener.size() == 2);
        BACKEND.setDown(true);
        pay("T3", KWPay.PAY_METHOD.ALI);
        await(() -> listener.size() == 3);

        assertEquals(asList("failed T3 未安装支付宝，支付失败", "failed T3 支付失败，未返回支付参数",
                "failed T3 支付失败，与服务器交互失败"), listener);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * WeChat wap: PayActivity copies the server's parameters into the plugin's launch intent and
     * then finishes. For example, prepayid is "wx" plus the backend order ID, and total_fee is
     * "650".
     */
    @Test
    public void wxPayStartsThePluginWithTheServersPayParameters() throws Exception {
        initWith(config(1, "weixin_wap"));
        install(KWPay.WECHAT_PACKAGE);
        install(PLUGIN);
        pay("T4", KWPay.PAY_METHOD.WX);
        PayActivity payActivity = awaitPayActivity();

        Intent plugin = shadowOf(payActivity).getNextStartedActivity();
        assertEquals(PLUGIN, plugin.getComponent().getPackageName());
        assertEquals("wx" + BACKEND.order("T4").get("order_id").getAsString(), plugin.getStringExtra("prepayid"));
        assertEquals("650", plugin.getStringExtra("total_fee"));
        assertTrue(payActivity.isFinishing());
    }

    /**
     * The failures come in order: no weixin_wap cashier in the config, then WeChat missing for the
     * plugin route, then WeChat missing for the H5 route.
     */
    @Test
    public void wxPaysFailWithoutTheirCashierOrWeChat() throws Exception {
        initWith(config(1, "alipay_wap"));
        pay("T5", KWPay.PAY_METHOD.WX);
        initWith(config(1, "weixin_wap", "weixin_h5"));
        pay("T5", KWPay.PAY_METHOD.WX);
        pay("T5", KWPay.PAY_METHOD.WX_H5);

        assertEquals(asList("failed T5 未获取到微信支付配置，支付失败", "failed T5 未安装微信，支付失败",
                "failed T5 微信支付失败，微信未安装"), listener);
    }

    /**
     * Plugin missing: the dialog states the plugin size, and accepting downloads the apk. The pay
     * then fails with a message asking the user to retry after installing. The installer intent's
     * content URI reads back the downloaded bytes.
     */
    @Test
    public void aMissingPluginIsDownloadedAndHandedToTheInstaller() throws Exception {
        initWith(config(1, "weixin_wap"));
        install(KWPay.WECHAT_PACKAGE);
        pay("T6", KWPay.PAY_METHOD.WX);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("插件大小2.5M"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !listener.isEmpty());

        assertEquals(asList("failed T6 下载安装微信支付所需插件成功，请在安装插件之后再尝试进行支付"), listener);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Reading the URI goes through PluginInstaller.Provider.openFile, which resolves its last
        // path segment under download/.
        try (InputStream apk = activity.getContentResolver().openInputStream(installer.getData())) {
            assertEquals("placeholder plugin " + PLUGIN + ".apk", new String(apk.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Declining the download fails the pay at once. Accepting while the backend is down fails it
     * after the download error.
     */
    @Test
    public void refusingOrFailingToDownloadThePluginFailsThePay() throws Exception {
        initWith(config(1, "weixin_wap"));
        install(KWPay.WECHAT_PACKAGE);
        pay("T7", KWPay.PAY_METHOD.WX);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> listener.size() == 1);
        pay("T7", KWPay.PAY_METHOD.WX);
        BACKEND.setDown(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> listener.size() == 2);

        assertEquals(asList("failed T7 未下载安装微信支付所需插件，支付失败", "failed T7 下载安装微信支付所需插件失败，支付失败"), listener);
    }

    @Test
    public void wxH5PayOpensTheH5PageAndHandsItsWeixinLinkToWeChat() throws Exception {
        initWith(config(1, "weixin_h5"));
        install(KWPay.WECHAT_PACKAGE);
        pay("T8", KWPay.PAY_METHOD.WX_H5);
        PayActivity payActivity = awaitPayActivity();

        JsonObject params = BACKEND.order("T8").getAsJsonObject("params");
        assertEquals(activity.getPackageName(), params.get("scene_two").getAsString());
        assertEquals(650, params.get("total_fee").getAsInt());
        WebView webView = (WebView) shadowOf(payActivity).getContentView();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        try (InputStream page = new URL(url).openStream()) {
            Intent toWeChat = followAppLink(payActivity, new String(page.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(toWeChat.getDataString(), toWeChat.getDataString().startsWith("weixin://"));
        }
    }

    /**
     * Config mode with Alipay installed: the choice dialog shows the app name, product, price as
     * 6.5元 and contact text. The WeChat wap row is hidden because weixin_wap is not configured.
     * Tapping the Alipay row closes the dialog, starts PayActivity and records an alipay_wap
     * order.
     */
    @Test
    public void payBasedOnConfigOffersTheConfiguredCashiers() throws Exception {
        initWith(config(1, "alipay_wap", "unionpay", "weixin_h5"));
        install(ALIPAY);
        pay("T9", KWPay.PAY_METHOD.BASE_ON_CONFIG);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("测试游戏", ((TextView) dialog.findViewById(R.id.pay_dialog_title)).getText().toString());
        assertEquals("金币", ((TextView) dialog.findViewById(R.id.pay_dialog_product)).getText().toString());
        assertEquals("6.5元", ((TextView) dialog.findViewById(R.id.pay_dialog_money)).getText().toString());
        assertEquals("客服QQ:10000", ((TextView) dialog.findViewById(R.id.pay_dialog_contactView)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.pay_dialog_wxLayout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pay_dialog_wxH5Layout).getVisibility());
        dialog.findViewById(R.id.pay_dialog_aliLayout).performClick();
        assertFalse(dialog.isShowing());
        awaitPayActivity();
        assertEquals("alipay_wap", BACKEND.order("T9").get("cashier").getAsString());
    }

    /**
     * Config rules: closing the dialog or pressing back cancels the pay. weixin_h5 with unionpay
     * fails because WeChat is missing. unionpay alone counts as no payment method. payment 0 means
     * payments are not enabled. A config without payment_config means payment is not configured.
     */
    @Test
    public void payBasedOnConfigFollowsTheConfigsRules() throws Exception {
        initWith(config(1, "alipay_wap", "weixin_h5"));
        pay("T10", KWPay.PAY_METHOD.BASE_ON_CONFIG);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.pay_dialog_closeView).performClick();
        assertFalse(choice.isShowing());
        KWPay.pay(activity, "T11", 650, "金币", KWPay.PAY_METHOD.BASE_ON_CONFIG, listener);
        // The direct KWPay.pay call leaves the latest shown dialog unchanged.
        assertEquals(choice, ShadowDialog.getLatestDialog());
        pay("T11", KWPay.PAY_METHOD.BASE_ON_CONFIG);
        ShadowDialog.getLatestDialog().onBackPressed();
        initWith(config(1, "weixin_h5", "unionpay"));
        pay("T12", KWPay.PAY_METHOD.BASE_ON_CONFIG);
        initWith(config(1, "unionpay"));
        pay("T13", KWPay.PAY_METHOD.BASE_ON_CONFIG);
        initWith(config(0, "alipay_wap"));
        pay("T14", KWPay.PAY_METHOD.BASE_ON_CONFIG);
        initWith("{\"payment\":1}");
        pay("T15", KWPay.PAY_METHOD.BASE_ON_CONFIG);

        assertEquals(asList("failed T10 用户主动取消支付", "failed T11 用户主动取消支付", "failed T12 微信支付失败，微信未安装",
                "failed T13 支付失败，未配置支付方式，支付失败...", "failed T14 支付失败，支付配置未开启...",
                "failed T15 支付失败，支付功能未配置.."), listener);
    }
}
