/*
 * Registers the app with the backend and keeps what it returns. init posts the app ID, channel and
 * os as JSON through VolleyHandler. If the reply has code 200 and a config object, it saves the
 * token and the raw config JSON in private preferences and calls initSuccess; otherwise it calls
 * initFailed. getToken and getConfig read those preferences, so both give null until a successful
 * init, and a failed init leaves earlier values in place. getAppID and getAppChannel read
 * application meta-data for the caller to pass to init.
 */
package cn.dorlera.sdk_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.volley.Request;
import com.google.gson.JsonObject;

import cn.dorlera.sdk_core.bean.ConfigBean;
import cn.dorlera.sdk_core.utils.CoreUtils;
import cn.dorlera.sdk_core.utils.GsonHandler;
import cn.dorlera.sdk_core.utils.LogUtils;
import cn.dorlera.sdk_core.utils.PayRequest;
import cn.dorlera.sdk_core.utils.VolleyHandler;
import cn.dorlera.sdk_core.utils.VolleyListener;

public class KWIniter {

    private final static String TAG = "KWIniter";

    /**
     * 后台地址，可用系统属性dorlera.backend指向其他服务器
     */
    public final static String BACKEND = System.getProperty("dorlera.backend", "https://t.payment-backend.example");

    /**
     * BACKEND and INIT_URL are read once when the class loads, so the dorlera.backend property
     * must be set before KWIniter is first used.
     */
    private final static String INIT_URL = BACKEND + "/sdk/init";

    private final static int SUCCESS_CODE = 200;

    private final static String PREFS_NAME = "kw_sdk";
    private final static String KEY_TOKEN = "token";
    private final static String KEY_CONFIG = "config";

    /**
     * Gson fills these fields by name. config stays a JsonObject so it can be stored as text and
     * later parsed as ConfigBean.
     */
    private static class InitResult {
        int code;
        String msg;
        String token;
        JsonObject config;
    }

    /**
     * 应用的AndroidManifest.xml中application下的meta-data：KW_APP_ID
     */
    public static String getAppID(Context context) {
        return getMetaData(context, "KW_APP_ID");
    }

    /**
     * 应用的AndroidManifest.xml中application下的meta-data：KW_APP_CHANNEL
     */
    public static String getAppChannel(Context context) {
        return getMetaData(context, "KW_APP_CHANNEL");
    }

    private static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Gives null when the app has no meta-data or no such key. String.valueOf also covers
            // meta-data that Android parses as a number; for example, a value of 123 comes back as
            // "123".
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void init(final Context context, String appID, String appChannel, final InitListener listener) {
        LogUtils.i(TAG, "初始化，appID:" + appID + ",appChannel:" + appChannel);
        String body = CoreUtils.buildJSON(CoreUtils.buildMap(new String[]{"app_id", "channel", "os"}, new Object[]{appID, appChannel, "android"}));

        VolleyHandler.volley(context, new PayRequest(Request.Method.POST, INIT_URL, body, new VolleyListener<String>() {
            @Override
            public void before() {

            }

            @Override
            public void cancel() {

            }

            @Override
            public void success(String response) {
                InitResult result = null;
                try {
                    // Malformed JSON throws here and is only logged. result then stays null and
                    // takes the generic failure below.
                    result = GsonHandler.getInstance().fromJson(response, InitResult.class);
                } catch (Exception e) {
                    LogUtils.i(TAG, "初始化返回数据解析失败：" + response);
                }

                if (result == null || result.code != SUCCESS_CODE || result.config == null) {
                    // The server's msg is passed through when present, as the unknown-app test
                    // expects; otherwise a fixed message is used.
                    listener.initFailed(result == null || result.msg == null ? "初始化失败，服务器返回数据异常" : result.msg);
                    return;
                }

                // Token and config are stored only here, after every check passes. apply writes to
                // disk in the background, but later reads in this process already see the new
                // values. A null token removes the key.
                prefs(context).edit()
                        .putString(KEY_TOKEN, result.token)
                        .putString(KEY_CONFIG, result.config.toString())
                        .apply();
                LogUtils.i(TAG, "初始化成功...");
                listener.initSuccess();
            }

            @Override
            public void error(String errorMsg) {
                LogUtils.i(TAG, "初始化失败：" + errorMsg);
                // All transport errors map to one fixed message; the detail goes only to the log.
                listener.initFailed("初始化失败，与服务器交互失败");
            }

            @Override
            public void after() {

            }
        }));
    }

    public static ConfigBean getConfig(Context context) {
        return GsonHandler.getInstance().fromJson(prefs(context).getString(KEY_CONFIG, null), ConfigBean.class);
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
