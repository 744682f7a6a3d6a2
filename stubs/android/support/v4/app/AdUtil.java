package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad network's wrapper (an ad service, not rebuilt here): plain placeholder ads.
 */
public class AdUtil {

	private static Activity activity = null;

	public void init(Activity a) {
		activity = a;
	}

	public void initBannerAd(Activity a, ViewGroup group) {
		group.removeAllViews();
		group.addView(placeholder(a, "AD"));
	}

	public static void showFullScreenAd() {
		if (activity != null) {
			Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(placeholder(activity, "FULL SCREEN AD"));
			dialog.show();
		}
	}

	private static TextView placeholder(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setBackgroundColor(Color.rgb(255, 200, 0));
		view.setTextColor(Color.BLACK);
		return view;
	}
}
