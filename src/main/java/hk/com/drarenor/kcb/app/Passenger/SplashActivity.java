/*
 * Splash screen that gates entry to RouteActivity on a network check and a launch call to the
 * server. Once connected, it posts its app type and version code to the launch endpoint. Depending
 * on the reply it shows an exit-only notice, an optional or forced update prompt, an informational
 * message, or nothing. Paths that continue call goToMainPage, which only stores the intent; a
 * repeating runnable, first posted three seconds after each resume, starts it once present and
 * finishes the splash.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	private Handler launchAppHandler;
	private Intent launchApp;
	/**
	 * Checks once a second until launchApp is set, so the main page opens no sooner than three
	 * seconds after resume even if the reply is instant, and keeps polling while a dialog awaits
	 * the user.
	 */
	private final Runnable runnable = new Runnable() {
		public void run() {
			if (launchApp != null) {
				startActivity(launchApp);
				finish();
			} else
				launchAppHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		launchAppHandler = new Handler();
		launchApp = null;
		if (!checkInternetConnection())
			askToCheckInternetConnectionAgain();
		else
			checkAppVersion();
	}

	public void onResume() {
		super.onResume();
		launchAppHandler.postDelayed(runnable, 3000);
	}

	public void onPause() {
		super.onPause();
		// Cancels the pending check so nothing launches while paused; the next resume starts a
		// fresh three-second wait.
		launchAppHandler.removeCallbacks(runnable);
	}

	private void goToMainPage() {
		Intent intent = new Intent(SplashActivity.this, RouteActivity.class);
		// Clearing the task means going back from RouteActivity does not return to the splash.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		launchApp = intent;
	}

	public boolean checkInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting counts as available; no active network returns false.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	private void askToCheckInternetConnectionAgain() {
		AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this);
		dialogBuilder.setIcon(R.drawable.ic_error);
		dialogBuilder.setTitle(R.string.network_connection);
		dialogBuilder.setMessage(getString(R.string.unable_connect_to_network));
		// Retry repeats the check and opens a new copy of this dialog for as long as there is
		// still no connection.
		dialogBuilder.setPositiveButton(getString(R.string.retry), (dialogInterface, i) -> {
			if (!checkInternetConnection())
				askToCheckInternetConnectionAgain();
			else
				checkAppVersion();
		});
		dialogBuilder.setNegativeButton(getString(R.string.exit), (dialogInterface, i) -> finish());
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private void checkAppVersion() {
		try {
			JSONObject request = new JSONObject();
			request.put("type", "A");
			request.put("versionCode", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			HttpTask appLaunch = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/app/launch", request, new Handler(msg -> {
				try {
					JSONObject response = new JSONObject(msg.getData().getString("data"));
					// optInt and optString give 0 and "" for absent keys, so a reply without them
					// goes straight to the main page; mode -1 with an empty message also falls
					// through to that last branch.
					int mode = response.optInt("mode");
					String title = response.optString("title");
					String message = response.optString("message");
					if (mode == -1 && !message.isEmpty())
						showLaunchMessage(title, message, true);
					else if (mode == -2)
						showUpdatePrompt(title, message, false);
					else if (mode == -3)
						showUpdatePrompt(title, message, true);
					else if (!message.isEmpty())
						showLaunchMessage(title, message, false);
					else
						goToMainPage();
					return true;
				} catch (Exception e) {
					// A malformed reply, like a failure building the request below, still
					// continues to the main page rather than blocking launch.
					e.printStackTrace();
					goToMainPage();
					return false;
				}
			}));
			appLaunch.execute();
		} catch (Exception e) {
			e.printStackTrace();
			goToMainPage();
		}
	}

	private void showUpdatePrompt(String title, String message, boolean force) {
		AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this);
		// Title, message and buttons are set on the created dialog, which is made non-cancelable
		// below so the user must pick a button.
		AlertDialog dialog = dialogBuilder.create();
		if (title.isEmpty())
			dialog.setTitle(R.string.app_update);
		else
			dialog.setTitle(title);
		dialog.setMessage(message);
		String posBtnText = getString(R.string.app_update_check);
		// When forced, the negative button exits, leaving update or exit as the only choices;
		// otherwise it continues to the main page.
		if (force) {
			if (message.isEmpty())
				dialog.setMessage(getString(R.string.app_update_force));
			String negBtnText = getString(R.string.exit);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negBtnText, (dialogInterface, i) -> {
				finish();
			});
		} else {
			if (message.isEmpty())
				dialog.setMessage(getString(R.string.app_update_available));
			String negBtnText = getString(R.string.app_update_ignore);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negBtnText, (dialogInterface, i) -> {
				goToMainPage();
			});
		}
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, posBtnText, (dialogInterface, i) -> {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
				finish();
			} catch (android.content.ActivityNotFoundException anfe) {
				// When no app handles the market scheme, the same package page opens in a browser
				// instead; both paths finish the splash.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
				startActivity(intent);
				finish();
			}
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void showLaunchMessage(String title, String message, boolean exit) {
		AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this);
		AlertDialog dialog = dialogBuilder.create();
		if (title.isEmpty())
			dialog.setTitle(R.string.app_name);
		else
			dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// With exit set, the only button closes the app; otherwise it continues to the main page.
		if (exit) {
			String btnText = getString(R.string.exit);
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, btnText, (dialogInterface, i) -> {
				finish();
			});
		} else {
			String btnText = getString(R.string.confirm);
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, btnText, (dialogInterface, i) -> {
				goToMainPage();
			});
		}
		dialog.show();
	}
}
