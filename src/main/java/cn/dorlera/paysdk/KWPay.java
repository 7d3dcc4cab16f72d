/*
 * Runs an in-app payment flow and then confirms its outcome with the backend. pay() applies a 1.5
 * s debounce, reads the cached config, drops cashiers whose provider is not one of the three
 * supported keys, and then either pays directly or shows a picker dialog. doPay shows a blocking
 * progress dialog and hands it to a per-provider method that posts an order body to the presale
 * endpoint; on code 200 that method stores orderId and tradeNo and launches PayActivity. Those two
 * static fields are the only state linking the launch to the later check. onResume runs the check
 * only when both are set, polling the complete endpoint up to five times before it reports success
 * or failure or asks the user. Every terminal path clears both fields, so a finished order is
 * never checked again.
 */
package cn.dorlera.paysdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;

import cn.dorlera.paysdk.plugin.PluginDialogs;
import cn.dorlera.paysdk.plugin.PluginInstaller;
import cn.dorlera.paysdk.bean.AlipayResult;
import cn.dorlera.paysdk.bean.CheckResult;
import cn.dorlera.paysdk.bean.WXH5PayResult;
import cn.dorlera.paysdk.bean.WXPayResult;
import cn.dorlera.sdk_core.InitListener;
import cn.dorlera.sdk_core.KWIniter;
import cn.dorlera.sdk_core.bean.ConfigBean;
import cn.dorlera.sdk_core.utils.CoreUtils;
import cn.dorlera.sdk_core.utils.FileRequest;
import cn.dorlera.sdk_core.utils.GsonHandler;
import cn.dorlera.sdk_core.utils.LogUtils;
import cn.dorlera.sdk_core.utils.PayRequest;
import cn.dorlera.sdk_core.utils.VolleyHandler;
import cn.dorlera.sdk_core.utils.VolleyListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KWPay {

    private final static String TAG = "KWPay";

    /**
     * Provider keys are matched against each cashier's provider string from the config, switched
     * on by doPay and buildPayParams, and sent as the "cashier" field of the order body.
     */
    private final static String PROVIDER_ALIPAY_WAP = "alipay_wap";
    private final static String PROVIDER_WEIXIN_WAP = "weixin_wap";
    private final static String PROVIDER_WEIXIN_H5 = "weixin_h5";

    /**
     * The presale endpoint returns provider-specific launch parameters for a new order, and the
     * complete endpoint reports whether that order was paid; both are rooted at KWIniter.BACKEND.
     */
    private final static String ORDER_PAY_URL = KWIniter.BACKEND + "/payment/presale";
    private final static String ORDER_COMPLETE_URL = KWIniter.BACKEND + "/payment/complete";

    /**
     * This is compared with the code field of the parsed JSON response body, not with the HTTP
     * status.
     */
    private final static int SUCCESS_CODE = 200;
    /**
     * Both weixin providers check that this package is installed before any request is sent.
     */
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * The outcome carried through checkPayResult retries. onResume starts with UNKNOWN, a non-200
     * reply replaces it with FAILED, and network or parse errors keep whatever value was already
     * carried.
     */
    enum CHECK_RESULT {
        OK,
        FAILED,
        UNKNOWN
    }

    /**
     * The caller's choice of route. WX, ALI and WX_H5 force one provider even if the config does
     * not list it, while BASE_ON_CONFIG uses only the cashiers that survive filtering.
     */
    public enum PAY_METHOD{
        WX,         //微信支付，这里是wap方式
        ALI,        //支付宝支付，这里是wap方式
        WX_H5,      //微信H5支付
        BASE_ON_CONFIG; //基于配置的支付
    }

    /**
     * orderId is the server's order id from the presale reply, and tradeNo is the caller's
     * orderID. Both are non-null only between a successful launch and a final result, and onResume
     * checks nothing unless both are set.
     */
    private static String orderId = null;
    private static String tradeNo = null;

    /**
     * Time in milliseconds of the last accepted pay() call, used for the debounce window.
     */
    private static long lastPayTime = 0L;

    /**
     * Re-runs KWIniter.init with the stored app id and channel when no config is cached. The
     * listener is empty, so the current pay() still fails and does not wait; only a later call can
     * find the config.
     */
    private static void initSdk(Context context) {
        String appID = KWIniter.getAppID(context);

        String appChannel = KWIniter.getAppChannel(context);
        KWIniter.init(context, appID, appChannel, new InitListener() {
            @Override
            public void initSuccess() {
            }

            @Override
            public void initFailed(String msg) {
            }
        });
    }

    public static void pay(Activity activity, String orderID, int payAmount, String goodName, PAY_METHOD method, KWPayListener listener) {
        // Calls within 1500 ms of the last accepted one are dropped without calling the listener.
        // For example, with lastPayTime at 10000, a call at 11000 returns here and a call at 11600
        // proceeds.
        if ((System.currentTimeMillis() - lastPayTime) < 1500) {
            LogUtils.i(TAG, "距离上次执行支付不超过1.5s，不进入支付流程，支付结束...");
            return;
        }
        // Clears any leftover pair from an earlier attempt so that onResume cannot check a
        // previous order against this one.
        orderId = null;
        tradeNo = null;

        // The timestamp is taken before the config checks, so even an attempt that fails on config
        // starts a new debounce window.
        lastPayTime = System.currentTimeMillis();

        LogUtils.i(TAG, "尝试进行支付...");

        String payTypeName = "";

        ConfigBean configBean = KWIniter.getConfig(activity);

        if (configBean == null) {
            LogUtils.i(TAG, "未获取到config，支付失败...");
            initSdk(activity);
            listener.failed(orderID, "未获取到config，支付失败，请稍后再尝试支付...");
            return;
        }

        // Payment is enabled only when the value is exactly 1; any other value fails with the "not
        // enabled" message.
        if (configBean.getPayment() == 1) {
            if (configBean.getPayment_config() != null) {
                //支付开启
                ConfigBean.PaymentConfigBean paymentConfig = configBean.getPayment_config();

                //移除本版本不支持的支付方式
                removeUnsupportedCashiers(paymentConfig);

                // Only BASE_ON_CONFIG reads the filtered cashier list here. The WX route still
                // needs a weixin_wap cashier later, because payWxWap looks it up through
                // findCashier.
                switch (method) {
                    case WX://直接微信支付(wap方式)
                        doPay(activity, orderID, goodName, payAmount, PROVIDER_WEIXIN_WAP, listener);
                        break;
                    case ALI://直接支付宝支付(wap方式)
                        doPay(activity, orderID, goodName, payAmount, PROVIDER_ALIPAY_WAP, listener);
                        break;
                    case WX_H5:
                        //直接微信H5支付
                        doPay(activity, orderID, goodName, payAmount, PROVIDER_WEIXIN_H5, listener);
                        break;
                    case BASE_ON_CONFIG://基于配置进行支付(config中有什么就使用什么，当然用户可能取消支付)
                        // After filtering, an absent or empty list means no provider can be
                        // offered, so the attempt fails before any dialog is shown.
                        if (paymentConfig.getPayment_cashier() == null || paymentConfig.getPayment_cashier().size() == 0) {
                            //移除后没有可用的支付方式
                            LogUtils.i(TAG, "支付失败，未配置支付方式，支付失败...");
                            listener.failed(orderID, "支付失败，未配置支付方式，支付失败...");
                            return;
                        }
                        // With exactly one provider left, the picker is skipped and that
                        // provider's key goes straight to doPay.
                        if (paymentConfig.getPayment_cashier().size() == 1) {
                            LogUtils.i(TAG, "只配置了一种支付方式，直接进行支付...");
                            payTypeName = paymentConfig.getPayment_cashier().get(0).getProvider();
                            doPay(activity, orderID, goodName, payAmount, payTypeName, listener);
                        } else {
                            showPaySelectDialog(activity, orderID, goodName, payAmount, paymentConfig, listener);
                        }
                        break;
                }
            } else {
                LogUtils.i(TAG, "支付失败，payConfig==null，支付功能开启，但未设置配置...");
                listener.failed(orderID, "支付失败，支付功能未配置..");
            }
        } else {
            LogUtils.i(TAG, "支付失败，payment==0,支付功能未开启...");
            listener.failed(orderID, "支付失败，支付配置未开启...");
        }

    }

    /**
     * Removes from the cashier list every entry whose provider is not one of the three keys,
     * changing the list it gets from getPayment_cashier in place. Matches are first gathered into
     * a second list and removed with removeAll afterwards, because removing inside the for-each
     * loop would throw ConcurrentModificationException. A null config or list is a no-op.
     */
    private static void removeUnsupportedCashiers(ConfigBean.PaymentConfigBean payment_config) {
        if (payment_config == null || payment_config.getPayment_cashier() == null) {
            return;
        }

        List<ConfigBean.PaymentConfigBean.PaymentCashierBean> cashiers = payment_config.getPayment_cashier();

        List<ConfigBean.PaymentConfigBean.PaymentCashierBean> unsupported = new ArrayList<>();

        for (ConfigBean.PaymentConfigBean.PaymentCashierBean cashier : cashiers) {
            if (cashier.getProvider().equals(PROVIDER_ALIPAY_WAP)
                    || cashier.getProvider().equals(PROVIDER_WEIXIN_WAP)
                    || cashier.getProvider().equals(PROVIDER_WEIXIN_H5)) {
                //这是本版本支持的支付方式
                continue;
            } else {
                //这是当前版本可能不支持的支付方式
                unsupported.add(cashier);
            }
        }

        cashiers.removeAll(unsupported);

        //移除后，cashiers里将只包含本版本支持的支付方式...
    }

    /**
     * Linear search by provider string. It returns false for a null config, a null list or an
     * empty list, so the picker hides rows for absent providers instead of failing.
     */
    private static boolean hasCashier(ConfigBean.PaymentConfigBean paymentConfig, String provider) {
        if (paymentConfig == null || paymentConfig.getPayment_cashier() == null || paymentConfig.getPayment_cashier().size() == 0) {
            return false;
        }

        List<ConfigBean.PaymentConfigBean.PaymentCashierBean> cashiers = paymentConfig.getPayment_cashier();
        for (ConfigBean.PaymentConfigBean.PaymentCashierBean cashier : cashiers) {
            if (cashier.getProvider().equals(provider)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the provider picker from resources looked up by name through CoreUtils, with one row
     * per supported provider. Each row is visible only when hasCashier finds its provider. A row
     * click dismisses the picker first and then starts doPay, so the picker and the progress
     * dialog are never both on screen.
     */
    private static void showPaySelectDialog(final Activity activity, final String orderID, final String goodName, final int payAmount, ConfigBean.PaymentConfigBean paymentConfig, final KWPayListener payListener) {
        LogUtils.i(TAG, "弹出支付方式选择对话框...");
        final Dialog selectDialog = new Dialog(activity, CoreUtils.getStyleIdentifier(activity, "paySelectDialog"));

        View view = activity.getLayoutInflater().inflate(CoreUtils.getLayoutIdentifier(activity, "pay_dialog"), null);

        TextView titleTV = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_title"));
        TextView productNameTV = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_product"));
        TextView productMoneyTV = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_money"));
        TextView contactTV = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_contactView"));
        View wxLayout = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_wxLayout"));
        View aliLayout = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_aliLayout"));
        View wxH5Layout = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_wxH5Layout"));
        View closeIV = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_dialog_closeView"));

        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //支付方式选择完成，移除对话框，开始支付相关处理
                selectDialog.dismiss();
                doPay(activity, orderID, goodName, payAmount, PROVIDER_WEIXIN_WAP, payListener);
            }
        });

        wxH5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //支付方式选择完成，移除对话框，开始支付相关处理
                selectDialog.dismiss();
                doPay(activity, orderID, goodName, payAmount, PROVIDER_WEIXIN_H5, payListener);
            }
        });

        aliLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //支付方式选择完成，移除对话框，开始支付相关处理
                selectDialog.dismiss();
                doPay(activity, orderID, goodName, payAmount, PROVIDER_ALIPAY_WAP, payListener);
            }
        });

        if (hasCashier(paymentConfig, PROVIDER_WEIXIN_WAP)) {
            wxLayout.setVisibility(View.VISIBLE);
        } else {
            wxLayout.setVisibility(View.GONE);
        }

        if (hasCashier(paymentConfig, PROVIDER_WEIXIN_H5)) {
            wxH5Layout.setVisibility(View.VISIBLE);
        } else {
            wxH5Layout.setVisibility(View.GONE);
        }

        if (hasCashier(paymentConfig, PROVIDER_ALIPAY_WAP)) {
            aliLayout.setVisibility(View.VISIBLE);
        } else {
            aliLayout.setVisibility(View.GONE);
        }

        //关闭支付窗口按钮
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(TAG, "用户主动取消支付...");
                payListener.failed(orderID, "用户主动取消支付");
                // dismiss() does not trigger the OnCancelListener, so the close button reports the
                // cancellation here itself and the listener is called exactly once.
                selectDialog.dismiss();
            }
        });

        //返回键或点击窗口外关闭支付窗口
        selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.i(TAG, "用户主动取消支付...");
                // Back-press or outside-touch cancellation reports the same failure as the close
                // button, so every way of leaving the picker without choosing ends the attempt.
                payListener.failed(orderID, "用户主动取消支付");
            }
        });

        //充值对话框信息显示相关处理
        titleTV.setText(paymentConfig.getPayment_app_name());
        productNameTV.setText(goodName);
        // payAmount is in the smallest currency unit and is shown as a float. For example, 1999
        // becomes 19.99 and 100 becomes 1.0, with the currency string appended after it.
        productMoneyTV.setText(payAmount * 1.0f / 100 + paymentConfig.getPayment_currency());
        contactTV.setText(paymentConfig.getPayment_contact_info());

        selectDialog.setContentView(view);
        selectDialog.show();
    }

    /**
     * The progress dialog is non-cancelable, so the user cannot dismiss it. It is passed to the
     * provider method, which dismisses it on every path; only the unknown-provider branch here
     * dismisses it directly.
     */
    private static void doPay(Activity activity, String orderID, String goodName, int payAmount, String payTypeName, KWPayListener payListener) {
        LogUtils.i(TAG, "doPay...orderID:" + orderID
                + ",payTypeName:" + payTypeName);

        //对应的支付调起
        final ProgressDialog loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("支付处理中，请稍候...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        switch (payTypeName) {
            case PROVIDER_ALIPAY_WAP:
                payAlipayWap(activity, orderID, goodName, payAmount, payListener, loadingDialog);
                break;
            case PROVIDER_WEIXIN_WAP:
                payWxWap(activity, orderID, goodName, payAmount, payListener, loadingDialog);
                break;
            case PROVIDER_WEIXIN_H5:
                payWxH5(activity, orderID, goodName, payAmount, payListener, loadingDialog);
                break;
            default:
                LogUtils.i(TAG, "不支持的支付方式，支付失败...");
                payListener.failed(orderID, "不支持的支付方式配置，请联系商务解决...");
                loadingDialog.dismiss();
                break;
        }
    }

    /**
     * Reads the config again instead of taking the already filtered object. It returns the first
     * cashier whose provider equals paymentMethod, or null when the config, the payment config,
     * the list or a match is missing.
     */
    private static ConfigBean.PaymentConfigBean.PaymentCashierBean findCashier(Activity activity, String paymentMethod) {
        ConfigBean configBean = KWIniter.getConfig(activity);
        if (configBean == null || configBean.getPayment_config() == null) {
            return null;
        }

        List<ConfigBean.PaymentConfigBean.PaymentCashierBean> cashiers = configBean.getPayment_config().getPayment_cashier();

        if (cashiers == null) {
            return null;
        }

        for (ConfigBean.PaymentConfigBean.PaymentCashierBean cashier : cashiers) {
            if (cashier.getProvider().equals(paymentMethod)) {
                return cashier;
            }
        }

        return null;
    }

    /**
     * Requires the WECHAT_PACKAGE app, then posts a weixin_h5 order. On code 200 it passes the
     * parsed WXH5PayResult as PayActivity.launch's fourth argument; every failure goes through
     * fail(), which also clears the pending pair.
     */
    private static void payWxH5(final Activity activity, final String orderID, final String goodName, final int payAmount, final KWPayListener payListener, final Dialog loadingDialog) {
        boolean isWXExisted = CoreUtils.isAppInstalled(activity, WECHAT_PACKAGE);
        LogUtils.i(TAG, "微信是否有安装：" + isWXExisted);

        if (!isWXExisted) {
            payListener.failed(orderID, "微信支付失败，微信未安装");
            loadingDialog.dismiss();
            orderId = null;
            tradeNo = null;
            return;
        }

        String orderParams = buildOrderBody(activity, orderID, PROVIDER_WEIXIN_H5, goodName, payAmount);

        VolleyHandler.volley(activity, new PayRequest(Request.Method.POST,
                ORDER_PAY_URL,
                orderParams,
                new VolleyListener<String>() {
                    @Override
                    public void before() {

                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void success(String response) {
                        LogUtils.i(TAG, "请求微信h5支付参数成功...");

                        WXH5PayResult payResult = null;
                        try {
                            payResult = GsonHandler.getInstance().fromJson(response, WXH5PayResult.class);
                        } catch (Exception e) {
                            fail("支付失败，服务器端返回数据异常，解析失败");
                            return;
                        }

                        if (payResult == null) {
                            fail("支付失败，服务器端返回数据异常，解析失败");
                            return;
                        }

                        // The ids are stored before launching, so a throwing launch lands in
                        // fail() and clears them again instead of leaving a pair for onResume to
                        // check.
                        if (payResult.getCode() == SUCCESS_CODE) {
                            try {
                                orderId = payResult.getOrder_id();
                                tradeNo = orderID;
                                PayActivity.launch(activity, null, null, payResult);
                            } catch (Exception e) {
                                e.printStackTrace();
                                fail("调起微信支付失败");
                            }
                        } else {
                            fail("支付失败，未获取到支付参数");
                        }
                    }

                    @Override
                    public void error(String errorMsg) {
                        fail("支付失败，与服务器交互失败");
                    }

                    // A shared exit for parse, code and network failures: it reports to the caller
                    // with the caller's orderID, dismisses the loading dialog and clears the
                    // pending pair.
                    private void fail(String msg) {
                        payListener.failed(orderID, msg);
                        loadingDialog.dismiss();
                        orderId = null;
                        tradeNo = null;
                    }

                    // The success branch never dismisses the loading dialog itself, so this
                    // callback is what removes it after a launch.
                    @Override
                    public void after() {
                        loadingDialog.dismiss();
                    }
                }));

    }

    /**
     * Needs a weixin_wap cashier in the config and the WECHAT_PACKAGE app, plus the separate app
     * named by the cashier's package. When that app is missing, it offers to download it instead
     * of placing an order, so that branch always ends in failed and the user must call pay() again
     * after installing.
     */
    private static void payWxWap(final Activity activity, final String orderID, final String goodName, final int payAmount, final KWPayListener payListener, final Dialog loadingDialog) {
        ConfigBean.PaymentConfigBean.PaymentCashierBean cashier = findCashier(activity, PROVIDER_WEIXIN_WAP);

        if (cashier == null) {
            LogUtils.i(TAG, "尝试使用微信支付方式支付，但未从config中获取到微信支付配置，支付失败...");
            payListener.failed(orderID, "未获取到微信支付配置，支付失败");
            loadingDialog.dismiss();
            orderId = null;
            tradeNo = null;
            return;
        }

        final boolean isWXExisted = CoreUtils.isAppInstalled(activity, WECHAT_PACKAGE);
        if (!isWXExisted) {
            LogUtils.i(TAG, "尝试使用微信支付，但微信未安装，支付失败");
            payListener.failed(orderID, "未安装微信，支付失败");
            loadingDialog.dismiss();
            orderId = null;
            tradeNo = null;
            return;
        }

        // The package, download URL and size shown to the user all come from the same cashier
        // entry, so the plugin check, the prompt and the download refer to one plugin.
        final String packageName = cashier.getProvider_android_package();
        final String pluginDownloadUrl = cashier.getProvider_android_apk_download_url();
        final String pluginSize = cashier.getProvider_android_apk_size();

        LogUtils.i(TAG, "微信支付使用的应用包名为：" + packageName + "的应用的配置...");

        // The order request is sent only when the cashier's own package is installed; otherwise
        // the install prompt branch below runs.
        boolean isPackageAppExisted = CoreUtils.isAppInstalled(activity, packageName);

        LogUtils.i(TAG, "该应用是否有安装：" + isPackageAppExisted);

        if (isPackageAppExisted) {
            //存在，直接进行支付调起
            String orderParams = buildOrderBody(activity, orderID, PROVIDER_WEIXIN_WAP, goodName, payAmount);

            VolleyHandler.volley(activity, new PayRequest(Request.Method.POST,
                    ORDER_PAY_URL,
                    orderParams,
                    new VolleyListener<String>() {
                        @Override
                        public void before() {

                        }

                        @Override
                        public void cancel() {

                        }

                        @Override
                        public void success(String response) {
                            LogUtils.i(TAG, "请求微信支付参数成功...");

                            WXPayResult payResult = null;
                            try {
                                payResult = GsonHandler.getInstance().fromJson(response, WXPayResult.class);
                            } catch (Exception e) {
                                LogUtils.i(TAG, "服务器返回数据异常，狗仔WXPayResult结构失败...");
                                fail("返回数据异常，解析错误，支付失败");
                                return;
                            }

                            if (payResult == null) {
                                fail("返回数据异常，解析错误，支付失败");
                                return;
                            }

                            if (payResult.getCode() == SUCCESS_CODE) {
                                try {
                                    orderId = payResult.getOrder_id();
                                    tradeNo = orderID;
                                    // The plugin package is set on PayActivity's static field
                                    // before launch, so the launched screen can see which app was
                                    // configured.
                                    PayActivity.pluginPackage = packageName;
                                    PayActivity.launch(activity, null, payResult, null);
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    fail("调起微信支付失败");
                                }
                            } else {
                                fail("支付失败，服务器未返回支付参数");
                            }
                        }

                        @Override
                        public void error(String errorMsg) {
                            fail("支付失败，与服务器交互失败");
                        }

                        private void fail(String msg) {
                            payListener.failed(orderID, msg);
                            loadingDialog.dismiss();
                            orderId = null;
                            tradeNo = null;
                        }

                        @Override
                        public void after() {
                            loadingDialog.dismiss();
                        }
                    }));
        } else {
            // The loading dialog is dismissed first, because this branch waits on a user prompt
            // rather than on a network reply.
            loadingDialog.dismiss();
            LogUtils.i(TAG, "微信支付使用的配置对应的app尚未安装，提示安装...");
            PluginDialogs.show(activity, String.format("提示：要使用微信支付，首先需要下载安装插件，（插件大小%s）", pluginSize), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogUtils.i(TAG, "微信支付插件下载中，下载地址：" + pluginDownloadUrl);

                            final ProgressDialog pluginDialog = new ProgressDialog(activity);
                            pluginDialog.setMessage("插件下载中，请稍候...");
                            pluginDialog.setCancelable(false);
                            pluginDialog.show();
                            // The APK is written to a download folder under the app's external
                            // files directory and named after the plugin package; mkdirs creates
                            // any missing folders.
                            File downloadDir = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/download/");
                            if (!downloadDir.exists()) {
                                downloadDir.mkdirs();
                            }

                            final File pluginFile = new File(downloadDir, packageName + ".apk");

                            VolleyHandler.volley(activity, new FileRequest(pluginDownloadUrl, pluginFile, new VolleyListener<File>() {
                                @Override
                                public void before() {

                                }

                                @Override
                                public void cancel() {

                                }

                                @Override
                                public void success(File response) {
                                    LogUtils.i(TAG, "微信支付插件下载成功，提示安装...");
                                    PluginInstaller.install(activity, pluginFile);
                                    // Even a successful download reports failed, because no order
                                    // was placed; the message tells the user to pay again after
                                    // installing.
                                    payListener.failed(orderID, "下载安装微信支付所需插件成功，请在安装插件之后再尝试进行支付");
                                    orderId = null;
                                    tradeNo = null;
                                }

                                @Override
                                public void error(String errorMsg) {
                                    payListener.failed(orderID, "下载安装微信支付所需插件失败，支付失败");
                                    orderId = null;
                                    tradeNo = null;
                                    LogUtils.i(TAG, "微信支付插件下载失败");
                                }

                                @Override
                                public void after() {
                                    pluginDialog.dismiss();
                                }
                            }));
                        }
                    }
                    , new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining the install prompt ends the attempt as a failure and
                            // clears the pending pair.
                            payListener.failed(orderID, "未下载安装微信支付所需插件，支付失败");
                            orderId = null;
                            tradeNo = null;
                        }
                    });
        }
    }

    /**
     * The amount format differs by provider. For alipay_wap, 1999 is sent as 19.99 under "amount";
     * both weixin providers send 1999 unchanged as "total_fee", and weixin_h5 adds scene fields
     * with the app name and package name. Any other key leaves the result null.
     */
    private static JSONObject buildPayParams(Context context, String payTypeName, final int payAmount, String goodName) {
        JSONObject payParams = null;
        switch (payTypeName) {
            case PROVIDER_ALIPAY_WAP:
                Map<String, Object> paraMap = CoreUtils.buildMap(new String[]{"amount", "subject"}, new Object[]{payAmount * 1.0f / 100, goodName});
                payParams = CoreUtils.buildJSONObject(paraMap);
                break;
            case PROVIDER_WEIXIN_WAP:
                Map<String, Object> wxParamsMap = CoreUtils.buildMap(new String[]{"total_fee", "body"}, new Object[]{payAmount, goodName});
                payParams = CoreUtils.buildJSONObject(wxParamsMap);
                break;
            case PROVIDER_WEIXIN_H5:
                Map<String, Object> wxH5ParamsMap = CoreUtils.buildMap(new String[]{"total_fee", "scene_type", "scene_one", "scene_two", "body"},
                        new Object[]{payAmount, "Android", CoreUtils.getAppName(context), context.getPackageName(), goodName});
                payParams = CoreUtils.buildJSONObject(wxH5ParamsMap);
                break;
        }
        return payParams;
    }

    /**
     * Builds the JSON sent to the presale endpoint. The "idfa" field joins the Android ID, device
     * ID and MAC with "#", for example "a#b#c"; each of these values is also sent as its own
     * field, together with the caller's orderID as trade_no, the provider key and the KWIniter
     * token.
     */
    private static String buildOrderBody(Context context, String orderID, String payTypeName, final String goodName, final int payAmount) {
        String idfa = CoreUtils.getAndroidID(context) + "#" + CoreUtils.getDeviceID(context) + "#" + CoreUtils.getMAC(context);
        String imei = CoreUtils.getDeviceID(context);
        String androidID = CoreUtils.getAndroidID(context);
        String macAddr = CoreUtils.getMAC(context);

        Map<String, Object> map = CoreUtils.buildMap(new String[]{"idfa", "cashier", "trade_no", "params", "token", "os", "androidid", "macaddr", "imei"},
                new Object[]{idfa, payTypeName, orderID, buildPayParams(context, payTypeName, payAmount, goodName), KWIniter.getToken(context), "android", androidID, macAddr, imei});

        return CoreUtils.buildJSON(map);
    }

    /**
     * Requires the Alipay app, then posts an alipay_wap order. On code 200 it passes the returned
     * alipay_wap string as the first launch argument. This fail() leaves dismissing the loading
     * dialog to after().
     */
    private static void payAlipayWap(final Activity activity, final String orderID, String goodName, final int payAmount, final KWPayListener payListener, final Dialog loadingDialog) {
        boolean alipayExisted = CoreUtils.isAppInstalled(activity, "com.eg.android.AlipayGphone");

        if (alipayExisted) {
            String orderParams = buildOrderBody(activity, orderID, PROVIDER_ALIPAY_WAP, goodName, payAmount);

            VolleyHandler.volley(activity, new PayRequest(Request.Method.POST,
                    ORDER_PAY_URL,
                    orderParams,
                    new VolleyListener<String>() {
                        @Override
                        public void before() {

                        }

                        @Override
                        public void cancel() {

                        }

                        @Override
                        public void success(String response) {
                            LogUtils.i(TAG, "请求支付宝支付参数成功...");
                            AlipayResult result = null;
                            try {
                                result = GsonHandler.getInstance().fromJson(response, AlipayResult.class);
                            } catch (Exception e) {
                                fail("支付失败，返回数据异常，解析失败");
                                return;
                            }

                            if (result == null) {
                                fail("支付失败，返回数据异常，解析失败");
                                return;
                            }

                            if (result.getCode() == SUCCESS_CODE) {
                                try {
                                    String alipayParams = result.getAlipay_wap();

                                    orderId = result.getOrder_id();
                                    tradeNo = orderID;

                                    PayActivity.launch(activity, alipayParams, null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    fail("调起支付宝支付失败");
                                }
                            } else {
                                fail("支付失败，未返回支付参数");
                            }
                        }

                        @Override
                        public void error(String errorMsg) {
                            fail("支付失败，与服务器交互失败");
                        }

                        private void fail(String msg) {
                            payListener.failed(orderID, msg);
                            orderId = null;
                            tradeNo = null;
                        }

                        @Override
                        public void after() {
                            loadingDialog.dismiss();
                        }
                    }));
        } else {
            loadingDialog.dismiss();
            payListener.failed(orderID, "未安装支付宝，支付失败");
            orderId = null;
            tradeNo = null;
        }
    }

    /**
     * Attempts 0 to 4 each send one request, so at most five requests are made; at count 5 the
     * last carried result is reported without another request.
     */
    private static final int MAX_CHECK_COUNT = 5;

    /**
     * Polls the complete endpoint with the stored orderId and the token. A code 200 ends the check
     * with OK at once. A non-200 reply waits about 1.5 s and retries with FAILED. A network or
     * parse error retries at once and keeps the carried result. For example, five network errors
     * from onResume end as UNKNOWN and show the check dialog, while one non-200 reply followed by
     * four errors ends as FAILED.
     */
    private static void checkPayResult(final Activity activity, final int checkCount, final CHECK_RESULT result, final KWPayListener payListener, final Dialog loadingDialog) {
        if (checkCount >= MAX_CHECK_COUNT) {
            //检测次数超过阈值，不再进行检测
            handleCheckResult(activity, result, payListener, loadingDialog);
            return;
        }
        // Reads the static orderId, so it relies on onResume having confirmed that the pair is
        // set.
        String resultCheckBody = CoreUtils.buildJSON(CoreUtils.buildMap(new String[]{"order_id", "token"}, new Object[]{orderId, KWIniter.getToken(activity)}));
        VolleyHandler.volley(activity, new PayRequest(Request.Method.POST,
                ORDER_COMPLETE_URL,
                resultCheckBody,
                new VolleyListener<String>() {
                    @Override
                    public void before() {

                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public void success(String response) {
                        LogUtils.i(TAG, "支付结果：" + response);
                        try {
                            CheckResult checkResult = GsonHandler.getInstance().fromJson(response, CheckResult.class);
                            if (checkResult.getCode() == SUCCESS_CODE) {
                                LogUtils.i(TAG, "支付成功...");
                                handleCheckResult(activity, CHECK_RESULT.OK, payListener, loadingDialog);
                            } else {
                                // The ticks are ignored, so the timer only serves as a 1500 ms
                                // delay before the next attempt.
                                new CountDownTimer(1500, 100) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        // The next attempt may dismiss or show dialogs, so it is
                                        // posted to the UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //支付结果检查失败，稍后再进行结果的检查
                                                checkPayResult(activity, checkCount + 1, CHECK_RESULT.FAILED, payListener, loadingDialog);
                                            }
                                        });
                                    }
                                }.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse failure, including a null checkResult, retries at once
                            // with no delay and keeps the previous result.
                            checkPayResult(activity, checkCount + 1, result, payListener, loadingDialog);
                        }
                    }

                    @Override
                    public void error(String errorMsg) {
                        LogUtils.i(TAG, "支付结果检查失败...");
                        checkPayResult(activity, checkCount + 1, result, payListener, loadingDialog);
                    }

                    @Override
                    public void after() {

                    }
                }));
    }

    /**
     * Reports failure with the caller's trade number, then clears both fields so that a later
     * onResume does not check this order again.
     */
    private static void notifyFailed(KWPayListener payListener) {
        payListener.failed(tradeNo, "支付失败");
        tradeNo = null;
        orderId = null;
    }

    /**
     * Reports success with the caller's trade number and clears the pending pair, the same cleanup
     * as the failure path.
     */
    private static void notifySuccess(KWPayListener payListener) {
        payListener.success(tradeNo);
        tradeNo = null;
        orderId = null;
    }

    /**
     * The single exit of the polling loop: it always dismisses the check's loading dialog first,
     * then maps OK and FAILED to listener calls and UNKNOWN to a prompt.
     */
    private static void handleCheckResult(Activity activity, CHECK_RESULT result, KWPayListener payListener, Dialog loadingDialog) {
        //结果查询完毕，隐藏loading框
        loadingDialog.dismiss();
        switch (result) {
            case OK:
                notifySuccess(payListener);
                break;
            case FAILED:
                notifyFailed(payListener);
                break;
            case UNKNOWN:
                showCheckDialog(activity, payListener);
                break;
        }
    }

    /**
     * Shown when the outcome is still unknown after all attempts, and it leaves the pending pair
     * in place. "Failed" ends the attempt through notifyFailed, while "recheck" calls onResume,
     * which starts a new round of up to five requests from count 0. The contact text is filled
     * only when a payment config is cached.
     */
    private static void showCheckDialog(final Activity activity, final KWPayListener payListener) {
        final Dialog dialog = new Dialog(activity, R.style.paySelectDialog);
        View view = activity.getLayoutInflater().inflate(CoreUtils.getLayoutIdentifier(activity, "pay_check"), null);

        TextView serviceView = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_check_serviceView"));

        View failedBtn = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_check_failedBtn"));
        View recheckBtn = view.findViewById(CoreUtils.getIDIdentifier(activity, "pay_check_recheckBtn"));

        failedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                notifyFailed(payListener);
            }
        });

        recheckBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onResume(activity, payListener);
            }
        });

        ConfigBean configBean = KWIniter.getConfig(activity);
        if (configBean != null && configBean.getPayment_config() != null) {
            serviceView.setText(configBean.getPayment_config().getPayment_contact_info());
        }

        dialog.setContentView(view);
        dialog.show();

    }

    /**
     * If either id is missing, both are cleared and the method returns without calling the
     * listener, so a half-set pair is discarded. Otherwise it shows a non-cancelable dialog and
     * starts polling at count 0 with UNKNOWN.
     */
    public static void onResume(Activity activity, KWPayListener payListener) {
        if (tradeNo == null || orderId == null) {
            tradeNo = null;
            orderId = null;
            return;
        }

        //有未完成的支付，查询其结果
        final ProgressDialog loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("支付结果检查中...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        checkPayResult(activity, 0, CHECK_RESULT.UNKNOWN, payListener, loadingDialog);
    }
}
