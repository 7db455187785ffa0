/*
 * Holds shared helpers for the user's session: a language code taken from the device locale, a
 * network-missing toast, and a per-install id. The id is cached in the static UUID field and kept
 * in default shared preferences under "uuid", then appended to URLs as a query parameter.
 */
package cgn.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cgn.app.R;

import java.util.Locale;

public abstract class UserUtil {
	
	/**
	 * Memory cache for getUUID; it stays null until the first call.
	 */
	public static String UUID;

	public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Maps German to "1", Dutch to "3" and every other language to "2".
        if ("de".equalsIgnoreCase(locale.getLanguage()))
            return "1";
        else if ("nl".equalsIgnoreCase(locale.getLanguage()))
            return "3";
        else
            return "2";

    }

    public static void noNetworkNotify(Activity activity) {
        // A null activity is ignored.
        if (activity != null)
            Toast.makeText(activity, activity.getString(R.string.no_network_available), Toast.LENGTH_LONG).show();
    }

	/**
	 * generate or read from preferences unique id for user
	 * 
	 * @param context
	 * @return String
	 */
	public static String getUUID(Context context) {
		// Checks the memory cache first, then preferences, and creates a random UUID only when
		// both are empty.
		if (UUID != null)
			return UUID;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();

		String uid = prefs.getString("uuid", null);

		if (uid != null) {
			UUID = uid;
			return uid;
		}

		uid = java.util.UUID.randomUUID().toString();
		editor.putString("uuid", uid);
		// apply writes asynchronously, and the id is returned straight away.
		editor.apply();

		UUID = uid;

		return uid;
	}

	/**
	 * <pre>
	 * &tx_cgnapp_pi1[uid]=$userId
	 * </pre>
	 * 
	 * @param url
	 * @param context
	 * @return String
	 */
	public static String appendUUIDParameter(String url, Context context) {
		if (url == null) return null;

		String surl = "&tx_cgnapp_pi1[uid]=" + getUUID(context);
		// Appends with a leading "&" either way, for example "page.php" becomes
		// "page.php?&tx_cgnapp_pi1[uid]=" followed by the id.
		if (url.contains("?"))
			url = url + surl;
		else
			url = url + "?" + surl;

		return url;
	}

}
