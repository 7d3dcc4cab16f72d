/*
 * Sends every SDK request through one queue, created lazily on the application context.
 */
package cn.dorlera.sdk_core.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyHandler {

    private static RequestQueue requestQueue;

    public static synchronized void volley(Context context, Request<?> request) {
        // synchronized keeps concurrent first calls from creating two queues.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(request);
    }
}
