/*
 * Shows the services linked to this device and lets the user unlink one. Every resume posts the
 * access tokens kept in the "MainActivity" preferences under "accessTokens" to the service list
 * endpoint. It then rebuilds one row per returned service, each with a remove button bound to that
 * service's token. Confirming removal posts that token to the unlink endpoint; on success the
 * token is dropped from the stored array and the list is fetched again. setLoading brackets each
 * request, showing the progress bar and disabling the rows while it is pending.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends BaseActivity {
	private LinearProgressIndicator progressIndicator;
	private ScrollView scrollView;
	private LinearLayout ll_list;
	private TextView tvNoLinkedService;
	/**
	 * Captured once in onCreate; a language of "zh" picks the Chinese service names, any other
	 * language the English ones.
	 */
	private Locale locale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		locale = Locale.getDefault();
		progressIndicator = findViewById(R.id.progressIndicator);
		ll_list = findViewById(R.id.ll_list);
		tvNoLinkedService = findViewById(R.id.tv_noLinkedService);
		scrollView = findViewById(R.id.scrollView);
	}

	/**
	 * Reloads on every resume, not just the first, so tokens added in LinkServiceActivity (opened
	 * from the add menu item) show up when the user returns.
	 */
	public void onResume() {
		super.onResume();
		loadServices();
	}

	private void loadServices() {
		try {
			setLoading(true);
			JSONObject request = new JSONObject();
			SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
			// The stored value is a JSON array string of tokens, and with nothing stored the "[]"
			// default sends an empty array. A malformed stored string throws JSONException, caught
			// below, so no request is sent.
			request.put("accessTokens", new JSONArray(sharedPreferences.getString("accessTokens", "[]")));
			// A Handler built with no Looper argument binds to the calling thread's looper, so
			// this callback runs on that thread and can touch the views directly.
			HttpTask serviceList = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/service/list", request, new Handler(msg -> {
				try {
					JSONObject response = new JSONObject(msg.getData().getString("data"));
					setLoading(false);
					// The empty-state text is shown first and each added row flips visibility
					// back, so an empty "services" array leaves only the no-linked-service
					// message.
					ll_list.removeAllViews();
					scrollView.setVisibility(View.GONE);
					tvNoLinkedService.setVisibility(View.VISIBLE);
					JSONArray services = response.getJSONArray("services");
					for (int i = 0; i < services.length(); i++) {
						JSONObject service = services.getJSONObject(i);
						String accessToken = service.getString("accessToken");
						String name = service.getString("serviceName_c");
						if (!locale.getLanguage().equals("zh"))
							name = service.getString("serviceName_e");
						View listViewItem = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_item_service, null);
						TextView tv_serviceName = listViewItem.findViewById(R.id.tv_serviceName);
						tv_serviceName.setText(name);
						Button btn_remove = listViewItem.findViewById(R.id.btn_remove);
						// accessToken is a fresh local on each iteration, so each row's button
						// unlinks its own service.
						btn_remove.setOnClickListener(view -> showUnlinkDialog(accessToken));
						ll_list.addView(listViewItem);
						scrollView.setVisibility(View.VISIBLE);
						tvNoLinkedService.setVisibility(View.GONE);
					}
					return true;
				} catch (Exception e) {
					// Unlike a failed unlink, a failed list load shows no dialog; if the reply
					// text itself fails to parse, the existing rows stay.
					setLoading(false);
					e.printStackTrace();
					return false;
				}
			}));
			serviceList.execute();
		} catch (JSONException e) {
			setLoading(false);
			e.printStackTrace();
		}
	}

	private void unlinkService(String accessToken) {
		try {
			setLoading(true);
			JSONObject request = new JSONObject();
			request.put("accessToken", accessToken);
			HttpTask serviceUnlink = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/service/unlink", request, new Handler(msg -> {
				try {
					JSONObject response = new JSONObject(msg.getData().getString("data"));
					setLoading(false);
					// Only an "error" value of 0 counts as success; any other value shows the
					// error dialog and leaves the stored tokens unchanged.
					if (response.getInt("error") == 0) {
						JSONArray accessTokens = new JSONArray();
						SharedPreferences sharedPreferences = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
						JSONArray previousAccessTokens = new JSONArray(sharedPreferences.getString("accessTokens", "[]"));
						// Every entry equal to the removed token is dropped, duplicates included;
						// e.g. ["a","b","a"] minus "a" becomes ["b"].
						for (int i = 0; i < previousAccessTokens.length(); i++)
							if (!previousAccessTokens.getString(i).equals(accessToken))
								accessTokens.put(previousAccessTokens.getString(i));
						SharedPreferences.Editor editor = getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
						editor.putString("accessTokens", accessTokens.toString());
						// commit writes synchronously, so the loadServices call that follows reads
						// the updated array and no longer sends the removed token.
						editor.commit();
						loadServices();
					} else {
						showErrorDialog();
					}
					return true;
				} catch (Exception e) {
					setLoading(false);
					showErrorDialog();
					e.printStackTrace();
					return false;
				}
			}));
			serviceUnlink.execute();
		} catch (JSONException e) {
			setLoading(false);
			showErrorDialog();
			e.printStackTrace();
		}
	}

	private void showErrorDialog() {
		AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this);
		dialogBuilder.setIcon(R.drawable.ic_error);
		dialogBuilder.setTitle(R.string.error);
		dialogBuilder.setMessage(getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again));
		dialogBuilder.setNeutralButton(getString(R.string.confirm), (dialogInterface, i) -> {
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showUnlinkDialog(String accessToken) {
		AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this);
		dialogBuilder.setIcon(R.drawable.ic_delete);
		dialogBuilder.setTitle(R.string.service);
		dialogBuilder.setMessage(getString(R.string.confirm_remove_service));
		// The confirming answer is the neutral button; the "no" button has an empty listener and
		// only closes the dialog.
		dialogBuilder.setNeutralButton(getString(R.string.yes), (dialogInterface, i) -> {
			unlinkService(accessToken);
		});
		dialogBuilder.setNegativeButton(getString(R.string.no), (dialogInterface, i) -> {
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Disabling each row and its remove button blocks a second unlink while a request is pending;
	 * rows lacking btn_remove are skipped by the null check.
	 */
	private void setLoading(boolean isLoading) {
		progressIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		ll_list.setEnabled(!isLoading);
		for (int i = 0; i < ll_list.getChildCount(); i++) {
			View view = ll_list.getChildAt(i);
			view.setEnabled(!isLoading);
			Button btn_remove = view.findViewById(R.id.btn_remove);
			if (btn_remove != null)
				btn_remove.setEnabled(!isLoading);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_service, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (id == R.id.action_add) {
			Intent intent = new Intent(ServiceActivity.this, LinkServiceActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
