/*
 * Provides app-wide helpers: a SHA-1 hex digest, and a language choice stored under "LOCALE" in
 * the "MainActivity" preferences. setLocale saves the choice and then restarts the app from
 * SplashActivity, ending the current process. getLocale maps the stored value, or the device
 * language when nothing is stored, to English or Hong Kong Traditional Chinese.
 */
package hk.com.drarenor.kcb.app.Passenger;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MainApplication extends Application {

	public static final String serverUrl = "https://bus-app.example:8432";

	/**
	 * Returns 40 lowercase hex characters, or null if the platform lacks SHA1. The input bytes use
	 * the platform default charset.
	 */
	public static String sha1(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");

			byte[] bytes = digest.digest(s.getBytes());
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 keeps leading zeros: byte 0x0a becomes 0x10a, formatted as "10a",
				// and substring(1) leaves "0a".
				sb.append(Integer.toString((bytes[i]&0xff) + 0x100, 16).substring(1));
			}

			return sb.toString();
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setLocale(String locale) {
		SharedPreferences.Editor editor = getSharedPreferences("MainActivity", MODE_PRIVATE).edit();
		editor.putString("LOCALE", locale);
		// The write is synchronous because the process exits right after, and a pending write
		// could otherwise be lost.
		editor.commit();
		restart();
	}

	public Locale getLocale() {
		SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
		String locale = prefs.getString("LOCALE", "");

		switch (locale) {
			case "ENGLISH":
				return new Locale("en");
			case "TRADITIONAL_CHINESE":
				return new Locale("zh", "HK");
			default:
				Locale defaultLocale = Locale.getDefault();
				if (defaultLocale.getLanguage().equals("zh")) {
					// A Chinese device locale with any script gives zh-Hant-HK and one without a
					// script gives zh_HK; every other language gives English.
					if (!defaultLocale.getScript().isEmpty()) {
						return new Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("HK").build();
					} else {
						return new Locale("zh", "HK");
					}
				} else {
					return new Locale("en");
				}
		}
	}

	private void restart() {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		// Ends the process after starting the new task so nothing built with the old locale keeps
		// running.
		Runtime.getRuntime().exit(0);
	}
}
