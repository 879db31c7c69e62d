/*
 * Runs the app's main screen. On creation it seeds a default account, starts the HTTP service once
 * per process, and gives KTCWiFiSD.sdCard a Handler; it then either polls until the card connects
 * or logs in with the stored credentials. Login results come back as messages to
 * LoginResultHandler, which calls loginResult to store the role and then start the card session or
 * prompt again. The four image buttons open the browser, photo, settings and local-storage
 * screens, gated by connection and role. Static fields let the handler, exit() and other screens
 * reach this instance and the connection details.
 */
package com.mellania.wifisd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galtalin.wifisd.api.WiFiSDDevice;
import com.quavania.android.aws.app.AppSettings;
import com.quavania.android.aws.service.HTTPService;

import java.io.File;
import java.util.Locale;

public class MainMenu extends Activity implements WiFiSDConfiguration {

	/**
	 * Role codes held in loginStatus and persisted under the "loginStatus" preference; loginResult
	 * maps the card's results 0 and 1 to the last two.
	 */
	private static final int NOT_LOGIN = 0;
	private static final int LOGGED_AS_ADMINISTRATOR = 1;
	private static final int LOGGED_AS_GUEST = 2;
	/**
	 * Last created instance. The static exit() and LoginResultHandler reach the activity through
	 * it, so both assume onCreate has already run.
	 */
	private static MainMenu mainMenu = null;
	private static Intent httpServerIntent = null;
	/**
	 * Filled from the Wi-Fi connection when the card is already connected at start; ssid is shown
	 * as the name row in SDInfoDialog.
	 */
	public static String ipStr = "";
	public static String ssid = "";
	private HTTPService myHttpService;
	private LocalServiceConnection localServiceConnection;
	private WifiManager wifiManager;
	private IntentFilter filter;
	private BroadcastReceiver wifiEventReceiver;
	/**
	 * Guards registerReceiver so the receiver is registered at most once per instance; onDestroy
	 * unregisters it.
	 */
	private boolean receiverIsRegistered;

	/**
	 * Owner for the Wi-Fi disconnect dialog and the photo-viewer toast; set to this instance in
	 * onCreate.
	 */
	public static Activity runningActivity;

	private int loginStatus = NOT_LOGIN;
	private boolean autoLogin = false;
	private AlertDialog loggedOutDialog = null;
	/**
	 * True from the moment credentials are sent in the login dialog until loginResult runs. While
	 * it is set, login() returns at once and a further login press only dismisses the dialog.
	 */
	private boolean logging = false;
	/**
	 * Set when a guest taps the settings button. loginResult then treats a guest result as a
	 * failed admin attempt and, on success, replaces the account with setUserAccount instead of
	 * starting a session. Only the login dialog's cancel button clears it.
	 */
	protected boolean waitingAdmin;
	private Handler loginHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		mainMenu = this;
		runningActivity = this;
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Read before the default account is written, so on first launch this field stays
		// NOT_LOGIN while the stored value becomes LOGGED_AS_ADMINISTRATOR.
		loginStatus = sharedPrefs.getInt("loginStatus", NOT_LOGIN);

		// store the default account when not logged in yet
		if (loginStatus == NOT_LOGIN) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("username", "admin");
			editor.putString("password", "admin");
			editor.putInt("loginStatus", LOGGED_AS_ADMINISTRATOR);
			// commit writes synchronously, so the later read of "loginStatus" already sees the
			// seeded values. On first launch with the card connected, this leads to a silent
			// authenticate instead of the login dialog.
			editor.commit();
		}

		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		wifiEventReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Registered once per activity instance, guarded by receiverIsRegistered. A
				// disconnect only raises the shutdown dialog while the card counts as connected.
				if (intent.getAction().equals(
						WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					Log.e("DEBUG", ".NETWORK_STATE_CHANGED_ACTION");
					NetworkInfo networkInfo = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						Log.e("DEBUG", "connected");
					}
					if (networkInfo.getState() == NetworkInfo.State.CONNECTING) {
						Log.e("DEBUG", "CONNECTING ");
					}
					if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
						Log.e("DEBUG", "DISCONNECTED");
						if (KTCWiFiSD.sdCard.isCardConnected()) {
							showWiFiDisconnectedDialog();
						}
					}
					if (networkInfo.getState() == NetworkInfo.State.DISCONNECTING) {
						Log.e("DEBUG", "DISCONNECTING");

					}
					if (networkInfo.getState() == NetworkInfo.State.SUSPENDED) {
						Log.e("DEBUG", "SUSPENDED");

					}
					if (networkInfo.getState() == NetworkInfo.State.UNKNOWN) {
						Log.e("DEBUG", "UNKNOWN");
					}
				}
			}

		};

		if (!receiverIsRegistered) {
			registerReceiver(wifiEventReceiver, filter);
			receiverIsRegistered = true;
		}

		WindowManager wm = getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		int[] buttons = { R.id.imageButton1, R.id.imageButton2,
				R.id.imageButton3, R.id.imageButton4 };
		// Every button shares the onClick listener, which tells them apart by view id.
		for (int i = 0; i < 4; i++) {
			ImageButton pushB = (ImageButton) findViewById(buttons[i]);
			pushB.setOnClickListener(onClick);
		}

		// httpServerIntent is static, so the service is started at most once per process even if
		// the activity is recreated; AppSettings records that it was started.
		if(httpServerIntent == null && HTTPService.serviceRunning == false) {
			httpServerIntent = new Intent(this, HTTPService.class);
			startService(httpServerIntent);
			AppSettings.setServiceStarted(this, true);			
		}
		else if(HTTPService.serviceRunning == true) {
			System.out.println("APP: HTTPService.serviceRunning");
		}

		// The handler is created on the main thread, so the card's login and device messages are
		// handled there and can show dialogs directly.
		loginHandler = new LoginResultHandler();
		KTCWiFiSD.sdCard.setLoginHandler(loginHandler);

		// When the card is not connected, a background thread calls startSDCard every 10 seconds
		// until isCardConnected is true. It then restores the default account and authenticates
		// with it, and the result arrives through loginHandler.
		if (!KTCWiFiSD.sdCard.isCardConnected()) {
			showNoDeviceFoundDialog();
			new Thread("Monitor") {
				@Override
				public void run() {
					while (true) {
						// wait 10 seconds between restart attempts
						try {
							sleep(10000);
						} catch (Exception e) {
						}
						if (KTCWiFiSD.sdCard.isCardConnected())
							break;
						KTCWiFiSD.startSDCard(getApplicationContext());
					}
					// reset user account
					SharedPreferences sharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(mainMenu);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putString("username", "admin");
					editor.putString("password", "admin");
					editor.commit();
					KTCWiFiSD.sdCard.authenticate("admin", "admin");
				}
			}.start();
		} else {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null) {
				ssid = info.getSSID();
				int ipInt = info.getIpAddress();
				// getIpAddress holds the first octet in the lowest byte, so shifting by 0, 8, 16
				// and 24 prints the octets in order; for example 0x0101A8C0 gives 192.168.1.1.
				ipStr = String.format(Locale.getDefault(), "%d.%d.%d.%d",
						(ipInt & 0xff), (ipInt >> 8 & 0xff),
						(ipInt >> 16 & 0xff), (ipInt >> 24 & 0xff));
				KTCWiFiSD.sdCard.setMyIp(ipStr);
			}
			int status = sharedPrefs.getInt("loginStatus", NOT_LOGIN);
			String username = sharedPrefs.getString("username", "");
			String password = sharedPrefs.getString("password", "");
			// Shows the login dialog when no role is stored or a credential is empty; otherwise it
			// authenticates with the stored pair without prompting.
			if (status == NOT_LOGIN || username == "" || password == "")
				login(getString(R.string.login));
			else {
				KTCWiFiSD.sdCard.authenticate(username, password);
				autoLogin = true;
			}
		}

		if (KTCWiFiSD.sdCard.getIP() != "") {
			String msg = mainMenu.getString(R.string.device_found)
					+ KTCWiFiSD.sdCard.getIP();
			Toast.makeText(mainMenu, msg, Toast.LENGTH_LONG).show();
		}

		String localTempDir = getApplicationContext().getFilesDir() + "/temp/";
		// Scratch folder under app storage; exit() deletes its files and then the folder itself.
		new File(localTempDir).mkdirs();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(wifiEventReceiver);
		super.onDestroy();
	}

	protected void showWiFiDisconnectedDialog() {
		String msg = getString(R.string.wifi_disconnected) + "\n"
				+ getString(R.string.alert_shutdown);
		// Built on runningActivity so it appears over the current screen, falling back to this
		// activity when that one is finishing. Touching outside only hides the dialog; only its
		// button ends the app.
		AlertDialog dialog = new AlertDialog.Builder(runningActivity.isFinishing() ? this : runningActivity)
				.setTitle(R.string.wifi_state)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm_shutdown,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								exit();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@SuppressLint("NewApi")
	private void login(String title) {

		// Skipped while an earlier attempt is still waiting for its result, so only one
		// authenticate call is in flight at a time.
		if (logging) {
			return;
		}
		autoLogin = true;

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_login,
				null);
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String username = sharedPrefs.getString("username", "");
		final EditText editUsername = (EditText) view
				.findViewById(R.id.username_edit);
		editUsername.setText(username);

		String password = sharedPrefs.getString("password", "");
		final EditText editPassword = (EditText) view
				.findViewById(R.id.password_edit);
		editPassword.setText(password);

		// The positive button gets a null listener here and its real handler in onShow, because a
		// listener passed to the builder would always dismiss the dialog. Empty fields therefore
		// leave the dialog open.
		final AlertDialog loginDialog = new AlertDialog.Builder(this).setTitle(title)
				.setView(view).setPositiveButton(R.string.login, null)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						waitingAdmin = false;
					}
				}).create();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			loginDialog.setIconAttribute(android.R.attr.alertDialogIcon);
		loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (logging == true) {
							loginDialog.dismiss();
							return;
						}

						String entryUsername = editUsername.getText()
								.toString();
						String entryPassword = editPassword.getText()
								.toString();
						// Both fields must be non-empty, otherwise the press does nothing. Entered
						// credentials are saved before authenticating, because loginResult later
						// reads them back from preferences.
						if (entryUsername.length() > 0
								&& entryPassword.length() > 0) {
							SharedPreferences.Editor editor = sharedPrefs
									.edit();
							editor.putString("username", entryUsername);
							editor.putString("password", entryPassword);
							editor.commit();
							// With no card, the saved credentials are kept but nothing is sent and
							// logging stays false.
							if (!KTCWiFiSD.sdCard.isCardConnected()) {
								showNoDeviceFoundDialog();
							} else {
								KTCWiFiSD.sdCard.authenticate(entryUsername,
										entryPassword);
								logging = true;
							}
							loginDialog.dismiss();
						}
					}
				});
			}
		});

		loginDialog.show();
	}

	private void loginResult(int result) {
		// Cleared first so that any re-prompt below is not blocked by the guard in login().
		logging = false;
		// A guest result during an admin request means the entered account is not an
		// administrator, so it asks again with the admin title and leaves the stored role
		// unchanged.
		if (waitingAdmin && result == 1) {
			login(getString(R.string.login_admin));
			return;
		}

		switch (result) {
		case 0: // ADMINISTRATOR
			loginStatus = LOGGED_AS_ADMINISTRATOR;
			break;
		case 1: // GUEST
			loginStatus = LOGGED_AS_GUEST;
			break;
		// Any other code, including negative ones, counts as a failed login.
		default:
			loginStatus = NOT_LOGIN;
			break;
		}

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String localPath = sharedPrefs.getString("localPath", "WiFi@SD");

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("loginStatus", loginStatus);
		editor.commit();

		// Normal login: make sure the local folder (default "WiFi@SD") exists on external storage,
		// then start the card session with the stored credentials and that folder, or prompt again
		// on failure.
		if (waitingAdmin == false) {
			String baseFolder = Environment.getExternalStorageDirectory()
					.toString();
			File localDir = new File(baseFolder, localPath);
			localDir.mkdirs();

			if (loginStatus != NOT_LOGIN) {
				String username = sharedPrefs.getString("username", "");
				String password = sharedPrefs.getString("password", "");
				KTCWiFiSD.sdCard.start(username, password, localPath);
			} else
				login(getString(R.string.login_fail));
		} else {
			// Admin upgrade: the card session is already running, so only its account is replaced;
			// a failure prompts again.
			if (loginStatus == NOT_LOGIN) {
				login(getString(R.string.login_fail));
			} else {
				String username = sharedPrefs.getString("username", "");
				String password = sharedPrefs.getString("password", "");
				KTCWiFiSD.sdCard.setUserAccount(username, password);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);

		String ApSsid = "";
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		ApSsid = sharedPrefs.getString("ApSSID", "");

		// The SSID item is shown only when an access point SSID is stored under "ApSSID".
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);

			if (menuItem.getItemId() == R.id.action_showSSID) {
				if (ApSsid.isEmpty()) {
					menuItem.setVisible(false);
				} else {
					menuItem.setVisible(true);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_about:
			new AboutDialog(this).show();
			return true;

		case R.id.action_edit_local_path:
			new FoldersDialog(this,
					getString(R.string.action_edit_local_path)).show();
			return true;

		// show hotspot SSID and password
		case R.id.action_showSSID:

			String TextInfo = "";
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String ApSsid = sharedPrefs.getString("ApSSID", "");
			String ApKey = sharedPrefs.getString("ApKEY", "");
			String MaxUser = sharedPrefs.getString("MaxUser", "");
			String sMaxUser = getString(R.string.max_users);

			// Three label:value lines; a missing preference shows as an empty value.
			TextInfo = "SSID" + ":" + ApSsid + "\n" + "KEY" + ":" + ApKey
					+ "\n" + sMaxUser + ":" + MaxUser;

			AboutDialog aboutDialog = new AboutDialog(this);
			aboutDialog.show();
			aboutDialog.setText(TextInfo);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it exits at once when loggedOutDialog is set, otherwise it asks
		// for confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loggedOutDialog != null) {
				exit();
			} else {
				promptExiting();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Static so that dialogs can end the app from anywhere. It works through mainMenu, so it needs
	 * onCreate to have run.
	 */
	public static void exit() {
		if (HTTPService.serviceRunning) {
			try {
				// Exceptions from stopping the service are printed and ignored so that cleanup
				// continues.
				HTTPService.instance.stopSelf();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		for (String temp : mainMenu.fileList()) {
			System.out.println("APP: before delete:" + temp);
		}

		try {
			String localTempDir = mainMenu.getApplicationContext()
					.getFilesDir() + "/temp/";
			File tempFolder = new File(localTempDir);

			// delete temporary files
			File[] filelist = tempFolder.listFiles();
			// Deletes only the folder's direct entries, then the folder. If the folder is missing,
			// listFiles returns null and the resulting exception is caught, so exit still
			// proceeds.
			for (File tempFile : filelist) {
				tempFile.delete();
			}

			tempFolder.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}

		for (String temp : mainMenu.fileList()) {
			System.out.println("APP: after delete:" + temp);
		}

		mainMenu.finish();
		// Ends the whole process after finish, so other activities and threads such as the Monitor
		// loop stop too.
		System.exit(0);
	}

	private void showNoDeviceFoundDialog() {
		String msg = getString(R.string.no_device);

		new AlertDialog.Builder(this)
				.setTitle(R.string.no_device_title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
	}

	private void showLoggedDialog() {
		String msg = getString(R.string.login_role);
		// Any role other than administrator is reported as guest.
		msg += getString(loginStatus == LOGGED_AS_ADMINISTRATOR ? R.string.role_admin
				: R.string.role_guest);
		new AlertDialog.Builder(this).setTitle(R.string.login_success)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	private void promptExiting() {
		new AlertDialog.Builder(this).setTitle(R.string.exiting_title)
				.setMessage(R.string.prompt_exiting)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	/**
	 * Called by LoginResultHandler for device and unformatted-card errors; the only button shuts
	 * the app down.
	 */
	public void showDeviceErrorDialog(int resourceId) {
		String msg = getString(resourceId) + "\n"
				+ getString(R.string.alert_shutdown);
		new AlertDialog.Builder(this)
				.setTitle(R.string.device_error_title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm_shutdown,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								exit();
							}
						}).create().show();
	}

	/**
	 * Static nested Handler that forwards KTCWiFiSD messages to the current instance through
	 * mainMenu; message codes not listed in the switch are ignored.
	 */
	static class LoginResultHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KTCWiFiSD.LOGIN_RESULT: // login result
				System.out.println("APP: login result:" + msg.arg1);
				mainMenu.loginResult(msg.arg1);
				break;

			case KTCWiFiSD.DEVICE_FOUND: { // device found
				// msg.obj carries the found device, and its IP is appended to the device-found
				// text.
				WiFiSDDevice device = (WiFiSDDevice) msg.obj;
				String text = mainMenu.getString(R.string.device_found)
						+ device.getIPString();
				Toast.makeText(mainMenu, text, Toast.LENGTH_LONG).show();
				break;
			}

			case KTCWiFiSD.DEVICE_ERROR:
				mainMenu.showDeviceErrorDialog(R.string.device_error);
				break;
			case KTCWiFiSD.UNFORMATTED_ERROR:
				mainMenu.showDeviceErrorDialog(R.string.device_error_unformatted);
				break;
			}
		}
	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Button 4 skips the connection and login checks; buttons 1 to 3 need a connected card
			// and a stored role.
			if (v.getId() != R.id.imageButton4) {
				if (!KTCWiFiSD.sdCard.isCardConnected()) {
					showNoDeviceFoundDialog();
					return;
				}
				if (loginStatus == NOT_LOGIN) {
					login(getString(R.string.prompt_login));
					return;
				}
			}

			// A guest opening settings is asked to log in as administrator instead; the settings
			// screen opens only on a later tap once the role is administrator.
			if (v.getId() == R.id.imageButton3 && loginStatus == LOGGED_AS_GUEST) {
				waitingAdmin = true;
				login(getString(R.string.login_admin));
				return;

			} else {
				int[] buttons = { R.id.imageButton1, R.id.imageButton2,
						R.id.imageButton3, R.id.imageButton4 };
				// Indexed like buttons, so button i opens activities[i]. The photo viewer also
				// starts shoot-and-view on the card and gets type 2, while the local browser gets
				// type 1; both clear PhotoViewer.processingFile first.
				Class<?>[] activities = { SDBrowser.class, PhotoViewer.class,
						Settings.class, LocalStorageBrowser.class };
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i] == v.getId()) {
						Intent intent = new Intent(MainMenu.this, activities[i]);
						if (i == 1) { // photo viewer
							// Only exFAT is refused for the photo viewer. The check runs before
							// startShootAndView, so nothing is started on refusal.
							if ("exFAT".equals(KTCWiFiSD.sdCard.getFatType())) {
								Toast.makeText(runningActivity,
										"EXFAT not support", Toast.LENGTH_SHORT)
										.show();
								return;
							}
							KTCWiFiSD.sdCard.startShootAndView();
							PhotoViewer.processingFile = null;
							intent.putExtra("type", 2);
						} else if (i == 3) {
							PhotoViewer.processingFile = null;
							intent.putExtra("type", 1);
						}
						startActivity(intent);
						return;
					}
				}
			}
		}
	};

	private class LocalServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// Keeps the bound service instance; onServiceDisconnected clears it again.
			myHttpService = ((HTTPService.MyBinder) localBinder).getService();
			Log.v("HttpSvc","onServiceConnected, service Name:"+myHttpService.getServiceName());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			myHttpService = null;
			Log.v("HttpSvc","onServiceDisconnected");
		}
	}
}
