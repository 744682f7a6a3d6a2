package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: logs the session instead of reporting it.
 */
public class MobclickAgent {

	public static void onResume(Context context, String appkey, String channel) {
		Log.i("MobclickAgent", "onResume " + context.getClass().getSimpleName() + " appkey=" + appkey + " channel=" + channel);
	}

	public static void onPause(Context context) {
		Log.i("MobclickAgent", "onPause " + context.getClass().getSimpleName());
	}
}
