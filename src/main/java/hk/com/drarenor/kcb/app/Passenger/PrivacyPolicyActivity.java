/*
 * Only inflates the privacy policy layout, with the language and up arrow set by BaseActivity.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.os.Bundle;

/**
 * Shows the app's privacy policy.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
