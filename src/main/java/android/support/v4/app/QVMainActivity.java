/*
 * Drives a game launcher screen. On creation it seeds a default config string, wires seven
 * tag-identified buttons to one click handler, and starts a background load of a remote config,
 * falling back to the copy saved in default preferences. Once a Config exists, it fetches an image
 * for each ad slot, sets button labels from config strings, checks the extracted ROM and starts a
 * background service. Play extracts the bundled archive if needed, then launches the emulator
 * activity with a Bundle for new or continued play. The config field is shared by UI and worker
 * threads and stays null until loading succeeds, so several handlers return early while it is
 * null.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.util.HttpURLConnectionUtil;
import android.support.v4.zip.ZipUtil;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.kawaks.MAME4all;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class QVMainActivity extends Activity implements View.OnClickListener {

	/**
	 * Key and channel passed to the analytics agent on every resume.
	 */
	public static String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
	public static String UMENG_CHANNEL = "Adchina";

	/**
	 * installRom prefixes the configured rom_name with PATH_ROM. startGame builds save paths by
	 * rewriting "kawaks/" to "kawaks/save/", which matches PATH_SAVE_ROM.
	 */
	public static String PATH_ROM = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kawaks";
	public static String PATH_SAVE_ROM = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kawaks/save";

	/**
	 * Assigned by init's worker thread and read later from the UI thread; null means no config
	 * loaded yet.
	 */
	protected Config config = null;

	private Button btn_discuss = null;
	private Button btn_play = null;
	private Button btn_more = null;

	/**
	 * Slots 0 to 3 pair with tags btn_ad_1 to btn_ad_4 and with the same indices of
	 * config.main_ads in onAd and loadAd.
	 */
	private ImageButton[] btn_ads = new ImageButton[4];

	private ViewGroup layout_ad = null;

	private View view = null;

	private AdUtil adUtil = null;

	private DownloadManager downloadManager = null;

	/**
	 * Chooses GAME_LOAD 0 or 1 in startGame. The onPlay dialog sets it, and startGame forces it
	 * true when no save file exists.
	 */
	private boolean isNewGame = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(IdUtil.getLayoutId("activity_main", getApplicationContext()));

		SharedPreferences sp = Pref.getPref(getApplicationContext());
		// Writes the bundled default only when no "config" value exists, so a stored value is
		// kept.
		if (sp.getString("config", null) == null) {
			sp.edit().putString("config", getString(IdUtil.getStringId("cfg", getApplicationContext()))).commit();
		}

		view = findViewById(IdUtil.getIdId("layout_main", getApplicationContext()));

		// Views are looked up by tag, and onClick dispatches on the same tag strings, so the
		// layout tags must match both.
		btn_ads[0] = view.findViewWithTag("btn_ad_1");
		btn_ads[1] = view.findViewWithTag("btn_ad_2");
		btn_ads[2] = view.findViewWithTag("btn_ad_3");
		btn_ads[3] = view.findViewWithTag("btn_ad_4");

		btn_discuss = view.findViewWithTag("btn_discuss");
		btn_play = view.findViewWithTag("btn_play");
		btn_more = view.findViewWithTag("btn_more");

		layout_ad = findViewById(IdUtil.getIdId("layout_ad", getApplicationContext()));

		btn_ads[0].setOnClickListener(this);
		btn_ads[1].setOnClickListener(this);
		btn_ads[2].setOnClickListener(this);
		btn_ads[3].setOnClickListener(this);
		btn_discuss.setOnClickListener(this);
		btn_play.setOnClickListener(this);
		btn_more.setOnClickListener(this);

		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		// init runs last because its worker posts updates to the buttons found above.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this, UMENG_APPKEY, UMENG_CHANNEL);

		// adUtil is created only in onLoadConfigSuccess, so resumes before the config loads skip
		// the banner.
		if (adUtil != null && config != null) {
			adUtil.initBannerAd(this, layout_ad);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Reads the game-start flag that startGame sets before launching the emulator. It shows a
	 * full-screen ad only when both that flag and exit_game_ad are true, then clears the flag so
	 * the ad belongs to one launch.
	 */
	protected void onFrameResume() {
		if (adUtil != null && config != null) {
			adUtil.initBannerAd(this, layout_ad);

			SharedPreferences sp = Pref.getPref(getApplicationContext());
			// The flag key is built from the stored uid. When no "uid" is stored, the default is a
			// freshly generated random UUID.
			String uid = sp.getString("uid", UUID.randomUUID().toString());

			// Boolean.parseBoolean returns false for null or any text other than "true" (case
			// ignored), so a missing key disables the ad.
			boolean exit_game_ad = Boolean.parseBoolean(config.strings.get("exit_game_ad"));
			Log.log("exit_game_ad = " + exit_game_ad);

			boolean gameStart = sp.getBoolean(uid + "_game_start", false);
			Log.log("game start[" + uid + "] = " + gameStart + "   exit_game_ad = " + exit_game_ad);

			if (gameStart && exit_game_ad) {
				Log.log("退出游戏广告");
				onGameOverAd();
			} else {
				Log.log("退出游戏不加载广告");
			}

			sp.edit().putBoolean(uid + "_game_start", false).commit();
		}
	}

	public void onGameOverAd() {
		new Thread() {
			public void run() {
				// Polls every 100 ms for up to 3000 ms, at most 30 checks, waiting for the service
				// started in onLoadConfigSuccess. If it is still null afterwards, no ad is shown.
				int t = 3000;
				while (CoreService.getCoreService() == null && t > 0) {
					t = t - 100;
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (CoreService.getCoreService() != null) {
					CoreService.getCoreService().alertFullScreenAD();
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		// Runs on a worker thread because HttpURLConnectionUtil.doGet performs network I/O, which
		// Android forbids on the main thread.
		new Thread() {
			@Override
			public void run() {
				UIHandle.initCircleProgressDialog(QVMainActivity.this, QVMainActivity.this.getString(IdUtil.getStringId("please_wait", QVMainActivity.this.getApplicationContext())), QVMainActivity.this.getString(IdUtil.getStringId("loading_config", QVMainActivity.this.getApplicationContext())));

				SharedPreferences sp = Pref.getPref(getApplicationContext());
				String uid = sp.getString("uid", UUID.randomUUID().toString());
				String url = QVMainActivity.this.getString(IdUtil.getStringId("cfg_url", QVMainActivity.this.getApplicationContext()));

				try {
					// The server is fetched only while uid + "_http_load" is unset. The raw
					// response, before Du.decrypt, is stored under "config", so the local fallback
					// below applies the same Du.decrypt and Config.init steps.
					if (!sp.getBoolean(uid + "_http_load", false)) {
						// The random query parameter makes each request URL unique, so caches
						// cannot serve an older response.
						String srcdata = HttpURLConnectionUtil.doGet(url + "&r=" + Math.random(), null);
						String data = Du.decrypt(srcdata);
						config = new Config();
						config.init(data);
						sp.edit().putBoolean(uid + "_http_load", true).commit();
						PreferenceManager.getDefaultSharedPreferences(QVMainActivity.this.getApplicationContext()).edit().putString("config", srcdata).commit();
						Log.log("server load success");
					}
				} catch (Exception e) {
					Log.log(e);
					// Resetting config on any failure sends control into the local fallback below.
					config = null;
				}

				if (config == null) {
					Log.log("load from local");
					String data = PreferenceManager.getDefaultSharedPreferences(QVMainActivity.this.getApplicationContext()).getString("config", null);

					// With no stored copy, the user sees a toast and the activity finishes; config
					// stays null, so the block below is skipped.
					if (!StringUtil.isEmptyOrNull(data)) {
						try {
							data = Du.decrypt(data);
							config = new Config();
							config.init(data);
						} catch (Exception e) {
							Log.log(e);
							config = null;
						}
					} else {
						UIHandle.toast(QVMainActivity.this, getString(IdUtil.getStringId("load_faild", getApplicationContext())));
						Log.log("load failed");
						QVMainActivity.this.finish();
					}
				}

				if (config != null) {
					try {
						// Each slot's image is fetched on its own thread.
						for (int i = 0; i < config.main_ads.length; i++) {
							loadAd(i);
						}

						boolean PREF_TRACK_MODE = Boolean.parseBoolean(config.strings.get("PREF_TRACK_MODE"));
						// Copies the server-supplied tracking flag into Pref so other code can
						// read it.
						Pref.getPref(getApplicationContext()).edit().putBoolean("PREF_TRACK_MODE", PREF_TRACK_MODE).commit();

						// onLoadConfigSuccess touches views, so it is posted to the UI thread.
						QVMainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onLoadConfigSuccess();
							}
						});
					} catch (Exception e) {
						Log.log(e);
						e.printStackTrace();
					}
				}

				// Reached on every path, so the progress dialog closes whether loading succeeded
				// or not.
				UIHandle.cancelProgressDialog(QVMainActivity.this);
			}
		}.start();
	}

	protected void onLoadConfigSuccess() {
		// Order matters: onFrameResume at the end needs adUtil already created and the service
		// already requested.
		checkRom();

		btn_discuss.setText(config.strings.get("discuss"));
		btn_more.setText(config.strings.get("more_game"));
		btn_play.setText(config.strings.get("start_game"));

		adUtil = new AdUtil();
		adUtil.init(this);

		startService(new Intent(this, CoreService.class));

		onFrameResume();
	}

	/**
	 * The image is cached in config.image_dir under a name taken from its URL. An existing file is
	 * reused without downloading, and a failed download leaves the slot's layout background
	 * unchanged.
	 */
	private void loadAd(final int index) {
		new Thread() {
			@Override
			public void run() {
				final String url = config.main_ads[index].image;
				final File file = new File(config.image_dir + "/" + FileUtil.getFileNameByUrl(url));
				if (file.exists() || HttpURLConnectionUtil.downLoadFile(url, file)) {
					QVMainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btn_ads[index].setBackgroundDrawable(new BitmapDrawable(file.getAbsolutePath()));
						}
					});
				}
			}
		}.start();
	}

	protected void onPlay() {
		if (config == null) {
			return;
		}
		// When continue_button is false there is no dialog, and play always starts a new game.
		if (!config.continue_button) {
			isNewGame = true;
			startGame();
		} else {
			UIHandle.msgBoxTwo(this, config.strings.get("notice"), config.strings.get("choice"), config.strings.get("new_game"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isNewGame = true;
					startGame();
				}
			}, config.strings.get("continue_game"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isNewGame = false;
					startGame();
				}
			});
		}

	}

	/**
	 * Acts only on a non-empty URL whose trimmed, lowercased type is "apk" (confirm, then
	 * download) or "url" (open in a viewer); other types do nothing.
	 */
	private void onAd(int index) {
		if (config == null) {
			return;
		}
		final String url = config.main_ads[index].url;
		if (!StringUtil.isEmptyOrNull(url)) {
			String type = config.main_ads[index].type.toLowerCase().trim();
			if (type.equalsIgnoreCase("apk")) {
				UIHandle.msgBoxTwo(this, config.strings.get("tips"), config.main_ads[index].tips, config.strings.get("download"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						QVMainActivity.this.downLoadApk(url);
					}
				}, config.strings.get("cancel"), null);
			} else if (type.equalsIgnoreCase("url")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
	}

	/**
	 * Scans every default-preference entry for a key equal to the URL holding a Long, the download
	 * id saved by downLoadApk; the String "config" entry fails the Long check. Pending, paused or
	 * running counts as downloading; any other status, or no matching record, gives false.
	 */
	private boolean isDownloading(String url) {
		boolean ret = false;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Map<String, ?> maps = sp.getAll();
		Iterator<? extends Map.Entry<String, ?>> it = maps.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ?> et = it.next();
			if (et.getKey().equals(url)) {
				Object obj = et.getValue();
				if (obj instanceof Long) {
					long referenceId = (Long) obj;
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(referenceId);
					Cursor cursor = downloadManager.query(query);
					if (cursor.moveToNext()) {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING) {
							ret = true;
						} else {
							ret = false;
						}
					}
					cursor.close();
				}
			}
		}
		return ret;
	}

	/**
	 * Deletes an old file at the destination before enqueuing, then stores the returned id under
	 * the URL key so isDownloading can find it.
	 */
	private void downLoadApk(String url) {
		if (isDownloading(url)) {
			UIHandle.toast(this, config.strings.get("file_is_downloading"));
		} else {
			File file = new File(config.apk_dir + "/" + FileUtil.getFileNameByUrl(url));
			if (file.exists()) {
				file.delete();
			}
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			// Lets the download proceed over either mobile data or Wi-Fi.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setShowRunningNotification(true);
			request.setVisibleInDownloadsUi(true);
			request.setDestinationUri(Uri.fromFile(file));
			long referenceId = downloadManager.enqueue(request);

			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong(url, referenceId).commit();

			UIHandle.toast(this, config.strings.get("sdl"));
		}
	}

	/**
	 * Opens more_game_url from the config in whatever app handles that URI.
	 */
	private void onMore() {
		if (config != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.strings.get("more_game_url")));
			startActivity(intent);
		}
	}

	private void onDiscuss() {
		startActivity(new Intent(this, ShareActivity.class));
	}

	@Override
	public void onClick(View v) {
		if ("btn_ad_1".equals(v.getTag())) {
			onAd(0);
		} else if ("btn_ad_2".equals(v.getTag())) {
			onAd(1);
		} else if ("btn_ad_3".equals(v.getTag())) {
			onAd(2);
		} else if ("btn_ad_4".equals(v.getTag())) {
			onAd(3);
		} else if ("btn_discuss".equals(v.getTag())) {
			onDiscuss();
		} else if ("btn_play".equals(v.getTag())) {
			onPlay();
		} else if ("btn_more".equals(v.getTag())) {
			onMore();
		}
	}

	/**
	 * 检查是否安装游戏
	 */
	protected void checkRom() {
		// rom_name holds the full path that installRom saves. A missing value or nonexistent file
		// brings up the extraction prompt.
		String romName = Pref.getPref(getApplicationContext()).getString("rom_name", null);

		if (StringUtil.isEmptyOrNull(romName) || !new File(romName).exists()) {
			UIHandle.msgBoxOne(this, config.strings.get("tips"), config.strings.get("release_resource"), config.strings.get("ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// installRom unzips the bundled archive, so it runs off the UI thread.
					new Thread() {
						public void run() {
							QVMainActivity.this.installRom();
						}
					}.start();
				}
			}, false);
		}
	}

	protected void showStartGameAd() {
		new Thread() {
			public void run() {
				try {
					// The config value is the sleep delay in milliseconds before the full-screen
					// ad.
					String start_game_ad_delay = config.strings.get("start_game_ad_delay");
					Log.log("start_game_ad_delay = " + start_game_ad_delay);
					sleep(Integer.parseInt(start_game_ad_delay));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				CoreService coreService = CoreService.getCoreService();
				if (coreService != null) {
					coreService.alertFullScreenAD();
				}
			}
		}.start();
	}

	private void startGame() {
		String romName = Pref.getPref(getApplicationContext()).getString("rom_name", null);
		Log.log("roomName:" + romName);
		if (!StringUtil.isEmptyOrNull(romName) && new File(romName).exists()) {
			boolean start_game_ad = Boolean.parseBoolean(config.strings.get("start_game_ad"));
			if (start_game_ad) {
				showStartGameAd();
			}

			// For example "/storage/kawaks/abc.zip" becomes "/storage/kawaks/save/abc.sav".
			// String.replace changes every occurrence of each pattern.
			String savePath = romName.replace("kawaks/", "kawaks/save/").replace(".zip", ".sav");
			if (!isNewGame) {
				File file = new File(savePath);
				if (!file.exists()) {
					isNewGame = true;
				}
			}

			SharedPreferences sp = Pref.getPref(getApplicationContext());
			String uid = sp.getString("uid", UUID.randomUUID().toString());
			// Set before launching so onFrameResume can tell that a game was started.
			sp.edit().putBoolean(uid + "_game_start", true).commit();
			Log.log("game start[" + uid + "] = " + "true");

			Bundle bundle = new Bundle();

			bundle.putString("filename", romName);
			// GAME_LOAD 0 starts fresh; 1 loads the save file passed as GAME_LOAD_FILEPATH.
			if (isNewGame) {
				bundle.putInt("GAME_LOAD", 0);
			} else {
				bundle.putInt("GAME_LOAD", 1);
			}

			bundle.putInt("GAME_NETPLAY", 0);
			bundle.putInt("PLAYER", 0);
			bundle.putInt("CORELOAD", 0);
			bundle.putInt("USEIPS", 0);
			if (!isNewGame) {
				bundle.putString("GAME_LOAD_FILEPATH", savePath);
			}

			Intent intent = new Intent(this, MAME4all.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			// No extracted ROM yet, so the user is offered extraction instead of a game.
			UIHandle.msgBoxOne(this, config.strings.get("release_resource"), config.strings.get("ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread() {
						public void run() {
							QVMainActivity.this.installRom();
						}
					}.start();
				}
			}, false);
		}
	}

	/**
	 * 安装游戏
	 */
	protected void installRom() {
		UIHandle.initProgressDialog(QVMainActivity.this, config.strings.get("please_wait"), config.strings.get("releasing_reource"), 0, true);

		// rom_size is in the same units as StorageUtil's free-space figure. Progress is
		// processSize * 100 / allSize: 50,000,000 of 200,000,000 gives 25.
		final long allSize = Long.parseLong(config.strings.get("rom_size"));
		InputStream is = null;
		boolean ret = false;
		String romName = PATH_ROM + "/" + config.strings.get("rom_name");
		Log.log("roomName:" + romName);
		if (StorageUtil.getAvailableExternalMemorySize() < allSize) {
			UIHandle.cancelProgressDialog(QVMainActivity.this);
			UIHandle.msgBoxOne(QVMainActivity.this, config.strings.get("no_space"));
		} else {
			try {
				ZipUtil zipUtil = new ZipUtil();
				is = getAssets().open("pkg.zip");
				zipUtil.setOnZipListener(new ZipUtil.OnZipListener() {
					@Override
					public void onUpdate(String filePath, boolean zip, long processSize) {
						UIHandle.setProgress(QVMainActivity.this, (int) ((processSize * 100) / allSize));
					}
				});
				// Extracts to the external storage root, so romName exists only if the archive
				// holds kawaks/<rom_name>.
				zipUtil.unzip(is, Environment.getExternalStorageDirectory().toString());
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// rom_name is saved only on success, so after a failure checkRom and startGame prompt
			// again.
			if (ret) {
				UIHandle.toast(QVMainActivity.this, config.strings.get("release_success"));
				Log.log("roomName:" + romName);
				Pref.getPref(getApplicationContext()).edit().putString("rom_name", romName).commit();
			} else {
				UIHandle.msgBoxOne(QVMainActivity.this, config.strings.get("release_failed"));
			}

			UIHandle.cancelProgressDialog(QVMainActivity.this);
		}

	}

	@Override
	public void onBackPressed() {

		if (config == null) {
			super.onBackPressed();
		} else {
			// When exit_app_ad is true, the ad is shown as the exit confirmation opens.
			boolean canAd = Boolean.parseBoolean(config.strings.get("exit_app_ad"));
			CoreService coreService = CoreService.getCoreService();
			if (coreService != null && canAd) {
				coreService.alertFullScreenAD();
			}

			// The positive button is labelled with the "cancel" string and just closes; the
			// negative "ok" button performs the exit.
			new AlertDialog.Builder(this).setTitle(config.strings.get("notice")).setMessage(config.strings.get("confirm_exit") + config.strings.get("game_name") + "?").setPositiveButton(config.strings.get("cancel"), null).setNegativeButton(config.strings.get("ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stops the service, asks to kill the package's background processes and kills
					// its own process. Each step has its own try block so a failure in one does
					// not skip the rest.
					stopService(new Intent(QVMainActivity.this, CoreService.class));
					try {
						ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						manager.killBackgroundProcesses(QVMainActivity.this.getPackageName());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						android.os.Process.killProcess(android.os.Process.myPid());
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						QVMainActivity.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).show();
		}
	}
}
