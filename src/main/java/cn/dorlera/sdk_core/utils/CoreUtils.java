/*
 * Small helpers: resource lookups by name in the host app's package, an installed-package check,
 * JSON building for request bodies, and device identifiers. The identifiers fall back to an empty
 * string instead of null.
 */
package cn.dorlera.sdk_core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CoreUtils {

    /**
     * getIdentifier returns 0 when the host package has no resource of that name and type; the two
     * lookups below behave the same.
     */
    public static int getStyleIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getLayoutIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getIDIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags of 0 are enough, since only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Map<String, Object> buildMap(String[] keys, Object[] values) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys and values pair by index, and keys.length drives the loop, so extra values are
        // ignored. A repeated key keeps its last value at its first position in the LinkedHashMap.
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    /**
     * 值为JSONObject时作为嵌套对象，null值保留为json的null
     */
    public static JSONObject buildJSONObject(Map<String, Object> map) {
        return new JSONObject(map);
    }

    public static String buildJSON(Map<String, Object> map) {
        // For example, keys app_id, channel and os give a compact one-line JSON object holding
        // those three pairs.
        return buildJSONObject(map).toString();
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static String getAndroidID(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * 设备拒绝提供（无权限或系统不允许）时返回空串
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceID(Context context) {
        try {
            return orEmpty(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 设备拒绝提供时返回空串
     */
    public static String getMAC(Context context) {
        try {
            // The service is taken from the application context rather than from the context
            // passed in.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifiManager.getConnectionInfo().getMacAddress());
        } catch (SecurityException e) {
            return "";
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
