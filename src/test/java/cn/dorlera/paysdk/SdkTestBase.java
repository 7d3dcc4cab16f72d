package cn.dorlera.paysdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import cn.dorlera.sdk_core.InitListener;
import cn.dorlera.sdk_core.KWIniter;
import paymentbackend.PaymentBackend;

/** The backend stand-in, shared by all tests, and a device on which an app has embedded the SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Static, so one server is shared by every test in the JVM; tests must undo any state they
     * change on it, as setUpApp does for setDown.
     */
    static final PaymentBackend BACKEND = startBackend();
    static final String APP_ID = "app-1";
    static final String ALIPAY = "com.eg.android.AlipayGphone";
    static final String PLUGIN = "com.example.wxplugin";

    Activity activity;
    final Events listener = new Events();

    private static PaymentBackend startBackend() {
        try {
            PaymentBackend backend = new PaymentBackend();
            System.setProperty("dorlera.backend", backend.url());
            return backend;
        } catch (Exception e) {
            // A static initialiser can't throw a checked exception, so the failure is wrapped and
            // stops the class from loading.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUpApp() throws Exception {
        // An earlier test may have left the shared backend dropping connections.
        BACKEND.setDown(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("KW_APP_ID", APP_ID);
        metaData.putString("KW_APP_CHANNEL", "test");
        // Stands in for the manifest's meta-data, which initWith reads back through
        // KWIniter.getAppID and getAppChannel.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Registers the app at the backend with this config and initialises the SDK as the app does. */
    void initWith(String config) {
        // addApp replaces any config an earlier test registered under the same id.
        BACKEND.addApp(APP_ID, config);
        Events init = new Events();
        KWIniter.init(activity, KWIniter.getAppID(activity), KWIniter.getAppChannel(activity), init);
        // Waits for the first init callback of either kind; whether init succeeded is not checked
        // here.
        await(() -> !init.isEmpty());
    }

    /**
     * Builds one cashier entry per name, with a comma only before the second and later ones;
     * config(1, "alipay_wap") gives "payment":1 and a single cashier pointing at BACKEND's
     * /plugin/com.example.wxplugin.apk, and no names give an empty payment_cashier list.
     */
    static String config(int payment, String... cashiers) {
        StringBuilder list = new StringBuilder();
        for (String cashier : cashiers) {
            list.append(list.length() == 0 ? "" : ",").append("{\"provider\":\"").append(cashier)
                    .append("\",\"provider_android_package\":\"" + PLUGIN + "\",\"provider_android_apk_download_url\":\"")
                    .append(BACKEND.url()).append("/plugin/" + PLUGIN + ".apk\",\"provider_android_apk_size\":\"2.5M\"}");
        }
        return "{\"payment\":" + payment + ",\"payment_config\":{\"payment_app_name\":\"测试游戏\",\"payment_currency\":\"元\","
                + "\"payment_contact_info\":\"客服QQ:10000\",\"payment_cashier\":[" + list + "]}}";
    }

    /** Pays 6.50 yuan for "金币", as a tap would, more than 1.5 s after any earlier pay. */
    void pay(String orderID, KWPay.PAY_METHOD method) throws Exception {
        // Resets KWPay's private static lastPayTime to 0 so back-to-back calls in one test pass
        // the spacing check.
        java.lang.reflect.Field lastPayTime = KWPay.class.getDeclaredField("lastPayTime");
        lastPayTime.setAccessible(true);
        lastPayTime.setLong(null, 0L);
        KWPay.pay(activity, orderID, 650, "金币", method, listener);
    }

    /** Installs another app, with a launcher activity, on the device. */
    void install(String packageName) throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        // Without a MAIN/LAUNCHER filter the package has an activity but no launcher entry.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    /** Runs the main looper, the clock going on, until done or 10 s have passed. */
    static void await(BooleanSupplier done) {
        // The deadline is wall-clock, while each round moves the looper's clock 100 ms; over 10 s
        // of sleeps of at least 5 ms, simulated time can run far ahead of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Leaves the backend's HTTP thread time to answer between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    Intent awaitStarted(Activity from) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is stored in the array as it is read,
        // since the lambda can't assign a local.
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Lets the pay page's first app link (location.href='…') reach PayActivity's WebView client. */
    static Intent followAppLink(PayActivity payActivity, String page) {
        WebView webView = (WebView) shadowOf(payActivity).getContentView();
        Matcher link = Pattern.compile("location.href='([^']+)'").matcher(page);
        assertTrue(page, link.find());
        // The WebView is driven directly: the client must claim the link itself rather than let
        // the page load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        Intent intent = shadowOf(payActivity).getNextStartedActivity();
        // The started intent must carry exactly the link, and PayActivity must already be
        // finishing.
        assertTrue(link.group(1), intent.getData().toString().equals(link.group(1)) && payActivity.isFinishing());
        return intent;
    }

    /** What the SDK told the app, in order: "success id", "failed id msg", "initSuccess", "initFailed msg". */
    static class Events extends ArrayList<String> implements KWPayListener, InitListener {

        @Override
        public void success(String orderID) {
            add("success " + orderID);
        }

        @Override
        public void failed(String orderID, String msg) {
            add("failed " + orderID + " " + msg);
        }

        @Override
        public void initSuccess() {
            add("initSuccess");
        }

        @Override
        public void initFailed(String msg) {
            add("initFailed " + msg);
        }
    }
}
