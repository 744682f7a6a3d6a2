/*
 * Keeps a static reference to the running service so that other code can reach it through
 * getCoreService, which gives null before onCreate and after onDestroy; binding returns null.
 * alertFullScreenAD moves ad display onto the main thread.
 */
package android.support.v4.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class CoreService extends Service {

	private static CoreService coreService = null;

	public static CoreService getCoreService() {
		return coreService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		coreService = this;
	}

	@Override
	public void onDestroy() {
		coreService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void alertFullScreenAD() {
		// Posting to the main looper makes the ad show on the UI thread whichever thread calls
		// this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdUtil.showFullScreenAd();
			}
		});
	}
}
