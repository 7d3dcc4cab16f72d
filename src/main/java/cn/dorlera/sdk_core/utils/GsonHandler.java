/*
 * One shared Gson instance; Gson is thread-safe, so callers on any thread can reuse it.
 */
package cn.dorlera.sdk_core.utils;

import com.google.gson.Gson;

public class GsonHandler {

    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }
}
