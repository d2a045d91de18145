/*
 * Logs screen starts, stops and named events at info level under the AppStatsMgr tag, naming the
 * context's simple class name. Activities call start from onStart and stop from onStop.
 */
package net.rbgrn.lightracer;

import android.content.Context;
import android.util.Log;

/**
 * Usage statistics: each screen's start and stop and named events. The game names no analytics
 * service, so they are only logged.
 */
public class AppStatsMgr {
    private static final String TAG = "AppStatsMgr";

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getClass().getSimpleName());
    }

    public static void stop(Context context) {
        Log.i(TAG, "stop " + context.getClass().getSimpleName());
    }

    public static void doEvent(Context context, String name) {
        Log.i(TAG, "event " + name + " on " + context.getClass().getSimpleName());
    }
}
