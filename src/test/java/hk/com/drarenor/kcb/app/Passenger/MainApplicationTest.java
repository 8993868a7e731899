/*
 * Checks MainApplication's SHA-1 helper against a known digest, and its choice of locale. With
 * nothing stored, the choice follows the default locale: the Chinese defaults give Hong Kong
 * locales and others give English. A stored LOCALE value overrides the default.
 */
package hk.com.drarenor.kcb.app.Passenger;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void sha1() {
        // The lower-case hex digest of "abc" is the standard SHA-1 test value.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainApplication.sha1("abc"));
    }

    @Test
    public void localeChoices() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        Locale system = Locale.getDefault();
        // The default locale is process-wide, so the finally block puts it back for later tests.
        try {
            Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
            // Simplified Chinese in mainland China is expected as zh-Hant-HK, with a script, while
            // Taiwan below is expected as plain zh-HK.
            assertEquals(Locale.forLanguageTag("zh-Hant-HK"), application.getLocale());
            Locale.setDefault(Locale.TAIWAN);
            assertEquals(new Locale("zh", "HK"), application.getLocale());
            Locale.setDefault(Locale.FRANCE);
            assertEquals(new Locale("en"), application.getLocale());

            // A stored choice wins: ENGLISH still gives English when the default is set to Taiwan.
            application.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("LOCALE", "TRADITIONAL_CHINESE").commit();
            assertEquals(new Locale("zh", "HK"), application.getLocale());
            application.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("LOCALE", "ENGLISH").commit();
            Locale.setDefault(Locale.TAIWAN);
            assertEquals(new Locale("en"), application.getLocale());
        } finally {
            Locale.setDefault(system);
        }
    }
}
