/*
 * Launches the activity once with Robolectric's log sent to standard output. It then prints the
 * three button labels and the current dialog message for a quick manual check.
 */
package android.support.v4.app;

import static android.support.v4.app.Host.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the launcher under Robolectric, its host (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		QVMainActivity a = launch();
		System.out.println("Buttons: " + label(a, "btn_play") + " | " + label(a, "btn_more") + " | " + label(a, "btn_discuss"));
		System.out.println("Dialog: " + message());
	}
}
