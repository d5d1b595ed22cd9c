/*
 * Hosts the game WebView. Init reads the channel and Adjust metadata, builds MyBasicView, starts
 * Firebase analytics and forwards any launch deep link, then after a delay loads the game URL with
 * channel and ad-id parameters appended. The activity passes lifecycle events to MyAdjust, the
 * back key to WebView history, and file-chooser results to the WebView callback, and it offers
 * share and orientation helpers. Static self and filePathCallback are shared with the other
 * classes, and OnCoreCreate must set self before the delayed load runs.
 */
package com.pelmemex.corelib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.ValueCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import static com.pelmemex.corelib.MyConst.FILE_CHOOSER_RESULT_CODE;
import static com.pelmemex.corelib.MyConst.K_META_ADJUST_TOKEN;
import static com.pelmemex.corelib.MyConst.K_META_CHANNEL_ID;
import static com.pelmemex.corelib.MyConst.K_META_CHANNEL_NAME;
import static com.pelmemex.corelib.MyConst.K_META_DEFAULT_CHANNEL;
import static com.pelmemex.corelib.MyConst.K_META_GAME_URL;
import static com.pelmemex.corelib.MyConst.ORIENTATION_AUTO;
import static com.pelmemex.corelib.MyConst.ORIENTATION_LANDSCAPE;
import static com.pelmemex.corelib.MyConst.ORIENTATION_PORTRAIT;

public class CoreMainActivity extends AppCompatActivity {

	/**
	 * Set only by OnCoreCreate. loadGameUrl passes it to MyUtils.GetAdUrl, so OnCoreCreate has to
	 * run before the delayed load fires.
	 */
	public static CoreMainActivity self;
	protected MyBasicView _basicView;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Holds the pending WebView file-chooser callback. MyChromeClients.onShowFileChooser stores it
	 * and onActivityResult answers it once.
	 */
	public ValueCallback<Uri[]> filePathCallback;
	public String enterOrientation = "";
	public String exitOrientation = "";

	public void OnCoreCreate(){
		self = this;
	}

	protected void Init() {
		String channelId = MyContext.GetMetaData(K_META_CHANNEL_ID);
		String channelName = MyContext.GetMetaData(K_META_CHANNEL_NAME);
		String adjustToken = MyContext.GetMetaData(K_META_ADJUST_TOKEN);
		Log.i("MY_APP_DATA", String.format(
				"OnGetMetaData, channelId=%s, channelName=%s, adjustToken=%s",
				channelId, channelName, adjustToken));


		MyFirebase._act = this;

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must exist before _basicView.Init, which adds the WebView over it and looks
		// up the view with id area.
		setContentView(MyContext.GetLayoutResourceId("activity_main"));

		_basicView = new MyBasicView(this);
		MyFirebase firebase = new MyFirebase();

		MyFirebaseAnalytics.InitFirebaseAnalytics(this);

		_basicView.Init(firebase);

		// Runs after _basicView.Init because a deep link carrying a param is forwarded to the
		// WebView. At this point the game URL has not been loaded yet.
		handleIntent(getIntent());

		loadUrl(firebase);

		// Notification channels exist only from API 26, so older versions skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
	}

	protected void loadUrl(MyFirebase firebase) {
		final String gameUrl = MyContext.GetMetaData(K_META_GAME_URL);

		// Waits 1500 ms when an Adjust token is configured and 800 ms otherwise. The longer wait
		// gives MyAdjust's asynchronous ad-id reads more time to fill gadid and oaid, which are
		// read only when loadGameUrl runs.
		new Handler().postDelayed(
				new Runnable() {
					public void run() {
						loadGameUrl(firebase, gameUrl);
					}
				},
				MyAdjust.HasAdjust() ? 1500 : 800);
	}

	// Loads the game URL in the WebView from any thread: channel and Adjust parameters, the login
	// event, reconnect on, then the FCM token.
	protected void loadGameUrl(MyFirebase firebase, String gameUrl) {
		// The integer from metadata is turned into text, so a channel of 12 is passed as "12".
		final String defaultChannel = MyContext.GetMetaDataInt(K_META_DEFAULT_CHANNEL).toString();

		MyContext.AppActivity.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				String url = MyUtils.GetAdUrl(CoreMainActivity.self, gameUrl, defaultChannel);

				String adjustToken = MyAdjust.GetAdjustToken();
				String gadid = MyAdjust.GetGoogleAdId();
				String oaid = MyAdjust.GetOaid();
				url = MyUtils.GetAdjustUrl(url, adjustToken, gadid, oaid);
				Log.d("MY_APP_DATA", url.replace("https://", ""));

				MyFirebaseAnalytics.FirebaseLogEvent("login", null);

				_basicView.LoadUrl(url, true);
				firebase.GetToken(null);
			}
		});
	}

	protected void initWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
			// SCREEN_DIM_WAKE_LOCK keeps it at least dimmed. acquire() has no timeout, so the lock
			// is held until releaseWakeLock.
			wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "MyApp::ScreenOnTag");
			wakeLock.acquire();
		}
	}

	protected void releaseWakeLock(){
		// Releasing a lock that is not held throws, so the isHeld check lets early or repeated
		// calls pass quietly.
		if(wakeLock != null && wakeLock.isHeld() ) {
			wakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyAdjust.OnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyAdjust.OnPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	protected void handleIntent(Intent intent){
		Uri data = intent.getData();
		if (data != null) {
			String path = data.getPath();
			String host = data.getHost();
			String param = data.getQueryParameter("param");

			Log.d("URLSCHEME", "host: " + host);
			Log.d("URLSCHEME", "path: " + path);

			if(param != null){
				Log.d("URLSCHEME", "Param1: " + param);
				_basicView.SetUrlSchemeCallback(host, path, param);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The back key is always consumed. It steps back in WebView history when possible and
			// otherwise does nothing, so it never finishes the activity here.
			case KeyEvent.KEYCODE_BACK:
				_basicView.GoBack();
				return true;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads the hidden system property through reflection. Any failure, including a missing class
	 * or method, leaves the result null.
	 */
	public static String getNavBarOverride() {
		String override = null;
		try {
			Class c = Class.forName("android.os.SystemProperties");
			Method m = c.getDeclaredMethod("get", String.class);
			m.setAccessible(true);
			override = (String) m.invoke(null, "qemu.hw.mainkeys");
		} catch (Throwable e) {
		}
		return override;
	}


	/**
	 * The framework resource says whether a navigation bar is shown, and the property overrides
	 * it: "1" forces false, "0" forces true, and any other value keeps the resource. Without the
	 * resource, a device with no permanent menu key is assumed to have a bar.
	 */
	public static boolean hasNavBar(Context context) {
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
		if (resourceId != 0) {
			boolean hasNav = res.getBoolean(resourceId);
			String navBarOverride = getNavBarOverride();
			if ("1".equals(navBarOverride)) {
				hasNav = false;
			} else if ("0".equals(navBarOverride)) {
				hasNav = true;
			}
			return hasNav;
		} else {
			return !ViewConfiguration.get(context).hasPermanentMenuKey();
		}
	}


	// region share

	public MyResponse ShareFile(String title, String text, String fileName, String base64Str) {
		// Writes the decoded bytes to the cache directory, overwriting any file of the same name.
		// It then shares them through the FileProvider authority made of the package name plus
		// ".fileprovider".
		try {
			byte[] imageBytes = Base64.decode(base64Str, Base64.DEFAULT);
			File cacheDir = getCacheDir();
			File file = new File(cacheDir, fileName);
			// Canonical paths resolve "..", so a name like "../prefs.xml" lands outside the cache
			// directory and is refused. The separator suffix also rejects an empty name, which
			// would resolve to the cache directory itself.
			if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(imageBytes);
			}

			Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(Intent.createChooser(shareIntent, title));
			return MyResponse.CreateSuccess("", null);
		} catch (IOException e) {
			e.printStackTrace();
			// On error, the exception's hash code becomes the code and its message becomes the
			// text, such as the invalid-name message above.
			return MyResponse.CreateError(e.hashCode(), e.getMessage());
		}
	}

	/**
	 * Sends plain text through the system chooser, with the title used both as the subject and as
	 * the chooser heading.
	 */
	public MyResponse ShareText(String title, String text){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);

		startActivity(Intent.createChooser(shareIntent, title));
		return MyResponse.CreateSuccess("", null);
	}
	// endregion

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes, or a result with no pending callback, go straight to super.
		if (requestCode == FILE_CHOOSER_RESULT_CODE && filePathCallback != null) {
			Uri[] results = null;
			// A cancelled pick or an empty result passes null, which tells the WebView no file was
			// chosen. Only the single URI from getDataString is ever returned.
			if (resultCode == RESULT_OK && intent != null) {
				String dataString = intent.getDataString();
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}
			filePathCallback.onReceiveValue(results);
			// Cleared so the callback is answered exactly once. MyChromeClients also answers a
			// stale callback with null before storing a new one.
			filePathCallback = null;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void setOrientation(String orientation){
		// Matches MyConst values exactly and case-sensitively, so any other string, such as
		// "portrait", leaves the orientation unchanged. A null argument throws.
		if(orientation.equals(ORIENTATION_PORTRAIT)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if(orientation.equals(ORIENTATION_LANDSCAPE)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(orientation.equals(ORIENTATION_AUTO)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	public void SetEnterOrientation(String orientation){
		enterOrientation = orientation;
	}

	public void SetExitOrientation(String orientation){
		exitOrientation = orientation;
	}
}
