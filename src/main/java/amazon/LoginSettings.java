/*
 * Stores login flags and strings as shared preferences in a private file named "login_settings".
 * One instance is reused, but every getInstance call rebinds it to the preferences obtained from
 * the context passed in.
 */
package amazon;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginSettings {
    private static final String PREFERENCES_NAME = "login_settings";
    private static LoginSettings loginSettings = null;
    private SharedPreferences sharedPreferences;

    public static LoginSettings getInstance(Context context) {
        if (loginSettings == null) {
            loginSettings = new LoginSettings();
        }
        // This runs on every call, not just on creation, so the instance always works through the
        // context most recently given.
        loginSettings.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return loginSettings;
    }

    public void savePreferences(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // apply writes to disk asynchronously, but later reads through the same preferences see
        // the new value at once.
        editor.apply();
    }

    public void savePreferences(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as false here and as null in getStringPreferences.
     */
    public boolean getBooleanPreferences(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public String getStringPreferences(String key) {
        return sharedPreferences.getString(key, null);
    }
}
