/*
 * Test helpers that launch QVMainActivity under Robolectric, drive its tagged views and dialogs,
 * and can serve files over local HTTP. launch must run first: it resets PATH_ROM, destroys the
 * previous test's CoreService and starts the service the activity requested. waitFor drains the
 * main looper until a condition holds, and every click helper relies on it so that posted UI work
 * runs.
 */
package android.support.v4.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The host's part: starts the launcher under Robolectric and runs its looper and the service it starts.
 */
public class Host {

	static ActivityController<QVMainActivity> controller;
	private static ServiceController<CoreService> service;

	static QVMainActivity launch() {
		// Set before the activity is built so that the ROM folder lies under Robolectric's
		// external storage.
		QVMainActivity.PATH_ROM = Environment.getExternalStorageDirectory() + "/kawaks";
		// This static field outlives a single test, so the earlier service is torn down here.
		if (service != null) {
			service.destroy();
		}
		controller = Robolectric.buildActivity(QVMainActivity.class).setup();
		QVMainActivity a = controller.get();
		// Loading counts as finished once some ProgressDialog has been shown and then closed.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records the startService call; this creates and starts the requested
		// service, if there is one.
		service = intent == null ? null : Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
		return a;
	}

	static View view(QVMainActivity a, String tag) {
		return a.findViewById(IdUtil.getIdId("layout_main", a)).findViewWithTag(tag);
	}

	static String label(QVMainActivity a, String tag) {
		return ((TextView) view(a, tag)).getText().toString();
	}

	static void click(QVMainActivity a, String tag) {
		view(a, tag).performClick();
		// With a condition that is already true, waitFor just drains the looper once, running
		// whatever the click posted.
		waitFor(() -> true);
	}

	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		waitFor(() -> true);
	}

	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static boolean adShown() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> !(d instanceof AlertDialog));
	}

	static void install() {
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The install is complete when a ProgressDialog has reached 100 and closed.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && ((ProgressDialog) d).getProgress() == 100 && !d.isShowing()));
	}

	static void seed(String from, String to) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Decodes the built-in cfg string, replaces one fragment (e.g. "continue_button":false
		// becomes true) and saves it as the stored config, Base64 encoded without line breaks.
		String cfg = Du.decrypt(app.getString(IdUtil.getStringId("cfg", app))).replace(from, to);
		Pref.getPref(app).edit().putString("config", Base64.encodeToString(cfg.getBytes("UTF-8"), Base64.NO_WRAP)).commit();
	}

	/**
	 * Checks up to 500 times, 20 ms apart (about 10 s), draining the main looper between checks;
	 * after that it fails with "timed out".
	 */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(20000000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Process server() throws Exception {
		Process p = new ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1", "-d", "stubs/server").inheritIO().start();
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", 8765)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return p;
	}
}
