/*
 * Tests the launcher's screen flows without starting the local server, relying on the built-in or
 * stored config. The flows covered are install, play, continue, the ad buttons, sharing, exit and
 * analytics. Every test begins with Host.launch.
 */
package android.support.v4.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.support.v4.app.Host.*;
import static android.support.v4.app.QVMainActivity.PATH_ROM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.kawaks.MAME4all;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = Pref.getPref(app);

	@Test
	public void firstRunFallsBackToTheDefaultConfig() {
		// With no saved config and no server, the built-in cfg string is stored and used, so the
		// play button reads "Play".
		QVMainActivity a = launch();
		assertEquals(app.getString(IdUtil.getStringId("cfg", app)), sp.getString("config", null));
		assertEquals("Play", label(a, "btn_play"));
	}

	@Test
	public void noStoredConfigToastsAndFinishes() {
		// An empty stored config with an unreachable server leaves nothing to load, so the
		// activity shows the load_faild toast and finishes.
		sp.edit().putString("config", "").commit();
		QVMainActivity a = launch();
		assertEquals(app.getString(IdUtil.getStringId("load_faild", app)), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void buttonsWaitForAConfig() {
		// An unparseable config leaves the activity without one; the test passes as long as these
		// clicks do not throw.
		sp.edit().putString("config", "!").commit();
		QVMainActivity a = launch();
		click(a, "btn_play");
		click(a, "btn_ad_1");
	}

	@Test
	public void installsTheRomAndPlaysANewGame() {
		QVMainActivity a = launch();
		// Without the ROM, play asks to install; once installed, the ROM sits at
		// PATH_ROM/game.zip.
		click(a, "btn_play");
		assertEquals("Install the game", message());
		install();
		String rom = PATH_ROM + "/game.zip";
		assertTrue(new File(rom).exists());
		assertEquals("Installed", ShadowToast.getTextOfLatestToast());

		// The second play starts the game activity with the ROM path and GAME_LOAD 0 (a new game),
		// sets <uid>_game_start, and a full-screen ad appears afterwards.
		click(a, "btn_play");
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(MAME4all.class.getName(), game.getComponent().getClassName());
		assertEquals(rom, game.getStringExtra("filename"));
		assertEquals(0, game.getIntExtra("GAME_LOAD", -1));
		assertTrue(sp.getBoolean(sp.getString("uid", null) + "_game_start", false));
		waitFor(() -> adShown());
	}

	@Test
	public void installStopsWithoutSpace() throws Exception {
		// A rom_size of 9e18 bytes exceeds any free space, so the install shows "No space" and
		// never creates the ROM folder.
		seed("\"rom_size\":\"16\"", "\"rom_size\":\"9000000000000000000\"");
		launch();
		clickDialog(BUTTON_POSITIVE);
		waitFor(() -> "No space".equals(message()));
		assertFalse(new File(PATH_ROM).exists());
	}

	@Test
	public void failingUnzipReportsIt() throws Exception {
		launch();
		// A plain file where the ROM folder should be makes the install end with "Install failed".
		new File(PATH_ROM).createNewFile();
		clickDialog(BUTTON_POSITIVE);
		waitFor(() -> "Install failed".equals(message()));
	}

	@Test
	public void continueLoadsTheSaveOrStartsANewGame() throws Exception {
		seed("\"continue_button\":false", "\"continue_button\":true");
		QVMainActivity a = launch();
		install();
		click(a, "btn_play");
		// With continue_button on, play asks first; the negative button gives GAME_LOAD 0 while
		// save/game.sav is missing, and 1 with that file's path once it exists.
		clickDialog(BUTTON_NEGATIVE);
		assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("GAME_LOAD", -1));

		File save = new File(PATH_ROM + "/save/game.sav");
		save.getParentFile().mkdirs();
		save.createNewFile();
		click(a, "btn_play");
		clickDialog(BUTTON_NEGATIVE);
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(1, game.getIntExtra("GAME_LOAD", -1));
		assertEquals(save.getPath(), game.getStringExtra("GAME_LOAD_FILEPATH"));
	}

	@Test
	public void adButtonsDownloadOpenOrDoNothing() {
		QVMainActivity a = launch();
		ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
		click(a, "btn_ad_1");
		clickDialog(BUTTON_POSITIVE);
		assertEquals("Download started", ShadowToast.getTextOfLatestToast());
		// The download ID is stored in preferences under the APK's URL, and the file targets
		// apk_dir. A second tap while the download is running only toasts "Downloading" and adds
		// no request.
		DownloadManager.Request request = dm.getRequest(sp.getLong("http://127.0.0.1:8765/a.apk", -1));
		assertEquals(new File(a.config.apk_dir, "a.apk").getPath(), shadowOf(request).getDestination().getPath());
		shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
		click(a, "btn_ad_1");
		clickDialog(BUTTON_POSITIVE);
		assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
		assertEquals(1, dm.getRequestCount());

		// Ad 2 opens its URL as the data of an activity intent; ad 3 starts nothing.
		click(a, "btn_ad_2");
		assertEquals("http://127.0.0.1:8765/", shadowOf(a).getNextStartedActivity().getDataString());
		click(a, "btn_ad_3");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void moreGamesAndDiscuss() {
		QVMainActivity a = launch();
		// "More" opens a URL; "discuss" starts ShareActivity, which wraps an ACTION_SEND intent in
		// a chooser and finishes.
		click(a, "btn_more");
		assertEquals("http://127.0.0.1:8765/more", shadowOf(a).getNextStartedActivity().getDataString());
		click(a, "btn_discuss");
		assertEquals(ShareActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		assertTrue(share.isFinishing());
	}

	@Test
	public void backShowsTheExitAdThenOkEndsTheApp() {
		QVMainActivity a = launch();
		// Back shows the full-screen ad beneath an exit prompt; its negative button stops
		// CoreService, kills the process and finishes the activity.
		a.onBackPressed();
		waitFor(() -> adShown());
		assertEquals("Exit the game?", message());
		clickDialog(BUTTON_NEGATIVE);
		assertEquals(CoreService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(a.isFinishing());
	}

	@Test
	public void exitGameAdAfterAGame() {
		// If <uid>_game_start is already set when the app launches, the exit-game ad shows and the
		// flag is cleared.
		sp.edit().putString("uid", "u").putBoolean("u_game_start", true).commit();
		launch();
		waitFor(() -> adShown());
		assertFalse(sp.getBoolean("u_game_start", true));
	}

	@Test
	public void resumeAndPauseReachAnalytics() {
		launch();
		// The analytics calls are logged in order: resume with app key and channel, then pause.
		controller.pause();
		assertEquals("onResume QVMainActivity appkey=YOUR_UMENG_APPKEY channel=Adchina", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
		assertEquals("onPause QVMainActivity", ShadowLog.getLogsForTag("MobclickAgent").get(1).msg);
	}
}
