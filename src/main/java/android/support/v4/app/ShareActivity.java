/*
 * Opens the system share chooser with the share_text string as plain text and app_name as its
 * title, then finishes at once; the activity sets no layout of its own.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(IdUtil.getStringId("share_text", getApplicationContext())));
		startActivity(Intent.createChooser(intent, getString(IdUtil.getStringId("app_name", getApplicationContext()))));
		finish();
	}
}
