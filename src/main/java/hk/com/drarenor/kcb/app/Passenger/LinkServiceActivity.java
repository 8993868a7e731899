/*
 * Links a service to the device by token. The entry is upper-cased as typed, trimmed on submit,
 * and posted to the service link endpoint. On error code 0, the returned access token is appended
 * to the JSON array stored under "accessTokens" in the "MainActivity" preferences unless it is
 * already there, and the activity closes. CurrentFragment sends that array with its requests.
 * Codes -1 and -2 show specific dialogs, any other code or exception shows a generic error, and
 * setLoading swaps the submit button for a progress indicator while a request runs.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkServiceActivity extends BaseActivity implements View.OnClickListener {

    private TextInputLayout til_token;
    private EditText et_token;
    private Button btn_submit;

    private CircularProgressIndicator progressIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_link_service);

        til_token = findViewById(R.id.til_token);

        et_token = findViewById(R.id.et_token);
        // AllCaps converts letters as they are typed or pasted, so the token is always sent
        // upper-cased.
        et_token.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        progressIndicator = findViewById(R.id.progressIndicator);
    }

    @Override
    public void onClick(View v) {
        if (v == btn_submit) {
            // The trimmed text is written back so the field and the request hold the same value.
            // Input of only spaces becomes empty and is rejected just below with the
            // incorrect-token dialog.
            et_token.setText(et_token.getEditableText().toString().trim());

            if (et_token.getEditableText().toString().isEmpty()) {
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this)
                    .setIcon(R.drawable.ic_error)
                    .setTitle(R.string.service)
                    .setMessage(getString(R.string.incorrect_token))
                    .setNeutralButton(getString(R.string.confirm), (dialog, which) -> {});
                alertDialogBuilder.create().show();
                return;
            }

            // Disables the field and hides the button so no second submit can start until a
            // response or a failure calls setLoading(false).
            setLoading(true);

            try {
                JSONObject postData = new JSONObject();

                postData.put("token", et_token.getEditableText().toString());

                HttpTask httpTask = new HttpTask(this, Config.SERVER_URL + "/bus/passenger/api/service/link", postData, new Handler(message -> {
                    try {
                        JSONObject jObj = new JSONObject(message.getData().getString("data"));
                        // Restored before the error code is checked, so every outcome except
                        // finish leaves the form usable again.
                        setLoading(false);

                        if (jObj.getInt("error") == 0) {
                            String accessToken = jObj.getString("accessToken");

                            SharedPreferences prefs = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
                            JSONArray accessTokens = new JSONArray(prefs.getString("accessTokens", "[]"));
                            boolean exists = false;
                            // JSONArray.get returns an Object, and equals against the String token
                            // matches only stored string entries. This linear scan is what keeps
                            // the array free of duplicates.
                            for (int i = 0; i < accessTokens.length(); i++) {
                                if (accessTokens.get(i).equals(accessToken)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                accessTokens.put(accessToken);

                                SharedPreferences.Editor editor = getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
                                editor.putString("accessTokens", accessTokens.toString());
                                // commit writes synchronously, so the array is saved before finish
                                // returns the user to another screen.
                                editor.commit();
                            }

                            // The activity closes only on success. Every error path keeps it open
                            // so the token can be corrected.
                            finish();
                        } else if (jObj.getInt("error") == -1) {
                            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this)
                                    .setIcon(R.drawable.ic_error)
                                    .setTitle(R.string.service)
                                    .setMessage(getString(R.string.incorrect_token))
                                    .setNeutralButton(getString(R.string.confirm), (dialog, which) -> {});
                            alertDialogBuilder.create().show();
                        } else if (jObj.getInt("error") == -2) {
                            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this)
                                    .setIcon(R.drawable.ic_error)
                                    .setTitle(R.string.service)
                                    .setMessage(getString(R.string.token_linked_member_exceeded_limit))
                                    .setNeutralButton(getString(R.string.confirm), (dialog, which) -> {});
                            alertDialogBuilder.create().show();
                        } else {
                            // Any error code other than 0, -1 or -2 falls through to the generic
                            // dialog.
                            showErrorDialog();
                        }

                        return true;
                    } catch (Exception e) {
                        setLoading(false);
                        showErrorDialog();
                        e.printStackTrace();
                    }

                    return false;
                }));
                httpTask.execute();
            } catch (JSONException e) {
                setLoading(false);
                showErrorDialog();
                e.printStackTrace();
            }
        }
    }

    private void showErrorDialog() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this)
            .setIcon(R.drawable.ic_error)
            .setTitle(R.string.error)
            .setMessage(getString(R.string.error_occurred) + "\n" + getString(R.string.please_try_again))
            .setNeutralButton(getString(R.string.confirm), (dialog, which) -> {});
        alertDialogBuilder.create().show();
    }

    /**
     * Disabling the TextInputLayout also blocks editing in its EditText while loading.
     */
    private void setLoading(boolean loading) {
        til_token.setEnabled(!loading);

        btn_submit.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
