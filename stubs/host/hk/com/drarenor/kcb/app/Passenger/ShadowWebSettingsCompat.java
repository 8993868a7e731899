/* Stand-in for the phone's WebView APK, which Robolectric lacks: a Robolectric shadow of androidx.webkit's
 * WebSettingsCompat.setAlgorithmicDarkeningAllowed that hands the value to the framework's WebSettings. */
package hk.com.drarenor.kcb.app.Passenger;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebSettingsCompat.class, isInAndroidSdk = false)
public class ShadowWebSettingsCompat {
    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        settings.setAlgorithmicDarkeningAllowed(allow);
    }
}
