/*
 * Runs the launcher against a local HTTP server serving stubs/server, started before each test and
 * stopped after it. This exercises the remote config, the ad image downloads, the service start
 * and the ROM dialog.
 */
package android.support.v4.app;

import static android.support.v4.app.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	private Process server;

	@Before
	public void startServer() throws Exception {
		server = server();
	}

	@After
	public void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to exit frees port 8765 for the next test's server.
		server.waitFor();
	}

	@Test
	public void loadsAndStoresTheServersConfig() throws Exception {
		QVMainActivity a = launch();
		SharedPreferences sp = Pref.getPref(RuntimeEnvironment.getApplication());
		assertEquals("Start game", label(a, "btn_play"));
		// The fetched config is stored exactly as config.txt holds it, and <uid>_http_load is set.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/config.txt"))), sp.getString("config", null));
		assertTrue(sp.getBoolean(sp.getString("uid", null) + "_http_load", false));
	}

	@Test
	public void afterLoadingShowsAdsBannerServiceAndRomDialog() throws Exception {
		QVMainActivity a = launch();
		// Ad images load in the background; each button gets its image as its background once it
		// arrives.
		waitFor(() -> IntStream.rangeClosed(1, 4).allMatch(i -> view(a, "btn_ad_" + i).getBackground() instanceof BitmapDrawable));
		assertTrue(new File(a.config.image_dir, "ad4.png").exists());
		assertNotNull(CoreService.getCoreService());
		controller.pause().resume();
		// After a pause and a resume, layout_ad still holds exactly one banner view.
		assertEquals(1, ((ViewGroup) a.findViewById(IdUtil.getIdId("layout_ad", a))).getChildCount());
		assertEquals("Install the game", message());
		// no game was started: no exit-game ad
		Thread.sleep(300);
		// The sleep above gives background threads time to post any late ad before this drains the
		// looper.
		waitFor(() -> true);
		assertFalse(adShown());
	}
}
