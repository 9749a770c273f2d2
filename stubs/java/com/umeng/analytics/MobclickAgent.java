package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the UMeng analytics SDK class com.umeng.analytics.MobclickAgent, which is not
 * available here. It has only the members the app calls (ActivityEx, FragEx) and sends nothing
 * anywhere: page and session events are written to the debug log under the tag "MobclickAgent".
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onPageStart(String strPage) {
        Log.d(TAG, "onPageStart " + strPage);
    }

    public static void onPageEnd(String strPage) {
        Log.d(TAG, "onPageEnd " + strPage);
    }

    public static void onResume(Context ctx) {
        Log.d(TAG, "onResume " + ctx.getClass().getName());
    }

    public static void onPause(Context ctx) {
        Log.d(TAG, "onPause " + ctx.getClass().getName());
    }
}
